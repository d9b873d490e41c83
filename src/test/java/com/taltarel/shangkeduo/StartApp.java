/*
 * Walks through the app's start against the stub server, following each activity the app asks to
 * launch rather than naming it: the splash, the guide, then MainActivity. On the guide it moves to
 * the second page and taps the login button, and on MainActivity it clicks each navigation tab in
 * turn. After each step it lets the looper run and prints the activity's class and its texts. The
 * server is stopped in finally, so it is shut down even when a step fails.
 */
package com.taltarel.shangkeduo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.taltarel.shangkeduo.server.StubServer;
import com.taltarel.shangkeduo.ui.baseui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric, as a phone runs it (README: the start command):
 * SKDApp, the launcher activity, the guide on first launch, then MainActivity and its three tabs,
 * against the server replacement. Prints each screen's activity and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            // setup takes the activity through create, start, resume and making it visible, as a
            // phone showing it would.
            Activity splash = show(Robolectric.buildActivity(SplashActivity.class), "launch");
            Activity guide = show(next(splash), "first launch");
            ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_guide);
            pager.setCurrentItem(1);
            settle();
            print(guide, "guide page 2");
            // This click is expected to start the next activity, which next then picks up from the
            // queue.
            guide.findViewById(R.id.btn_login).performClick();
            Activity main = show(next(guide), "enter");
            ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tnl_main_nav);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).performClick();
                settle();
                print(main, "tab " + (i + 1));
            }
        } finally {
            server.stop();
        }
    }

    private static ActivityController<? extends Activity> next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue and gives null when none
        // is pending, which makes the following line fail.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    private static Activity show(ActivityController<? extends Activity> controller, String how) throws Exception {
        Activity activity = controller.setup().get();
        settle();
        print(activity, how);
        return activity;
    }

    /** Lets timers run and replies arrive. */
    private static void settle() throws Exception {
        // Twenty rounds each advance the looper's clock by 100 ms, 2 s in all, and sleep 50 ms of
        // real time so that replies from network threads can reach the looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void print(Activity activity, String how) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + how + ")");
        System.out.println("   " + TestSupport.texts(activity));
    }
}
