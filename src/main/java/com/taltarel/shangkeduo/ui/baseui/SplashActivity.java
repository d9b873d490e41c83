/*
 * Routes app start-up. If the stored GUIDE_ID does not match the guide_id string resource, it
 * opens GuideActivity at once. Otherwise it shows the splash layout and, after splashDelay ms,
 * posts message 1 or 2 to the handler depending on whether the stored LOGIN_ID matches login_id.
 * Message 1 opens MainActivity and message 2 opens GuideActivity. Both paths finish the splash, so
 * pressing back does not return to it.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.ui.MainActivity;
import com.taltarel.shangkeduo.util.SpUtils;

public class SplashActivity extends BaseActivity {

    /**
     * The delay in milliseconds before the delayed jump is sent.
     */
    public final int splashDelay = 1000;

    /**
     * Created along with the activity on the main thread, so handleMessage runs on the UI thread
     * and can start activities.
     */
    private Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check compares against a string resource, so changing that resource makes every
        // install that stored the old value see the guide again.
        if (!SpUtils.get("GUIDE_ID").equals(getResources().getString(R.string.guide_id))) {
            startActivity(new Intent(this, GuideActivity.class));
            this.finish();
        } else {
            setContentView(R.layout.activity_splash);
            if (!SpUtils.get("LOGIN_ID").equals(getResources().getString(R.string.login_id))) {
                //未登录
                handler.sendEmptyMessageDelayed(2,splashDelay);
            } else {
                //已登录
                handler.sendEmptyMessageDelayed(1,splashDelay);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay drops the pending jump to main or the guide.
        handler.removeCallbacksAndMessages(null);
    }

}
