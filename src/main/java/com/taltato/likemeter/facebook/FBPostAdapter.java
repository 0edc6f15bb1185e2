/*
 * Binds post rows from a Cursor to cards in a RecyclerView. Each row becomes an FBPost showing its
 * title, an "N likes" label, the post date in the device's date format, and an optional image. A
 * card slides in from the left only the first time its position is bound, so scrolling back to
 * earlier cards does not replay the animation. The caller supplies the row layout, which must
 * contain the view ids the ViewHolder looks up.
 */
package com.taltato.likemeter.facebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.text.DateFormat;

public class FBPostAdapter extends CursorRecyclerViewAdapter<FBPostAdapter.ViewHolder> {
    private int lastPosition = -1;
    /**
     * The layout resource inflated for every row; it needs card_view, post_title, post_image,
     * post_likes_counter and post_date.
     */
    private int itemLayout;

    public FBPostAdapter(Context context, Cursor cursor, int resItemLayout)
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
    public void onBindViewHolder(FBPostAdapter.ViewHolder holder, Cursor cursor) {
        FBPost item = FBPost.fromCursor(cursor);

        holder.title.setText(item.getTitle());
        // Formatted with the default locale, so digits follow the device locale.
        String likesStr = String.format("%d likes", item.getLikes_count());
        holder.likesCounter.setText(likesStr);
        // The date format follows the user's system date settings.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
        holder.postDateText.setText(dateFormat.format(item.getPost_date()));

        // A null or empty image hides the ImageView with GONE so the card collapses. Setting
        // VISIBLE in the other branch restores recycled holders that were hidden for an earlier
        // row.
        if (null != item.getImage() && item.getImage().length() > 0){
            holder.postImage.setVisibility(View.VISIBLE);
            // Ion loads the image asynchronously into the view, sized to fit and centered inside.
            Ion.with(holder.postImage).smartSize(true).centerInside().load(item.getImage());
        }
        else{
            holder.postImage.setVisibility(View.GONE);
        }

        setAnimation(holder.container, cursor.getPosition());
    }


    /**
     * Each card slides in the first time its position is shown: lastPosition is the furthest
     * position animated so far, -1 before any.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition){
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Looks up the row views once per inflated item, so binding only sets their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView container;
        public TextView title;
        public ImageView postImage;
        public TextView likesCounter;
        public TextView postDateText;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView)itemView.findViewById(R.id.post_title);
            postImage = (ImageView)itemView.findViewById(R.id.post_image);
            likesCounter = (TextView)itemView.findViewById(R.id.post_likes_counter);
            postDateText = (TextView)itemView.findViewById(R.id.post_date);
        }
    }
}
