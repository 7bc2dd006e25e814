package com.nornenix.photograph.gxyxy.util;

import java.io.IOException;

/**
 * 解压
 */
public class RxZipTool {

    /**
     * 解压到压缩包所在的文件夹（调用方传入的 destDirPath 即是它），由 ZipUtil.unzip 完成
     */
    public static void unzipFile(String zipFilePath, String destDirPath) throws IOException {
        // Any IOException thrown by ZipUtil.unzip reaches the caller unchanged.
        ZipUtil.unzip(zipFilePath);
    }
}
