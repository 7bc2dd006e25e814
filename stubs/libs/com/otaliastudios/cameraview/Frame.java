// Stand-in for CameraView 1.x's Frame: one preview frame, NV21 bytes in the sensor's (landscape) orientation
package com.otaliastudios.cameraview;

public class Frame {
    private final byte[] mData;
    private final Size mSize;

    Frame(byte[] data, Size size) {
        mData = data;
        mSize = size;
    }

    public byte[] getData() {
        return mData;
    }

    public Size getSize() {
        return mSize;
    }
}
