/*
 * Runs the app's launcher activity under Robolectric and follows each activity it starts, printing
 * every visible non-empty text with its view id. Once each activity is created and the main looper
 * drained, any showing dialog is printed too, and its agree button is clicked if present, which
 * lets the first-run flow move on. Permission requests show up as started intents without a
 * component; they are answered from the current grant state and skipped. The chain ends when an
 * activity starts nothing further.
 */
package com.nornenix.photograph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动应用（Robolectric 作为宿主）：启动清单中的 LAUNCHER（LoadActicity），打印界面和正在显示的对话框；
 * 首次启动时像用户一样点“同意”，再打印随后打开的首页。surefire 不匹配此类名，mvn test 不运行它：
 * mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Runs the test through JUnitCore so it can be started as a plain program; exit status 0 means
     * it passed and 1 that it failed, with stack traces on stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        for (String line : launchAndDescribe()) {
            System.out.println(line);
        }
    }

    /** 启动并跟随打开的页面，每个可见的文字一行 */
    private static List<String> launchAndDescribe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> out = new ArrayList<>();
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start and resume, and idling afterwards runs the work those
            // callbacks posted to the main thread.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            out.add("== " + cls.getSimpleName());
            describe(activity.getWindow().getDecorView(), 1, out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.add("== 对话框");
                describe(dialog.getWindow().getDecorView(), 1, out);
                // The id is looked up by name at run time; when the dialog has no such view,
                // nothing is clicked.
                View agree = dialog.findViewById(activity.getResources().getIdentifier("firsttv_agree", "id", app.getPackageName()));
                if (agree != null) {
                    out.add("-- 点击：" + ((TextView) agree).getText());
                    agree.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {//权限申请：像设备一样按当前的授权回复
                JobTestBase.answerPermissionRequest(activity);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return out;
    }

    private static void describe(View v, int depth, List<String> out) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                // Indent is two spaces per depth level, so a direct child of the decor view prints
                // with four spaces.
                out.add("  ".repeat(depth) + v.getClass().getSimpleName() + idName(v) + ": " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
