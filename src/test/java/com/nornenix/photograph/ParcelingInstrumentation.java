/*
 * Shadows Instrumentation so that each activity start through either execStartActivity overload
 * hands the superclass an Intent rebuilt from a Parcel, not the caller's own object. Both
 * overloads share the one parceled helper, so a started activity no longer sees extras the caller
 * changes afterwards.
 */
package com.nornenix.photograph;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * 测试宿主：像设备一样把启动页面的 Intent 经 Parcel 传过去（Robolectric 原样传引用，
 * 调用方启动后再改动的 extras 对象会连带改掉新页面收到的）。在 robolectric.properties 中注册。
 */
@Implements(Instrumentation.class)
public class ParcelingInstrumentation extends ShadowInstrumentation {

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        // Only the Intent is copied; the binder tokens, requestCode and options pass through
        // unchanged.
        return super.execStartActivity(who, contextThread, token, target, parceled(intent), requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            String target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parceled(intent), requestCode, options);
    }

    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinding to position 0 is required before reading, otherwise createFromParcel would
            // start at the end of the data just written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the pooled Parcel even when writing or reading throws.
            parcel.recycle();
        }
    }
}
