/*
 * Binds user rows from a Cursor to RecyclerView items showing each user's name and avatar. The
 * caller supplies the row layout, which must contain user_title and user_image. A user without an
 * image URL gets the placeholder avatar. A user with one has the image loaded by Ion, with the
 * placeholder shown while loading and on error.
 */
package com.taltato.likemeter.facebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

public class FBUsersAdapter extends CursorRecyclerViewAdapter<FBUsersAdapter.ViewHolder> {
    private int itemLayout;

    public FBUsersAdapter(Context context, Cursor cursor, int resItemLayout)
    {
        super(context, cursor);
        this.itemLayout = resItemLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FBUsersAdapter.ViewHolder holder, Cursor cursor) {
        FBUser item = FBUser.fromCursor(cursor);

        holder.title.setText(item.getName());
        // The else branch sets the placeholder directly, which also clears any avatar left in a
        // recycled view from an earlier row.
        if (null != item.getImage() && item.getImage().length() > 0){
            Ion.with(holder.userImage).fitCenter().placeholder(R.mipmap.placeholder_avatar).error(R.mipmap.placeholder_avatar).load(item.getImage());
        }
        else{
            holder.userImage.setImageResource(R.mipmap.placeholder_avatar);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView userImage;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.user_title);
            userImage = (ImageView)itemView.findViewById(R.id.user_image);
        }
    }
}
