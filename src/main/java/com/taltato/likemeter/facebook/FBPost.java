/*
 * Holds one post row of the local store and rebuilds it from a cursor. fromCursor looks each
 * column up by name, so the cursor must already sit on a row that holds id, date_processed, title,
 * image, post_date and likes_count. The getters hand those values back as they were read.
 */
package com.taltato.likemeter.facebook;

import android.database.Cursor;

import java.util.Date;

/**
 * One stored post of the user's feed with the likes it got, as of date_processed.
 */
public class FBPost {
    protected String id;
    protected Date date_processed;
    protected String image;
    protected Date post_date;
    protected String title;
    protected Long likes_count;

    /**
     * Takes the values as given, with no checks; the Date and Long objects are kept by reference,
     * not copied.
     */
    public FBPost(String id, Date date_processed, String image, Date post_date, String title, Long likes_count) {
        this.id = id;
        this.date_processed = date_processed;
        this.image = image;
        this.post_date = post_date;
        this.title = title;
        this.likes_count = likes_count;
    }

    /**
     * Both dates are stored as epoch milliseconds.
     */
    public static FBPost fromCursor(Cursor cursor){
        String objId = cursor.getString(cursor.getColumnIndex("id"));
        Long timestamp_processed = cursor.getLong(cursor.getColumnIndex("date_processed"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String image = cursor.getString(cursor.getColumnIndex("image"));
        Long timestamp_postdate = cursor.getLong(cursor.getColumnIndex("post_date"));
        // getLong returns a primitive that is then boxed, so likes_count never reaches the object
        // as null.
        Long likes_count = cursor.getLong(cursor.getColumnIndex("likes_count"));

        return new FBPost(objId, new Date(timestamp_processed), image, new Date(timestamp_postdate), title, likes_count);
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public Date getPost_date() {
        return post_date;
    }

    public Long getLikes_count() {
        return likes_count;
    }
}
