/*
 * Shows toasts with white text on R.drawable.round_dark_bg. One static Toast is reused, so a new
 * message replaces the text of the one on screen instead of queueing another.
 */
package com.taltarel.shangkeduo.util;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.app.SKDApp;

public class ToastUtils {

    private static Toast toast;

    public static void showShort(String message) {
    	showToast(message, Gravity.CENTER);
    }

    public static void showToast(String message, int gravityType) {
        // Gravity and styling are applied only when the shared toast is first built. Later calls
        // keep that first gravity and just swap the text.
        if (toast == null) {
        	// 获取系统的Toast对象
        	toast = Toast.makeText(SKDApp.getInstance(), message, Toast.LENGTH_SHORT);
        	// 设置显示的位置，Gravity.CENTER：屏幕中间
        	toast.setGravity(gravityType, 0, 0);
        	// The casts assume the default toast layout is a LinearLayout holding a TextView with
        	// id android.R.id.message.
        	LinearLayout toastView = (LinearLayout) toast.getView();
        	// 修改Toast背景样式
        	toastView.setBackgroundResource(R.drawable.round_dark_bg);
        	// 修改字体颜色
        	TextView textView = (TextView) toastView.findViewById(android.R.id.message);
        	textView.setTextColor(Color.WHITE);
        }
         // 设置显示的文本信息
        toast.setText(message);
        // 显示消息
        toast.show();
    }

}
