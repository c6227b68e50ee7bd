/*
 * Drives the static bridges in MainActivity that reach the phone. Contacts are written to and read
 * from a fake contacts provider. The tests also open system screens and share text, and they cover
 * store rating, the support chat, the speakerphone and the store fallback for the messaging app.
 * Every test starts the activity with TestApp.start(). It then takes the started intents one at a
 * time with getNextStartedActivity, in the order they were fired, so an extra intent from one call
 * would shift the checks that follow it.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts, system screens, share, rating, support and speakerphone. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndScreensTest {

    /** The phone's contacts, refusing inserts without WRITE_CONTACTS as Android does. */
    public static class Contacts extends TestApp.Rows {
        /**
         * Counts inserts on the raw contacts URI. It is static so the test can read it without
         * reaching the provider instance.
         */
        static int rawContacts;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Throws SecurityException unless WRITE_CONTACTS has been granted, so an insert made
            // before the grant never reaches the counter.
            getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, "insert");
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) rawContacts++;
            // The returned URI ends in the running count; the first raw contact gives
            // .../raw_contacts/1.
            return ContentUris.withAppendedId(uri, rawContacts);
        }
    }

    @Test
    public void contactsGoToAndComeFromThePhone() {
        MainActivity main = TestApp.start().get();
        MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        phones.addRow(new Object[]{"Anna", "+100"});
        phones.addRow(new Object[]{"Boris", "+200"});
        // The two rows given here are what the phone-number query returns, and their order is
        // kept.
        TestApp.Rows.rows.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        MainActivity.createPhoneContact("Anna", "+100");
        // The first call ran without the permission, so its insert was refused and nothing was
        // counted.
        assertEquals(0, Contacts.rawContacts);
        LocalPermissionsChecker.requestPermission("ReadContacts");
        // Grants exactly the permissions the activity last asked for after the ReadContacts
        // request. With them granted, the inserts below go through.
        shadowOf(TestApp.app()).grantPermissions(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        MainActivity.createPhoneContact("Anna", "+100");
        MainActivity.createPhoneContact("Boris", "+200");
        // Only raw contact inserts are counted, so 2 after two calls means each call made one raw
        // contact.
        assertEquals(2, Contacts.rawContacts);

        Contact[] contacts = MainActivity.readContactsFromPhone();
        assertEquals(2, contacts.length);
        // Index 1 is the second cursor row, which shows that rows come back in query order.
        assertEquals("Boris", contacts[1].name);
        assertEquals("+200", contacts[1].phone);

        TestApp.gps(true);
        MainActivity.contactsLoaded();
        // contactsLoaded reports the GPS state, which was set to on just before, to the native
        // side.
        assertTrue(TestApp.called("pushGpsStatus(true)"));
    }

    @Test
    public void systemScreensOpen() {
        MainActivity main = TestApp.start().get();
        MainActivity.openIntent("call_log", main);
        assertEquals(CallLog.Calls.CONTENT_URI, shadowOf(main).getNextStartedActivity().getData());
        // Opening the call log also raises the isStartSettingsActivity flag.
        assertTrue(MainActivity.isStartSettingsActivity);
        MainActivity.openIntent("unknown", main);
        // A name that openIntent does not know starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        MainActivity.openSettings("contacts");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // openSettings("contacts") fires a single intent, with no second one queued behind it.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        MainActivity.openSettings("geo");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        MainActivity.openDailer();
        // openDailer opens the call log, not a dial pad.
        assertEquals(CallLog.Calls.CONTENT_URI, shadowOf(main).getNextStartedActivity().getData());
        MainActivity.createContact();
        // createContact opens a contact editor typed with the contacts content type.
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void shareRateSupportAndSpeaker() {
        MainActivity main = TestApp.start().get();
        MainActivity.shareFromAnyApp("join me");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser, so the shared text sits on the intent wrapped under
        // EXTRA_INTENT.
        assertEquals("join me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        MainActivity.googlePlayRating();
        assertEquals("market://details?id=com.lordanex.wokkalokkanew", shadowOf(main).getNextStartedActivity().getDataString());

        MainActivity.startSupportChat("Anna", "a@example.org", "+100");
        // The support chat opens the chat library's pre-chat activity, and the visitor's email is
        // handed to the library.
        assertEquals(ZopimChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("a@example.org", ZopimChat.getVisitorInfo().email);

        MainActivity.setSpeakerphone(true);
        assertTrue(((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void telegramFallsBackToTheStoreWithoutTheApp() {
        MainActivity main = TestApp.start().get();
        // With activity checks on, starting an intent that nothing resolves fails, so the
        // messaging app's own scheme cannot open.
        shadowOf(TestApp.app()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger&referrer=Telegram"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store link resolves, to a fake browser, so a successful start can only be
        // the fallback.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, browser);

        MainActivity.openTelegramByScheme();

        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
