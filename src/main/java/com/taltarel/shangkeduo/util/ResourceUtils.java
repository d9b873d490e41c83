/*
 * Shortcuts to the application's Resources, strings and colours through SKDApp.getInstance, so
 * they need the application to have been created.
 */
package com.taltarel.shangkeduo.util;

import android.content.res.Resources;

import com.taltarel.shangkeduo.app.SKDApp;

public class ResourceUtils {
    public static Resources getResources()
    {
        return SKDApp.getInstance().getResources();
    }

    public static String getString(int resId)
    {
        return getResources().getString(resId);
    }

    public static int getColor(int colorId)
    {
        return getResources().getColor(colorId);
    }
}
