// Stand-in for CameraView 1.x's CameraException: the camera could not be opened or take the picture
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    CameraException(String message) {
        super(message);
    }
}
