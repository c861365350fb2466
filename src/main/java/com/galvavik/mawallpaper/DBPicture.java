/*
 * Gives access to a prebuilt SQLite database shipped in the app's assets. The constructor copies
 * the asset file to the app's database path once. SQLiteOpenHelper then opens it lazily on the
 * first getReadableDatabase or getWritableDatabase call. getData reads a topic's row, and
 * updateCurrNum writes back that topic's current picture number.
 */
package com.galvavik.mawallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class DBPicture extends SQLiteOpenHelper {

    public static final String DB_NAME = "ma_wall.sqlite";
    public static final String DATA_TABLE_NAME = "ma_wall";

    public static final String KEY_CURR_NUM = "curr_num";

    public DBPicture(Context context) {
        super(context, DB_NAME, null, 1);
        // The copy runs before any database is opened, so the helper finds the shipped file. If
        // copying fails, the error is only printed.
        File file = context.getDatabasePath(DB_NAME);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(DB_NAME)) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing to do
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public Cursor getData(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Without wildcards in the argument, LIKE matches rows whose id equals the topic code. The
        // caller must close the returned cursor.
        String SQL = "SELECT * FROM " + DATA_TABLE_NAME + " WHERE id LIKE ?";
        Cursor res = db.rawQuery(SQL, new String[]{String.valueOf(id)});
        return res;
    }

    public void updateCurrNum(String id, int currNum) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the curr_num column of the matching topic row is changed.
        values.put(KEY_CURR_NUM, currNum);
        // Updating row
        db.update(DATA_TABLE_NAME, values, "id = ?", new String[]{String.valueOf(id)});
    }
}
