/*
 * Single shared stack of live activities that can close one activity, every activity of a given
 * class, or all of them. Activities are pushed with addActivity, and every finish path goes
 * through finishActivity(Activity), which removes the entry before finishing.
 */
package com.nornenix.photograph.gxyxy.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity 栈管理
 */
public class AppManager {
    /**
     * Static, so entries stay referenced until they are removed; an activity that is never removed
     * stays on the stack.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    private static final AppManager instance = new AppManager();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    /**
     * 添加 Activity 到栈
     */
    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 结束当前 Activity（栈中最后一个）
     */
    public void finishActivity() {
        if (!activityStack.isEmpty()) {
            finishActivity(activityStack.lastElement());
        }
    }

    /**
     * 结束指定的 Activity（不在栈中的也结束）
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            // Removes only the first matching entry; finishing continues even if the activity was
            // never added.
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 结束指定类名的 Activity
     */
    public void finishActivity(Class<?> cls) {
        // Iterates over a copy because finishActivity removes entries from the stack during the
        // loop.
        for (Activity activity : new ArrayList<>(activityStack)) {
            // Exact class match; instances of subclasses are left running.
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * 结束栈中所有 Activity
     */
    public void finishAllActivity() {
        // Ends because each call removes one entry, even if the same activity was pushed twice.
        while (!activityStack.isEmpty()) {
            finishActivity(activityStack.lastElement());
        }
    }
}
