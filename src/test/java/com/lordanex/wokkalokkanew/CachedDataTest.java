/*
 * Checks that MainActivity.setCachedData turns JSON operations into changes in the local cache,
 * and that getCachedInnerEvents reads them back, with TestApp.start() preparing the app at the top
 * of every test. Contacts are kept as given. Events are saved, merged, deleted singly or all
 * together, and read back as a JSON object holding an items array and a count of unread events.
 * Bad input is checked against the throwables recorded on the FirebaseCrashlytics instance. The
 * DBHelper singleton is also queried directly, to check the unread counter, server ids and the
 * connection after closeDB.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedDataTest {

    /**
     * Builds a save operation with date 100 and enabled true. The `more` text is spliced in raw,
     * so it must be bare comma-separated JSON members without braces; event("A", "\"read\":true")
     * ends in ...,"enabled":true,"read":true}.
     */
    private static String event(String innerid, String more) {
        return "{\"operation\":\"save\",\"innerid\":\"" + innerid + "\",\"date\":100,\"enabled\":true," + more + "}";
    }

    @Test
    public void contactsFileAndInnerEvents() throws Exception {
        TestApp.start();
        MainActivity.setCachedData("[{\"login\":\"anna\"}]", "contact");
        // The contact kind reads back exactly the stored text plus a newline.
        assertEquals("[{\"login\":\"anna\"}]\n", MainActivity.getCachedInnerEvents("contact"));

        MainActivity.setCachedData(event("A", "\"read\":false,\"msg\":\"hi\""), "event");
        MainActivity.setCachedData(event("B", "\"read\":true"), "event");
        JSONObject stored = new JSONObject(MainActivity.getCachedInnerEvents("event"));
        assertEquals(2, stored.getJSONArray("items").length());
        // Two events are stored, but only A has read false, so the unread count is 1 while items
        // holds 2.
        assertEquals(1, stored.getInt("count"));

        MainActivity.setCachedData("{\"operation\":\"deleteOne\",\"innerid\":\"A\"}", "event");
        // Deleting A removes the only unread event, so the count drops to 0 while B is still
        // stored.
        assertEquals(0, new JSONObject(MainActivity.getCachedInnerEvents("event")).getInt("count"));
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        // Once every event is deleted, the read gives an empty string rather than a JSON object
        // with no items.
        assertEquals("", MainActivity.getCachedInnerEvents("event"));
    }

    @Test
    public void savingAgainMergesOnlyTheKeysTheEventHas() throws Exception {
        TestApp.start();
        // Clears events first so that the counts below start from an empty table.
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        MainActivity.setCachedData(event("A", "\"read\":false,\"msg\":\"hi\""), "event");
        // A second save with the same innerid updates the stored event instead of adding a second
        // one.
        MainActivity.setCachedData(event("A", "\"read\":true,\"extra\":1"), "event");

        JSONObject stored = new JSONObject(MainActivity.getCachedInnerEvents("event"));
        JSONObject only = stored.getJSONArray("items").getJSONObject(0);
        assertEquals(1, stored.getJSONArray("items").length());
        assertTrue(only.getBoolean("read"));
        assertEquals("hi", only.getString("msg"));
        // read takes the new value, msg keeps the value from the first save, and the key the
        // stored event never had is not added.
        assertFalse(only.has("extra"));
    }

    @Test
    public void anUnknownOperationOrKindChangesNothing() throws Exception {
        TestApp.start();
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        MainActivity.setCachedData(event("A", "\"read\":false"), "event");
        // Notes how many throwables are already recorded, so that only those caused by the three
        // calls below are checked.
        int logged = FirebaseCrashlytics.getInstance().recorded.size();

        MainActivity.setCachedData("{\"operation\":\"drop\"}", "event");
        MainActivity.setCachedData("not json", "event");
        // An unknown kind records nothing that is asserted here and creates no "other" cache, as
        // the last assertion shows.
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "other");

        List<Throwable> recorded = new ArrayList<>(FirebaseCrashlytics.getInstance().recorded);
        List<Throwable> now = recorded.subList(logged, recorded.size());
        assertTrue(now.stream().anyMatch(e -> "DB operation not defined!".equals(e.getMessage())));
        assertTrue(now.stream().anyMatch(e -> e instanceof JSONException));
        // Neither bad call touched the stored event, so its unread count is still 1.
        assertEquals(1, new JSONObject(MainActivity.getCachedInnerEvents("event")).getInt("count"));
        assertEquals("", MainActivity.getCachedInnerEvents("other"));
    }

    @Test
    public void unreadEventsAreCountedAndAnUpdateKeepsTheServerId() throws Exception {
        TestApp.start();
        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        MainActivity.setCachedData(event("A", "\"read\":false"), "event");
        MainActivity.setCachedData(event("B", "\"read\":true"), "event");
        DBHelper db = DBHelper.instance(TestApp.app());
        assertEquals(1, db.unReadEventsCount());

        // Writes a server id into every event row directly, to see whether a later save of the
        // same event keeps it.
        db.getWritableDatabase().execSQL("UPDATE " + DBHelper.EVENT_TABLE + " SET serverid = 7");
        MainActivity.setCachedData(event("A", "\"read\":true"), "event");
        assertEquals(0, db.unReadEventsCount());
        // Saving A again changed read but left the serverid of 7 written above.
        assertEquals(7, DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT serverid FROM " + DBHelper.EVENT_TABLE + " WHERE innerid = 'A'", null));
    }

    @Test
    public void aHelperCollectedAfterCloseDBLeavesTheNewConnectionOpen() throws Throwable {
        TestApp.start();
        DBHelper old = DBHelper.instance(TestApp.app());
        old.closeDB();
        DBHelper.instance(TestApp.app());
        // Runs the closed helper's finalizer by hand after a new helper exists; the saves that
        // follow still work, so that finalizer did not close the new connection.
        old.finalize();

        MainActivity.setCachedData("{\"operation\":\"deleteAll\"}", "event");
        MainActivity.setCachedData(event("A", "\"read\":false"), "event");
        assertEquals(1, new JSONObject(MainActivity.getCachedInnerEvents("event")).getInt("count"));
    }
}
