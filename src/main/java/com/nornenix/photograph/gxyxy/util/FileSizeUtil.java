/*
 * Sums the bytes of a file or of a whole directory tree. It formats the total in the largest
 * fitting unit among B, KB, MB and GB, with two decimals above bytes.
 */
package com.nornenix.photograph.gxyxy.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件或文件夹大小
 */
public class FileSizeUtil {

    /**
     * 文件或文件夹大小，如 "12.30KB"；没有或为空时为 "0B"
     */
    public static String getFileOrFilesSize(String filePath) {
        long size = getSize(new File(filePath));
        if (size == 0) {
            return "0B";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            // For example, 12595 bytes gives 12595 / 1024 = 12.2998, which is formatted as
            // 12.30KB.
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1073741824) {
            return df.format(size / 1048576.0) + "MB";
        }
        return df.format(size / 1073741824.0) + "GB";
    }

    private static long getSize(File file) {
        // A missing path is not a directory and its length is 0, which the caller reports as 0B.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null when a directory cannot be read, and that subtree then counts as
        // 0.
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }
}
