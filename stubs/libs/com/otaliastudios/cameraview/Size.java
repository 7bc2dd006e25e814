// Stand-in for CameraView 1.x's Size: a width and height in pixels, ordered by area
package com.otaliastudios.cameraview;

public class Size implements Comparable<Size> {
    private final int mWidth;
    private final int mHeight;

    Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public int compareTo(Size another) {
        return Long.compare((long) mWidth * mHeight, (long) another.mWidth * another.mHeight);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
