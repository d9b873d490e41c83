/*
 * Robolectric tests of MainActivity's bottom navigation and back handling. The server rule
 * supplies the stub backend, and setUp starts a fresh MainActivity through TestSupport.startMain
 * before each test. A tab is chosen by clicking a child of the tnl_main_nav view group. The
 * fragment found in rl_main_container is then read back once the main looper has run the resulting
 * transaction.
 */
package com.taltarel.shangkeduo.ui;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.ui.agency.AgencyFragment;
import com.taltarel.shangkeduo.ui.business.BusinessListFragment;
import com.taltarel.shangkeduo.ui.me.MeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rule-managed stub server. Its object's monitor is also held in one test to keep replies
     * back.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startMain();
    }


    private Fragment shownTab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.rl_main_container);
    }

    private void tapTab(int position) {
        ((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(position).performClick();
        // Idling runs the fragment transaction the click posted, so the container holds the new
        // tab's fragment before it is inspected.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void eachTabShowsItsFragmentAndReselectingKeepsIt() {
        assertTrue(shownTab() instanceof BusinessListFragment);
        tapTab(1);
        assertTrue(shownTab() instanceof AgencyFragment);
        tapTab(2);
        Fragment me = shownTab();
        assertTrue(me instanceof MeFragment);

        // Tapping the tab already shown must keep the very same fragment instance and leave that
        // tab selected.
        tapTab(2);
        assertSame(me, shownTab());
        assertTrue(((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(2).isSelected());
    }

    @Test
    public void categoriesArrivingAfterTheBusinessTabWasLeftAreOnlyCached() throws Exception {
        MainActivity early;
        synchronized (server.get()) { // the server answers under its lock: no reply before the switch
            early = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewGroup) early.findViewById(R.id.tnl_main_nav)).getChildAt(1).performClick();
            early.getSupportFragmentManager().executePendingTransactions();
        }
        // Leaving the block releases the lock, and the held replies are then awaited. The agency
        // tab must still be shown, so the late reply for the left tab did not bring it back.
        TestSupport.waitForReplies();
        assertTrue(early.getSupportFragmentManager().findFragmentById(R.id.rl_main_container) instanceof AgencyFragment);
    }

    @Test
    public void secondBackWithinThreeSecondsLeaves() {
        main.onBackPressed();
        assertEquals(main.getString(R.string.leave_skd_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The first press only shows the leave toast. After three seconds of looper time a press
        // counts as a first press again, so it is only the press right after it that finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
