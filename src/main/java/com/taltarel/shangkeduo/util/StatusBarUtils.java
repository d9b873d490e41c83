/*
 * Paints an activity's status bar in a darkened colour; the flag lets the window draw system bar
 * backgrounds, which setStatusBarColor needs before the colour shows.
 */
package com.taltarel.shangkeduo.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色
 */
public class StatusBarUtils {

    /**
     * @param alpha 0 keeps the colour as given, 255 darkens it to black
     */
    public static void setStatusBarColor(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(darken(color, alpha));
    }

    private static int darken(int color, int alpha) {
        // Each channel is scaled by 1 - alpha/255 and rounded: alpha 51 gives 0.8, so red 200
        // becomes 160, and Color.rgb makes the result opaque.
        float a = 1 - alpha / 255f;
        return Color.rgb((int) (Color.red(color) * a + 0.5), (int) (Color.green(color) * a + 0.5),
                (int) (Color.blue(color) * a + 0.5));
    }
}
