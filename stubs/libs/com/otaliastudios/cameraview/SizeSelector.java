// Stand-in for CameraView 1.x's SizeSelector: picks the picture size from the sizes the camera offers
package com.otaliastudios.cameraview;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
