/*
 * Robolectric tests of the Me tab and the screens it opens: the profile header, the module grid,
 * login-gated entries, the store and authorisation links, feedback, settings and the empty screen.
 * Each test opens the tab with mainOnMeTab, taps a view and reads the intent the click started.
 * When the target's own behaviour matters, it builds that activity from the intent. Rows cached
 * with LitePal are shown before the stub server's reply replaces them, so tests assert the cached
 * value at once and the server's value only after waitUntil.
 */
package com.taltarel.shangkeduo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.bean.UserModuleList;
import com.taltarel.shangkeduo.retrofit.bean.UserShortInfo;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessPublicActivity;
import com.taltarel.shangkeduo.ui.me.child.EditUserInfoActivity;
import com.taltarel.shangkeduo.ui.me.child.EmptyActivity;
import com.taltarel.shangkeduo.ui.me.child.FeedbackActivity;
import com.taltarel.shangkeduo.ui.me.child.MyAttentionActivity;
import com.taltarel.shangkeduo.ui.me.child.SettingActivity;
import com.taltarel.shangkeduo.util.PathUtils;
import com.taltarel.shangkeduo.util.SpUtils;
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

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Base URL of the seeded images. The cached header and the server's avatar both point under
     * it, with different file names.
     */
    private static final String FILES = "http://files.app.example:8080/files/seed/";

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;


    /** MainActivity on its third tab, no reply of the Me fragment handled yet. */
    static MainActivity mainOnMeTab() throws Exception {
        MainActivity main = TestSupport.startMain();
        ((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(2).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private void openMeTab() throws Exception {
        main = mainOnMeTab();
    }

    /**
     * Returns the intent a click started, or null if it started nothing. The looper is idled once,
     * so only work posted to the main thread runs, not anything that waits on a server reply.
     */
    private Intent tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * For clicks that start an activity only after a server reply: it polls until an intent is
     * queued, then takes it.
     */
    private Intent tapAndWait(int id) throws Exception {
        main.findViewById(id).performClick();
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Replaces every cached UserShortInfo row with one whose name and image differ from the
     * server's, so an assertion can tell the cache from the reply.
     */
    private static void cacheHeader() {
        DataSupport.deleteAll(UserShortInfo.class);
        new Gson().fromJson("{name:'旧名字',image:'" + FILES + "avatar2.png'}", UserShortInfo.class).save();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private String name() {
        return text(main.findViewById(R.id.me_fragment_name));
    }

    /** The URI a SimpleDraweeView was given. */
    private static void assertWebPage(Intent intent, String url, String title) {
        // Checks that the intent targets WebViewActivity, then starts it from that intent to
        // compare the title in base_title and the URL the WebView last loaded.
        assertOpens(WebViewActivity.class, intent);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, text(page.findViewById(R.id.base_title)));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void headerShowsTheCacheThenTheServerAndReloadsAfterLogin() throws Exception {
        cacheHeader();
        openMeTab();
        // While logged out, the header shows the login prompt even though a cached row exists.
        assertEquals("点击登录", name());

        Intent toLogin = tap(R.id.me_fragment_avatar);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.phone_edit)).setText("13800138000");
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.waitUntil(login::isFinishing);
        // The login result is handed to MainActivity by hand, because Robolectric does not route
        // it. After that the header reloads and takes the server's name and avatar.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        TestSupport.waitUntil(() -> name().equals("张伟"));
        assertEquals(FILES + "avatar1.png", TestSupport.imageUri((SimpleDraweeView) main.findViewById(R.id.me_fragment_avatar)));

        // Second pass while logged in: the cached name and avatar show at once, and the server's
        // name then replaces them.
        cacheHeader();
        openMeTab();
        assertEquals("旧名字", name());
        assertEquals(FILES + "avatar2.png", TestSupport.imageUri((SimpleDraweeView) main.findViewById(R.id.me_fragment_avatar)));
        TestSupport.waitUntil(() -> name().equals("张伟"));
    }

    @Test
    public void modulesShowTheCacheThenTheServerAndOpenTheirPage() throws Exception {
        new Gson().fromJson("{name:'旧模块',url:'http://old.example/'}", UserModuleList.class).save();
        openMeTab();
        GridView grid = (GridView) main.findViewById(R.id.userModule_grid);
        // The one cached module shows before the reply arrives. The server supplies four modules,
        // with a different first item.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("旧模块", grid.getAdapter().getItem(0));
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 4);
        assertEquals("商学院", grid.getAdapter().getItem(0));

        // Position 1 opens LoginActivity while logged out. After login, the same item opens a web
        // page whose URL and title come from the server.
        grid.performItemClick(null, 1, 1);
        assertOpens(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        TestSupport.logIn("13800138000", "123456");
        grid.performItemClick(null, 1, 1);
        assertWebPage(shadowOf(main).getNextStartedActivity(), "http://api.app.example:8080/page/policy", "招商政策");
    }

    @Test
    public void entriesNeedLoginExceptFeedback() throws Exception {
        openMeTab();
        // Each of these four entries sends a logged-out user to LoginActivity. Feedback, tapped
        // next, opens without login.
        int[] entries = {R.id.me_fragment_avatar, R.id.me_attention_layout, R.id.me_fragment_pay_layout,
                R.id.me_fragment_setting_layout};
        for (int id : entries) {
            assertOpens(LoginActivity.class, tap(id));
        }
        assertOpens(FeedbackActivity.class, tap(R.id.me_fragment_feedback_layout));

        TestSupport.logIn("13800138000", "123456");
        assertOpens(EditUserInfoActivity.class, tap(R.id.me_fragment_avatar));
        assertOpens(MyAttentionActivity.class, tap(R.id.me_attention_layout));
        // The pay entry opens a WebViewActivity with a fixed card-payment URL and title.
        assertWebPage(tap(R.id.me_fragment_pay_layout), "https://cardpay.example:8080/cardpay", "刷卡支付");
        assertOpens(SettingActivity.class, tap(R.id.me_fragment_setting_layout));
    }

    @Test
    public void myStoreAndAuthorisationFollowTheServer() throws Exception {
        openMeTab();
        assertOpens(LoginActivity.class, tap(R.id.shop_layout));
        TestSupport.logIn("13800138000", "123456");
        assertNull(tap(R.id.shop_layout)); // a second tap within a second is dropped
        // The test waits 1.1 s of real time with Thread.sleep, not looper time, before the next
        // tap is accepted.
        Thread.sleep(1100);

        // The store entry starts BusinessDetailActivity only after a reply. Its extras carry store
        // id 1003, the store name and type 1.
        Intent store = tapAndWait(R.id.shop_layout);
        assertOpens(BusinessDetailActivity.class, store);
        assertEquals("1003", store.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID));
        assertEquals("商铺", store.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME));
        assertEquals(1, store.getIntExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, -1));

        // The authorisation page URL carries the same store id, 1003, as its id query parameter.
        assertWebPage(tapAndWait(R.id.book_layout), "http://api.app.example:8080/store/auth?id=1003", "授权书");

        // The second seeded account has no store, so both entries open a question dialog instead
        // of navigating. Its positive button opens BusinessPublicActivity and dismisses the
        // dialog.
        TestSupport.logIn("13900139000", "654321");
        openMeTab();
        for (int id : new int[]{R.id.shop_layout, R.id.book_layout}) {
            // Reset so the wait below only sees the dialog opened by this click.
            ShadowDialog.reset();
            main.findViewById(id).performClick();
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("您还没有店铺,是否发布店铺", text(ask.findViewById(R.id.tv_alterMessage)));
            ask.findViewById(R.id.btn_mPositive).performClick();
            assertOpens(BusinessPublicActivity.class, shadowOf(main).getNextStartedActivity());
            assertFalse(ask.isShowing());
        }
        SpUtils.putString("USER_SIGN", "stale"); // refused: the server's message
        openMeTab();
        tap(R.id.book_layout);
        // The toast follows the server's reply, so it is awaited rather than checked at once.
        TestSupport.waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverErrorStatusesLeaveTheMeScreensUsable() throws Exception {
        // Every listed endpoint answers 502. The tab, store entries, feedback and attention list
        // must still work without crashing or navigating.
        for (String path : new String[]{"/user/shortInfo", "/store/info", "/contact/phone", "/feedback/submit",
                "/program/concernList"}) {
            server.get().failWith(path, 502);
        }
        TestSupport.logIn("13800138000", "123456");
        cacheHeader();
        openMeTab();
        TestSupport.waitForReplies();
        // With /user/shortInfo failing, the cached name stays in place.
        assertEquals("旧名字", name());
        main.findViewById(R.id.book_layout).performClick();
        TestSupport.waitForReplies();
        // /store/has is made to fail only after the book tap, so the shop tap below gets the 502.
        // It must open neither an activity nor a dialog.
        server.get().failWith("/store/has", 502);
        main.findViewById(R.id.shop_layout).performClick();
        TestSupport.waitForReplies();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.fedback_content)).setText("希望增加更多城市");
        feedback.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitForReplies();
        // A failed submit keeps the feedback screen open.
        assertFalse(feedback.isFinishing());

        // Nothing is asserted: the attention list only has to survive its failing request.
        Robolectric.buildActivity(MyAttentionActivity.class).setup();
        TestSupport.waitForReplies();
    }

    @Test
    public void feedbackShowsTheContactPhoneAndReachesTheServer() throws Exception {
        openMeTab();
        Intent intent = tap(R.id.me_fragment_feedback_layout);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText phone = (EditText) feedback.findViewById(R.id.fedback_phone);
        // The contact phone is filled in from the /contact/phone reply, so the test polls until it
        // appears.
        TestSupport.waitUntil(() -> phone.getText().toString().equals("021-12345678"));

        View save = feedback.findViewById(R.id.base_second_title);
        // Saving with empty content only shows a prompt. The server's record, checked at the end,
        // holds just the later filled save.
        save.performClick();
        assertEquals("请填写意见反馈", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.fedback_content)).setText("希望增加更多城市");
        save.performClick();
        TestSupport.waitUntil(feedback::isFinishing);
        assertEquals("反馈成功！", ShadowToast.getTextOfLatestToast());
        // Exactly one feedback is recorded, with the fields userid and content.
        assertEquals(List.of(Map.of("userid", "111", "content", "希望增加更多城市")), server.get().feedbacks());
    }

    @Test
    public void settingsShowTheVersionAndClearTheAppDirectory() throws Exception {
        TestSupport.logIn("13800138000", "123456");
        openMeTab();
        Intent intent = tap(R.id.me_fragment_setting_layout);
        // The settings screen measures PathUtils.getAppDir, and settings() puts a file of a chosen
        // size there before each start.
        File appDir = new File(PathUtils.getAppDir());
        SettingActivity setting = settings(intent, appDir, 1536);
        assertEquals("1.0.0", text(setting.findViewById(R.id.version_text)));
        // 1536 bytes is 1536 / 1024 = 1.5 KB, shown with two decimals as 1.50KB. Likewise 3 * 1024
        // * 1024 bytes shows as 3.00MB.
        assertEquals("1.50KB", text(setting.findViewById(R.id.cacheSize_text)));

        setting = settings(intent, appDir, 3 * 1024 * 1024);
        assertEquals("3.00MB", text(setting.findViewById(R.id.cacheSize_text)));
        setting.findViewById(R.id.clearCache_layout).performClick();
        // Confirming the clear dialog sets the label to 0.00KB and removes the app directory
        // itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mPositive).performClick();
        assertEquals("0.00KB", text(setting.findViewById(R.id.cacheSize_text)));
        assertFalse(appDir.exists());
    }

    private static SettingActivity settings(Intent intent, File appDir, long bytes) throws Exception {
        // setLength sizes a.bin to exactly the given byte count. The same file name is reused, so
        // the second call replaces the earlier size instead of adding to it.
        try (RandomAccessFile f = new RandomAccessFile(new File(appDir, "a.bin"), "rw")) {
            f.setLength(bytes);
        }
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The size label is not filled during setup, so the test polls until it holds text.
        TestSupport.waitUntil(() -> text(setting.findViewById(R.id.cacheSize_text)).length() > 0);
        return setting;
    }

    @Test
    public void emptyScreenShowsItsTitle() {
        // EmptyActivity takes its title from the TITLE extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmptyActivity.class)
                .putExtra(EmptyActivity.TITLE, "敬请期待");
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
        assertEquals("敬请期待", text(empty.findViewById(R.id.base_title)));
    }
}
