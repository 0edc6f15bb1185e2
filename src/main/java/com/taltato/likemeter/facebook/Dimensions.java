package com.taltato.likemeter.facebook;

/**
 * A width and a height in pixels.
 */
public class Dimensions {
    public int width;
    public int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
