/*
 * Checks that WLog.e passes the exception to Crashlytics and that, with IS_WRITE_TO_FILE set, both
 * error and info lines land in WLog.fileName, the same path MainActivity.sendReport returns. It
 * also checks that WLApplication.startLogRecord prunes the Documents folder. The first test clears
 * the shared static flag in a finally block so later tests do not write to the file.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logs, the log recording and the crash log hand-off. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void errorsGoToCrashReportingAndTheLogFile() throws Exception {
        // The folder must exist before writing, and deleting any old file means the checks below
        // see only this test's lines.
        new File(WLog.documentsPath).mkdirs();
        new File(WLog.fileName).delete();
        WLog.IS_WRITE_TO_FILE = true;
        try {
            IllegalStateException failure = new IllegalStateException("broken");
            WLog.e("Tag", failure);
            WLog.i("Tag", "plain");

            // The Crashlytics instance here exposes a recorded list, and the thrown exception
            // itself must be in it.
            assertTrue(FirebaseCrashlytics.getInstance().recorded.contains(failure));
            String log = new String(Files.readAllBytes(new File(WLog.fileName).toPath()));
            assertTrue(log.contains("Tag: java.lang.IllegalStateException: broken"));
            // Info lines end in CRLF, so the check includes the line ending.
            assertTrue(log.contains("Tag: plain\r\n"));
            assertEquals(WLog.fileName, MainActivity.sendReport());
        } finally {
            WLog.IS_WRITE_TO_FILE = false;
        }
    }

    @Test
    public void recordingKeepsFiveLogFilesAndEveryWllog() throws Exception {
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        String[] names = {"a.txt", "wllog.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(documents, names[i]);
            Files.write(file.toPath(), new byte[]{1});
            // Times rise with position, 1,000,000 ms apart, so a.txt is oldest, f.txt newest, and
            // wllog.txt second oldest.
            file.setLastModified(1000000L * (i + 1));
        }

        WLApplication.startLogRecord();

        // Five files remain: wllog.txt plus the four newest others; a.txt and b.txt go, even
        // though wllog.txt is older than b.txt. The TreeSet sorts the listing, as File.list gives
        // no set order.
        assertEquals("[c.txt, d.txt, e.txt, f.txt, wllog.txt]",
                java.util.Arrays.toString(new java.util.TreeSet<>(java.util.Arrays.asList(documents.list())).toArray()));
    }
}
