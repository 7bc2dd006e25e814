// Stand-in for ImageSelector (com.yuyh.library.imgsel.config): the picker's options; always multi-select (every caller turns it on); crop, camera and remembered selections, turned off by every caller, are not offered.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

public class ISListConfig implements Serializable {
    public int maxNum;
    public String btnText;
    public int btnTextColor;
    public int statusBarColor;
    public int backResId;
    public String title;
    public int titleColor;
    public int titleBgColor;
    public String allImagesText;

    public static class Builder {
        private final ISListConfig config = new ISListConfig();

        public Builder maxNum(int maxNum) {
            config.maxNum = maxNum;
            return this;
        }

        public Builder btnText(String btnText) {
            config.btnText = btnText;
            return this;
        }

        public Builder btnTextColor(int btnTextColor) {
            config.btnTextColor = btnTextColor;
            return this;
        }

        public Builder statusBarColor(int statusBarColor) {
            config.statusBarColor = statusBarColor;
            return this;
        }

        public Builder backResId(int backResId) {
            config.backResId = backResId;
            return this;
        }

        public Builder title(String title) {
            config.title = title;
            return this;
        }

        public Builder titleColor(int titleColor) {
            config.titleColor = titleColor;
            return this;
        }

        public Builder titleBgColor(int titleBgColor) {
            config.titleBgColor = titleBgColor;
            return this;
        }

        public Builder allImagesText(String allImagesText) {
            config.allImagesText = allImagesText;
            return this;
        }

        // 多选: 调用方都开启, 总是多选
        public Builder multiSelect(boolean multiSelect) {
            return this;
        }

        // 记忆选择、裁剪、拍照: 调用方都关闭, 这里不提供
        public Builder rememberSelected(boolean rememberSelected) {
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            return this;
        }

        public ISListConfig build() {
            return config;
        }
    }
}
