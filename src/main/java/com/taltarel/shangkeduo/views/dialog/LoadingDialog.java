/*
 * Progress dialog built on the dialog_progress layout, with a caption taken from a string resource
 * id. It is shown without dimming the screen behind it and dismisses itself as soon as its window
 * loses focus.
 */
package com.taltarel.shangkeduo.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;

public class LoadingDialog extends Dialog {

    private Context context;

    private TextView progressText;

    public LoadingDialog(Context context, int desTextId) {
        this(context, R.style.SimpleProgressDialog,desTextId);
    }

    public LoadingDialog(Context context, int theme,int desTextId) {

        super(context, theme);

        this.context = context;

        setContentView(R.layout.dialog_progress);

        getWindow().setDimAmount(0);

        progressText = (TextView) findViewById(R.id.dialog_progress_text);

        // The caption is set only if the layout contains that text view; otherwise the dialog
        // appears without text.
        if(progressText != null)
            progressText.setText(context.getResources().getString(desTextId));
    }

    /**
     * Any loss of window focus dismisses the dialog, so it does not stay open once another window
     * takes focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            dismiss();
        }
    }
}
