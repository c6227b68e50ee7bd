/*
 * Covers picking images through MainActivity. selectPhoto needs the camera permission, then starts
 * a chooser over gallery and camera apps and sets photoPath. selectAttachment starts a gallery
 * pick and turns the returned content URI into a file path through the content resolver. Results
 * reach the native side as onPhotoSelect(path), which TestApp.called records. The camera test
 * writes its own EXIF-tagged JPEG at photoPath so it can check that the orientation tag has
 * changed by the time the path is handed on.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lordanex.wokkalokkanew.sip.SipService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * Grants the camera permission and registers one app for each of the pick and capture intents
     * so both resolve, then calls selectPhoto and returns the activity it started for a result,
     * which is the chooser.
     */
    private static ShadowActivity.IntentForResult pick(MainActivity main) {
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            // Each action gets its own package name, so each intent resolves to a distinct app.
            app.activityInfo.packageName = "app." + intent.getAction();
            app.activityInfo.name = "Main";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, app);
        }
        MainActivity.selectPhoto();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void aCameraShotIsTurnedUprightAndHandedOn() throws Exception {
        // Android keeps public pictures under external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        MainActivity main = TestApp.start().get();
        ShadowActivity.IntentForResult chooser = pick(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // selectPhoto sets photoPath, and the chooser result below carries no data, so the file
        // written at this path is the photo being checked.
        String path = main.photoPath;
        assertTrue(path.endsWith("Pictures/lordanex/pick.jpg"));

        // A JPEG whose EXIF says it must be turned 90 degrees.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4 by 2 RGB image encoded by ImageIO supplies the JPEG body.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        // This fixed block is 26 bytes long; the assertion further down reads it back as
        // ROTATE_90.
        byte[] tiff = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The last header byte is the segment length, counting its own two bytes, the six-byte
            // Exif header and the TIFF block: 2 + 6 + 26 = 34, which fits in one byte.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) (2 + 6 + tiff.length)});
            out.write(new byte[]{'E', 'x', 'i', 'f', 0, 0});
            out.write(tiff);
            // The encoded image's first two bytes are skipped because the file already begins with
            // the same two marker bytes written above.
            out.write(image, 2, image.length - 2);
        }
        // Confirms the tag reads as written before the code under test touches the file.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // With null data the handler still reports photoPath, as the next assertion shows.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        assertTrue(TestApp.called("onPhotoSelect(" + path + ")"));
        // Only that the tag is no longer ROTATE_90 is checked, not its new value.
        assertNotEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void aGalleryPickIsHandedOnAsItsFilePath() {
        MainActivity main = TestApp.start().get();
        MainActivity.selectAttachment();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        // The picked URI resolves only through the row registered with TestApp.rows, whose DATA
        // column holds the path that is reported.
        Uri picked = Uri.parse("content://media/external/images/media/5");
        MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        row.addRow(new Object[]{"/sdcard/DCIM/a.jpg"});
        TestApp.rows(picked, row);

        // A cancelled result carrying the same data must report nothing.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent().setData(picked));
        assertTrue(!TestApp.called("onPhotoSelect(/sdcard/DCIM/a.jpg)"));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(TestApp.called("onPhotoSelect(/sdcard/DCIM/a.jpg)"));
    }

    @Test
    public void withoutTheCameraPermissionItIsAskedForFirst() {
        MainActivity main = TestApp.start().get();
        MainActivity.selectPhoto();
        // Without the camera grant, selectPhoto asks under its own request code and starts no
        // chooser.
        assertEquals(MainActivity.PICKPHOTO_CAMERA_PERMISSIONS_REQUEST, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // The answer to this request starts no call service, even where calls are permitted.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(MainActivity.PICKPHOTO_CAMERA_PERMISSIONS_REQUEST, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Every service started so far is checked, so one started earlier in the test would also
        // fail it.
        for (Intent started; (started = shadowOf(TestApp.app()).getNextStartedService()) != null; ) {
            assertNotEquals(SipService.class.getName(), started.getComponent().getClassName());
        }
    }
}
