/*
 * Base for Robolectric tests of the app's business flows. It runs one stub server per test class,
 * reached through the JVM's HTTP proxy properties, and resets state per test so each case starts
 * with an empty activity stack, fresh database helpers, a new default EventBus and a clean Glide.
 * Subclasses drive the UI with open, tap, waitFor and the toast and dialog readers, prepare data
 * with the sign-in, bill and image helpers, and check results with rows and assertNamedByItsMd5.
 * Network and background callbacks return to the main looper, so every wait idles that looper
 * rather than only sleeping.
 */
package com.nornenix.photograph;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * 业务测试的公共部分：每个测试类启动一个替身服务器（stubs/server），配置服务的固定域名经 JVM 代理设置指向它；
 * 每个用例是一个新应用，清掉上个用例留在静态字段里的数据库帮助类、EventBus、页面栈和 Glide。
 * 另有几个测试类共用的帮手：登录与服务器请求、口袋与影像、打开的页面、识别页。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Started once per test class and shared by all of its cases; port() and siitUrl() come from
     * it.
     */
    protected static StubServer server;
    protected Application app;
    /** 页面发出的事件（用例 EventBus.getDefault().register(this) 之后记下） */
    protected final List<Event> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server take any free port, which is then handed to the proxy setting.
        server = StubServer.start(0, Paths.get("stubs/server/data.json"));
        // Only the http.* properties are set, so plain HTTP connections that honour the system
        // proxy go to the stub whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that later test classes in the same JVM do not keep pointing at a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void newApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        // Clearing the cached default instance makes EventBus.getDefault() build a new bus, which
        // drops the subscribers registered by the last case's pages.
        setField(EventBus.class, null, "defaultInstance", null);
        ShowTxt.pjlx = "";//识别结果的票据类型是静态的：上个用例留下的
        OpenCVLoader.initDebug();//应用里首页（BaseActivity）早已加载，直接打开的页面也要有
    }

    /** 静态的数据库帮助类和页面栈：下一个用例（也有不继承本类的 DbUtilTest）从新应用的数据库、空的页面栈开始 */
    private static void resetStatics() throws Exception {
        setField(DbUtil.class, null, "mBillHelper", null);
        setField(DbUtil.class, null, "mUploadFileHelper", null);
        AppManager.getAppManager().finishAllActivity();
    }

    /**
     * Once registered, the test receives every Event posted on the bus, on the posting thread by
     * default, and keeps them in order of arrival.
     */
    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    @After
    public void tearDownGlide() throws Exception {
        //下一个用例的新应用会再次 setTagId
        Glide.tearDown();
        setField(ViewTarget.class, null, "isTagUsedAtLeastOnce", false);
        // Runs after the case as well as before it, so test classes that do not extend this base
        // still start clean.
        resetStatics();
    }

    @After
    public void noCamera() {
        // The camera.image property set by see is cleared, so the next case starts with nothing in
        // view.
        System.clearProperty("camera.image");
    }

    /** 打开页面（onCreate 到 onResume） */
    protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the main-thread work posted during creation, so views filled by posted tasks are
        // ready when the page is returned.
        idle();
        return activity;
    }

    /** 页面打开的下一个页面（跳过权限申请：它也是一个没有 component 的 intent） */
    protected static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns from the recorded starts. Intents without a
        // component are discarded, and null means nothing more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** 等页面打开下一个页面（网络或后台任务之后） */
    protected static Intent waitStarted(Activity activity) throws InterruptedException {
        // A one-element array is used because the lambda cannot assign a local; it holds the
        // intent that made the condition true.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    /** 像设备一样按当前的授权回复页面最近的权限申请（没有申请时不动） */
    public static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Each result is what checkSelfPermission reports now, so permissions granted to
                // the app beforehand come back granted and the rest come back denied.
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 主线程空转，直到条件成立（网络和后台任务的回调都回到主线程） */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows twenty seconds of wall time, checked every 20 ms. Each round idles the main
        // looper first, so callbacks already posted are delivered before the condition is read.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等待超时");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** 像用户一样点击；page 是处理点击的页面，先清掉它防连点的上次点击时间 */
    protected static void tap(Object page, View view) throws Exception {
        // Walks up the class chain because lastClick may be declared on a base page. The first
        // class that declares it gets 0, and if none does, nothing is reset.
        for (Class<?> c = page.getClass(); c != null; c = c.getSuperclass()) {
            try {
                setField(c, page, "lastClick", 0L);
                break;
            } catch (NoSuchFieldException e) {
                // 往父类找
            }
        }
        view.performClick();
        idle();
    }

    /** 最近一次提示的文字（自定义布局的提示取 tv_toast_tips） */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with a custom view is read from tv_toast_tips; if that view is missing, the
        // shadow's recorded text is used.
        if (toast.getView() != null) {
            TextView tv = toast.getView().findViewById(R.id.tv_toast_tips);
            if (tv != null) {
                return tv.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** 页面里 cls 类的 Fragment，没有时为 null */
    protected static <T> T fragment(Activity activity, Class<T> cls) {
        // Returns the first match in the manager's list; subclasses of cls match too.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** 加载框（最近的对话框）正显示着 */
    protected static boolean loadingShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** 等加载框关掉 */
    protected static void loaded() throws Exception {
        // Expects that a dialog has already been shown; with none, getLatestDialog returns null
        // and the check fails with a NullPointerException.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** 当前网络是 WiFi */
    protected void onWifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 相机看到的二维码 */
    protected static void cameraSeesQrCode(String text) throws Exception {
        // The code is 400 by 400 pixels; set modules are painted black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // nanoTime in the name gives each call its own file in the cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr" + System.nanoTime() + ".png");
        ImageIO.write(image, "png", file);
        see(file);
    }

    /** 相机（替身）看到的画面 */
    protected static void see(File image) {
        // Only the path is recorded, in the camera.image system property, which noCamera clears
        // after each case.
        System.setProperty("camera.image", image.getPath());
    }

    /** 带参数的二维码（开票端的登录码等）：JSON= 后接 AES 加密的 JSON 的十六进制 */
    protected static String jsonQrCode(JSONObject json) {
        return "JSON=" + RxEncryptTool.toHex(RxEncryptTool.Aesencode(json.toString().getBytes(UTF_8), "AES_KEY_PLACEHOLDER".getBytes(UTF_8)));
    }

    // ---------- 服务器与登录 ----------

    /** 直接向服务器 url 的 allService 发一次请求（请求头成对给出），返回它的回答 */
    protected static JSONObject callAllService(String url, String... headers) throws Exception {
        // Sent as a POST with an empty form body, so all parameters travel as headers.
        Request.Builder request = new Request.Builder().url(url + "/appserver/allService").post(new FormBody.Builder().build());
        // Headers come as name and value pairs: ("optype", "3", "username", "a") sets two headers,
        // and an odd count makes the last name read past the end and throw.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // NO_PROXY bypasses the JVM proxy properties, so url must reach the server directly;
        // try-with-resources closes the response.
        try (Response response = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** 用服务器 url 的登录（optype 3）登录，按 LoginActivity 登录成功后的写法存下设置（智能识别 openocr 3 的另存识别地址） */
    protected static void signIn(String url, String account, String password) throws Exception {
        JSONObject o = callAllService(url, "optype", "3", "username", account, "userpass", password);
        // Fails, with the whole reply as its message, unless result is the string 1.
        assertEquals(o.toString(), "1", o.optString("result"));
        Context app = RuntimeEnvironment.getApplication();
        SpUtil.putString(app, "url", url);
        for (String k : new String[]{"loginname", "loginaccount", "appticket", "checkurl", "openocr", "checktype", "ocrshowtype", "isSaveInvoice", "customercode"}) {
            SpUtil.putString(app, k, o.optString(k));
        }
        // The reply's loginticket is stored under the key loginkey.
        SpUtil.putString(app, "loginkey", o.optString("loginticket"));
        SpUtil.putInt(app, "versionnum", o.optInt("versionnum"));
        if ("3".equals(o.optString("openocr"))) {
            // Needs at least three parts; for example, "a;b;c" stores a as ocrurl, b as userkey
            // and c as token.
            String[] ocr = o.optString("ocrurl").split(";");//地址;userkey;token
            SpUtil.putString(app, "ocrurl", ocr[0]);
            SpUtil.putString(app, "userkey", ocr[1]);
            SpUtil.putString(app, "token", ocr[2]);
        }
    }

    /** 在替身服务器的演示客户（server.siitUrl()）登录 */
    protected static void signIn(String account, String password) throws Exception {
        signIn(server.siitUrl(), account, password);
    }

    /** 张三登录后存下的设置（不经服务器，票据为 k1） */
    protected void storeZhangsanLogin() {
        SpUtil.putString(app, "url", server.siitUrl());
        SpUtil.putString(app, "loginaccount", "zhangsan");
        SpUtil.putString(app, "loginname", "张三");
        SpUtil.putString(app, "loginkey", "k1");
        SpUtil.putString(app, "customercode", "DEMO");
        SpUtil.putString(app, "updatepass", "1");
        SpUtil.putInt(app, "versionnum", 10000001);
    }

    /** 服务器上的文件 /download/<key>（发票影像：fp + 发票代码 + 号码） */
    protected static byte[] download(String key) throws Exception {
        // Unlike callAllService, this uses the default proxy handling, which for http URLs follows
        // the properties set in startServer.
        try (InputStream in = new URL(server.siitUrl() + "/download/" + key).openStream()) {
            return in.readAllBytes();
        }
    }

    /** 同上，存为应用缓存目录里的 <key>.jpg */
    protected static File downloaded(String key) throws Exception {
        // Overwrites any earlier copy for the same key.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), key + ".jpg");
        Files.write(file.toPath(), download(key));
        return file;
    }

    // ---------- 口袋与影像 ----------

    /** 如 FileDialogFragment 新建的口袋：应用目录 SiitPhoto 下的文件夹和 BillBean；barcode 为绑定的单据号（可为空） */
    protected static BillBean bill(String name, String barcode) {
        // The folder path always ends with a separator, so file names can be appended directly, as
        // image does.
        String path = RuntimeEnvironment.getApplication().getExternalFilesDir("").getAbsolutePath() + ToolsConf.Bill_Path + name + File.separator;
        new File(path).mkdirs();
        BillBean bean = new BillBean();
        bean.setName(name);
        bean.setPath(path);
        bean.setUser("");
        bean.setBindbarcode(barcode);
        DbUtil.getBillHelper().saveOrUpdate(bean);
        return bean;
    }

    /** 口袋（id、名称）里文件 path 的影像记录，如相机和识别页存入的：md5 = 口袋名 + 文件名（去掉扩展名），序号接在库里已有的之后；不存库 */
    protected static UpLoadFileBean imageRow(long billId, String billName, String path, String imgtype, String info) {
        String file = new File(path).getName();
        UpLoadFileBean bean = new UpLoadFileBean();
        bean.setCustomerId(billId);
        bean.setName(billName);
        bean.setPath(path);
        // Keeps the name up to its last dot, so the file name must have an extension; for example,
        // bill name B with file a1.jpg gives Ba1.
        bean.setMd5(billName + file.substring(0, file.lastIndexOf('.')));
        // Counts every row in the image table across all bills, so the first image gets 0, and
        // each saved row raises the next index by one.
        bean.setIndex((int) DbUtil.getImageFileHelper().queryBuilder().count());
        bean.setImgtype(imgtype);
        bean.setImageInfo(info);
        return bean;
    }

    /** 口袋里存下的一张影像：文件 <key>.jpg（宽 60 + 序号的图），连同记录存库 */
    protected static UpLoadFileBean image(BillBean bill, String key, String imgtype, String info) throws Exception {
        return image(bill, key, imgtype, info, null);
    }

    /** 同上；pdf 不为 null 时文件是内容为 pdf 的 <key>.pdf */
    protected static UpLoadFileBean image(BillBean bill, String key, String imgtype, String info, byte[] pdf) throws Exception {
        File file = new File(bill.getPath(), key + (pdf == null ? ".jpg" : ".pdf"));
        UpLoadFileBean bean = imageRow(bill.getId(), bill.getName(), file.getPath(), imgtype, info);
        if (pdf == null) {
            // A width of 60 plus the index makes each file differ; for example, index 2 gives a 62
            // by 40 black JPEG.
            ImageIO.write(new BufferedImage(60 + bean.getIndex(), 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            Files.write(file.toPath(), pdf);
        }
        // The file is written before the row is saved, so the saved row points at a file already
        // on disk.
        DbUtil.getImageFileHelper().save(bean);
        return bean;
    }

    /** 灰度图上一点的亮度 */
    protected static int grey(BufferedImage im, int x, int y) {
        // Takes bits 8 to 15, the green channel; in a grey image all three channels match, so this
        // is the brightness.
        return im.getRGB(x, y) >> 8 & 0xff;
    }

    /** 识别页存的增值税发票信息（URL 编码的 JSON） */
    protected static String invoiceInfo(String code, String number, String total, String tax, String checkstatu) throws Exception {
        // One goods line is included, and the JSON text is then URL-encoded as UTF-8.
        return URLEncoder.encode(new JSONObject().put("invoicecode", code).put("invoicenum", number).put("totalamount", total).put("taxamount", tax)
                .put("checkstatu", checkstatu).put("goodslist", new JSONArray().put(new JSONObject().put("goodsname", "会议服务"))).toString(), "UTF-8");
    }

    /** 口袋的影像记录，按序号 */
    protected static List<UpLoadFileBean> rows(long billId) {
        // Ascending index matches the order in which image assigned the rows.
        return DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(billId))
                .orderAsc(UpLoadFileBeanDao.Properties.Index).list();
    }

    /** 数据库里的行（不经 greenDAO 的缓存），每行各列以 | 连接 */
    protected static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DbUtil.getBillDao().getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Columns are read as strings; a null in any later column shows up as the text
                // null.
                StringBuilder sb = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    sb.append('|').append(c.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** 存进口袋的照片以内容的 MD5 命名：文件为 <口袋文件夹><md5>.jpg，记录的 md5 为口袋名 + md5 */
    protected static void assertNamedByItsMd5(String billPath, String billName, UpLoadFileBean row) {
        // The expected name is recomputed from the file's current content, so a file changed after
        // saving fails the check.
        String md5 = RxEncryptTool.encryptMD5File2String(row.getPath());
        assertEquals(billPath + md5 + ".jpg", row.getPath());
        assertEquals(billName + md5, row.getMd5());
    }

    // ---------- 识别页（发票 OcrActivity、火车票 OcrTrainActivity） ----------

    /** 识别页如从单据“差旅报销”的影像打开：optype、单据 id、影像路径，第 0 张；more 为另加的参数 */
    protected static <T extends Activity> T openOcrScreen(Class<T> cls, String optype, long id, String path, Bundle more) {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putString("optype", optype);
        b.putString("imgpath", path);
        b.putInt("position", 0);
        b.putString("name", "差旅报销");
        if (more != null) {
            // Applied last, so entries in more replace the defaults that have the same key.
            b.putAll(more);
        }
        return open(cls, b);
    }

    /** 相机从单据交给识别页的一批影像（optype 5）：影像记录，单据的文件夹 path */
    protected static Bundle batchFromBill(String path, UpLoadFileBean... rows) {
        Bundle b = new Bundle();
        // Copied into an ArrayList so that the list handed to putSerializable is a serializable
        // type.
        b.putSerializable("listUfbean", new ArrayList<>(Arrays.asList(rows)));
        b.putBoolean("frombill", true);
        b.putString("path", path);
        return b;
    }

    /** 依次填写表单 form 的各栏 */
    protected static void fill(Activity a, int[] form, String... values) {
        // Values pair with ids by position; fewer values leave the remaining fields untouched.
        for (int i = 0; i < values.length; i++) {
            ((EditText) a.findViewById(form[i])).setText(values[i]);
        }
    }

    /** 提示“保存成功”、加载框关掉后 600 毫秒页面关闭或回到单据 */
    protected static void waitSaved() throws InterruptedException {
        waitFor(() -> "保存成功".equals(toastText()) && !loadingShown());
        // Advances the main looper's clock by 600 ms so the delayed close or return runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    protected static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only the fields declared on cls itself and throws
        // NoSuchFieldException otherwise, which tap relies on; a null target means a static field.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
