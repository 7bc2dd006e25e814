/*
 * Shared path pieces, file names and dialog tag strings. SdPath, temporary and ZIP_PATH are
 * absolute paths fixed when the class loads. Bill_Path, VIS_PATH and OCRPath are relative pieces
 * to be appended to a base folder. getZipPath builds its folder from the context at call time.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.os.Environment;

/**
 * 路径、文件名与弹框标签
 */
public class ToolsConf {
    //SD卡根目录
    public static final String SdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    //影像文件夹（接在SD卡或应用目录之后）
    public static final String Bill_Path = "/SiitPhoto/";
    //影像文件夹中的.nomedia，相册不显示其中的图片
    public static final String VIS_PATH = Bill_Path + ".nomedia";
    //临时拍照目录
    public static final String temporary = SdPath + "/SiitTemporary/";
    //识别资源压缩包及解压后的资源文件夹
    public static final String ZIP_NAME = "ocr.zip";
    /**
     * This piece has no leading slash, so it must be appended to a folder path that already ends
     * in "/".
     */
    public static final String OCRPath = "ocr/";
    //测试页面用的资源目录
    public static final String ZIP_PATH = SdPath + "/SiitOcr/";
    //返回给调用方应用的结果
    public static final String SiitResult = "SiitResult";

    //TipsDialogFragment、FileDialogFragment 的标签
    public static final String deltag = "del";
    public static final String imgDelTag = "imgdel";
    public static final String imgvpDelTag = "imgvpdel";
    public static final String ClipImgDel = "clipimgdel";
    public static final String OcrImgDel = "ocrimgdel";
    public static final String wifiTag = "wifitag";
    public static final String ischeckTag = "ischeckTag";
    public static final String UploadTag = "uploadTag";
    public static final String AlertMsgTag = "AlertMsgTag";
    public static final String addTag = "add";
    public static final String renameTag = "rename";

    /**
     * 识别资源目录
     */
    public static String getZipPath(Context context) {
        // The folder is under the app's own external files directory, so it needs no storage
        // permission and is removed when the app is uninstalled.
        return context.getExternalFilesDir("").getAbsolutePath() + "/SiitOcr/";
    }
}
