/*
 * A checkbox that reports check changes through its own listener interface, passing the view and
 * the new state.
 */
package com.taltarel.shangkeduo.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

/**
 * 复选框，勾选状态变化时通知OnCheckedChangedListener
 */
public class MaterialCheckBox extends AppCompatCheckBox {

    public interface OnCheckedChangedListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangedListener(final OnCheckedChangedListener listener) {
        // The wrapper goes into the single listener slot CompoundButton keeps, so it replaces any
        // listener set before; the listener is called without a null check, so it must not be
        // null.
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        });
    }
}
