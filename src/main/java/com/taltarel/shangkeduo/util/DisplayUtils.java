/*
 * Screen measurements taken through the application Context from SKDApp.
 */
package com.taltarel.shangkeduo.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.taltarel.shangkeduo.app.SKDApp;

/***
 * 视图工具类
 *
 */
public class DisplayUtils {

    /** 获得屏幕宽度 */
    public static int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) SKDApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Width in pixels of the default display in its current orientation.
        return metrics.widthPixels;
    }

    /**
     * 根据手机的屏幕密度将dp值转换为像素值
     * @param dpValue dp值
     */
    public static int dip2px(float dpValue) {
        float scale = SKDApp.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
