// Stand-in for CameraView 1.x's CameraOptions: handed to onCameraOpened (the app reads nothing from it)
package com.otaliastudios.cameraview;

public class CameraOptions {
    CameraOptions() {
    }
}
