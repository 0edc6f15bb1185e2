/*
 * Creates and versions one SQLite database with three tables: posts and users keyed by a text id,
 * and results keyed by an autoincrementing integer. The table-name constants are public so that
 * DatabaseAdapter can query the tables by the same names. The date columns default to
 * CURRENT_TIMESTAMP.
 */
package com.taltato.likemeter.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_POSTS = "FBPosts";
    public static final String TABLE_USERS = "FBUsers";
    public static final String TABLE_RESULTS = "LMResults";

    private static final String DATABASE_NAME = "LikemeterFB.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The adapter writes epoch milliseconds from Date.getTime() into date_processed and
        // post_date, so in practice these timestamp columns hold integers. The CURRENT_TIMESTAMP
        // default only applies to an insert that omits the column.
        db.execSQL("create table " + TABLE_POSTS + "(id text primary key, date_processed timestamp DEFAULT CURRENT_TIMESTAMP, title text, post_date timestamp, likes_count integer, image text)");
        db.execSQL("create table " + TABLE_USERS + "(id text primary key, name text, likes_count integer, image text)");
        db.execSQL("create table " + TABLE_RESULTS + "(id integer primary key autoincrement, date timestamp DEFAULT CURRENT_TIMESTAMP, total_likes integer, total_posts integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
