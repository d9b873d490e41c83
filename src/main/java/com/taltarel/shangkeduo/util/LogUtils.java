/*
 * Writes error messages to the Android log under the tag SKD, but only while level is 5 or lower.
 */
package com.taltarel.shangkeduo.util;

import android.util.Log;

/**
 * 日志工具类：level 为 0 时全部输出，为 5 时只输出错误
 */
public class LogUtils {

    private static final String TAG = "SKD";

    private static final int ERROR = 5;

    public static int level = 0;

    public static void e(String msg) {
        if (level <= ERROR) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
