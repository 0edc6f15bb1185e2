package com.taltato.likemeter.facebook;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stores origin plus size rather than edges, converting to RectF or Rect on demand.
 */
public class URectF {
    public float left;          //!< the X coordinate of the rectangle's left side
    public float top;           //!< the Y coordinate of the rectangle's top side
    public float width;           //!< the rectangle's width
    public float height;          //!< the rectangle's height

    public URectF(float l, float t, float w, float h) {
        height = h;
        left = l;
        top = t;
        width = w;
    }

    public RectF getRectF() {
        return new RectF(left, top, left + width, top + height);
    }

    public Rect getRect() {
        // The int casts truncate toward zero, so 10.7 becomes 10.
        return new Rect((int)left, (int)top, (int)(left + width), (int)(top + height));
    }

    /**
     * Moves the origin only; width and height keep their values.
     */
    public void offset(float dx, float dy) {
        left += dx;
        top += dy;
    }


}
