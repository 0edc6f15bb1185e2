/*
 * Stores and reads posts, users and calculated like totals through DBHelper. Post and user writes
 * use insert-or-replace keyed on id, so saving an existing id overwrites that row. A user save
 * first reads the stored user and adds its likes, so repeated saves accumulate counts. Reads
 * return single model objects or lists built with the types' fromCursor methods, or return open
 * Cursors that the caller must close. Dates are stored and compared as epoch milliseconds.
 */
package com.taltato.likemeter.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseAdapter {
    /**
     * Each method asks the helper for a database; SQLiteOpenHelper keeps the opened database and
     * returns it again on later calls.
     */
    private DBHelper helper;

    public DatabaseAdapter(Context context){
        helper = new DBHelper(context);
    }

    /**
     * date_processed and post_date must be non-null because getTime() is called on both. The
     * result is true unless the insert reports failure.
     */
    public boolean insertPostOrUpdate(String id, String title, String image_url, Date date_processed, Date post_date, Long likes_count){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("date_processed", date_processed.getTime());
        contentValues.put("title", title);
        contentValues.put("image", image_url);
        contentValues.put("post_date", post_date.getTime());
        contentValues.put("likes_count", likes_count);

        // CONFLICT_REPLACE removes an existing row with the same id before inserting, so every
        // column is rewritten. insertWithOnConflict returns -1 on error.
        return -1 != db.insertWithOnConflict(DBHelper.TABLE_POSTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public FBUser getUser(String id){
        SQLiteDatabase db = helper.getReadableDatabase();

        FBUser res = null;

        Cursor cursor = db.query(DBHelper.TABLE_USERS, null, "id = ?", new String[]{ String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst()){
            res = FBUser.fromCursor(cursor);
        }
        cursor.close();
        return res;
    }

    /**
     * The given likes_count is added to any stored count rather than replacing it. For example,
     * stored 5 plus likes_count 3 saves 8. Name and image are replaced by the new values.
     */
    public boolean insertUserOrUpdate(String id, String name, String image_url, Long likes_count){
        Long updatedLikesCount = likes_count;
        FBUser user = getUser(id);
        if (null != user){
            // likes_count must be non-null here, since the Long is unboxed for the addition.
            updatedLikesCount += user.getLikesCount();
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("name", name);
        contentValues.put("image", image_url);
        contentValues.put("likes_count", updatedLikesCount);

        return -1 != db.insertWithOnConflict(DBHelper.TABLE_USERS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public FBPost getPost(String id){
        SQLiteDatabase db = helper.getReadableDatabase();

        FBPost res = null;
        String[] columns = { "id", "date_processed", "post_date", "title", "image", "likes_count"};

        Cursor cursor = db.query(DBHelper.TABLE_POSTS, columns, "id = ?", new String[]{ String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst()){
            res = FBPost.fromCursor(cursor);
        }
        cursor.close();
        return res;
    }

    /**
     * A null processing_date returns every post; otherwise it keeps posts with date_processed at
     * or after that instant. For example, getTime() of 1000 gives "date_processed >= 1000". A null
     * limit means no LIMIT. Rows are ordered by post_date ascending.
     */
    public Cursor getAllPostsCursor(Date processing_date, Long limit){
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = null;
        String[] columns = { "id", "date_processed", "post_date", "title", "image", "likes_count"};
        if (null != processing_date)
            where = String.format(Locale.ENGLISH, "date_processed >= %d", processing_date.getTime());

        return db.query(DBHelper.TABLE_POSTS, columns, where, null, null, null, "post_date", null == limit ? null : limit.toString());
    }

    public Cursor getTopPostsCursor(){
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = { "id", "date_processed", "post_date", "title", "image", "likes_count"};
        // The ORDER BY has no direction, so SQLite sorts by likes_count ascending.
        return db.query(DBHelper.TABLE_POSTS, columns, null, null, null, null, "likes_count");
    }

    public List<FBPost> getAllPosts(Date processing_date, Long limit){
        List<FBPost> res = new ArrayList<>();
        Cursor cursor = getAllPostsCursor(processing_date, limit);

        while (cursor.moveToNext()){
            FBPost post = FBPost.fromCursor(cursor);
            res.add(post);
        }
        cursor.close();
        return res;
    }

    public List<FBUser> getTopUsers(Long maxCount){
        List<FBUser> res = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = { "id", "name", "image", "likes_count"};
        // maxCount must be non-null because toString() is called on it to build the LIMIT.
        Cursor cursor = db.query(DBHelper.TABLE_USERS, columns, null, null, null, null, "likes_count DESC", maxCount.toString());

        while (cursor.moveToNext()){
            FBUser user = FBUser.fromCursor(cursor);
            res.add(user);
        }
        cursor.close();
        return res;
    }

    /**
     * Most-liked users come first, as in getTopUsers, and a null maxUsersCount means no limit. When
     * idToExclude is given, that one user is left out.
     */
    public Cursor getTopUsersCursor(Long maxUsersCount, String idToExclude) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = { "id", "name", "image", "likes_count"};
        String where = null;
        String[] whereArgs = null;
        if (null != idToExclude){
            where = "id != ?";
            whereArgs = new String[]{ idToExclude };
        }
        return db.query(DBHelper.TABLE_USERS, columns, where, whereArgs, null, null, "likes_count DESC", null == maxUsersCount ? null : maxUsersCount.toString());
    }

    /**
     * An aggregate query without GROUP BY yields one row. SQLite fills the other columns from the
     * row holding the maximum likes_count. On an empty table those columns are NULL.
     */
    public FBPost getTopPost(){
        SQLiteDatabase db = helper.getReadableDatabase();

        FBPost res = null;
        String[] columns = { "id", "date_processed", "post_date", "title", "image", "MAX(likes_count) as likes_count"};

        Cursor cursor = db.query(DBHelper.TABLE_POSTS, columns, null, null, null, null, null);
        if (cursor.moveToFirst()){
            res = FBPost.fromCursor(cursor);
            cursor.close();
        }
        return res;
    }

    /**
     * A missing dateCalculated is set to now on the passed object itself, so the caller sees the
     * stamped date. The insert assigns a new autoincrement id.
     */
    public boolean insertResult(LMResult resultVal){
        if (null == resultVal.getDateCalculated()){
            resultVal.setDateCalculated(new Date());
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("date", resultVal.getDateCalculated().getTime());
        contentValues.put("total_likes", resultVal.getTotalLikes());
        contentValues.put("total_posts", resultVal.getTotalPosts());

        return -1 != db.insert(DBHelper.TABLE_RESULTS, null, contentValues);
    }

    /**
     * A null date selects the latest result via MAX(date). Any other date must match the stored
     * epoch milliseconds exactly. fromCursor may still return null for the row it reads.
     */
    public LMResult getResult(Date date){
        SQLiteDatabase db = helper.getReadableDatabase();

        LMResult res = null;

        String[] columns;
        String where;
        if (null == date) {
            columns = new String[]{"id", "MAX(date) as date", "total_likes", "total_posts"};
            where = null;
        }
        else {
            columns = new String[]{"id", "date", "total_likes", "total_posts"};
            where = String.format(Locale.ENGLISH, "date = %d", date.getTime());
        }
        Cursor cursor = db.query(DBHelper.TABLE_RESULTS, columns, where, null, null, null, null);

        if (null != cursor && cursor.getCount() > 0){
            if (cursor.moveToFirst()){
                res = LMResult.fromCursor(cursor);
            }
        }
        if (null != cursor)
            cursor.close();
        return res;
    }

    /**
     * Deletes every row of the named table and always returns true.
     */
    public boolean clearTable(String tableName){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(tableName, null, null);
        return true;
    }

    /**
     * Empties all three tables; always returns true.
     */
    public boolean clearUserData(){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete(DBHelper.TABLE_POSTS, null, null);
        db.delete(DBHelper.TABLE_USERS, null, null);
        db.delete(DBHelper.TABLE_RESULTS, null, null);

        return true;
    }


}
