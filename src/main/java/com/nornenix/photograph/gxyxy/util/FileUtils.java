/*
 * Creates directories and files and renames files. File creation and renaming pass straight to
 * RxFileTool.
 */
package com.nornenix.photograph.gxyxy.util;

import java.io.File;

/**
 * 文件夹创建、文件创建与重命名
 */
public class FileUtils {

    /**
     * 创建文件夹：1 新建成功，0 已存在，-1 创建失败
     */
    public static int createDir(String dirPath) {
        File dir = new File(dirPath);
        // Any existing entry at the path returns 0, even a regular file. mkdirs also creates any
        // missing parent directories.
        if (dir.exists()) {
            return 0;
        }
        return dir.mkdirs() ? 1 : -1;
    }

    public static boolean CreateFile(String filePath) {
        return RxFileTool.createOrExistsFile(filePath);
    }

    public static boolean renameFile(String oldPath, String newPath) {
        return RxFileTool.renameFile(oldPath, newPath);
    }
}
