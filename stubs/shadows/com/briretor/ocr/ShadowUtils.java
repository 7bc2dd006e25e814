// Stand-in for libnative-lib, the native OCR engine behind com.briretor.ocr.Utils: a Robolectric shadow with no engine (nothing is recognised)
package com.briretor.ocr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Recog and RenderImage record the last pixel buffer and its size, which the three cut-image
 * getters then return as a copy; classification always gives -1, and the corners found are the
 * image's own.
 */
@Implements(className = "com.briretor.ocr.Utils")
public class ShadowUtils {
    /** 最后一幅交来的图（取裁剪图时返回它） */
    private int[] cutImage = new int[0];
    private int cutWidth;
    private int cutHeight;

    /** 资源文件夹在不在 */
    @Implementation
    protected boolean LoadRes(String sPath) {
        return new File(sPath).isDirectory();
    }

    /** 不认识的类型 */
    @Implementation
    protected int ClassifyImageType(int[] ImageBuf, int Width, int Height) {
        return -1;
    }

    /** 图本身的四个角：左上、右上、左下、右下 */
    @Implementation
    protected int[] FindObjectCorner(int[] ImageBuf, int Width, int Height) {
        return new int[]{0, 0, Width - 1, 0, 0, Height - 1, Width - 1, Height - 1};
    }

    /** 没有识别引擎：空串 */
    @Implementation
    protected String Recog(int[] ImageBuf, int Width, int Height, int nCmd) {
        keep(ImageBuf, Width, Height);
        return "";
    }

    /** 原样交回给的像素 */
    @Implementation
    protected int[] RenderImage(int[] ImageBuf, int Width, int Height, int[] Points) {
        keep(ImageBuf, Width, Height);
        return ImageBuf.clone();
    }

    @Implementation
    protected int getCutImageDataWidth() {
        return cutWidth;
    }

    @Implementation
    protected int getCutImageDataHeight() {
        return cutHeight;
    }

    @Implementation
    protected int[] getCutImageData() {
        return cutImage.clone();
    }

    private void keep(int[] ImageBuf, int Width, int Height) {
        cutImage = ImageBuf.clone();
        cutWidth = Width;
        cutHeight = Height;
    }
}
