/*
 * Loads one stored image, lets the user adjust a four-corner crop frame over a scaled preview, and
 * saves the cropped full-resolution result. doBusiness decodes the file off the main thread into a
 * full-size bitmap (bmp2) and a preview (bmp) fitted to sourceFrame, records the full-to-preview
 * ratios, and detects initial corners with Utils.FindObjectCorner. The corners go to polygonView,
 * and initpv sizes it to the preview. The rotate buttons only turn the views and track quarter
 * turns in rotatenum. At save time, crop maps the frame back onto bmp2, applies rotatenum, writes
 * an MD5-named JPEG, records it through DbUtil and deletes the source file.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.FileSizeUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.view.CropImageView;
import com.nornenix.photograph.gxyxy.view.PolygonView;
import com.briretor.ocr.Utils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ClipEditActivity extends BaseActivity {

    private PolygonView polygonView;
    private ImageView mImageview;
    private FrameLayout sourceFrame;
    private CropImageView ivCrop;
    private Button SureClip;
    private ImageButton btn1, btn2, btn3, btn4, btn5;
    /**
     * Joined to file names by plain string concatenation (path + imgname), so it must already end
     * with a path separator.
     */
    private String path = "";
    private String name = "";
    private String imgname = "";
    private String md5 = "";
    private  String flag = "";

    /**
     * Customer id taken from the intent; when it is above zero, a successful save also closes this
     * activity and CameraActivity.
     */
    private long id = 0;
    /**
     * bmp is replaced by the preview scaled to sourceFrame, while bmp2 keeps the full-size decode
     * that the crop is cut from.
     */
    private Bitmap bmp, bmp2;
    /**
     * Width divided by height of the preview bitmap, applied as the views' Y scale on quarter
     * turns; a 1080x810 preview gives about 1.333.
     */
    private float scaleY;
    private int iWidth, iHeight;
    private Drawable drawable;
    private File file;
    public int[] pixels;

    private Point[] points;
    private Point[] points1 = new Point[4];
    public int[] frame;
    /**
     * Net quarter turns: after a right turn it lies in 0..3, and after a left turn in -3..0.
     * Values four apart, such as 1 and -3, mean the same orientation.
     */
    private int rotatenum = 0;
    /**
     * True while the frame covers the whole preview (getOutlinePoints sets it), which btn4 uses to
     * decide whether to restore the saved frame.
     */
    private boolean isFull = false;


    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_clipedit);
    }

    @Override
    public void initView() {
        polygonView = (PolygonView) findById(R.id.polygonView);
        mImageview = (ImageView) findById(R.id.sourceImageView);
        sourceFrame = (FrameLayout) findById(R.id.sourceFrame);
        SureClip = (Button) findById(R.id.confirm_clipedit);
        ivCrop = (CropImageView) findById(R.id.clipedit_image);

        btn1 = (ImageButton) findById(R.id.clipedit_btn1);
        btn2 = (ImageButton) findById(R.id.clipedit_btn2);
        btn3 = (ImageButton) findById(R.id.clipedit_btn3);
        btn4 = (ImageButton) findById(R.id.clipedit_btn4);
        btn5 = (ImageButton) findById(R.id.clipedit_btn5); SureClip.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        headBtnRight.setVisibility(View.GONE);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        headTitle.setText("图像编辑");
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        md5 = getIntent().getStringExtra("md5");
        imgname = getIntent().getStringExtra("imgname");
        id = getIntent().getLongExtra("id", 0);
        // Stops before the image is loaded into ivCrop when the file reports a size of "0B",
        // treating it as a failed write.
        if("0B".equals(FileSizeUtil.getFileOrFilesSize(path+imgname))){
            showToast("图片写入错误，请检查存储空间是否足够");
            return;
        }
        SureClip.setOnClickListener(this);
        ivCrop.setShowGuideLine(false);
        Glide.with(this).load(path + imgname).into(ivCrop);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The dialog stays up until onSuccess of the load task dismisses it.
        showDialog("图片处理中");
        Task task = new Task() {

            @Override
            public Object doInBackground() throws InterruptedException {
                if (!"".equals(path + imgname)) {
                    file = new File(path + imgname);
                    bmp = BitmapUtils.fushi(file.getPath());
                    // Keeps the full-size decode before bmp is reassigned to the preview on the
                    // next line but two.
                    bmp2 = bmp;
                    iWidth = bmp.getWidth();
                    iHeight = bmp.getHeight();
                    KLog.i(iWidth + "  " + iHeight);
                    // Reads sourceFrame's size, which is only known after layout; that is why the
                    // task is started from sourceFrame.post.
                    bmp = scaledBitmap(bmp, sourceFrame.getWidth(), sourceFrame.getHeight());
                    scaleY = (float) bmp.getWidth() / bmp.getHeight();
                    // Full-size pixels per preview pixel; a 4000-wide decode shown 1080 wide gives
                    // about 3.70. Dividing by this maps full-size coordinates into preview
                    // coordinates.
                    w_ratio = (float) iWidth / bmp.getWidth();
                    h_ratio = (float) iHeight / bmp.getHeight();
                    pointFs = getEdgePoints(bmp);
                }
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                mImageview.setImageBitmap(bmp);
                polygonView.setPoints(pointFs);
                initpv();
                dismissDialog();
            }
        };
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {
                TaskScheduler.execute(task);
            }
        });


    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                // Both this header control and btn1 delete the source image and close. They rely
                // on file having been set by the load task.
                RxFileTool.deleteFile(file.getAbsolutePath());
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.clipedit_btn1:
                RxFileTool.deleteFile(file.getAbsolutePath());
                AppManager.getAppManager().finishActivity(this);
                break;

            case R.id.clipedit_btn2:
                //向左旋转
                rotatenum--;
                // Java's % keeps the dividend's sign, so from 0 this gives -1, and from -3 it
                // gives (-8)%4 = 0, which falls into the reset branch. From 2, after earlier right
                // turns, it gives -3, the same orientation as a right turn of 1.
                rotatenum = (rotatenum - 4) % 4;
                if (rotatenum == -1) {
                    mImageview.setRotation(-90);
                    // On quarter turns only the Y scale is set to the preview's aspect ratio. Half
                    // and full turns put both scales back to 1.
                    mImageview.setScaleY(scaleY);
                    polygonView.setRotation(-90);
                    polygonView.setScaleY(scaleY);
                    initpv();
                } else if (rotatenum == -2) {
                    mImageview.setRotation(-180);
                    mImageview.setScaleX(1);
                    mImageview.setScaleY(1);
                    polygonView.setRotation(180);
                    polygonView.setScaleX(1);
                    polygonView.setScaleY(1);
                } else if (rotatenum == -3) {
                    mImageview.setRotation(-270);
                    mImageview.setScaleY(scaleY);
                    polygonView.setRotation(-270);
                    polygonView.setScaleY(scaleY);
                    initpv();
                } else {
                    rotatenum = 0;
                    mImageview.setRotation(-360);
                    mImageview.setScaleX(1);
                    mImageview.setScaleY(1);
                    polygonView.setRotation(-360);
                    polygonView.setScaleX(1);
                    polygonView.setScaleY(1);
                    initpv();
                }
                break;

            case R.id.clipedit_btn3:
                //向右旋转
                rotatenum++;
                // The mirror of the left-turn step: from -1 it gives 4%4 = 0, and from -3 it gives
                // 2, so right turns always leave rotatenum in 0..3.
                rotatenum = (rotatenum + 4) % 4;
                if (rotatenum == 1) {
                    mImageview.setRotation(90);
                    mImageview.setScaleY(scaleY);
                    polygonView.setRotation(90);
                    polygonView.setScaleY(scaleY);
                    initpv();
                } else if (rotatenum == 2) {
                    mImageview.setRotation(180);
                    mImageview.setScaleX(1);
                    mImageview.setScaleY(1);
                    polygonView.setRotation(180);
                    polygonView.setScaleX(1);
                    polygonView.setScaleY(1);
                    initpv();
                } else if (rotatenum == 3) {
                    mImageview.setRotation(270);
                    mImageview.setScaleY(scaleY);
                    polygonView.setRotation(270);
                    polygonView.setScaleY(scaleY);
                    initpv();
                } else {
                    rotatenum = 0;
                    mImageview.setRotation(360);
                    mImageview.setScaleX(1);
                    mImageview.setScaleY(1);
                    polygonView.setRotation(360);
                    polygonView.setScaleX(1);
                    polygonView.setScaleY(1);
                    initpv();
                }
                break;
            case R.id.clipedit_btn4:

                // Restores the frame saved on the last press when the outline is showing.
                // Otherwise it saves the current frame and switches to the full outline. If
                // detection already fell back to the outline, pointFMap is still null, so the
                // first press saves the outline itself.
                if (isFull && pointFMap != null) {
                    btn4.setImageResource(R.mipmap.ic_clipedit_btn4);
                    polygonView.setPoints(pointFMap);
                    initpv();
                    isFull = false;
                } else {
                    pointFMap = polygonView.getPoints();
                    btn4.setImageResource(R.mipmap.ic_clipedit_btn4_s);
                    polygonView.setPoints(getOutlinePoints(bmp));
                    initpv();
                }
                break;
            case R.id.clipedit_btn5:
                showDialog(getStr(R.string.str_saveloading));
                flag = "clip";
                TaskScheduler.execute(new Task<Object>() {
                    @Override
                    public Object doInBackground() throws InterruptedException {
                        return crop();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        dismissDialog();
                        // crop returns an empty string on success, so a toast appears only for its
                        // error messages.
                        if (!"".equals(o.toString()))
                            showToast(o.toString());


                    }

                    @Override
                    public void onFail(Throwable e) {
                        super.onFail(e);
                        dismissDialog();
                    }
                });

                break;

        }

    }


    /**
     * Returns "" on success or a message for the user. The frame must pass
     * polygonView.isValidShape. An OutOfMemoryError while cutting the bitmap leaves bitmap null,
     * which skips the saving step.
     */
    private String crop() {
        String result = "";
        if (polygonView.isValidShape(polygonView.getPoints())) {
            Bitmap bitmap = null;
            try {
                bitmap = getScannedBitmap(bmp, polygonView.getPoints());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                result = getStr(R.string.str_errorsave);
            }

            if (bitmap != null) {
                // Undoes the on-screen rotation on the cut pixels: 1 and -3 are a 90-degree turn,
                // ±2 is 180 and 3 and -1 are 270. Zero needs no change.
                switch (rotatenum) {
                    case 1:
                    case -3:
                        bitmap = RxImageTool.rotate(bitmap, 90, iWidth, iHeight);
                        break;
                    case 2:
                    case -2:
                        bitmap = RxImageTool.rotate(bitmap, 180, iWidth, iHeight);
                        break;
                    case 3:
                    case -1:
                        bitmap = RxImageTool.rotate(bitmap, 270, iWidth, iHeight);
                        break;
                    case 0:
                    case -4:
                    case 4:
                        break;
                }
                File cropFile = new File(path, "crop.jpg");
                // Written at quality 100 to a fixed name under path, then hashed. save renames it
                // to that hash, so a later crop reuses the same temporary name.
                BitmapUtils.Savebm(bitmap, cropFile.getPath(), 100);
                String fileMd5 = null;
                fileMd5 = RxEncryptTool.encryptMD5File2String(cropFile);
                if (cropFile.exists()) {
                    save(cropFile, fileMd5, cropFile);
                }
            }
        } else {

            result = "无法剪裁，请调整剪裁边框";
        }

        return result;
    }


    /**
     * Rewrites the four points from the eight values in frame (x,y pairs) for a given quarter-turn
     * count. For 1 or -3, each (x,y) becomes (iHeight - y, x), and the corners are reordered.
     * points and frame must both hold data before the call.
     */
    private void rotat(int numleft) {
        switch (numleft) {
            case 1:
            case -3:

                points[0] = new Point(iHeight - frame[5], frame[4]);
                points[1] = new Point(iHeight - frame[1], frame[0]);
                points[2] = new Point(iHeight - frame[3], frame[2]);
                points[3] = new Point(iHeight - frame[7], frame[6]);
                break;

            case 2:
            case -2:

                points[0] = new Point(iWidth - frame[6], iHeight - frame[7]);
                points[1] = new Point(iWidth - frame[4], iHeight - frame[5]);
                points[2] = new Point(iWidth - frame[0], iHeight - frame[1]);
                points[3] = new Point(iWidth - frame[2], iHeight - frame[3]);
                break;

            case 3:
            case -1:

                points[0] = new Point(frame[3], iWidth - frame[2]);
                points[1] = new Point(frame[7], iWidth - frame[6]);
                points[2] = new Point(frame[5], iWidth - frame[4]);
                points[3] = new Point(frame[1], iWidth - frame[0]);
                break;

            default:

                // The default branch also resets rotatenum to 0 as a side effect.
                rotatenum = 0;
                points[0] = new Point(frame[0], frame[1]);
                points[1] = new Point(frame[2], frame[3]);
                points[2] = new Point(frame[6], frame[7]);
                points[3] = new Point(frame[4], frame[5]);
                break;
        }
    }


    /**
     * newimgname receives the crop file's MD5 string from crop, and the file is renamed to path +
     * that string + ".jpg". Every later step runs only if the rename succeeds.
     */
    private void save(File oldFile, String newimgname, File cropFile) {
        if (RxFileTool.renameFile(oldFile.getPath(), path + newimgname + ".jpg")) {
            UpLoadFileBean bean = new UpLoadFileBean();
            bean.setCustomerId(id);
            bean.setName(name);
            // The stored md5 value is name followed by the file hash, not the hash alone.
            bean.setMd5(name + newimgname);
            bean.setPath(path + newimgname + ".jpg");
            try {
                DbUtil.getImageFileHelper().save(bean);
                KLog.i(path + newimgname + ".jpg");
                KLog.i(path + imgname);
                // If the new name equals the original (for example, re-saving an image that is
                // already named by its own unchanged hash), the original is kept, since it is now
                // the saved file.
                if (!(path + newimgname + ".jpg").equals(path + imgname)) {
                    RxFileTool.deleteFile(path + imgname);
                }
                if (id > 0) {

                    AppManager.getAppManager().finishActivity(ClipEditActivity.this);
                    AppManager.getAppManager().finishActivity(CameraActivity.class);


                }
            } catch (SQLiteConstraintException e) {
                KLog.e(e.toString());
            }

        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also runs btn1's handler, which deletes the source image and closes through
        // AppManager.
        btn1.performClick();
    }

    /**
     * Ratios of full-size to preview dimensions, set by the load task before corner detection
     * runs.
     */
    private float w_ratio, h_ratio;

    /**
     * Detects corners on the full-size image, scales them into preview coordinates, then orders
     * and checks them, falling back to the whole preview.
     */
    private Map<Integer, PointF> getEdgePoints(Bitmap tempBitmap) {
        List<PointF> pointFList = getContourEdgePoints(tempBitmap, path + imgname);
        Map<Integer, PointF> orderedPoints = orderedValidEdgePoints(tempBitmap, pointFList);
        return orderedPoints;
    }

    /**
     * Frame saved by btn4 before it switches to the full outline. The local variable of the same
     * name in orderedValidEdgePoints shadows this field and leaves it unchanged.
     */
    private Map<Integer, PointF> pointFMap;

    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFList) {
        Map<Integer, PointF> pointFMap = null;
        if (pointFList == null) {
            pointFMap = getOutlinePoints(tempBitmap);
        } else {

            // If the points do not form a valid shape, the full preview outline is used instead,
            // and isFull is set to true.
            pointFMap = polygonView.getOrderedPoints(pointFList);
            if (!polygonView.isValidShape(pointFMap)) {
                pointFMap = getOutlinePoints(tempBitmap);
            }

        }
        return pointFMap;
    }

    /**
     * Key 0 is top-left, 1 is top-right, 2 is bottom-left and 3 is bottom-right, in the given
     * bitmap's pixels. Calling it sets isFull as a side effect.
     */
    private Map<Integer, PointF> getOutlinePoints(Bitmap tempBitmap) {
        isFull = true;
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(tempBitmap.getWidth(), 0));
        outlinePoints.put(2, new PointF(0, tempBitmap.getHeight()));
        outlinePoints.put(3, new PointF(tempBitmap.getWidth(), tempBitmap.getHeight()));
        return outlinePoints;
    }

    /**
     * An OpenCV route to one upright rectangle. It reads the file as grayscale, then applies a
     * 9-pixel median blur, a mean adaptive threshold (block 7, C -2), a 3x3 opening and a 35x35
     * dilation repeated three times. It then takes the outer contours. Returns null when no
     * contour qualifies.
     */
    private List<PointF> getImagePoint(Bitmap bitmap, String path) {
        Mat dst = null;
        Mat gray = null;
        Mat kernel = null;
        Mat bigKernel = null;
        Mat dst2 = null;
        Mat hierarchy = null;
        Mat St_img = null;
        int x = 0, y = 0, w = 0, h = 0;
        List<PointF> pointFList = null;
        try {
            //读取图像并转为灰度图
            gray = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
            Mat medianBlur = Mat.ones(gray.size(), gray.type());
            //中值滤波
            Imgproc.medianBlur(gray, medianBlur, 9);
            //图像二值化
            St_img = Mat.ones(gray.size(), gray.type());
            Imgproc.adaptiveThreshold(medianBlur, St_img, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 7, -2.0);
            //创建形态学核对图像进行形态学运算
            kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
            // 进行形态学开运算
            dst2 = Mat.ones(St_img.size(), St_img.type());
            Imgproc.morphologyEx(St_img, dst2, Imgproc.MORPH_OPEN, kernel, new org.opencv.core.Point(-1, -1), 0);
            // 创建大的形态学核
            bigKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(35, 35));
            // 进行膨胀
            dst = Mat.ones(dst2.size(), dst2.type());
            Imgproc.dilate(dst2, dst, bigKernel, new org.opencv.core.Point(-1, -1), 3);
            // 得到边界
            List<MatOfPoint> contours = new ArrayList<>();
            hierarchy = new Mat();
            Imgproc.findContours(dst, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE, new org.opencv.core.Point(0, 0));

            for (int i = 0; i < contours.size(); i++) {
                RotatedRect box = Imgproc.minAreaRect(new MatOfPoint2f(contours.get(i).toArray()));
                // Accepts the first contour whose minimum-area box has an angle under 2 and whose
                // bounding box, in full-size pixels, is taller than 500 and wider than 800.
                if (box.angle < 2.0) {
                    Rect rect = box.boundingRect();
                    KLog.i(rect.height + " 高宽 " + rect.width);
                    if (rect.height > 500 && rect.width > 800) {

                        // Here h and w hold the bottom-right corner, clamped to bmp2's size, not a
                        // height and width. x and y are clamped to be at least 0.
                        h = bmp2.getHeight() < rect.br().y ? bmp2.getHeight() : (int) rect.br().y;
                        w = bmp2.getWidth() < rect.br().x ? bmp2.getWidth() : (int) rect.br().x;

                        y = rect.y >= 0 ? rect.y : 0;
                        x = rect.x >= 0 ? rect.x : 0;
                        pointFList = new ArrayList<>();
                        pointFList.add(new PointF(x / w_ratio, y / h_ratio));
                        pointFList.add(new PointF(w / w_ratio, y / h_ratio));
                        pointFList.add(new PointF(x / w_ratio, h / h_ratio));
                        pointFList.add(new PointF(w / w_ratio, h / h_ratio));
                        isFull = false;

                        break;
                    }
                }

            }
            // Returns before the Mats are released when nothing was found.
            if (pointFList == null) {
                return null;
            }
            hierarchy.release();
            medianBlur.release();
            kernel.release();
            bigKernel.release();
            dst.release();
            dst2.release();
            St_img.release();
            gray.release();

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            showToast("影像异常");
            AppManager.getAppManager().finishActivity();
        }
        return pointFList;
    }

    /**
     * The bitmap and path arguments are not read. Detection runs on bmp2's full-size pixels and
     * always returns a list, which is empty when FindObjectCorner returns null.
     */
    private List<PointF> getContourEdgePoints(Bitmap tempBitmap, String path) {
        List<PointF> pointFList = new ArrayList<PointF>();
        Utils utils = new Utils();
        // Holds one int per full-size pixel; a 4000x3000 image needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[iWidth * iHeight];
        bmp2.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
        int[] frame = utils.FindObjectCorner(pixels, iWidth, iHeight);

        if (frame != null) {
            // frame holds four x,y pairs. They are added in the order of pairs 0, 1, 3 and 2, each
            // divided by the ratios; with w_ratio 4, a frame x of 2000 becomes 500.
            pointFList.add(new PointF(frame[0] / w_ratio, frame[1] / h_ratio));
            pointFList.add(new PointF(frame[2] / w_ratio, frame[3] / h_ratio));
            pointFList.add(new PointF(frame[6] / w_ratio, frame[7] / h_ratio));
            pointFList.add(new PointF(frame[4] / w_ratio, frame[5] / h_ratio));
        }
        // Cleared even when no corners were found.
        isFull = false;
        return pointFList;
    }

    /**
     * Turns the four frame corners into one axis-aligned rectangle and cuts it from bmp2, the
     * full-size bitmap. The stored offset and size go into xx1, yy1, wd and ht.
     */
    private Bitmap getScannedBitmap(Bitmap original, Map<Integer, PointF> points) {
        int width = original.getWidth();
        int height = original.getHeight();
        // Ratios of the preview bitmap to mImageview's current size; these are 1 when the view
        // matches the bitmap.
        float xRatio = (float) original.getWidth() / mImageview.getWidth();
        float yRatio = (float) original.getHeight() / mImageview.getHeight();


        float x0 = (points.get(0)).x * xRatio;
        float x1 = (points.get(1)).x * xRatio;
        float x2 = (points.get(2)).x * xRatio;
        float x3 = (points.get(3)).x * xRatio;
        float y0 = (points.get(0)).y * yRatio;
        float y1 = (points.get(1)).y * yRatio;
        float y2 = (points.get(2)).y * yRatio;
        float y3 = (points.get(3)).y * yRatio;
        Point point0 = new Point((int) x0, (int) y0);
        Point point1 = new Point((int) x1, (int) y1);
        Point point2 = new Point((int) x2, (int) y2);
        Point point3 = new Point((int) x3, (int) y3);
        // Left edge is the larger x of corners 0 and 2, and right edge is the larger x of corners
        // 1 and 3. Top is the smaller y of corners 0 and 1, and bottom is the larger y of corners
        // 2 and 3.
        if (x0 > x2) {
            xx1 = point0.x;
        } else {
            xx1 = point2.x;
        }
        if (x1 > x3) {
            xx2 = point1.x;
        } else {
            xx2 = point3.x;
        }
        if (y0 > y1) {
            yy1 = point1.y;
        } else {
            yy1 = point0.y;
        }
        if (y2 > y3) {
            yy2 = point2.y;
        } else {
            yy2 = point3.y;
        }

        // Every edge is scaled by h_ratio and rounded by DecimalFormat("0"), which rounds half to
        // even. With h_ratio 4, an edge at 120 becomes 480, and one at 900 becomes 3600, giving wd
        // 3120.
        yy1 = Integer.parseInt(new DecimalFormat("0").format(yy1 * h_ratio));
        yy2 = Integer.parseInt(new DecimalFormat("0").format(yy2 * h_ratio));
        xx1 = Integer.parseInt(new DecimalFormat("0").format(xx1 * h_ratio));
        xx2 = Integer.parseInt(new DecimalFormat("0").format(xx2 * h_ratio));
        if (xx2 > xx1)
            wd = xx2 - xx1;
        else
            wd = xx1 - xx2;

        if (yy2 > yy1)
            ht = yy2 - yy1;
        else
            ht = yy1 - yy2;

        // Caps the size at the full image, then shifts the start back by any overflow of the far
        // edge, never below 0.
        if (ht > iHeight) {
            ht = iHeight;
        }
        if (wd > iWidth) {
            wd = iWidth;
        }

        if (xx2 > iWidth) {
            xx1 = xx1 - (xx2 - iWidth);
            xx1 = xx1 < 0 ? 0 : xx1;
        }
        if (yy2 > iHeight) {
            yy1 = yy1 - (yy2 - iHeight);
            yy1 = yy1 < 0 ? 0 : yy1;
        }
        // Bitmap.createBitmap throws IllegalArgumentException when the rectangle leaves bmp2 or
        // has zero width or height.
        return Bitmap.createBitmap(bmp2, xx1, yy1, wd, ht);
    }


    /**
     * ScaleToFit.CENTER keeps the aspect ratio and fits the image inside width by height;
     * 4000x3000 into 1080x1500 scales by 0.27 to 1080x810.
     */
    private Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return scaledBitmap;
    }

    private void initpv() {
        if (bmp != null) {
            polygonView.setVisibility(View.VISIBLE);
            // The dimension is cast to int before doubling: 27.5 px becomes 27, then 54. The
            // polygon view is therefore the preview size plus 54, centred in the frame.
            int padding = (int) getResources().getDimension(R.dimen.dp_10) * 2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmp.getWidth() + padding, bmp.getHeight() + padding);
            layoutParams.gravity = Gravity.CENTER;
            polygonView.setLayoutParams(layoutParams);
        }

    }


    /**
     * Whatever the message's what value is, handling ends by dismissing the progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:

                    break;
            }
            dismissDialog();
        }
    };
    /**
     * Crop rectangle working values written by getScannedBitmap: edges in full-size pixels, then
     * width and height.
     */
    private int xx1;
    private int yy1;
    private int yy2;
    private int xx2;
    private int wd;
    private int ht;
    /**
     * Corners found by the load task in the background and handed to polygonView in onSuccess.
     */
    Map<Integer, PointF> pointFs = null;
}
