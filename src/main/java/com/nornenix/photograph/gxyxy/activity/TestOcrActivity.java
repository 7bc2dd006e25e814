/*
 * Lets the user pick images from a gallery picker, decodes the first chosen path into a bitmap,
 * and runs native OCR on it in an AsyncTask. OCR resources are loaded only once per process,
 * guarded by the static Utils.bInited flag, from ToolsConf.ZIP_PATH plus ToolsConf.OCRPath. A
 * result longer than 20 characters is shown as text, and the image view then loads what
 * ShowTxt.ShowImage returns. A shorter result calls Coordinates.Clean and shows an error toast.
 * The second button runs recognition again on the current bitmap.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ocrutil.Coordinates;
import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;
import com.briretor.ocr.Utils;
import com.socks.library.KLog;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.util.List;

public class TestOcrActivity extends BaseActivity {
    private ImageView img;
    private TextView textView;
    private Button btn1,btn2;
    private List<String> pathList;
    private Bitmap bm;
    /**
     * Written on the background thread and read in onPostExecute. It is reset to "" on failure so
     * that no earlier result is shown.
     */
    private String strOCRResult="";
    private int iWidth ,iHeight;
    private int[] pixels;
    @Override
    public void bindLayout() {
        setContentView(R.layout.testocr);
    }

    @Override
    public void initView() {
        img=findById(R.id.testocr_img);
        textView=findById(R.id.testocr_tv);
        btn1=findById(R.id.testocr_btn1);
        btn2=findById(R.id.testocr_btn2);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
    }
    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.testocr_btn1:
                toSelectorImg();
                break;
            case R.id.testocr_btn2:
                if (bm!=null) {
                    OCRDiscern();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 matches the one passed to the picker in toSelectorImg. Up to 20
            // images can be chosen, but only the first path is used.
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        pathList = data.getStringArrayListExtra("result");
                        Glide.with(this).load(pathList.get(0).toString()).into(img);
                        KLog.i(pathList.get(0).toString());
                        // decodeFile gives null for a file it cannot decode, so recognition is
                        // skipped for it.
                        bm= BitmapFactory.decodeFile(pathList.get(0).toString());
                        if (bm!=null) {
                            OCRDiscern();
                        }
                    }
                }
                break;
        }
    }
    private void toSelectorImg(){
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)//是否多选
                .btnText("确认")//确定按钮文字
                .rememberSelected(false)//是否记住选中的图片
                .btnTextColor(Color.WHITE)//文字颜色
                .statusBarColor(Color.parseColor("#d33e3d"))//状态栏颜色
                .backResId(R.mipmap.back)
                .title("导入")//标题
                .titleColor(Color.WHITE)//标题文字颜色
                .titleBgColor(ContextCompat.getColor(this, R.color.main_head_color))//TitleBar背景色
                .allImagesText("选择相册")//全部图片的显示文字
                .needCrop(false)//是否裁剪
                .cropSize(1, 1, 200, 200)
                .needCamera(false)//第一个是否显示相机
                .maxNum(20)//最大选择图片数量
                .build();
        ISNav.getInstance().toListActivity(this, config, 0);
    }
    public void OCRDiscern() {
        showDialog("正在识别");
        // Resource folder handed to LoadRes on the first recognition in the process.
        final String filePath = ToolsConf.ZIP_PATH + ToolsConf.OCRPath;
        KLog.i(filePath);
        final Utils ocrJNI=new Utils();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    iWidth = bm.getWidth();
                    iHeight = bm.getHeight();
                    // The array from RxImageTool serves as the buffer that getPixels overwrites,
                    // row by row with stride iWidth. getPixels needs it to hold at least iWidth
                    // times iHeight entries.
                    pixels = RxImageTool.convertByteToColor(RxImageTool.getRGBByBitmap(bm));
                    bm.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
                    // The static flag is set only after LoadRes returns. A load that throws leaves
                    // it false, so the next run tries again.
                    if (!Utils.bInited) {
                        ocrJNI.LoadRes(filePath);
                        Utils.bInited = true;
                    }
                    strOCRResult = ocrJNI.Recog(pixels, iWidth, iHeight,118);
                }catch (Error e){
                    strOCRResult="";//不留上一张的结果：onPostExecute 提示识别失败
                }catch (Throwable e){
                    strOCRResult="";
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                // Results of 20 characters or fewer count as a failure. For example, a
                // 15-character string leads to the toast branch.
                if (strOCRResult.length() > 20) {
                    try {
                        textView.setText(strOCRResult);
                        dismissDialog();
                        // skipMemoryCache keeps Glide from showing a cached image from an earlier
                        // recognition.
                        GlideApp.with(TestOcrActivity.this).load(ShowTxt.ShowImage(ocrJNI, bm)).skipMemoryCache(true).into(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getStr(R.string.str_ocrerror));
                    } catch (Error e) {
                        showToast(getStr(R.string.str_ocrerror));
                    }
                } else {
                    dismissDialog();
                    Coordinates.Clean();
                    showToast(getStr(R.string.str_ocrerror));
                }

            }
        }.execute();
    }
}
