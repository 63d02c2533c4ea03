package com.seltevo.cotf.icampus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.seltevo.cotf.icampus.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store of recognised users waiting to be uploaded. init must run before the other
 * calls; until then they report failure (false / null).
 */
public class DBManager {
    private static final String TAG = "DBManager";
    private static final String DB_NAME = "attendance.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_USER = "user";

    private static DBManager instance;
    private DBHelper helper;

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (helper == null) {
            helper = new DBHelper(context.getApplicationContext());
        }
    }

    public synchronized boolean addUser(User user) {
        if (helper == null || user == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("user_name", user.userName);
        values.put("user_pic", user.userPic);
        values.put("user_card", user.userCard);
        values.put("similarity", user.similarity);
        values.put("liveness", user.liveness);
        values.put("face_type", user.faceType);
        values.put("c_time", user.cTime);
        values.put("device_uuid", user.deviceUUID);
        try {
            return helper.getWritableDatabase().insert(TABLE_USER, null, values) != -1;
        } catch (Exception e) {
            Log.e(TAG, "addUser failed: " + e);
            return false;
        }
    }

    /**
     * All stored users, oldest first; null when the store is not initialised or cannot be read.
     */
    public synchronized List<User> queryUser() {
        if (helper == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_USER,
                    new String[]{"user_id", "user_name", "user_pic", "user_card", "similarity",
                            "liveness", "face_type", "c_time", "device_uuid"},
                    null, null, null, null, "c_time ASC");
            List<User> users = new ArrayList<>();
            while (cursor.moveToNext()) {
                users.add(new User(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), cursor.getLong(7), cursor.getString(8)));
            }
            return users;
        } catch (Exception e) {
            Log.e(TAG, "queryUser failed: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when a row was deleted.
     */
    public synchronized boolean deleteUser(String userId) {
        if (helper == null || userId == null) {
            return false;
        }
        try {
            return helper.getWritableDatabase().delete(TABLE_USER, "user_id = ?", new String[]{userId}) > 0;
        } catch (Exception e) {
            Log.e(TAG, "deleteUser failed: " + e);
            return false;
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_USER + " ("
                    + "user_id TEXT PRIMARY KEY, "
                    + "user_name TEXT, "
                    + "user_pic TEXT, "
                    + "user_card TEXT, "
                    + "similarity TEXT, "
                    + "liveness TEXT, "
                    + "face_type INTEGER, "
                    + "c_time INTEGER, "
                    + "device_uuid TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
