package com.taltato.likemeter.facebook;

import android.database.Cursor;

/**
 * A Facebook user: the signed-in user, or one who liked the user's posts, with the likes counted.
 */
public class FBUser {
    protected String id;
    protected String name;
    protected String image;
    protected Long likesCount;

    public FBUser(String id, String name, String image, Long likesCount) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.likesCount = likesCount;
    }

    /**
     * Empty strings rather than null, as the profile tracker leaves them on logout.
     */
    public static FBUser loggedOutUser(){
        return new FBUser("", "", "", 0L);
    }

    public static FBUser fromCursor(Cursor cursor){
        String objId = cursor.getString(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String image = cursor.getString(cursor.getColumnIndex("image"));
        Long likesCount = cursor.getLong(cursor.getColumnIndex("likes_count"));

        return new FBUser(objId, name, image, likesCount);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getLikesCount() {
        return likesCount;
    }
}
