/*
 * Keeps analytics records in a private SQLite table until they are uploaded, through one static
 * handle shared by every caller. open must run after CAAgent.init because it takes the context
 * from there, and the other methods use the handle with no null check. An upload reads rows in id
 * order and then deletes up to the last id it read, so rows inserted after the read survive.
 */
package com.cocos.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

// The records (class name, bytes) waiting for upload, in the app's databases.
final class EventDatabase {
    private static SQLiteDatabase db = null;

    static boolean isOpen() {
        return db != null && db.isOpen();
    }

    static void open() {
        try {
            Context context = CAAgent.sharedInstance().getContext();
            // With no agent context this throws NullPointerException; the catch only logs it, and
            // db keeps whatever value it had.
            db = context.openOrCreateDatabase("cocos_analytics.db", Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets open run on a file that already holds rows; AUTOINCREMENT keeps
            // ids rising, which the delete by id relies on.
            db.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, classname TEXT, data BLOB)");
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    static void insertRecord(String classname, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("classname", classname);
        values.put("data", data);
        db.insert("records", null, values);
    }

    static long getRecordCount() {
        return DatabaseUtils.queryNumEntries(db, "records");
    }

    // Puts each record into batch as JSON (null without bytes); returns the last id, -1 if none.
    static long readRecords(JSONArray batch) {
        long lastId = -1;
        // Ordered by id, so the batch keeps insertion order and the last row read has the highest
        // id.
        try (Cursor cursor = db.query("records", new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                byte[] data = cursor.getBlob(1);
                // A blob that is not valid JSON ends the read at that row, and lastId already
                // includes that row.
                batch.put(data == null ? JSONObject.NULL : new JSONObject(new String(data, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return lastId;
    }

    static void deleteRecords(long lastId) {
        // Example: after ids 1 to 5 were read, a row 6 stored during the upload survives; a lastId
        // of -1 deletes nothing.
        db.delete("records", "id <= ?", new String[]{String.valueOf(lastId)});
    }
}
