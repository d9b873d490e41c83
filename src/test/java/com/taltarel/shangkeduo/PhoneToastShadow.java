package com.taltarel.shangkeduo;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host support, not app code: Robolectric's Toast.makeText gives no view, while a phone running the
 * app (target SDK 25) gives a LinearLayout holding android.R.id.message, which ToastUtils styles.
 * Registered for every test and the start in robolectric.properties.
 */
@Implements(Toast.class)
public class PhoneToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The base makeText still sets the text and duration; only a view is added on top.
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout view = new LinearLayout(context);
        TextView message = new TextView(context);
        // The phone's toast holds its message under this id, and the styling finds the text
        // through it.
        message.setId(android.R.id.message);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
