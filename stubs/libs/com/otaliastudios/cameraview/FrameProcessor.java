// Stand-in for CameraView 1.x's FrameProcessor: receives preview frames on the camera's frame thread
package com.otaliastudios.cameraview;

public interface FrameProcessor {
    void process(Frame frame);
}
