/*
 * Takes a photo with CameraView, saves it as a timestamped JPEG under the directory from the path
 * extra, and hands it to the next screen. initView reads the intent extras and sets the picture
 * size rule. doBusiness uses the views found in initView, so it must run after it; it wires the
 * mode radio group and the capture listener. A capture from widgetClick arrives in onPictureTaken,
 * which crops the bitmap to the viewfinder frame when one exists. The file then goes to
 * OcrTrainActivity under fromh5, to compressAndNavigate for modes 1 and 2, or to toClip for mode
 * 0.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.view.FindFrameView;
import com.socks.library.KLog;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public class CameraActivity extends BaseActivity {
    private Handler mBackgroundHandler;
    private CameraView mCameraView;
    private ImageButton ibClose,ibIsLight,ibTakeCam;
    private RadioGroup radioGp;
    private RadioButton rb1,rb2,rb3;
    private FindFrameView viewfinderView;
    private boolean fromh5=false;
    private int modeIndex=0;
    /**
     * path is joined to new file names by plain string concatenation (path + imgName), so it must
     * end with a file separator for renamed files to land inside that directory; it is also the
     * folder for the timestamped capture and for the compressed output.
     */
    private String path="",name="";
    private long id=0;
    /**
     * sizeList receives whichever of sizeList1 (exact 1536x2048 matches) or sizeList2 (exact
     * 1080x1920 matches) the picture size selector picks.
     */
    private List<Size> sizeList = new ArrayList<>();
    private List<Size> sizeList1 = new ArrayList<>();
    private List<Size> sizeList2 = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void initView() {
        mCameraView = findById(R.id.camera);
        ibClose = findById(R.id.ac_ib_close);
        ibIsLight = findById(R.id.ac_ib_light);
        ibTakeCam = findById(R.id.ac_ib_take_cam);
        radioGp = findById(R.id.ac_radiogroup);
        rb1 = findById(R.id.take_mode1);
        rb2 = findById(R.id.take_mode2);
        rb3 = findById(R.id.take_mode3);
        // The path, name, id and fromh5 extras steer every later step; id falls back to 0 and
        // fromh5 to false when the caller omits them.
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        id = getIntent().getLongExtra("id",0);
        fromh5 = getIntent().getBooleanExtra("fromh5",false);
        viewfinderView = findById(R.id.viewfinder_view);

        // This runs before doBusiness attaches the radio listener, so modeIndex keeps its initial
        // 0 even when rb2 is preselected; the fromh5 route in onPictureTaken does not read
        // modeIndex.
        if(fromh5) rb2.setChecked(true); else rb1.setChecked(true);
        // Only the stored value "1" shows the two OCR modes; with any other value only rb1 stays
        // visible, so the user can pick only mode 0.
        if(SpUtil.getString(this,"openocr").equals("1")) {
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.VISIBLE);
        }else{
            rb2.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE);
        }
        if (mCameraView != null) {
            // prefer 1536x2048, otherwise fall back to 1080x1920
            mCameraView.setPictureSize(new SizeSelector() {
                @NonNull
                @Override
                public List<Size> select(@NonNull List<Size> sizes) {
                    // Sizes must match width and height exactly; when the camera offers neither
                    // 1536x2048 nor 1080x1920, the selector returns an empty list.
                    for (int i = 0; i < sizes.size(); i++) {
                        if(sizes.get(i).getWidth() == 1536 && sizes.get(i).getHeight() == 2048) {
                            sizeList1.add(sizes.get(i));
                        }
                        if(sizes.get(i).getWidth() == 1080 && sizes.get(i).getHeight() == 1920) {
                            sizeList2.add(sizes.get(i));
                        }
                    }
                    if (sizeList1.size() > 0) {
                        sizeList = sizeList1;
                    } else {
                        sizeList = sizeList2;
                    }
                    return sizeList;
                }
            });
        }
        ibTakeCam.setOnClickListener(this);
        ibClose.setOnClickListener(this);
        ibIsLight.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        radioGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each button to modeIndex and a viewfinder frame type: mode1 and any unknown
                // id give 0 with frame 0, mode2 gives 1 with frame 0, mode3 gives 2 with frame 3.
                // modeIndex is read only when a picture arrives, so the last selection before
                // capture decides the route.
                switch (checkedId){
                    case R.id.take_mode1:
                    default:
                        modeIndex=0;
                        viewfinderView.setFrame(0);
                        break;
                    case R.id.take_mode2:modeIndex=1;
                        viewfinderView.setFrame(0);
                        break;
                    case R.id.take_mode3:modeIndex=2;
                        viewfinderView.setFrame(3);
                        break;
                }
            }
        });

        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull final byte[] bytes) {
                super.onPictureTaken(bytes);
                CameraUtils.decodeBitmap(bytes,  new CameraUtils.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // The current time in milliseconds names the capture, e.g. a clock value
                        // of 123456 gives 123456.jpg inside path.
                        String fileName = Calendar.getInstance().getTimeInMillis() + ".jpg";
                        File file = new File(path, fileName);
                        Rect rect = viewfinderView.getFrame();
                        // A null frame means no crop: the else branch saves the whole bitmap,
                        // unrotated.
                        if (rect != null) {
                            int bmWidth = bitmap.getWidth();
                            int bmHeight = bitmap.getHeight();
                            int height = DensityUtils.getDisplayHeight(CameraActivity.this);
                            float yymb=1.0f; //横向放大倍数
                            float sxmb=1.0f; //竖向放大倍数
                            // The frame is in screen pixels, so each coordinate is divided by the
                            // screen-to-bitmap ratio to map it onto the bitmap. Example: a 1080 px
                            // wide screen and a 1536 px wide bitmap give yymb 0.703, so a frame
                            // left edge of 100 becomes (int)(100/0.703) = 142 in the bitmap.
                            yymb = DensityUtils.getDisplayWidth(CameraActivity.this)*1.0f / bmWidth;
                            sxmb = height * 1.0f / bmHeight;
                            // Bitmap.createBitmap throws IllegalArgumentException if the mapped
                            // rectangle reaches past the bitmap edges, so the frame has to stay
                            // within the screen area that the ratios describe.
                            Bitmap bitmapCrop = Bitmap.createBitmap(bitmap,
                                    (int) (rect.left/yymb),(int) (rect.top/sxmb),
                                    (int) (rect.width()/yymb),(int) (rect.height()/sxmb));
                            // Only the cropped image is turned by -90 degrees before it is written
                            // to the timestamped file; the uncropped branch saves the bitmap as
                            // decoded.
                            bitmapCrop = RxImageTool.rotate(bitmapCrop, -90, bmWidth, bmHeight);
                            RxImageTool.save(bitmapCrop, file, Bitmap.CompressFormat.JPEG);
                            KLog.i(file.getPath().toString() + "  2  " + path);
                            // fromh5 sends the uncompressed file straight to OCR training, modes 1
                            // and 2 go through compression and an MD5 rename, and mode 0 opens the
                            // clip editor with the file as saved.
                            if(fromh5){
                                H5toOcr(file.getPath().toString());
                            }else {
                                if (modeIndex == 1 || modeIndex == 2) {
                                    compressAndNavigate(file, path,modeIndex);
                                } else {
                                    toClip(file);
                                }
                            }
                        }else{
                            // Same routing as the cropped branch, applied to the full-size bitmap.
                            RxImageTool.save(bitmap, file, Bitmap.CompressFormat.JPEG);
                            KLog.i(file.getPath().toString() + "  1  " + path +"   - "+file.getName().toString() );
                            if(fromh5){
                                H5toOcr(file.getPath().toString());
                            }else {
                                if (modeIndex == 1 || modeIndex == 2) {
                                    compressAndNavigate(file, path,modeIndex);
                                } else {
                                    toClip(file);
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    public void Compressor(File file,int mode){
        if (RxFileTool.createOrExistsFile(file)) {
            String imgName = RxEncryptTool.encryptMD5File2String(file)+".jpg";
            if (RxFileTool.renameFile(file.getPath(), path + imgName)) {
                Bundle mBundle = new Bundle();
                if(mode==0){
                    mBundle.putString("path", path);
                    mBundle.putString("name", name);
                    mBundle.putString("imgname", imgName);
                    mBundle.putLong("id",id);
                    startActivity(ClipActivity.class,mBundle);
                }else if(mode==1){
                    DbUtil.clearImageFile();
                    Query<UpLoadFileBean> qb = DbUtil.getImageFileHelper().queryBuilder()
                            .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                            .build();
                    mBundle.putLong("id",id);
                    mBundle.putString("optype","3");
                    mBundle.putString("name",name+imgName.replace(".jpg",""));
                    mBundle.putInt("position",qb.list().size()-1);
                    mBundle.putString("imgpath", path + imgName);
                    startActivity(OcrActivity.class,mBundle);
                }else if(mode==2){
                    DbUtil.clearImageFile();
                    Query<UpLoadFileBean> qb = DbUtil.getImageFileHelper().queryBuilder()
                            .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                            .build();
                    mBundle.putLong("id",id);
                    mBundle.putString("optype","3");
                    mBundle.putString("name",name+imgName.replace(".jpg",""));
                    mBundle.putInt("position",qb.list().size()-1);
                    mBundle.putString("imgpath", path + imgName);
                    startActivity(OcrTrainActivity.class,mBundle);
                }
            }
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.ac_ib_close:AppManager.getAppManager().finishActivity(this); break;
            case R.id.ac_ib_light:
                KLog.i(mCameraView.getFlash() + "  flash "             );
                // Any flash value other than OFF switches to OFF, and OFF switches to TORCH, so
                // the light stays on during the preview rather than firing only at capture.
                if(mCameraView.getFlash()== Flash.OFF){
                    mCameraView.setFlash(Flash.TORCH);
                }else{
                    mCameraView.setFlash(Flash.OFF);
                }
                break;
            case R.id.ac_ib_take_cam:
                if (mCameraView != null) {
                    // The picture is not returned here; it arrives later at the CameraListener
                    // added in doBusiness.
                    mCameraView.capturePicture();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both branches make the same request with code 1. The camera starts only when permission
        // is already granted at resume time, so after a grant the preview starts on a later
        // onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // 权限未被用户授予
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                // 申请权限，字符串数组内是一个或多个要申请的权限，1是申请权限结果的返回参数，在onRequestPermissionsResult可以得知申请结果
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        } else {
            // A start failure is only logged; the screen stays up without a preview.
            try {
                mCameraView.start();
            }catch (Exception e){
                KLog.e("start camera fail",e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with start in onResume so the camera runs only while the activity is in front;
        // destroy in onDestroy ends the view's use.
        mCameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraView.destroy();
    }


    /**
     * Passes the directory and the bare file name separately, so ClipEditActivity receives path
     * and imgname rather than one full path; it navigates only when RxFileTool.createOrExistsFile
     * returns true.
     */
    private void toClip(File file){
        if (RxFileTool.createOrExistsFile(file)) {
            Bundle mBundle = new Bundle();
            mBundle.putString("path", path);
            mBundle.putString("name", name);
            mBundle.putString("imgname", file.getName().toString());
            mBundle.putLong("id", id);
            startActivity(ClipEditActivity.class, mBundle);
        }
    }
    /**
     * The path parameter is the compression target directory, while the rename below uses the
     * field this.path; both callers pass the field, so the two match. The compressed copy is
     * written as test.jpg, then renamed to the MD5 of its content plus .jpg, and the timestamped
     * original is deleted only after that rename succeeds.
     */
    private void compressAndNavigate(File file,String path,int modeIndex){
        // Compression runs on the io scheduler and the result is observed on the main thread, so
        // the navigation below runs on the main thread.
        new Compressor(this)
                .setQuality(95)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(path)
                .compressToFileAsFlowable(file, "test.jpg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(compressedFile -> {
                    if (RxFileTool.createOrExistsFile(compressedFile)) {
                        // The name comes from the file content, so identical compressed bytes
                        // always produce the same image name.
                        String imgName = RxEncryptTool.encryptMD5File2String(compressedFile)+".jpg";
                        if (RxFileTool.renameFile(compressedFile.getPath(), this.path + imgName)) {
                            RxFileTool.deleteFile(file.getPath());
                            Bundle mBundle = new Bundle();
                            // The imageBean carrying the final renamed path is attached to the
                            // bundle for every mode.
                            UpLoadFileBean imageBean = new UpLoadFileBean();
                            imageBean.setPath(this.path + imgName);
                            mBundle.putSerializable("imageBean", imageBean);
                            if (modeIndex == 0) {
                                mBundle.putString("path", this.path);
                                mBundle.putString("name", this.name);
                                mBundle.putString("imgname", imgName);
                                mBundle.putLong("id", this.id);
                                startActivity(ClipActivity.class, mBundle);
                            } else if (modeIndex == 1) {
                                DbUtil.clearImageFile();
                                // The query matches upload records whose CustomerId equals the id
                                // extra; its row count sets position below.
                                Query<UpLoadFileBean> qb = DbUtil.getImageFileHelper().queryBuilder()
                                        .where(UpLoadFileBeanDao.Properties.CustomerId.eq(this.id))
                                        .build();
                                mBundle.putLong("id", this.id);
                                mBundle.putString("optype", "3");
                                // name is the name extra followed by the hash without its
                                // extension, e.g. name "A" and image "D.jpg" give "AD".
                                mBundle.putString("name", this.name + imgName.replace(".jpg", ""));
                                // position is the last index of the matching records: 4 rows give
                                // 3, and no rows give -1.
                                mBundle.putInt("position", qb.list().size() - 1);
                                mBundle.putString("imgpath", this.path + imgName);
                                startActivity(OcrActivity.class, mBundle);
                            } else if (modeIndex == 2) {
                                DbUtil.clearImageFile();
                                Query<UpLoadFileBean> qb = DbUtil.getImageFileHelper().queryBuilder()
                                        .where(UpLoadFileBeanDao.Properties.CustomerId.eq(this.id))
                                        .build();
                                mBundle.putLong("id", this.id);
                                mBundle.putString("optype", "3");
                                mBundle.putString("name", this.name + imgName.replace(".jpg", ""));
                                mBundle.putInt("position", qb.list().size() - 1);
                                mBundle.putString("imgpath", this.path + imgName);
                                startActivity(OcrTrainActivity.class, mBundle);

                            }
                        }
                    }
                }, throwable -> {
                   throwable.printStackTrace();
                });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the activity is also finished through AppManager, the
        // same call the close button makes.
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Used for the fromh5 flow: sends the saved, uncompressed image path with id 0, position 0 and
     * optype "2", without the name extra or any database lookup.
     */
    private void H5toOcr(String path){
        Bundle mBundle = new Bundle();
        mBundle.putLong("id",0);
        mBundle.putString("optype","2");
        mBundle.putString("imgpath", path);
        mBundle.putInt("position",0);
        startActivity(OcrTrainActivity.class,mBundle);
    }

  }
