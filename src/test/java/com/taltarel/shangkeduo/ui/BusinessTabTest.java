/*
 * Robolectric tests for the business tab: category tabs, the store grid of each category with its
 * banner and load views, the publish icon, and the store detail screen. Tests fill the LitePal
 * cache directly by parsing JSON with Gson and saving it, then stop or restart the rule's server
 * to show what the screens do offline and what they do once the server answers. One test points
 * the HTTP proxy port at a socket that never answers, to hold requests in the loading state and
 * then make them fail. Screens are checked through their views, the intents they start, the cache
 * rows, the toasts and the reports the server recorded.
 */
package com.taltarel.shangkeduo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.adapter.TabPagerAdapter;
import com.taltarel.shangkeduo.retrofit.bean.AdList;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.retrofit.bean.StoreList;
import com.taltarel.shangkeduo.ui.baseui.ImageViewActivity;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.baseui.SearchActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessChildFragment;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessPublicActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import in.srain.cube.views.ptr.PtrFrameLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The business tab: categories, store grid, publish entry, store detail. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTabTest {

    /**
     * Prefix of every image URL the server hands out.
     */
    static final String FILES = "http://files.app.example:8080/files/seed/";

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The URIs of the pages a banner (ConvenientBanner: a ViewPager first) has made. */
    static Set<String> bannerUris(View banner) throws Exception {
        // ViewPager children are only the pages it has created so far, so the set can hold fewer
        // URIs than the banner has pages; duplicates collapse.
        ViewGroup pager = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            uris.add(TestSupport.imageUri(pager.getChildAt(i)));
        }
        return uris;
    }



    private static void cached(String json, Class<? extends DataSupport> type) {
        // Gson's fromJson is lenient, so the single-quoted JSON parses; save() writes the row into
        // the cache the screens read first.
        new Gson().fromJson(json, type).save();
    }

    private static BusinessChildFragment child(MainActivity main, int position) {
        // The tests read the returned fragment's view, so they rely on getItem giving the fragment
        // the pager shows.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        return (BusinessChildFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(position);
    }

    @Test
    public void categoryTabsComeFromTheCacheThenTheServer() throws Exception {
        // One cached category and no server: the tabs must come from the cache alone.
        cached("{'id':9,'name':'旧分类'}", MarkList.class);
        server.get().stop();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout offlineTabs = (TabLayout) offline.findViewById(R.id.tabLayout);
        // Lets 500 ms of looper time pass so the failed request is handled before counting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, offlineTabs.getTabCount());
        assertEquals("旧分类", offlineTabs.getTabAt(0).getText());

        // With the server back, its four categories replace the cached one: four rows in the
        // cache, not five.
        server.restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        TestSupport.waitUntil(() -> tabs.getTabCount() == 4);
        assertEquals("餐饮", tabs.getTabAt(0).getText());
        assertEquals("娱乐", tabs.getTabAt(3).getText());
        assertEquals("娱乐", DataSupport.findAll(MarkList.class).get(3).getName());
        assertEquals(4, DataSupport.findAll(MarkList.class).size());
        for (int i = 0; i < 4; i++) {
            // Each category page receives its category id as param1, which here is 1 to 4 in tab
            // order.
            assertEquals(i + 1, child(main, i).getArguments().getInt("param1"));
        }

        main.findViewById(R.id.business_search).performClick();
        Intent search = TestSupport.nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // TYPE 0 marks a search started from the business tab; the agency tab sends 1.
        assertEquals(0, search.getIntExtra("TYPE", -1));
    }

    @Test
    public void storeGridShowsTheCacheThenRefreshesAndOpensAStore() throws Exception {
        cached("{'id':1,'name':'餐饮'}", MarkList.class);
        AdList ad = new Gson().fromJson("{'image':'" + FILES + "old.png'}", AdList.class);
        // Type 0 ads feed the business banner.
        ad.setType(0);
        ad.save();
        StoreList old = new Gson().fromJson("{'id':'c1','name':'缓存店'}", StoreList.class);
        // A store of type 1 belongs to category 1, the only cached category.
        old.setType(1);
        old.save();
        server.get().stop();

        BusinessChildFragment child = child(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        RecyclerView grid = (RecyclerView) child.getView().findViewById(R.id.wrapRecyclerView);
        PtrFrameLayout frame = (PtrFrameLayout) child.getView().findViewById(R.id.refresh);
        View banner = child.getView().findViewById(R.id.activity_banner);
        // The failure toast shows the request has returned; only then is the grid known to show
        // nothing but the cache.
        TestSupport.waitUntil(() -> "网络加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, grid.getAdapter().getItemCount()); // banner header, the cached store, footer
        assertTrue(TestSupport.texts(grid).contains("缓存店"));
        assertEquals(new HashSet<>(Arrays.asList(FILES + "old.png")), bannerUris(banner));

        server.restart();
        TestSupport.pullDown(frame);
        // Ten items are the banner header, eight stores and the footer; the eight stores replace
        // the cached one in the type=1 rows.
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 10);
        assertEquals(8, DataSupport.where("type=1").find(StoreList.class).size());
        // Lets the grid lay out the new rows before reading their texts.
        shadowOf(getMainLooper()).idle();
        assertEquals("味知道小厨", TestSupport.texts(grid).get(0));

        // Position 1 is the first store; its intent carries id, name and type.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = TestSupport.nextStarted();
        assertEquals(BusinessDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID));
        assertEquals("味知道小厨", detail.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME));
        assertEquals(0, detail.getIntExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, -1));
        // Position 0 is the banner header and starts nothing.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(TestSupport.nextStarted());

        // reopened with the server there, the banner shows the server's ads and turns every 5 s while resumed
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits both for the four categories and for the banner to show the server's ads, since
        // the two arrive separately.
        TestSupport.waitUntil(() -> ((ViewPager) again.get().findViewById(R.id.viewPager)).getAdapter().getCount() == 4
                && bannerUris(child(again.get(), 0).getView().findViewById(R.id.activity_banner)).contains(FILES + "ad1.png"));
        View newBanner = child(again.get(), 0).getView().findViewById(R.id.activity_banner);
        // The server's three ads replace the cached one in the type=0 rows.
        assertEquals(3, DataSupport.where("type=0").find(AdList.class).size());
        ViewPager pages = (ViewPager) ((ViewGroup) newBanner).getChildAt(0);
        assertEquals(0, pages.getCurrentItem());
        // Five seconds of looper time move the banner one page.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pages.getCurrentItem());
        // After pause, ten more seconds leave it on page 1, so it stops turning while paused.
        again.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void gridLoadViewsShowLoadingFailureWithRetryAndNoMore() throws Exception {
        cached("{'id':3,'name':'超市'}", MarkList.class);
        View page;
        List<Socket> held = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; each accepted socket is kept open and never answered.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and never answers
            new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (IOException closed) {
                    // the listener is closed
                }
            }).start();
            // Sends the app's HTTP requests to the silent socket, so the first page stays in its
            // loading view.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            page = child(main, 0).getView();
            assertTrue(TestSupport.texts(page).contains("加载中..."));
        }
        // Closing the listener ends the accept thread through its IOException; closing the held
        // sockets makes the pending requests fail, which shows the failure view.
        for (Socket socket : held) {
            socket.close();
        }
        TestSupport.waitUntil(() -> TestSupport.texts(page).contains("网络加载失败"));

        // Points requests back at the real server before the retry.
        System.setProperty("http.proxyPort", String.valueOf(server.get().getPort()));
        ArrayList<View> failed = new ArrayList<>();
        page.findViewsWithText(failed, "网络加载失败", View.FIND_VIEWS_WITH_TEXT);
        ((View) failed.get(0).getParent()).performClick(); // the row in the grid's place
        TestSupport.waitUntil(() -> page.findViewById(R.id.wrapRecyclerView) != null);
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.wrapRecyclerView);
        // Four items: the banner header, the category's two stores and the footer.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList("邻家便利超市", "鲜丰生鲜超市"), TestSupport.texts(grid).subList(0, 2));
        // one page holds the category (rows 10000): the footer says nothing more and the end asks for nothing
        TextView footer = (TextView) grid.findViewById(R.id.load_text);
        assertEquals("", footer.getText().toString());
        assertFalse(footer.hasOnClickListeners());
        // Scrolling to the end must not ask for another page: the count stays at four.
        grid.scrollBy(0, 5000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void publishIconRoutesByLoginAndStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View publish = main.findViewById(R.id.business_public);
        publish.performClick();
        // Without a login the publish icon opens the login screen.
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        TestSupport.logIn("13800138000", "123456"); // owns store 1003
        publish.performClick();
        // This account already has a store, so the server's check ends in a toast and nothing is
        // started.
        TestSupport.waitUntil(() -> "您已经发布过店铺了".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestSupport.nextStarted());

        TestSupport.logIn("13900139000", "654321");
        publish.performClick();
        // The publish screen starts only after the server's check replies, so the test waits for
        // it.
        TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(BusinessPublicActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverErrorStatusesLeaveTheTabAndTheDetailUsable() throws Exception {
        cached("{'id':1,'name':'餐饮'}", MarkList.class);
        // Each of these requests answers 502 from here on.
        for (String path : new String[]{"/mark/list", "/ad/list", "/store/has", "/contact/service", "/report/submit"}) {
            server.get().failWith(path, 502);
        }
        TestSupport.logIn("13900139000", "654321");
        MainActivity main = TestSupport.startMain();
        // With the category list failing, the tab keeps the one cached category.
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
        main.findViewById(R.id.business_public).performClick();
        TestSupport.waitForReplies();
        // With the store check failing, publishing starts nothing.
        assertNull(TestSupport.nextStarted());

        BusinessDetailActivity unauthorised = detail("1002", "蜀香火锅", 1);
        // The detail request still works here; a listener on the card image shows the reply was
        // handled before the click.
        TestSupport.waitUntil(() -> unauthorised.findViewById(R.id.card_image1).hasOnClickListeners());
        unauthorised.findViewById(R.id.card_image1).performClick();
        TestSupport.waitForReplies();

        // From now on the store detail fails too, yet the report dialog must still open and send
        // without throwing.
        server.get().failWith("/store/detail", 502);
        BusinessDetailActivity store = detail("1001", "味知道小厨", 0);
        TestSupport.waitForReplies();
        store.findViewById(R.id.base_title_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForReplies();
        // The report request answered 502, so the server recorded no report.
        assertTrue(server.get().reports().isEmpty());
    }

    /**
     * Returns right after setup, without waiting for the detail reply; callers wait themselves.
     */
    private static BusinessDetailActivity detail(String id, String name, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessDetailActivity.class);
        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID, id);
        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME, name);
        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, type);
        return Robolectric.buildActivity(BusinessDetailActivity.class, intent).setup().get();
    }

    /**
     * Checks that the intent opens the image viewer with these images and this start index.
     */
    private static void assertViewer(Intent intent, List<String> images, int position) {
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(images, intent.getStringArrayListExtra("EXTRA_IMAGES"));
        assertEquals(position, intent.getIntExtra("EXTRA_POSITION", -1));
    }

    @Test
    public void storeDetailShowsTheStoreOpensTheViewerAndReports() throws Exception {
        BusinessDetailActivity store = detail("1001", "味知道小厨", 0);
        View banner = store.findViewById(R.id.activity_banner);
        // The banner has pages only once the detail reply is handled, so this wait also covers the
        // other views.
        TestSupport.waitUntil(() -> !bannerUris(banner).isEmpty());
        assertEquals("味知道小厨", ((TextView) store.findViewById(R.id.base_title)).getText().toString());
        assertEquals(Arrays.asList("企业名称:", "上海味知道餐饮管理有限公司", "品牌简介:", "家常菜连锁", "经营模式:", "直营"),
                TestSupport.texts(store.findViewById(R.id.store_introduce_flowlayout)));
        assertEquals("120㎡", TestSupport.texts(store.findViewById(R.id.store_need_flowlayout)).get(1));
        assertEquals(FILES + "licence.png", TestSupport.imageUri(store.findViewById(R.id.licence_image)));
        assertEquals(FILES + "card2.png", TestSupport.imageUri(store.findViewById(R.id.card_image2)));
        // This store has two card images, so the third card view is invisible but keeps its space.
        assertEquals(View.INVISIBLE, store.findViewById(R.id.card_image3).getVisibility());

        List<String> images = Arrays.asList(FILES + "banner1.png", FILES + "banner2.png");
        ViewGroup pages = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
        ((ViewPager) pages).setCurrentItem(1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (TestSupport.imageUri(pages.getChildAt(i)).equals(images.get(1))) {
                pages.getChildAt(i).performClick();
            }
        }
        assertViewer(TestSupport.nextStarted(), images, 1);
        // The licence opens alone at index 0; a card opens with both cards, at its own index.
        store.findViewById(R.id.licence_image).performClick();
        assertViewer(TestSupport.nextStarted(), Arrays.asList(FILES + "licence.png"), 0);
        store.findViewById(R.id.card_image2).performClick();
        assertViewer(TestSupport.nextStarted(), Arrays.asList(FILES + "card1.png", FILES + "card2.png"), 1);

        store.findViewById(R.id.base_title_image).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The report carries the store's id.
        assertEquals("1001", server.get().reports().get(0).get("id"));

        // A type 1 store: the report icon is gone and the images get their listeners once the
        // detail arrives.
        BusinessDetailActivity unauthorised = detail("1002", "蜀香火锅", 1);
        TestSupport.waitUntil(() -> unauthorised.findViewById(R.id.licence_image).hasOnClickListeners());
        assertEquals(View.GONE, unauthorised.findViewById(R.id.base_title_image).getVisibility());
        unauthorised.findViewById(R.id.card_image1).performClick();
        // Clicking a card opens a new dialog with the contact message instead of the viewer, and
        // starts no activity.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != report);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("请联系管理员400-800-1234进行认证", message.getText().toString());
        assertNull(TestSupport.nextStarted());
    }
}
