/*
 * Keeps the logged-in driver in one "user" table of the "sdocks_driver" database. addUser empties
 * the table before inserting, getUserDetails copies the first row into a map keyed by column name,
 * and deleteUsers empties it again. Each method opens the database and closes it before returning.
 */
package com.evrevik.sdocksdriver.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * Local table of the logged-in driver: name, email, uid (unique_id) and imagen.
 */
public class SQLiteHandler extends SQLiteOpenHelper {
    private static final String TAG = SQLiteHandler.class.getSimpleName();
    /**
     * Raising this makes onUpgrade drop and recreate the table, losing the stored driver.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "sdocks_driver";
    private static final String TABLE_USER = "user";

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // addUser never sets id; as an INTEGER PRIMARY KEY, SQLite assigns it.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, name TEXT, email TEXT, uid TEXT, imagen TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /** Stores the driver who logged in; the table holds that one driver only. */
    public void addUser(String name, String email, String uid, String imagen) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("uid", uid);
        values.put("imagen", imagen);
        // Clearing first keeps a second login from adding a second row that getUserDetails, which
        // reads only the first row, might not return.
        db.delete(TABLE_USER, null, null);
        // insert returns -1 on failure, and that value is only logged below.
        long id = db.insert(TABLE_USER, null, values);
        db.close();
        Log.d(TAG, "New user inserted into sqlite: " + id);
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_USER, new String[]{"name", "email", "uid", "imagen"}, null, null, null, null, null);
        // With an empty table the map stays empty, so get("uid") and the others return null.
        if (cursor.moveToFirst()) {
            user.put("name", cursor.getString(0));
            user.put("email", cursor.getString(1));
            user.put("uid", cursor.getString(2));
            user.put("imagen", cursor.getString(3));
        }
        cursor.close();
        db.close();
        Log.d(TAG, "Fetching user from Sqlite: " + user.get("uid"));
        return user;
    }

    public void deleteUsers() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_USER, null, null);
        db.close();
        Log.d(TAG, "Deleted all user info from sqlite");
    }
}
