/*
 * Robolectric tests that drive the agency tab of MainActivity, the program detail screen and the
 * follow list against the local server that the TestSupport.Server rule runs for each test. The
 * helpers start screens, wait for background replies with TestSupport.waitUntil, and lay the
 * window out by hand because no frames are drawn. The tests then check views, the intents the
 * screens start, LitePal cache rows read through DataSupport, and the reports the server recorded.
 * Tests that need a session call logIn before opening a screen, because the follow button and the
 * follow list depend on who is logged in.
 */
package com.taltarel.shangkeduo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.bean.AdList;
import com.taltarel.shangkeduo.retrofit.bean.ProgramList;
import com.taltarel.shangkeduo.ui.agency.child.AgencyDetailActivity;
import com.taltarel.shangkeduo.ui.baseui.ImageViewActivity;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.baseui.SearchActivity;
import com.taltarel.shangkeduo.ui.me.child.MyAttentionActivity;
import com.taltarel.shangkeduo.views.webview.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgencyTabTest {

    /**
     * Prefix of every image URL the server hands out; expected URLs append a file name to it.
     */
    private static final String IMG = "http://files.app.example:8080/files/seed/";
    /**
     * The page the intro links of program 2001 are expected to open.
     */
    private static final String INTRO = "http://api.app.example:8080/program/intro?id=2001";

    /**
     * server.get() reaches the running server, whose failure settings and recorded reports the
     * tests use.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();


    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Logs in through the real login screen so the app holds the session afterwards; it returns
     * only once the screen has called finish, after the login reply was handled.
     */
    private static void logIn(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_edit)).setText(phone);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.waitUntil(login::isFinishing);
    }

    private static MainActivity tab(int position) throws Exception {
        // Position 1 of the bottom navigation is the agency tab and 2 is the me tab, as the tests
        // use them.
        return tab(TestSupport.startMain(), position);
    }

    private static MainActivity tab(MainActivity main, int position) {
        ((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(position).performClick();
        // Runs the tasks the click posted so the tab's fragment is shown before the caller looks
        // for its views.
        shadowOf(getMainLooper()).idle();
        // Drops intents started while the tab opened, so a later nextStarted returns only what the
        // test itself triggered.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Lays the screen out again, as the next frame would (no frames are drawn here). */
    private static void relayout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures with the current size as exact specs and lays out at the same bounds, so lists
        // and pagers create children for data that arrived after the last layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** The program list once loaded (while loading, load views stand in its place). */
    private static ListView programs(Activity main, int rows) throws Exception {
        // The row count includes the list's header and footer, so a caller waiting for nine
        // programs passes 11.
        TestSupport.waitUntil(() -> main.findViewById(R.id.wrapRecyclerView) != null
                && ((ListView) main.findViewById(R.id.wrapRecyclerView)).getAdapter().getCount() == rows);
        return (ListView) main.findViewById(R.id.wrapRecyclerView);
    }

    private static int bannerPages(Activity activity) {
        // The banner's first child is its ViewPager; its adapter stays null until ads arrive,
        // which counts as zero pages here.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.activity_banner)).getChildAt(0);
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private static AgencyDetailActivity detail(String id) throws Exception {
        // Opens the detail screen for one program id, as a list row or a follow row would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgencyDetailActivity.class)
                .putExtra(AgencyDetailActivity.EXTRA_AGENCY_ID, id);
        AgencyDetailActivity detail = Robolectric.buildActivity(AgencyDetailActivity.class, intent).setup().get();
        // A filled program name shows the detail reply has been handled; relayout then creates the
        // banner pages the tests click.
        TestSupport.waitUntil(() -> text(detail, R.id.program_name).length() > 0);
        relayout(detail);
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource the follow button's background was created from: concern_btn1 when the
     * program is followed, concern_btn2 when it is not.
     */
    private static int fabBackground(Activity activity) {
        return shadowOf(activity.findViewById(R.id.floatingActionButton).getBackground()).getCreatedFromResId();
    }

    @Test
    public void agencyTabListsProgramsInPagesUnderTheBanner() throws Exception {
        // Not logged in here; the list and the banner load without a session.
        MainActivity main = tab(1);
        // the banner header, nine programs, the footer
        ListView list = programs(main, 11);
        // Both banner pages come from the two cached ads of type 1, which the next assertion
        // counts.
        TestSupport.waitUntil(() -> bannerPages(main) == 2);
        assertEquals(2, DataSupport.where("type=1").find(AdList.class).size());
        assertEquals(9, DataSupport.findAll(ProgramList.class).size());

        // Position 0 is the banner header, so position 1 is the first program.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("上海浦江置业有限公司  浦江国际广场", "上海市闵行区浦江镇浦星公路100号"), TestSupport.texts(row));
        assertEquals(IMG + "program1.png", TestSupport.imageUri(row.findViewById(R.id.item_image)));
        // Header and footer rows are disabled, so clicks on them open nothing.
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(10));

        // Selecting a row near the end asks for page 2: 14 rows are the header, 12 programs and
        // the footer, so page 2 added three programs and the cache grew from 9 to 12.
        list.setSelection(9);
        relayout(main);
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.activity_banner)).getChildAt(0);
        assertEquals(IMG + "ad3.png", TestSupport.imageUri(banner.getChildAt(0)));
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 14);
        assertEquals(12, DataSupport.findAll(ProgramList.class).size());

        // a pull reaches the frame's handler, which reloads page 1; page 1 replaces the cache
        // (the pull's animation is left out: the looper's clock does not run during idle())
        PtrFrameLayout frame = (PtrFrameLayout) main.findViewById(R.id.refresh);
        // Replacing the cache shows as the count dropping back from 12 to 9 rather than staying at
        // 12.
        TestSupport.pullDown(frame);
        programs(main, 11);
        assertEquals(9, DataSupport.findAll(ProgramList.class).size());

        // Reuses the view made for position 1, so the click carries program 2001's id.
        list.performItemClick(row, 1, 0);
        Intent detail = TestSupport.nextStarted();
        assertEquals(AgencyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", detail.getStringExtra(AgencyDetailActivity.EXTRA_AGENCY_ID));

        main.findViewById(R.id.business_search).performClick();
        Intent search = TestSupport.nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // TYPE 1 marks a search started from this tab; the business tab sends 0.
        assertEquals(1, search.getIntExtra("TYPE", -1));
    }

    @Test
    public void programDetailShowsTheProgramAndItsLinks() throws Exception {
        // The title holds the project name only, the second half of the list row's first line.
        AgencyDetailActivity detail = detail("2001");
        assertEquals("浦江国际广场", text(detail, R.id.base_title));
        // No login in this test, so the follow button is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.floatingActionButton).getVisibility());

        assertEquals(2, bannerPages(detail));
        ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(R.id.activity_banner)).getChildAt(0);
        // Jumps without animation so that relayout lays out page 1 at once.
        pager.setCurrentItem(1, false);
        relayout(detail);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are found by image URI rather than by index, because the pager's child order
            // need not match page order.
            if (TestSupport.imageUri(pager.getChildAt(i)).equals(IMG + "banner2.png")) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent viewer = TestSupport.nextStarted();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets every banner image and the index of the one clicked.
        assertEquals(Arrays.asList(IMG + "program1.png", IMG + "banner2.png"), viewer.getStringArrayListExtra("EXTRA_IMAGES"));
        assertEquals(1, viewer.getIntExtra("EXTRA_POSITION", -1));

        // Each tag view shows a label followed by its value, so the texts alternate.
        ViewGroup tags = (ViewGroup) detail.findViewById(R.id.detail_flowlayout);
        assertEquals(Arrays.asList("开发商:", "上海浦江置业有限公司", "项目地址:", "上海市闵行区浦江镇浦星公路100号",
                "项目类型:", "购物中心"), TestSupport.texts(tags));
        assertEquals(Arrays.asList("招商业态:", "餐饮、零售、娱乐", "面积需求:", "50㎡起", "合作方式:", "租赁或联营"),
                TestSupport.texts(detail.findViewById(R.id.need_flowlayout)));
        assertEquals(IMG + "licence.png", TestSupport.imageUri(detail.findViewById(R.id.licence_image)));

        // The first tag has no link and starts nothing.
        tags.getChildAt(0).performClick();
        assertNull(TestSupport.nextStarted());
        // With a detail URL the third tag opens the intro page, and so does the "more" link.
        tags.getChildAt(2).performClick();
        assertWebPage(TestSupport.nextStarted(), INTRO, "项目简介");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_more).getVisibility());
        detail.findViewById(R.id.detail_more).performClick();
        assertWebPage(TestSupport.nextStarted(), INTRO, "项目简介");
        detail.findViewById(R.id.developers_attorney).performClick();
        assertWebPage(TestSupport.nextStarted(), IMG + "proxy.png", "开发商授权书");

        // The completion date is written as one string with its prefix.
        assertEquals("预期完工日期2027-01-30", text(detail, R.id.tvProgress2));
        // The progress text counts up to its final value; waiting 300 ms more and idling shows it
        // stops at 65% and does not run past it.
        TestSupport.waitUntil(() -> text(detail, R.id.tvProgress).equals("已完成65%"));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("已完成65%", text(detail, R.id.tvProgress));
        assertEquals(65, ((android.widget.ProgressBar) detail.findViewById(R.id.progressSelf)).getProgress());

        detail.findViewById(R.id.base_title_image).performClick();
        // The report icon opens a confirmation dialog; only its positive button sends the report.
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "举报成功！".equals(toast()));
        Map<String, String> sent = server.get().reports().get(0);
        assertEquals("2001", sent.get("id"));
        // The server records the program id together with the kind "program".
        assertEquals("program", sent.get("kind"));
    }

    /**
     * Checks the target, then starts the web screen from that same intent to see the title and the
     * URL it loads.
     */
    private static void assertWebPage(Intent intent, String url, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, text(page, R.id.base_title));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void followingFlipsOnTheServerAndOnTheButton() throws Exception {
        // This account does not follow program 2001 at the start, so the button shows
        // concern_btn2.
        logIn("13800138000", "123456");
        AgencyDetailActivity detail = detail("2001");
        View fab = detail.findViewById(R.id.floatingActionButton);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(R.drawable.concern_btn2, fabBackground(detail));

        fab.performClick();
        TestSupport.waitUntil(() -> "关注成功".equals(toast()));
        assertEquals(R.drawable.concern_btn1, fabBackground(detail));
        // A newly opened detail shows the same state, so the change outlives this screen.
        assertEquals(R.drawable.concern_btn1, fabBackground(detail("2001")));

        // A second click on the same button unfollows.
        fab.performClick();
        TestSupport.waitUntil(() -> "取消关注成功".equals(toast()));
        assertEquals(R.drawable.concern_btn2, fabBackground(detail));
        assertEquals(R.drawable.concern_btn2, fabBackground(detail("2001")));
    }

    @Test
    public void serverErrorStatusesLeaveTheDetailAsItWas() throws Exception {
        logIn("13800138000", "123456");
        // Makes the follow request answer 502; the button must keep its not-followed background.
        server.get().failWith("/program/concern", 502);
        AgencyDetailActivity detail = detail("2001");
        detail.findViewById(R.id.floatingActionButton).performClick();
        TestSupport.waitForReplies();
        assertEquals(R.drawable.concern_btn2, fabBackground(detail));

        // With the detail request failing, the screen must set up and handle the reply without
        // throwing; nothing else is asserted.
        server.get().failWith("/program/detail", 502);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgencyDetailActivity.class)
                .putExtra(AgencyDetailActivity.EXTRA_AGENCY_ID, "2001");
        Robolectric.buildActivity(AgencyDetailActivity.class, intent).setup();
        TestSupport.waitForReplies();
    }

    @Test
    public void myFollowsListsTheFollowedProgramsFromTheMeTab() throws Exception {
        // This account follows exactly one program, 2001.
        logIn("13900139000", "654321");
        tab(2).findViewById(R.id.me_attention_layout).performClick();
        Intent intent = TestSupport.nextStarted();
        assertEquals(MyAttentionActivity.class.getName(), intent.getComponent().getClassName());
        MyAttentionActivity follows = Robolectric.buildActivity(MyAttentionActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) follows.findViewById(R.id.recyclerView);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The RecyclerView creates its row only on layout, so the screen is laid out before
        // getChildAt.
        relayout(follows);
        View row = list.getChildAt(0);
        assertEquals(Arrays.asList("浦江国际广场", "上海市闵行区浦江镇浦星公路100号"), TestSupport.texts(row));
        // The follow row asks for the image URL with a /100/100 suffix, unlike the tab's list row.
        assertEquals(IMG + "program1.png/100/100", TestSupport.imageUri(row.findViewById(R.id.image)));
        // The empty view stays hidden while the list has rows.
        assertEquals(View.GONE, follows.findViewById(R.id.load_no_data).getVisibility());

        row.performClick();
        Intent detail = TestSupport.nextStarted();
        assertEquals(AgencyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", detail.getStringExtra(AgencyDetailActivity.EXTRA_AGENCY_ID));
    }

    @Test
    public void myFollowsWithNoneShowsTheEmptyView() throws Exception {
        // This account follows nothing, so the empty view replaces the list.
        logIn("13800138000", "123456");
        MyAttentionActivity follows = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        TestSupport.waitUntil(() -> follows.findViewById(R.id.load_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, follows.findViewById(R.id.recyclerView).getVisibility());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void withoutADetailUrlTheMoreLinkIsHiddenAndTheLastTagOpensNothing() throws Exception {
        // Program 2004 has no detail URL, so the "more" link is hidden and the third tag starts
        // nothing.
        AgencyDetailActivity detail = detail("2004");
        assertEquals(View.GONE, detail.findViewById(R.id.detail_more).getVisibility());
        ((ViewGroup) detail.findViewById(R.id.detail_flowlayout)).getChildAt(2).performClick();
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void withTheServerGoneTheTabShowsTheCachedProgramsAndBanner() throws Exception {
        // The first visit fills the cache with the banner ads and page 1 of the programs.
        MainActivity first = tab(1);
        programs(first, 11);
        TestSupport.waitUntil(() -> bannerPages(first) == 2);
        server.get().stop();

        // With the server stopped, the new screen must show the cache at once, before any reply.
        MainActivity main = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        ListView list = (ListView) main.findViewById(R.id.wrapRecyclerView);
        assertEquals(2, bannerPages(main));
        List<String> row = TestSupport.texts(list.getAdapter().getView(1, null, list));
        assertEquals("上海浦江置业有限公司  浦江国际广场", row.get(0));
        // Gives the failed request time to return; the list keeps its 11 rows and the cache its
        // nine programs, so a failure never clears them.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getCount());
        assertTrue(DataSupport.findAll(ProgramList.class).size() == 9);
    }
}
