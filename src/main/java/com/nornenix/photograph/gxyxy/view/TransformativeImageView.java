/*
 * Adds nothing to PinchImageView except the two-argument constructor that Android calls when the
 * view is inflated from a layout.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 编辑页的图片控件：可缩放、拖动查看，旋转由调用方通过 setRotation 完成
 */
public class TransformativeImageView extends PinchImageView {

    public TransformativeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
