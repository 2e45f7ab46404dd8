/*
 * Keeps metering data in a SQLite database reached through one shared helper. A single row with id
 * 1 holds the metering state and the running total distance, which the getters and updaters read
 * and overwrite in place. Path segments are inserted as they are measured and patched when their
 * section or route status changes. They are read back while unacknowledged and complete, marked
 * acknowledged by id after upload, and wiped together.
 */
package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.metering.datastructure.CurrentPathItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The metering store: one row of metering state and total distance, and the path segments of the
 * current ride until the server acknowledges them.
 */
public class DatabaseMM extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "metering.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_METERING = "metering";
    private static final String TABLE_CURRENT_PATH = "current_path";
    /**
     * Created on the first getInstance call and kept for the process; the synchronized accessor
     * stops two threads from making two helpers for the same file.
     */
    private static DatabaseMM instance;

    private DatabaseMM(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // never holds an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseMM getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseMM(context);
        }
        return instance;
    }

    /**
     * Runs when the database file is first opened. The metering row is seeded with 'off' and -1 so
     * the id = 1 reads and updates find a row. AUTOINCREMENT keeps path ids rising even after rows
     * are deleted, so ordering by id follows insertion order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_METERING + " (id INTEGER PRIMARY KEY, metering_state TEXT NOT NULL, total_distance REAL NOT NULL)");
        db.execSQL("INSERT INTO " + TABLE_METERING + " (id, metering_state, total_distance) VALUES (1, 'off', -1)");
        db.execSQL("CREATE TABLE " + TABLE_CURRENT_PATH + " (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                + " s_lat REAL, s_lng REAL, d_lat REAL, d_lng REAL, distance REAL, section_incomplete INTEGER,"
                + " google_path INTEGER, timestamp INTEGER, is_mock INTEGER, accuracy REAL, gps INTEGER, speed INTEGER,"
                + " altitude REAL, internet INTEGER, battery INTEGER, bearing REAL, acknowledged INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, losing the state, the total and all unacknowledged
        // segments, then rebuilds them from scratch.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METERING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT_PATH);
        onCreate(db);
    }

    public String getMetringState() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT metering_state FROM " + TABLE_METERING + " WHERE id = 1", null)) {
            // Falls back to 'off' if the row is missing, matching the seeded value.
            return cursor.moveToFirst() ? cursor.getString(0) : "off";
        }
    }

    /**
     * Returns the number of rows changed.
     */
    public long updateMetringState(String state) {
        ContentValues values = new ContentValues();
        values.put("metering_state", state);
        // The row is matched by its primary key, so the count is 0 or 1.
        return getWritableDatabase().update(TABLE_METERING, values, "id = ?", new String[]{"1"});
    }

    public double getTotalDistance() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT total_distance FROM " + TABLE_METERING + " WHERE id = 1", null)) {
            // -1 is the same value the seed row starts with, so callers see one value for a fresh
            // store and for a missing row.
            return cursor.moveToFirst() ? cursor.getDouble(0) : -1;
        }
    }

    public void updateTotalDistance(double totalDistance) {
        ContentValues values = new ContentValues();
        values.put("total_distance", totalDistance);
        getWritableDatabase().update(TABLE_METERING, values, "id = ?", new String[]{"1"});
    }

    /**
     * Stores a segment and returns its row id. A segment still waiting for its directions route
     * is section-incomplete; a googlePath segment stands for its route's sub-segments and is not
     * uploaded itself.
     */
    public long insertCurrentPathItem(long parentId, double sLat, double sLng, double dLat, double dLng,
                                      double distance, int sectionIncomplete, int googlePath, long timestamp,
                                      int isMock, double accuracy, int gps, int speed, double altitude,
                                      int internet, int battery, float bearing) {
        ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        values.put("s_lat", sLat);
        values.put("s_lng", sLng);
        values.put("d_lat", dLat);
        values.put("d_lng", dLng);
        values.put("distance", distance);
        values.put("section_incomplete", sectionIncomplete);
        values.put("google_path", googlePath);
        values.put("timestamp", timestamp);
        values.put("is_mock", isMock);
        values.put("accuracy", accuracy);
        values.put("gps", gps);
        values.put("speed", speed);
        values.put("altitude", altitude);
        values.put("internet", internet);
        values.put("battery", battery);
        values.put("bearing", bearing);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be stored.
        return getWritableDatabase().insert(TABLE_CURRENT_PATH, null, values);
    }

    public void updateCurrentPathItemSectionIncomplete(long id, int sectionIncomplete) {
        ContentValues values = new ContentValues();
        values.put("section_incomplete", sectionIncomplete);
        getWritableDatabase().update(TABLE_CURRENT_PATH, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Both flags change in one UPDATE, so a reader never sees the new section state paired with
     * the old route flag.
     */
    public void updateCurrentPathItemSectionIncompleteAndGooglePath(long id, int sectionIncomplete, int googlePath) {
        ContentValues values = new ContentValues();
        values.put("section_incomplete", sectionIncomplete);
        values.put("google_path", googlePath);
        getWritableDatabase().update(TABLE_CURRENT_PATH, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The segments not yet acknowledged by the server, leaving out those still waiting for their
     * route, in the order they were stored.
     */
    public List<CurrentPathItem> getCurrentPathItemsToUpload() {
        List<CurrentPathItem> items = new ArrayList<>();
        // google_path is not filtered here; it comes back in each item's googlePath for the caller
        // to act on. Column positions in the loop below must follow this SELECT list.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, s_lat, s_lng, d_lat, d_lng, google_path, timestamp,"
                + " accuracy, altitude, speed, is_mock, gps, internet, battery, bearing FROM " + TABLE_CURRENT_PATH
                + " WHERE acknowledged = ? AND section_incomplete = ? ORDER BY id", new String[]{"0", "0"})) {
            while (cursor.moveToNext()) {
                CurrentPathItem item = new CurrentPathItem();
                item.id = cursor.getLong(0);
                item.sLatLng = new LatLng(cursor.getDouble(1), cursor.getDouble(2));
                item.dLatLng = new LatLng(cursor.getDouble(3), cursor.getDouble(4));
                item.googlePath = cursor.getInt(5);
                item.colTimestamp = cursor.getLong(6);
                item.colAccuracy = cursor.getDouble(7);
                item.colAltitude = cursor.getDouble(8);
                item.colSpeed = cursor.getInt(9);
                item.colIsMock = cursor.getInt(10);
                item.colIsHighAccuracy = cursor.getInt(11);
                item.colInternetAvailable = cursor.getInt(12);
                item.colBatteryLevels = cursor.getInt(13);
                item.colBearings = cursor.getFloat(14);
                items.add(item);
            }
        }
        return items;
    }

    public void updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> ids, int acknowledged) {
        SQLiteDatabase db = getWritableDatabase();
        // All updates run in one transaction: they commit together when the loop finishes, and an
        // exception before setTransactionSuccessful rolls every one of them back. An id with no
        // row changes nothing, and an empty list commits an empty transaction.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put("acknowledged", acknowledged);
                db.update(TABLE_CURRENT_PATH, values, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllCurrentPathItems() {
        // A null where clause deletes every segment, acknowledged or not.
        getWritableDatabase().delete(TABLE_CURRENT_PATH, null, null);
    }
}
