/*
 * Converts Android bitmaps and drawables to and from files, byte arrays and streams, and loads,
 * resizes, recompresses, cleans up, crops and annotates images with OpenCV. The path-based OpenCV
 * methods first check that the file exists, then read it into a Mat, swap BGR to RGB order, copy
 * it into an ARGB_8888 Bitmap and release the Mat. If OpenCV's native library is not linked
 * (UnsatisfiedLinkError), they finish the current activity through AppManager and return null or
 * false. On CvException, fushi and Getbm instead load the file through RxImageTool. The methods
 * share no state, and every member except crop is static.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.nornenix.photograph.gxyxy.base.AppManager;
import com.socks.library.KLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class BitmapUtils {

    /**
     * bitmap转为file
     */
    public static File bitmap2File(String imagePath,int quality,Bitmap bitmap){
        // The file object is returned even if opening or writing failed, because exceptions are
        // only printed. The result of compress only decides whether flush runs.
        File file=new File(imagePath);
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                out.flush();
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
    //drawble转为Bitmap
    public static Bitmap drawableToBitamp(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and createBitmap rejects that size.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Any drawable that is not fully opaque gets ARGB_8888 so that its alpha is kept. Opaque
        // drawables use RGB_565, which takes half the memory.
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw paints into the drawable's bounds, so the bounds must cover the new bitmap first.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap rotate(Bitmap bitmap,float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The matrix rotates about the origin, and createBitmap sizes the result to the rotated
        // bounds. For example, 90 degrees on a 400x300 bitmap gives 300x400. The filter flag
        // smooths rotations that are not right angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    //bitmap转为InputStream
    public static InputStream bitmap2Input(Bitmap bitmap,int quality){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores quality here, and this overload gives the
        // same bytes as the one without it.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
        return bis;
    }
    //bitmap转为InputStream
    public static InputStream bitmap2Input(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
        return bis;
    }

    //bitmap转为byte[]
    public static byte[] bitmap2ByteArray(Bitmap bitmap,int quality){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // As above, quality has no effect on PNG output.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        byte[] result = baos.toByteArray();
        return result;
    }

    //bitmap转为byte[]
    public static byte[] bitmap2ByteArray(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] result = baos.toByteArray();
        return result;
    }

    //drawable 转为bytearray
    public static byte[] drawable2ByteArray(Drawable drawable){
        // The cast throws ClassCastException for a drawable that is not a BitmapDrawable.
        // drawableToBitamp handles any drawable.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bitmap= bd.getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] result = baos.toByteArray();
        return result;
    }

    //byte[]转换为bitmap
    public static Bitmap byteArray2Bitmap(byte[] bytes){
        // decodeByteArray returns null for bytes it cannot decode. A null array fails on
        // bytes.length.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bmp;
    }

    /**
     * Returns null if the file is missing. Otherwise the image is shrunk by pixel count, eroded,
     * scaled by value and returned as an RGB bitmap.
     */
    public static Bitmap fushi(String src) {
        Bitmap bm = null;
        try {

            if(!RxFileTool.isFileExists(src)){
                return bm;
            }
            Mat source = Imgcodecs.imread(src, Imgcodecs.IMREAD_UNCHANGED);
            // The pixel count is taken once, before any resize, so both blocks below test the
            // original size. For 60,000,000 pixels, both blocks shrink the image by 0.3 per side,
            // leaving about 0.09 of each side.
            int pixels = source.cols() * source.rows();

            //按像素数缩小
            if (pixels > 50000000) {
                Imgproc.resize(source, source, new Size(source.cols() * 0.3, source.rows() * 0.3), 0, 0, Imgproc
                        .INTER_NEAREST);
            }
            // Images from 7M up to 10M pixels enter this block but match no branch, so they keep
            // their size. For example, 4000x3000 (12M) matches the 0.6 branch and becomes
            // 2400x1800. INTER_NEAREST picks pixels without smoothing.
            if (pixels >= 7000000) {
                if (pixels > 25000000) {
                    Imgproc.resize(source, source, new Size(source.cols() * 0.3, source.rows() * 0.3), 0, 0, Imgproc
                            .INTER_NEAREST);
                } else if (pixels > 15000000) {
                    Imgproc.resize(source, source, new Size(source.cols() * 0.5, source.rows() * 0.5), 0, 0, Imgproc
                            .INTER_NEAREST);
                } else if (pixels > 10000000) {
                    Imgproc.resize(source, source, new Size(source.cols() * 0.6, source.rows() * 0.6), 0, 0, Imgproc
                            .INTER_NEAREST);
                }
            }


            //腐蚀去影
            Mat elementImage = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(0.5, 0.5));
            // Erosion takes the local minimum under the kernel, which spreads darker pixels.
            Imgproc.erode(source, source, elementImage);

            //锐化
            source.convertTo(source, CvType.CV_32F);
            // Core.multiply and Core.add need operands of the same size and type, so these are
            // built after the float conversion.
            Mat factor = new Mat(source.size(), source.type(), Scalar.all(1.1));
            Mat offset = new Mat(source.size(), source.type(), Scalar.all(1.1));
            Core.multiply(factor, source, source);
            Core.add(offset, source, source);
            // convertTo uses only the depth of CV_8UC1, so the channel count is kept.
            source.convertTo(source, CvType.CV_8UC1);
            // imread gives BGR order, and matToBitmap expects RGB order.
            Imgproc.cvtColor(source, source, Imgproc.COLOR_BGR2RGB);

            bm = Bitmap.createBitmap(source.cols(), source.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(source, bm);

            factor.release();
            elementImage.release();
            offset.release();
            source.release();

            return bm;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // The method then returns the null bm through the final return.
            AppManager.getAppManager().finishActivity();
        } catch (CvException e) {
            return RxImageTool.getBitmap(src);
        }
        return bm;

    }
    /**
     * Returns the result of compress. It returns false for a null bitmap or on any exception,
     * which is only printed.
     */
    public static boolean Savebm(Bitmap bitmap,String path) {
        boolean saved=false;
        // 保存图片
        if (bitmap != null) {
            // 打开文件输出流，以JPEG写入
            try {
                FileOutputStream fos = new FileOutputStream(path);

                saved= bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return saved;
    }
    /**
     * Same as above, with the caller's JPEG quality q, which Bitmap.compress accepts from 0 to
     * 100.
     */
    public static boolean Savebm(Bitmap bitmap,String path,int q) {
        boolean saved=false;
        // 保存图片
        if (bitmap != null) {
            // 打开文件输出流，以JPEG写入
            try {
                FileOutputStream fos = new FileOutputStream(path);
                saved=bitmap.compress(Bitmap.CompressFormat.JPEG,q,fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saved;
    }
    /**
     * Lowers JPEG quality from 100 until the encoded size is at most 1200 KB, and returns that
     * quality. Nothing stops quality from going below 0, and compress rejects such values with
     * IllegalArgumentException.
     */
    public static int compressQuality(Bitmap mBitmap ){
        //得到图片压缩质量
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        int quality=100;  //压缩质量
        mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

        //图片大小大于1200KB
        while(out.toByteArray().length / 1024 > 1200){
            // Sizes within 100 KB of the limit step down by 4, and larger ones by 8. For example,
            // 1500 KB drops quality to 92, and then 1250 KB drops it to 88. Integer KB division
            // means 1200.9 KB already counts as fitting.
            if (out.toByteArray().length / 1024-1200<100){
                quality-=4;
            }else  quality-=8;
            // reset makes each pass measure only the newest encoding.
            out.reset();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            KLog.i(out.toByteArray().length / 1024+"   "+quality);
        }
        return quality;
    }

    /**
     * Stretches to exactly w by h pixels, without keeping the aspect ratio. Only
     * UnsatisfiedLinkError is caught, so a CvException reaches the caller.
     */
    public static Bitmap ResizeBmp(String path,int w,int h){
        Bitmap bm=null;
        try {
            if(RxFileTool.isFileExists(path)){
               Mat m=Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
                Imgproc.resize(m,m,new Size(w,h),0,0,Imgproc.INTER_NEAREST);
                Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2RGB);
                bm = Bitmap.createBitmap(m.cols(), m.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(m, bm);
                m.release();
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            AppManager.getAppManager().finishActivity();
        }

        return bm;
    }
    /**
     * Re-encodes the image at path to dest through imwrite, which picks the format from dest's
     * extension. The quality parameter applies only to JPEG. Returns false if path is missing.
     */
    public static boolean Compressor(String path,String dest){
        boolean savedd=false;
        try {
            if(RxFileTool.isFileExists(path)){
                Mat m=Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
                MatOfInt mi=new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 50);
                savedd=Imgcodecs.imwrite(dest, m, mi);
                m.release();
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            AppManager.getAppManager().finishActivity();
        }
        return savedd;
    }
    /**
     * Loads the image at full size. On CvException, RxImageTool does the loading instead.
     */
    public static Bitmap Getbm(String path){
        Bitmap bm=null;
        try {
            if(RxFileTool.isFileExists(path)){
                Mat m=Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
                Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2RGB);
                bm = Bitmap.createBitmap(m.cols(), m.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(m, bm);
                m.release();
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            AppManager.getAppManager().finishActivity();
        }catch (CvException e){

            return RxImageTool.getBitmap(path);
        }



        return bm;
    }

    /**
     * Finds large, nearly upright regions in the grayscale file and cuts the same rectangle out of
     * bm. The detection coordinates come from the file, so bm must be the same image at the same
     * size.
     */
    public Bitmap crop(Bitmap bm, String filename) {
        // bitmapToMat reallocates origin to the bitmap's height by width as CV_8UC4, so these
        // constructor sizes do not matter.
        Mat origin = new Mat(bm.getWidth(), bm.getHeight(), CvType.CV_8UC1);
        Utils.bitmapToMat(bm, origin);
        Mat src = Imgcodecs.imread(filename, Imgcodecs.IMREAD_GRAYSCALE);

        Mat front = Mat.ones(src.size(), src.type());
        // A 9x9 median blur removes speckle before thresholding.
        Imgproc.medianBlur(src, front, 9);

        Mat edge = Mat.ones(src.size(), src.type());
        // Each pixel becomes 255 when it is brighter than the mean of its 7x7 block plus 2, and 0
        // otherwise.
        Imgproc.adaptiveThreshold(front, edge, 255.0D, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 7, -2);

        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Mat morph = Mat.ones(edge.size(), edge.type());
        // An opening with a 3x3 rectangle removes isolated white specks.
        Imgproc.morphologyEx(edge, morph, Imgproc.MORPH_OPEN, element, new org.opencv.core.Point(-1, -1), 0);

        element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(35, 35));
        Mat dialte = Mat.ones(morph.size(), morph.type());
        // Three dilations with a 35x35 rectangle merge nearby marks into solid blobs, so each
        // region yields one outer contour.
        Imgproc.dilate(morph, dialte, element, new org.opencv.core.Point(-1, -1), 3);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, and CHAIN_APPROX_SIMPLE stores only the end
        // points of straight runs.
        Imgproc.findContours(dialte, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE, new
                org.opencv.core.Point(0, 0));

        KLog.i(contours.size());
        for (int k = 0; k < contours.size(); k++) {

            // minAreaRect needs float points, hence the copy into MatOfPoint2f.
            MatOfPoint2f mout = new MatOfPoint2f(contours.get(k).toArray());
            RotatedRect rotated = Imgproc.minAreaRect(mout);
            if (rotated.angle<2) {
                Rect brect = rotated.boundingRect();
                KLog.i(brect.height+" 高宽 "+brect.width);
                // Thresholds are in pixels of the file image: taller than 1000 and wider than 800.
                if (brect.height > 1000 && brect.width > 800) {
                    KLog.d(brect.br() + " *- ");
                    // The bounding rect of a rotated rect can extend past the image, so the
                    // corners are clamped. For example, a bottom-right of (3100,4200) on a
                    // 3000x4000 image becomes ww 3000 and hh 4000.
                    int hh =   src.height() < brect.br().y ? src.height() : (int) brect.br().y;
                    int ww = src.width() < brect.br().x ? src.width() : (int) brect.br().x;
                    int x = brect.x >= 0 ? (int) brect.x : 0;
                    int y = brect.y >= 0 ? (int) brect.y : 0;
                    KLog.i((hh )+" hw "+(ww  )+" x "+(x )+" y "+(y ));
                    // submat takes row start, row end, column start and column end, with exclusive
                    // ends. Each match overwrites bm, so the last match wins. With no match, the
                    // input bm is returned.
                    Mat cutting = origin.submat(y, hh, x, ww );
                    bm = Bitmap.createBitmap(cutting.cols(), cutting.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(cutting, bm);
                }

            }

        }
        return bm;

    }

    /**
     * Draws the given strings at fixed fractions of the bitmap's size onto a copy, and writes the
     * copy to filename. The input bm is not changed.
     */
    public static boolean CanvsBitmap(Context context, Bitmap bm,  String filename , String invoiceCode , String invoiceNumber ,
                                      String invoiceDate , String checkCode ,String buyerName, String buyerTaxId, String amount, String taxAmount , String
                                              totalAmount , String sellerName, String sellerTaxId, String goodsName){

        boolean saved=false;
        // Canvas needs a mutable bitmap, and RGB_565 drops alpha.
        Bitmap bmp = bm.copy(Bitmap.Config.RGB_565, true);

        //创建canvas
        Canvas canvas = new Canvas(bmp);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setTextSize(30);//字体大小
        textPaint.setColor(Color.BLACK);//采用的颜色
        textPaint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        textPaint.setShadowLayer(3, 0, 0, context.getResources().getColor
                (android.R.color.background_dark));
        textPaint.setFakeBoldText(false);

        // Only goodsName wraps, at 21% of the width. The other strings are single drawText lines
        // that can run past the edge.
        int layoutWidth = (int) (bmp.getWidth() * 0.21);
        StaticLayout layout = new StaticLayout(goodsName, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                true);
        // drawText's y is the text baseline. For a 2000x1200 bitmap, x is 1600 and the baselines
        // are 100, 150, 200 and 240.
        int p = (int) (bmp.getWidth()*0.8);
        int p11 = bmp.getHeight()/12;
        int p22 = bmp.getHeight()/8;
        int p33 = bmp.getHeight()/6;
        int p44 = (int) (bmp.getHeight()*0.2);
        canvas.drawText(invoiceCode, p, p11, textPaint);
        canvas.drawText(invoiceNumber, p, p22, textPaint);
        canvas.drawText(invoiceDate, p, p33, textPaint);
        canvas.drawText(checkCode, p, p44, textPaint);
        // 下边
        p = (int) (bmp.getWidth()*0.7);
        p11 = (int) (bmp.getHeight()*0.68);
        // Amount strings get a fullwidth yen sign in front.
        canvas.drawText("￥"+amount, p, p11, textPaint);
        p = (int) (bmp.getWidth()*0.9);
        p11 = (int) (bmp.getHeight()*0.68);
        canvas.drawText("￥"+taxAmount, p, p11, textPaint);

        p = (int) (bmp.getWidth()*0.8);
        p11 = (int) (bmp.getHeight()*0.73);
        canvas.drawText("￥"+totalAmount, p, p11, textPaint);

        // 左
        p = (int) (bmp.getWidth()*0.2);
        p11 = (int) (bmp.getHeight()*0.25);
        canvas.drawText(buyerName, p, p11, textPaint);
        p = (int) (bmp.getWidth()*0.2);
        p11 = (int) (bmp.getHeight()*0.28);
        canvas.drawText(buyerTaxId, p, p11, textPaint);
        p = (int) (bmp.getWidth()*0.2);
        p11 = (int) (bmp.getHeight()*0.77);
        canvas.drawText(sellerName, p, p11, textPaint);
        p = (int) (bmp.getWidth()*0.2);
        p11 = (int) (bmp.getHeight()*0.81);
        canvas.drawText(sellerTaxId, p, p11, textPaint);

        // The goods block starts at 42% of the height, at a fixed x of 100 pixels whatever the
        // width.
        float moveY = (int) (bmp.getHeight()*0.42);

        // save and restore limit the translate to the layout drawing.
        canvas.save();
        canvas.translate(100, moveY);//将画布原点移到(100, 高度的42%)
        //使用StaticLayout完成多行文字的绘制
        layout.draw(canvas);
        canvas.restore();
        if (bmp != null) {
            Mat mat = new Mat();
            // bitmapToMat gives RGBA. Swapping to BGR drops alpha and matches the channel order
            // that imwrite writes.
            Utils.bitmapToMat(bmp, mat);

            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);

            // Returns imwrite's result, with the format taken from filename's extension.
            saved= Imgcodecs.imwrite(filename, mat);
            mat.release();
        }
        return saved;
    }
}
