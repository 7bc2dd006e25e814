/*
 * Static helpers over java.io.File that report success as a boolean instead of throwing. The
 * create helpers check existence first and accept an existing entry only when it is of the
 * requested kind. The rename helpers wrap File.renameTo, and whole folders are removed through
 * TxtFileUtils.deleteDir.
 */
package com.nornenix.photograph.gxyxy.util;

import java.io.File;
import java.io.IOException;

/**
 * 文件与文件夹
 */
public class RxFileTool {

    public static boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * 文件夹存在或创建成功时为 true
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing plain file at dirPath gives false and is left in place; mkdirs also creates
        // any missing parent folders.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static boolean createOrExistsFile(String filePath) {
        return createOrExistsFile(new File(filePath));
    }

    /**
     * 文件存在或创建（空文件）成功时为 true
     */
    public static boolean createOrExistsFile(File file) {
        if (file.exists()) {
            return file.isFile();
        }
        // The parent folder is made first because createNewFile fails when it is missing.
        if (!createOrExistsDir(file.getParent())) {
            return false;
        }
        try {
            // Returns false when the file appeared between the exists check and this call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 重命名（移动）文件或文件夹，newPath 为完整的新路径
     */
    public static boolean renameFile(String oldPath, String newPath) {
        File file = new File(oldPath);
        return file.exists() && file.renameTo(new File(newPath));
    }

    /**
     * 在原目录把文件改名为 newName（保留扩展名），返回新路径；失败时返回原路径
     */
    public static String chageFileName(String filePath, String newName) {
        File file = new File(filePath);
        String name = file.getName();
        // Only the text from the last dot on is kept as the extension: renaming "a.tar.gz" to "b"
        // gives "b.gz", and a name without a dot gets none.
        File dest = new File(file.getParent(), newName + (name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.'))));
        // On failure the old path comes back, so callers can use the returned path either way.
        return file.renameTo(dest) ? dest.getPath() : filePath;
    }

    public static boolean deleteFile(String filePath) {
        return deleteFile(new File(filePath));
    }

    /**
     * 删除文件，不存在时也为 true
     */
    public static boolean deleteFile(File file) {
        // A folder at the path gives false and is not removed.
        return !file.exists() || file.isFile() && file.delete();
    }

    /**
     * 清空文件夹
     */
    public static void cleanCustomCache(String dirPath) {
        // deleteDir ends by deleting the folder itself, so the folder is gone afterwards, not just
        // its contents.
        TxtFileUtils.deleteDir(new File(dirPath));
    }
}
