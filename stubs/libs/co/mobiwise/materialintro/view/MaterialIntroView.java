// Stand-in for MaterialIntroView (co.mobiwise.materialintro.view): an overlay on the activity's decor view that dims the screen around a circle on the target and shows the info text, once per usage id.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.MaterialIntroConfiguration;
import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

public class MaterialIntroView extends FrameLayout {
    private View targetView;
    private String materialIntroViewId;
    private MaterialIntroListener materialIntroListener;
    private MaterialIntroConfiguration configuration = new MaterialIntroConfiguration();
    private final PreferencesManager preferencesManager;
    private final TextView textViewInfo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        preferencesManager = new PreferencesManager(context);
        padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        textViewInfo = new TextView(context);
        textViewInfo.setBackgroundColor(Color.WHITE);
        textViewInfo.setTextColor(Color.BLACK);
        textViewInfo.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        addView(textViewInfo, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // 焦点圆在本视图中的圆心 x, y 和半径
    private float[] focus() {
        int[] self = new int[2];
        int[] target = new int[2];
        getLocationInWindow(self);
        targetView.getLocationInWindow(target);
        return new float[]{target[0] - self[0] + targetView.getWidth() / 2f, target[1] - self[1] + targetView.getHeight() / 2f,
                Math.min(targetView.getWidth(), targetView.getHeight()) / 2f + padding};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] f = focus();
        Path path = new Path();
        path.setFillType(Path.FillType.INVERSE_WINDING);
        path.addCircle(f[0], f[1], f[2], Path.Direction.CW);
        paint.setColor(0x70000000);
        canvas.drawPath(path, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(f[0], f[1], padding, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In this stub any tap closes the tip whatever the configuration says. In the library, a
        // touch closes it only when dismiss-on-touch is enabled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private void show(final Activity activity) {
        if (preferencesManager.isDisplayed(materialIntroViewId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                int[] target = new int[2];
                targetView.getLocationInWindow(target);
                // 目标在上半屏时说明文字放在它下面, 否则放在上面
                LayoutParams lp = (LayoutParams) textViewInfo.getLayoutParams();
                lp.leftMargin = lp.rightMargin = padding * 2;
                if (target[1] + targetView.getHeight() / 2 < decor.getHeight() / 2) {
                    lp.gravity = Gravity.TOP;
                    lp.topMargin = target[1] + targetView.getHeight() + padding * 2;
                } else {
                    lp.gravity = Gravity.BOTTOM;
                    lp.bottomMargin = decor.getHeight() - target[1] + padding * 2;
                }
                decor.addView(MaterialIntroView.this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, configuration.getDelayMillis());
    }

    private void dismiss() {
        preferencesManager.setDisplayed(materialIntroViewId);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (materialIntroListener != null) {
            materialIntroListener.onUserClicked(materialIntroViewId);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView materialIntroView;

        public Builder(Activity activity) {
            this.activity = activity;
            materialIntroView = new MaterialIntroView(activity);
        }

        public Builder setTarget(View view) {
            materialIntroView.targetView = view;
            return this;
        }

        public Builder setUsageId(String materialIntroViewId) {
            materialIntroView.materialIntroViewId = materialIntroViewId;
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            materialIntroView.textViewInfo.setText(infoText);
            return this;
        }

        // 调用处都为false: 点焦点不点目标
        public Builder performClick(boolean isPerformClick) {
            return this;
        }

        public Builder setListener(MaterialIntroListener materialIntroListener) {
            materialIntroView.materialIntroListener = materialIntroListener;
            return this;
        }

        public Builder setConfiguration(MaterialIntroConfiguration configuration) {
            materialIntroView.configuration = configuration;
            return this;
        }

        public MaterialIntroView show() {
            materialIntroView.show(activity);
            return materialIntroView;
        }
    }
}
