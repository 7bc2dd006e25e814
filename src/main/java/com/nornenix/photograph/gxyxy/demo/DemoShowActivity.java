/*
 * Sends the photo named by the intent's "path" extra to an OCR service in two posts, then shows
 * each recognized region as one ViewPager page with its field list, plus a thumbnail with that
 * region outlined. doBusiness starts UploadOcr. On success, UploadOcr passes the returned savepath
 * to UploadOcr2, which parses "imagearea" into beanList and calls setImgVp. setImgVp turns each
 * region's areapoint into corner coordinates and builds the pages. Selecting a page updates the
 * header and name label and runs line() through TaskScheduler to redraw the outline. Start times
 * saved before each post are read back in the callbacks to give the durations shown by the
 * header's right text.
 */
package com.nornenix.photograph.gxyxy.demo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoShowActivity extends BaseActivity {
    private ViewPager viewPager;
    private boolean isgo = false;
    private Point[] cropPoints = new Point[4];
    private String path = "";
    private String timeinfo = "";
    /**
     * starttime1 and starttime3 mark when the upload and recognition steps begin. uploadTime and
     * ocrTime hold the elapsed milliseconds and stay 0 until the matching callback runs.
     */
    private long starttime1, uploadTime, starttime3, ocrTime;
    private List<View> imageViewList;
    /**
     * Loop index of setImgVp, kept as a field; after a build it equals beanList.size().
     */
    private int i = 0;
    /**
     * Index of the selected page; it picks the bean passed on when the thumbnail is clicked.
     */
    private int pos = 0;
    /**
     * Written by the background drawing task: bitmap holds the scaled photo, and cbitmap holds the
     * mutable copy with the outline that onSuccess puts into the thumbnail.
     */
    private Bitmap cbitmap, bitmap;
    private MyAdapter adapter;
    private float x1, y1, x2, y2, x3, y3, x4, y4;
    private List<String> stringList = new ArrayList<>();
    /**
     * One entry per recognized region, in the order the server returns them; page index, header
     * count and pos all index into it.
     */
    private List<DemoBean> beanList = new ArrayList<>();
    private Task<String> lineTask;
    private TextView tvhead;
    private ImageView imageView;
    private RelativeLayout demo_ry;
    private String test = "{\"imagearea\":[{\"invoicecode\":\"1234567890\",\"invoicedate\":\"2018年06月06日\",\"fileinfo\":\"\",\"hwmc\":\"测试货物\",\"gfsbh\":\"666666666666\",\"invoicetype\":\"1\",\"gfname\":\"购方测试公司\",\"amount\":\"10\",\"invoicenum\":\"01222222\",\"jaamount\":\"10.3\",\"taxamount\":\"0.3\",\"xfname\":\"销方测试公司\",\"xfsbh\":\"888888888888\",\"imagetype\":\"1\",\"areapoint\":\"x1,y1,x2,y2\"},{\"amount\":\"366\",\"seatnum\":\"07车15C\",\"traindate\":\"2018年08月08日\",\"username\":\"张三\",\"trainnum\":\"G666\",\"startstation\":\"深圳\",\"fileinfo\":\"\",\"imagetype\":\"2\",\"endstation\":\"北京\",\"areapoint\":\"x1,y1,x2,y2\",\"seatlevel\":\"二等座\",\"invoicetype\":\"2\"}],\"result\":\"1\",\"msg\":\"\"}";
    @Override
    public void bindLayout() {
        setContentView(R.layout.demo_show);
    }

    @Override
    public void initView() {
        viewPager = (ViewPager) findById(R.id.demo_show_vp);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        demo_ry = (RelativeLayout) findById(R.id.demo_ry);
        headBtnRight.setVisibility(View.GONE);
        imageView = (ImageView) findViewById(R.id.demo_ly_iv);
        tvhead = (TextView) findViewById(R.id.demo_ly_tvhead);
        headTvRight.setText("时间查看");
        path = getIntent().getStringExtra("path");
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        // The second OCR post sends the real image only through its savepath header and attaches
        // this file as the file part, so the file is written once from a bundled drawable when it
        // does not exist.
        if(!RxFileTool.isFileExists(ToolsConf.temporary+"testupload.jpg")){
            RxImageTool.saveBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_back_arrow_white_normal),
                    ToolsConf.temporary+"testupload.jpg");
        }
    }

    @Override
    public void doBusiness(Context mContext) {
        // starttime1 is taken just before the post, so uploadTime covers the whole first request.
        showDialog("正在上传");
        timeinfo = "";
        starttime1 = System.currentTimeMillis();
        UploadOcr(new File(path));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                // Passes the bean of the current page, so the detail screen matches the region
                // outlined on the thumbnail.
                bundle.putSerializable("bean", beanList.get(pos));
                startActivity(DemoImgActivity.class, bundle);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pos = position;
                // Header shows the one-based position over the page count, e.g. "2/3" for the
                // second of three regions.
                headTitle.setText((position + 1) + "/" + imageViewList.size());
                tvhead.setText(beanList.get(position).getName());
                // Each selection starts a new drawing task for that region's corners; the
                // thumbnail is replaced when the task finishes.
                TaskScheduler.execute(line(imageView, beanList.get(position).getPoint()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_right:
                // Shows the two durations measured in the callbacks; each is 0 if its request has
                // not come back yet.
                new AlertDialog.Builder(this)
                        .setTitle("耗时")
                        .setMessage("上传时间：" + uploadTime + "ms\n" +
                                "识别时间：" + ocrTime + "ms")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;

        }
    }

    /**
     * 识别完成后设置图片显示及识别结果
     */
    private void setImgVp() {
        headTvRight.setVisibility(View.VISIBLE);
        imageViewList = new ArrayList<>();
        imageViewList.clear();
        // Builds one page per bean: an inflated layout whose RecyclerView lists that region's
        // fields through DemoAdapter.
        while (i < beanList.size()) {
            View view = getLayoutInflater().inflate(
                    R.layout.demo_ly, null);
            RecyclerView recyclerView = view.findViewById(R.id.demo_RecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            //要裁剪的点
            String point = beanList.get(i).getAreapoint();
            // areapoint holds four comma-separated numbers, read as left, top, right, bottom. They
            // become four corners stored as x,y pairs in the order top-left, top-right,
            // bottom-left, bottom-right. For "10,20,110,70", p becomes
            // {10,20,110,20,10,70,110,70}. Fewer than four parts or a non-numeric part makes these
            // lines throw.
            x1 = Float.valueOf(point.split(",")[0]);
            y1 = Float.valueOf(point.split(",")[1]);
            x2 = Float.valueOf(point.split(",")[2]);
            y2 = Float.valueOf(point.split(",")[1]);
            x3 = Float.valueOf(point.split(",")[0]);
            y3 = Float.valueOf(point.split(",")[3]);
            x4 = Float.valueOf(point.split(",")[2]);
            y4 = Float.valueOf(point.split(",")[3]);
            int[] p = {(int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3, (int) x4, (int) y4};
            beanList.get(i).setPoint(p);
            // The thumbnail and the name label show region 0, matching the first page selected
            // below.
            TaskScheduler.execute(line(imageView, beanList.get(0).getPoint()));
            tvhead.setText(beanList.get(0).getName());
            DemoAdapter demoAdapter = new DemoAdapter(R.layout.demo_item, beanList.get(i).getInfobeans());
            recyclerView.setAdapter(demoAdapter);
            imageViewList.add(view);
            i++;
        }

        adapter = new MyAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pos);  //设置开始显示第几个
        //显示位置信息
        headTitle.setText("1/" + imageViewList.size());
    }

    private void UploadOcr(final File file) {
        long time = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTime = simpleDateFormat.format(new Date(time));
        String code = "YOUR_CLIENT_CODE";
        String optype = "1";
        String key = "YOUR_OCR_KEY";//key
        //MD5加密：clientcode + 时间 + optype + key
        String ticket = RxEncryptTool.encryptMD5ToString(code + nowTime + optype + key);

        // Step one (ocroptype 1) uploads the actual photo file; the base URL comes from the stored
        // "url" preference.
        PostRequest<String> postRequest = OkGo.<String>post(SpUtil.getString(this, "url") + "/app/ocrInfo.do")
                .tag(this)
                .headers("optype", "a")
                .headers("time", nowTime)
                .headers("ocroptype", "1")
                .headers("clientcode", code)
                .headers("ticket", ticket)
                .headers("ocrtype", "1")
                .headers("ocrlevel", "1")
                .params("file", file, "test.jpg", MediaType.parse("image/jpeg; charset=utf-8"));

        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                uploadTime = System.currentTimeMillis() - starttime1;
                try {
                    JSONObject jObj = new JSONObject(response.body().toString());
                    String result = jObj.optString("result");
                    // On result "1" the dialog stays open, and the returned savepath goes to the
                    // recognition step, which starts its own timer.
                    if ("1".equals(result)) {
                        String savepath = jObj.optString("savepath");
                        starttime3 = System.currentTimeMillis();
                        UploadOcr2(savepath);
                    } else {
                        dismissDialog();
                        // Falls back to a generic message when the response has no errmsg.
                        String errmsg = jObj.optString("errmsg", getStr(R.string.str_errnull));
                        showToast(errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDialog();
                    beanList.clear();
                    showToast(getStr(R.string.str_Exception));
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissDialog();
                uploadTime = System.currentTimeMillis() - starttime1;
                showToast(getStr(R.string.srt_errorserver) + getStr(R.string.str_ocrerror));
            }
        });

    }

    private void UploadOcr2(String savepath) {
        showDialog("正在识别");
        long time = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTime = simpleDateFormat.format(new Date(time));
        String code = "YOUR_CLIENT_CODE";
        String optype = "1";
        String key = "YOUR_OCR_KEY";//key
        //MD5加密：clientcode + 时间 + optype + key
        String ticket = RxEncryptTool.encryptMD5ToString(code + nowTime + optype + key);

        // Step two (ocroptype 2) names the uploaded image through the savepath header and sends
        // the file written in initView as the file part.
        PostRequest<String> postRequest = OkGo.<String>post(SpUtil.getString(this, "url") + "/app/ocrInfo.do")
                .tag(this)
                .headers("optype", "a")
                .headers("time", nowTime)
                .headers("ocroptype", "2")
                .headers("savepath", savepath)
                .headers("clientcode", code)
                .headers("ticket", ticket)
                .headers("ocrtype", "1")
                .headers("ocrlevel", "1")
                .params("file", new File(ToolsConf.temporary+"testupload.jpg"), "test.jpg", MediaType.parse("image/jpeg; charset=utf-8"));

        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The dialog closes on any successful HTTP response, before parsing begins.
                dismissDialog();
                ocrTime = System.currentTimeMillis() - starttime3;
                try {
                    JSONObject jObj = new JSONObject(response.body().toString());
                    String result = jObj.optString("result");
                    if ("1".equals(result)) {
                        // Earlier results are dropped, so beanList holds only this response's
                        // regions.
                        beanList.clear();
                        demo_ry.setVisibility(View.VISIBLE);
                        JSONArray jsonArray = jObj.optJSONArray("imagearea");
                        timeinfo = jObj.optString("timeinfo");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // This loop's i shadows the field that setImgVp uses as its index.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                DemoBean bean = new DemoBean();
                                bean.setImagetype(jsonObject.optString("imagetype"));
                                // optString returns an empty string for a missing key, so absent
                                // fields become empty text rather than failing here.
                                bean.setName(jsonObject.optString("imagename"));
                                //本地截取图片
                                bean.setPath(path);
                                //裁剪选择区域
                                bean.setAreapoint(jsonObject.optString("areapoint"));
                                JSONArray jsonArray1 = jsonObject.optJSONArray("infos");
                                List<Infobean> infobeans = new ArrayList<>();
                                if (null != jsonArray1) {
                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        Infobean infobean = new Infobean();
                                        // get(j) throws JSONException for a bad index, and the
                                        // cast fails if an element is not an object; both are
                                        // reached only through the catch below or an uncaught cast
                                        // error.
                                        infobean.setName(((JSONObject) jsonArray1.get(j)).optString("name"));
                                        infobean.setValue(((JSONObject) jsonArray1.get(j)).optString("value"));
                                        infobean.setVkey(((JSONObject) jsonArray1.get(j)).optString("vkey"));
                                        infobean.setFontcolor(((JSONObject) jsonArray1.get(j)).optString("fontcolor"));
                                        infobeans.add(infobean);
                                    }
                                }
                                bean.setInfobeans(infobeans);
                                beanList.add(bean);
                            }
                            setImgVp();
                        } else {
                            // An empty or absent imagearea builds no pages and shows the
                            // empty-result message.
                            beanList.clear();
                            showToast(getStr(R.string.str_errnull));
                        }
                    } else {
                        beanList.clear();
                        String errmsg = jObj.optString("errmsg", getStr(R.string.str_errnull));
                        showToast(errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    beanList.clear();
                    showToast(getStr(R.string.str_Exception));
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissDialog();
                ocrTime = System.currentTimeMillis() - starttime3;
                showToast(getStr(R.string.srt_errorserver) + getStr(R.string.str_ocrerror));
            }
        });

    }

    /**
     * 添加数据
     * 测试数据
     */
    private void add() {
        // The loop runs exactly once, adding a single sample invoice bean.
        for (int i = 0; i < 1; i++) {
            DemoBean bean = new DemoBean();
            bean.setName("发票");
            bean.setTitle("发票详情");
            bean.setPath(path);
            bean.setImagetype("1");
            beanList.add(bean);
        }
    }

    //显示
    private class MyAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return imageViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt views are reused directly: each one is added to the container and
            // returned as its own key, which isViewFromObject then checks by identity.
            container.addView(imageViewList.get(position));
            return imageViewList.get(position);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }


        @Override
        public int getItemPosition(Object object) {
            //这样写会刷新数据
            return POSITION_NONE;
        }


    }


    /**
     * 将图像按比例缩放到指定宽高范围内
     * @param maxW 目标宽度
     * @param maxH 目标高度
     * @return 缩放后的图像
     */
    private Bitmap scaledBitmap(Bitmap source, int maxW, int maxH) {
        // setRectToRect with CENTER uses one scale factor, min(maxW/width, maxH/height), so the
        // aspect ratio is kept and the result fits inside maxW by maxH. For a 4000x3000 source and
        // 240x240 bounds the factor is 0.06, giving 240x180. The centring translation does not
        // change the output size.
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                new RectF(0, 0, maxW, maxH),
                Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                m, true);
    }

    //在子线程中绘图显示
    private Task<String> line(ImageView iv, final int[] p) {

        lineTask = new Task<String>() {
            @Override
            public String doInBackground() throws InterruptedException {
                //因为读文件很耗时 所以应该放在子线程操作
                int tw = DensityUtils.dip2px(DemoShowActivity.this, 80);
                bitmap = BitmapFactory.decodeFile(path);
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                bitmap = scaledBitmap(bitmap, tw, tw);
                //宽度比
                float w = (float) bw / bitmap.getWidth();
                float h = (float) bh / bitmap.getHeight();
                //复制bitmap
                cbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(cbitmap);
                Paint paint = new Paint();
                paint.setColor(Color.RED);

                // 画线
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setAntiAlias(true);

                // From here on, path names this local Path, not the photo path field decoded
                // above.
                Path path = new Path();
                // Corners are visited in the order 0, 1, 3, 2 and back to 0 (top-left, top-right,
                // bottom-right, bottom-left), giving a closed rectangle instead of a crossed
                // shape.
                path.moveTo((int) (p[0] /w), (int) (p[1] /h));
                path.lineTo((int) (p[2] /w), (int) (p[3] /h));
                path.lineTo((int) (p[6] /w), (int) (p[7] /h));
                path.lineTo((int) (p[4] /w), (int) (p[5] /h));
                path.lineTo((int) (p[0] /w), (int) (p[1] /h));

                canvas.drawPath(path, paint);
                KLog.i(w + "-- - " + h + "      -            " + bitmap.getHeight() + "  -  " + bitmap.getWidth());
                return null;
            }

            @Override
            public void onSuccess(String result) {
                // Puts the outlined bitmap from cbitmap into the view that was passed to line().
                iv.setImageBitmap(cbitmap);
                KLog.i(iv.getWidth() + "  -   " + iv.getHeight());
            }
        };
        // The task is also kept in lineTask, which holds the most recently created one.
        return lineTask;
    }

    /**
     * Builds four Points from the arguments, pairing x1 with x3, y1 with y3, x2 with x4 and y2
     * with y4.
     */
    private Point[] getpoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        Point[] c = new Point[4];
        c[0] = new Point((int) x1, (int) x3);
        c[1] = new Point((int) y1, (int) y3);
        c[2] = new Point((int) x2, (int) x4);
        c[3] = new Point((int) y2, (int) y4);

        return c;

    }

    private String getResourcesUri(@DrawableRes int id) {
        Resources resources = getResources();
        String uriPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(id) + "/" +
                resources.getResourceTypeName(id) + "/" +
                resources.getResourceEntryName(id);
        KLog.i(uriPath);
        return uriPath;
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;

            }

        }
    };
}
