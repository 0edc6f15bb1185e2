/*
 * Holds one calculated total of likes and posts together with the date it was calculated, as
 * stored in the results table. fromCursor builds one from a query row, and
 * DatabaseAdapter.insertResult writes one back.
 */
package com.taltato.likemeter.facebook;

import android.database.Cursor;

import java.util.Date;

public class LMResult {
    protected Long id;
    protected Date dateCalculated;
    protected Long totalLikes;
    protected Long totalPosts;

    public static final String RES_IMAGE_NAME = "likemeter_results.jpg";

    public LMResult(Long id, Date dateCalculated, Long totalLikes, Long totalPosts) {
        this.id = id;
        this.dateCalculated = dateCalculated;
        this.totalLikes = totalLikes;
        this.totalPosts = totalPosts;
    }

    /**
     * Reads the id, date, total_likes and total_posts columns by name, so the query must supply
     * those names. A row whose id and date both read as 0 yields null instead of an object. The
     * date is taken as epoch milliseconds.
     */
    public static LMResult fromCursor(Cursor cursor){
        Long objId = cursor.getLong(cursor.getColumnIndex("id"));
        Long timestamp_date = cursor.getLong(cursor.getColumnIndex("date"));
        Long totalLikes = cursor.getLong(cursor.getColumnIndex("total_likes"));
        Long totalPosts = cursor.getLong(cursor.getColumnIndex("total_posts"));

        LMResult res = null;
        if (!(0 == objId && 0 == timestamp_date))
            res = new LMResult(objId, new Date(timestamp_date), totalLikes, totalPosts);

        return res;
    }

    public Date getDateCalculated() {
        return dateCalculated;
    }

    public void setDateCalculated(Date dateCalculated) {
        this.dateCalculated = dateCalculated;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Long getTotalPosts() {
        return totalPosts;
    }

    public void setTotalPosts(Long totalPosts) {
        this.totalPosts = totalPosts;
    }
}
