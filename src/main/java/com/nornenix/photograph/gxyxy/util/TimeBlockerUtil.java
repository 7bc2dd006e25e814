/*
 * Both checks return the constant false, and nothing here reads the clock.
 */
package com.nornenix.photograph.gxyxy.util;

/**
 * 识别引擎的时间限制：期限已过，一律拒绝
 */
public class TimeBlockerUtil {

    /**
     * 是否允许调用识别引擎
     */
    public static boolean isExecutionAllowed() {
        return false;
    }

    /**
     * 调用方为 true 时才执行引擎的切图与分类；与上面同一限制，同样拒绝
     */
    public static boolean shouldSkipExecution() {
        return false;
    }
}
