/*
 * Wraps an AlertWidget-styled Dialog around the dialog_alter layout and exposes setters for the
 * message and for the two button listeners, plus show and dismiss. setButtonListeners only
 * attaches the listeners it is given, so closing the dialog is up to them, as the dismiss calls in
 * SettingActivity show. Text and listeners are expected to be set before show is called.
 */
package com.taltarel.shangkeduo.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.DisplayUtils;

public class MessageDialog {

    private final TextView messageText;

    private final View positiveButton;

    private final View negativeButton;

    private View dividerView;

    private Dialog dialog;

    public MessageDialog(Context context) {

        dialog = new Dialog(context, R.style.AlertWidget);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alter, null);

        // Explicit LayoutParams fix the content width at 240dp, converted by DisplayUtils, while
        // the height follows the content.
        dialog.setContentView(view, new ViewGroup.LayoutParams

                (DisplayUtils.dip2px(240), ViewGroup.LayoutParams.WRAP_CONTENT));

        messageText = (TextView) view.findViewById(R.id.tv_alterMessage);

        positiveButton = view.findViewById(R.id.btn_mPositive);

        negativeButton = view.findViewById(R.id.btn_mNegative);

        dividerView = view.findViewById(R.id.view_line);

    }

    public void setMessageRes(int textId) {
        messageText.setText(textId);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * The listeners are attached unwrapped; passing null leaves that button without a click
     * listener.
     */
    public void setButtonListeners(View.OnClickListener positiveListener, View.OnClickListener negativeListener) {

        negativeButton.setOnClickListener(negativeListener);
        positiveButton.setOnClickListener(positiveListener);
    }

    public void setMessageText(String message){
        messageText.setText(message);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    
}
