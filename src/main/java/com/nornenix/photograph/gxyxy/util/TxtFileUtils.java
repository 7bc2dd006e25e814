/*
 * Recursive delete that removes the children first and then the entry itself.
 */
package com.nornenix.photograph.gxyxy.util;

import java.io.File;

/**
 * 文件删除
 */
public class TxtFileUtils {

    /**
     * 删除文件，或删除文件夹及其中全部内容
     */
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file, so a file skips the loop and is deleted directly.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Results for the children are ignored. The return value is true only if dir itself was
        // removed, which fails when any child is left.
        return dir.delete();
    }
}
