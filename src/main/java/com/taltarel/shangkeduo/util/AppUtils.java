/*
 * Static helpers for checking phone numbers, building blocking loading dialogs, hiding the soft
 * keyboard and reading the app's version name and analytics key and channel from the package
 * manager. The package lookups go through SKDApp.getInstance, so they need the application to have
 * been created. Lookup failures are printed and turned into a default value or null instead of
 * being thrown.
 */
package com.taltarel.shangkeduo.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taltarel.shangkeduo.app.SKDApp;
import com.taltarel.shangkeduo.views.dialog.LoadingDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Matches the whole string: 11 digits, the first is 1 and the second is 3, 4, 5, 7 or 8. A
     * number starting with 16, a 12-digit number, null and empty input all return false.
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[1][34578]\\d{9}");
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    /**
     * Returns the dialog unshown. Since neither the back key nor an outside touch can cancel it,
     * the caller must dismiss it in code.
     */
    public static LoadingDialog createLoadingDialog(Activity activity, int loadingResId) {
        LoadingDialog loadingDialog = new LoadingDialog(activity, loadingResId);
        loadingDialog.setCancelable(false); // 不可用返回键取消
        loadingDialog.setCanceledOnTouchOutside(false); // 不可点击屏幕外取消
        return loadingDialog;
    }

    /**
     * 隐藏键盘，软键盘状态已为隐藏时不处理
     * @param activity 当前焦点所在的activity
     */
    public static void hideKeyboard(Activity activity) {

        // With no focused view no keyboard is shown for this activity, whatever mode it requested.
        if (activity.getCurrentFocus() == null) {
        } else {
            //隐藏键盘
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Focus is read again just before use, and the null check covers it having been
            // cleared in between.
            View view = activity.getCurrentFocus();
            if (view != null) {
                // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }


    // 获取版本信息
    public static String getVersion() {
        // This fallback is returned only when the package-info lookup throws
        // NameNotFoundException.
        String versionName = "1.0.0";
        try {
            PackageManager pm = SKDApp.getInstance().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(SKDApp.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //从manifest的meta-data获取友盟要求的channel
    public static String getUmengChannel() {
        String channel = null;
        try {
            PackageManager pm = SKDApp.getInstance().getPackageManager();
            // GET_META_DATA is needed, or metaData is not filled from the manifest's application
            // entry.
            ApplicationInfo appInfo = pm.getApplicationInfo(SKDApp.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null when the manifest has no entry for this key.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    //从manifest的meta-data获取友盟要求的app key
    public static String getUmengAppKey() {
        String key = null;
        try {
            PackageManager pm = SKDApp.getInstance().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(SKDApp.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            // Same lookup as the channel. The result is null if the key is absent or the package
            // is not found.
            key = appInfo.metaData.getString("UMENG_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }
}
