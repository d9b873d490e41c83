/*
 * Robolectric tests of the start-up path from SplashActivity through GuideActivity to
 * MainActivity. Each test reads what was launched through TestSupport.nextStarted. Values stored
 * with SpUtils under GUIDE_ID and LOGIN_ID, equal to string resources, decide where the splash
 * routes. The first test stores neither value and is routed at once, while the others advance the
 * main looper's clock with idleFor to check exactly when the delayed route fires.
 */
package com.taltarel.shangkeduo.ui;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.ui.baseui.GuideActivity;
import com.taltarel.shangkeduo.ui.baseui.SplashActivity;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.views.scrollview.ScrollViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryFlowTest {

    /**
     * Robolectric's test Application, used only to read the resource strings that the stored
     * values must equal.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    @Test
    public void firstLaunchOpensTheGuideAtOnce() {
        // setup() runs create, start and resume. With no guide value stored, the guide is started
        // inside that call, before the looper is advanced at all.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(GuideActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheGuideSplashWaitsASecondThenRoutesOn() {
        // Marking the guide as read is what switches the splash to the delayed route checked
        // below.
        SpUtils.putString("GUIDE_ID", app.getString(R.string.guide_id));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 900 ms nothing has started. Another 100 ms brings the total to 1000 ms and the start
        // appears, so the delay is one second and not less.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(TestSupport.nextStarted());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent guide = TestSupport.nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The guide, already read, goes straight on to the main screen.
        Robolectric.buildActivity(GuideActivity.class, guide).setup();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        // With the login value also stored, the splash still waits one second, then goes to
        // MainActivity instead of the guide.
        SpUtils.putString("LOGIN_ID", app.getString(R.string.login_id));
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void lastGuidePageLocksPagingAndShowsTheEnterButton() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ScrollViewPager pager = (ScrollViewPager) guide.findViewById(R.id.viewpager_guide);
        View enterLayout = guide.findViewById(R.id.layout_login);
        // The guide has two pages, and tapping the enter layout while on the first one starts
        // nothing.
        assertEquals(2, pager.getAdapter().getCount());
        enterLayout.performClick();
        assertNull(TestSupport.nextStarted());

        // Reaching the last page is what stores GUIDE_ID, as the next line checks.
        pager.setCurrentItem(1);
        assertEquals(app.getString(R.string.guide_id), SpUtils.get("GUIDE_ID"));
        long now = SystemClock.uptimeMillis();
        // A touch-down refused by onTouchEvent (it returns false) is how the test shows paging is
        // locked on the last page.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // The enter layout is not visible at once, so the test polls with waitUntil rather than
        // checking immediately.
        TestSupport.waitUntil(() -> enterLayout.getVisibility() == View.VISIBLE);

        enterLayout.performClick();
        Intent main = TestSupport.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent to MainActivity must carry FLAG_ACTIVITY_CLEAR_TOP, and the guide must finish
        // itself.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(guide.isFinishing());
    }
}
