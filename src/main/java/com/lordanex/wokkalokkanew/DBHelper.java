/*
 * Keeps the app's locations, contacts and events in one SQLite file through a process-wide helper
 * and a static connection that most methods check is open before use. instance() reuses the helper
 * while that connection is open and otherwise builds a new one, whose constructor opens a writable
 * database. Locations are inserted as JSON with a timestamp, read back oldest-first in batches of
 * up to 100 with their row id merged into the JSON, and then deleted by those ids. Events are
 * keyed by innerid: storing one merges it into any stored JSON with that id and updates the row,
 * or else inserts a new row. Contacts are only read here, rebuilt from their stored JSON.
 */
package com.lordanex.wokkalokkanew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    // Имя файла базы данных
    static final String DATABASE_NAME = "lordanex.sqlite3";
    /**
     * onCreate only adds tables that are missing and onUpgrade is empty, so raising this number
     * alters no existing table.
     */
    private static final int DATABASE_VERSION = 2;

    private static volatile DBHelper mDbHelper;
    /**
     * Static and shared by every helper instance, so the query methods use whichever connection
     * was opened last, not their own helper's.
     */
    private static SQLiteDatabase db;
    private static String LOG_TAG = DBHelper.class.getSimpleName();

    public static String LOCATION_TABLE = "locations3";
    public static String CONTACT_TABLE = "contacts2";
    public static String EVENT_TABLE = "wlevents";

    /**
     * A new helper is built when none exists or the shared connection is null or closed, for
     * example after closeDB, so callers always get one whose connection was just checked or
     * reopened.
     */
    public static DBHelper instance(Context context) {
        // для исключения null pointer exception
        if(mDbHelper == null || db == null || !db.isOpen()) mDbHelper = new DBHelper(context);
        return mDbHelper;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate when the file is new and onOpen on every open, so the
        // tables exist before any query runs.
        if(db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }
    }

    /**
     * Creates the tables the queries below use, locations3, contacts2 and wlevents, where they are
     * absent.
     */
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id is what getJLocations hands out and removeLocations deletes by; it
        // is also why an sqlite_sequence row exists to reset.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, json TEXT)");
        // login is the primary key, so there is at most one contact row per login.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACT_TABLE + " (login TEXT PRIMARY KEY, json TEXT)");
        // innerid has no unique constraint; storeInnerEvent keeps one row per innerid by updating
        // first and inserting only when nothing matched.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENT_TABLE + " (innerid TEXT, date INTEGER, json TEXT, serverid INTEGER, read INTEGER)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A file made before the schema shipped has none of the tables.
        onCreate(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int
        newVersion) {
    }

    public boolean isFieldExist(String table, String field) {
        boolean ret = false;
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + table + ")", null);

            if (c.moveToFirst()) {
                do {
                    int columnIndex = c.getColumnIndex("name");
                    if (columnIndex != -1) {
                        if (c.getString(columnIndex).equals(field)) {
                            ret = true;
                            break;
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            WLog.e(LOG_TAG, e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }

    public void storeLocation(WLLocation coord) {
        if (db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                // The time is stored in its own column as well as inside the JSON so getJLocations
                // can order by it in SQL.
                cv.put("time", coord.time);
                cv.put("json", coord.serialize().toString());

                long rowID = db.insert(LOCATION_TABLE, null, cv);
                WLog.d(LOG_TAG, "АНДРОИД сохранил координаты " + rowID + " Всего: " + recordsCount(LOCATION_TABLE));

                cv.clear();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
            } finally {
                // A failed store leaves no transaction open on the shared connection.
                db.endTransaction();
            }
        }
    }

    public long recordsCount(String table_name) {
        if(db != null && db.isOpen()) {
            // Returns 0 when the shared connection is closed, which callers cannot tell apart from
            // an empty table.
            long cnt  = DatabaseUtils.queryNumEntries(getReadableDatabase(), table_name);
            return cnt;
        }
        return 0;
    }

    /** start contacts methods*/
    public Contact getContact(String login) {
        if (db != null && db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT login, json FROM " + CONTACT_TABLE + " WHERE login = ?", new String[]{login});
                // No row for this login gives null; a row whose JSON lacks name or login throws
                // inside the try and also ends as null.
                if (c == null || !c.moveToFirst()) return null;

                JSONObject json_contact = new JSONObject(c.getString(c.getColumnIndex("json")));
                Contact contact = new Contact(json_contact.getString("name"), json_contact.getString("login"));
                contact.setIsFriend(json_contact.has("isFriend") ? json_contact.getBoolean("isFriend") : false);

                return contact;
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
                if (c != null) c.close();
                return null;
            } finally {
                if (c != null) c.close();
            }
        }
        return null;
    }

    public ArrayList<Contact> getContacts() {
        if (db != null && db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT login, json FROM " + CONTACT_TABLE, new String[]{});
                // An empty table returns null rather than an empty list, so callers must check for
                // null.
                if (c == null || !c.moveToFirst()) return null;

                ArrayList<Contact> contacts = new ArrayList<>(c.getCount());
                do {
                    JSONObject json_contact = new JSONObject(c.getString(c.getColumnIndex("json")));

                    Contact contact = new Contact(json_contact.getString("name"), json_contact.getString("login"));
                    contact.setIsFriend(json_contact.has("isFriend") ? json_contact.getBoolean("isFriend") : false);

                    contacts.add(contact);
                } while (c.moveToNext());
                return contacts;
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
                if (c != null) c.close();
                return null;
            } finally {
                if (c != null) c.close();
            }
        }
        return null;
    }

    public ArrayList<Contact> getFriends() {
        if (db != null && db.isOpen()) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT login, json FROM " + CONTACT_TABLE, new String[]{});
                // An empty table gives null, but a table holding only non-friends gives an empty
                // list: with rows alice (isFriend true) and bob (no isFriend key) the result holds
                // alice alone.
                if (c == null || !c.moveToFirst()) return null;

                ArrayList<Contact> friends = new ArrayList<>();
                do {
                    JSONObject json = new JSONObject(c.getString(c.getColumnIndex("json")));

                    boolean isFriend = json.has("isFriend") ? json.getBoolean("isFriend") : false;
                    if (isFriend) {
                        Contact contact = new Contact(json.getString("name"), json.getString("login"));
                        contact.setIsFriend(isFriend);
                        friends.add(contact);
                    }

                } while (c.moveToNext());
                return friends;
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
                if (c != null) c.close();
                return null;
            } finally {
                if (c != null) c.close();
            }
        }
        return null;
    }
    /** --- end contacts methods*/

    ArrayList<JSONObject> getJLocations() {
        if (db != null && db.isOpen()) {
            // LIMIT 0, 100 means offset 0 and at most 100 rows, so each call yields the oldest 100
            // locations by time.
            try (Cursor c = db.rawQuery("SELECT * FROM " + LOCATION_TABLE + " ORDER BY time ASC LIMIT 0, 100", new String[]{})) {
                if (c == null || !c.moveToFirst()) {
                    return null;
                }

                ArrayList<JSONObject> locations = new ArrayList<>(c.getCount());
                do {
                    JSONObject json_location = new JSONObject(c.getString(c.getColumnIndex("json")));
                    // The row id is written into each JSON so removeLocations can delete exactly
                    // the rows that were sent; an "id" already in the stored JSON is overwritten.
                    json_location.put("id", c.getInt(c.getColumnIndex("id")));
                    locations.add(json_location);
                } while (c.moveToNext());

                return locations;
            } catch (JSONException e) {
                WLog.e(LOG_TAG, e);
            }
        }
        return null;
    }

    void removeLocations(ArrayList<JSONObject> toSend) {
        if (db == null || !db.isOpen()) return;

        if (toSend.size() == 0) return;

        try {
            int[] ids = new int[toSend.size()];
            for (int i = 0; i < toSend.size(); i++) {
                // The cast holds because getJLocations put the id as an int; an object lacking
                // "id" throws JSONException and nothing is deleted.
                ids[i] = (int) toSend.get(i).get("id");
            }

            // Arrays.toString gives "[3, 7, 9]", which becomes "(3, 7, 9)" for the IN clause.
            String str_ids = Arrays.toString(ids).replace("[", "(").replace("]", ")");
            db.beginTransaction();
            db.execSQL("DELETE FROM " + LOCATION_TABLE + " WHERE id IN " + str_ids);
            db.setTransactionSuccessful();
            db.endTransaction();

            // Removing the table's sqlite_sequence row once it is empty makes the next
            // AUTOINCREMENT id start again at 1.
            if(recordsCount(LOCATION_TABLE) == 0) {
                // автоинкремент сбросить в ноль, если все строки удалили

                db.beginTransaction();
                db.execSQL("delete from sqlite_sequence where name='" + LOCATION_TABLE + "'");
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (JSONException e) {
            WLog.e(LOG_TAG, e);
        }
    }

    /** events methods*/
    public void storeInnerEvent(JSONObject json_event) throws JSONException {
        if (db == null || !db.isOpen()) return;

        ContentValues cv = new ContentValues();
        // A missing innerid or date throws JSONException to the caller before any transaction
        // begins.
        String innerid = json_event.getString("innerid");
        String json = json_event.toString();
        int date = json_event.getInt("date");
        try {
            db.beginTransaction();

            int updatedRows = 0;
            cv.put("date", date);
            cv.put("innerid", innerid);
            cv.put("json", json);

            // read follows the stored event's own "read", so unReadEventsCount counts the unread
            // ones. serverid is written only with a new row, so an update keeps the one it has.
            if(innerid != null) {
                json = updateInnerEvent(json_event);
                cv.put("json", json);
                cv.put("read", new JSONObject(json).optBoolean("read") ? 1 : 0);
                // Example: the first store of innerid "a" updates 0 rows and falls through to the
                // insert; a second store of "a" updates that one row.
                updatedRows = db.update(EVENT_TABLE, cv, String.format("%s = ?", "innerid"), new String[]{innerid});
            }

            if (updatedRows == 0) {
                // -1 is written only on insert, so an updated row keeps whatever serverid it
                // already held.
                cv.put("serverid", -1);
                long rowID = db.insert(EVENT_TABLE, null, cv);
                WLog.d(LOG_TAG, "Store coord " + rowID + " Total: " + recordsCount(EVENT_TABLE));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            WLog.e(LOG_TAG, e);
        } finally {
            cv.clear();
            // Ending the transaction in finally means a begun transaction never stays open, even
            // if the update or insert throws; a failed one is rolled back.
            db.endTransaction();
        }
    }

    private String updateInnerEvent(JSONObject json_new_event) {
        if (db == null || !db.isOpen()) return null;

        try {
            String innerid = json_new_event.getString("innerid");
            if(innerid != null) {

                // getEvent returns "" when no row exists or the connection is closed, and then the
                // new event is stored unchanged.
                String oldJson = getEvent(innerid);
                if (!oldJson.isEmpty()) {

                    JSONObject json_old_event = new JSONObject(oldJson);

                    Iterator<String> itKeys = json_old_event.keys();
                    Iterator<String> itNewKeys = json_new_event.keys();
                    List<String> newKeys = new ArrayList<>();
                    while (itNewKeys.hasNext()) newKeys.add(itNewKeys.next());

                    // Only keys the stored event already has are overwritten; keys present only in
                    // the new event are not added. Example: stored {innerid, date, read:false}
                    // plus new {innerid, date, read:true, title} yields {innerid, date,
                    // read:true}.
                    while (itKeys.hasNext()) {
                        String key = itKeys.next();
                        if (newKeys.contains(key) && json_new_event.get(key) != null) {
                            // меняем значение с проверкой на null
                            Object newvalue = json_new_event.get(key);
                            json_old_event.put(key, newvalue);
                        }
                    }
                    return json_old_event.toString();
                }
            }
        }
        catch (Exception e) {
            WLog.e(LOG_TAG, e);
            // Any error while merging falls back to storing the new event as given.
            return json_new_event.toString();
        }
        // инициализируем первым добавлением
        return json_new_event.toString();
    }

    public int unReadEventsCount() {
        if (db != null && db.isOpen()) {
            Cursor c = null;
            try {
                // NOT read counts rows with read 0; a row with NULL read would not be counted,
                // though storeInnerEvent always sets it.
                c = db.rawQuery("SELECT count(*) FROM " + EVENT_TABLE + " WHERE not read", new String[]{});
                return (c.moveToNext() ? c.getInt(0) : 0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return 0;
    }

    private String getEvent(String innerid) {
        if (db != null && db.isOpen()) {
            Cursor c = null;
            try {
                // Only the first matching JSON is returned, "" if none, which updateInnerEvent
                // treats as no stored event.
                c = db.rawQuery("SELECT DISTINCT json FROM " + EVENT_TABLE + " WHERE innerid = ?", new String[]{innerid});
                return (c.moveToNext() ? c.getString(0) : "");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return "";
    }

    JSONObject getAllInnerEvents() {
        if (db != null && db.isOpen()) {
            // At most the 100 oldest events by date are returned, so count can miss unread events
            // beyond them.
            try (Cursor c = db.rawQuery("SELECT * FROM " + EVENT_TABLE + " ORDER BY date ASC LIMIT 100", new String[]{})) {

                if (c == null || !c.moveToFirst()) {
                    return null;
                }
                JSONObject obj = new JSONObject();
                JSONArray events = new JSONArray();
                int count = 0;
                do {
                    JSONObject json_event = new JSONObject(c.getString(c.getColumnIndex("json")));

                    // count covers only events that are enabled and unread, unlike
                    // unReadEventsCount; an event lacking either key throws, and the whole call
                    // logs and returns null.
                    if (json_event.getBoolean("enabled") && !json_event.getBoolean("read")) count++;
                    events.put(json_event);
                } while (c.moveToNext());

                // The result has the shape {"items": [...], "count": n}.
                obj.put("items", events);
                obj.put("count", count);

                return obj;
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
            }
        }
        return null;
    }

    boolean removeEvent(String innerid) {
        if (db != null && db.isOpen()) {
            // True when at least one row with this innerid was deleted.
            return db.delete(EVENT_TABLE, "innerid=?", new String[]{innerid}) > 0;
        }
        return false;
    }

    void removeAllInnerEvents() {
        // Unlike the other methods, this one does not check the connection first, so a null or
        // closed one throws.
        db.delete(EVENT_TABLE, null, null);
    }

    /** end events methods*/

    @Override
    protected void finalize() throws Throwable {
        // Closes only the connection this helper opened: the shared one may be a newer helper's.
        close();
        super.finalize();
    }

    public void closeDB() {
        // Closes the shared connection for every helper; until instance() builds a new one, the
        // guarded methods return null, 0 or false.
        db.close();
    }
}
