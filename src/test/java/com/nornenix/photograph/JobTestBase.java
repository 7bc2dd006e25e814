package com.nornenix.photograph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.photograph.gxyxy.db.DbUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.greenrobot.eventbus.EventBus;
import org.opencv.android.OpenCVLoader;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * 业务测试的公共部分：每个测试类启动一个替身服务器（stubs/server），配置服务的固定域名经 JVM 代理设置指向它；
 * 每个用例是一个新应用，清掉上个用例留在静态字段里的数据库帮助类、EventBus 和 Glide。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static StubServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0, Paths.get("stubs/server/data.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setField(DbUtil.class, null, "mBillHelper", null);
        setField(DbUtil.class, null, "mUploadFileHelper", null);
        setField(EventBus.class, null, "defaultInstance", null);
        OpenCVLoader.initDebug();//应用里首页（BaseActivity）早已加载，直接打开的页面也要有
    }

    @After
    public void tearDownGlide() throws Exception {
        //下一个用例的新应用会再次 setTagId
        Glide.tearDown();
        setField(ViewTarget.class, null, "isTagUsedAtLeastOnce", false);
        //不继承本类的用例（DbUtilTest）也从新应用的数据库开始
        setField(DbUtil.class, null, "mBillHelper", null);
        setField(DbUtil.class, null, "mUploadFileHelper", null);
    }

    /** 打开页面（onCreate 到 onResume） */
    protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** 页面打开的下一个页面 */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 主线程空转，直到条件成立（网络和后台任务的回调都回到主线程） */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        if (toast.getView() != null) {
            TextView tv = toast.getView().findViewById(R.id.tv_toast_tips);
            if (tv != null) {
                return tv.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
