/*
 * Tests SearchActivity in both modes chosen by the "TYPE" extra (0 lists stores, 1 lists programs)
 * against the stub server, and ImageViewActivity's paging. searchFor types a keyword, taps search
 * and waits on the row count, or on the no-data view when zero rows are expected. Expected names
 * and image addresses come from the server's data, with FILES shared from BusinessTabTest.
 */
package com.taltarel.shangkeduo.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.ui.agency.child.AgencyDetailActivity;
import com.taltarel.shangkeduo.ui.baseui.ImageViewActivity;
import com.taltarel.shangkeduo.ui.baseui.SearchActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.taltarel.shangkeduo.ui.BusinessTabTest.FILES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store and program search, and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Stub server for the searches; failWith makes an endpoint answer 502.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static SearchActivity search(int type) {
        // Type 0 lists stores and type 1 programs, as the two search tests show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("TYPE", type);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the keyword, taps the search icon and waits until the list has that many rows. */
    private static RecyclerView searchFor(SearchActivity search, String keyword, int rows) throws Exception {
        ((EditText) search.findViewById(R.id.search_edit)).setText(keyword);
        search.findViewById(R.id.search_btn).performClick();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        // An empty result has no rows to count, so zero waits for the no-data view instead.
        TestSupport.waitUntil(() -> rows == 0 ? search.findViewById(R.id.load_no_data).getVisibility() == View.VISIBLE
                : list.getChildCount() == rows);
        return list;
    }

    @Test
    public void storeSearchListsMatchesAndOpensTheStore() throws Exception {
        SearchActivity search = search(0);
        // The keyboard is shown on a focused field first so the test can see the empty search hide
        // it.
        search.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View field = search.findViewById(R.id.search_edit);
        shadowOf(search).setCurrentFocus(field); // Robolectric's focus for getCurrentFocus
        InputMethodManager keyboard = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        search.findViewById(R.id.search_btn).performClick();
        // An empty keyword hides the keyboard and asks for text with a toast.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.search_edit)).setText("   ");
        // A keyword of spaces is not searched: after the looper idles the list still has no
        // adapter.
        search.findViewById(R.id.search_btn).performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        assertNull(list.getAdapter());

        searchFor(search, "超市", 2);
        assertEquals(Arrays.asList("邻家便利超市", "鲜丰生鲜超市"), TestSupport.texts(list));
        // Store images use the file address as is.
        assertEquals(FILES + "store3.png", TestSupport.imageUri(list.getChildAt(1).findViewById(R.id.image)));
        list.getChildAt(1).performClick();
        Intent detail = TestSupport.nextStarted();
        assertEquals(BusinessDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail Intent carries the tapped row's id, name and type 0.
        assertEquals("1013", detail.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID));
        assertEquals("鲜丰生鲜超市", detail.getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME));
        assertEquals(0, detail.getIntExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, -1));

        searchFor(search, "没有这家店", 0);
        // A search with no matches hides the list as well as showing the no-data view.
        assertEquals(View.GONE, list.getVisibility());

        // A failed request ends the same way, with the no-data view shown.
        server.get().failWith("/store/list", 502);
        search.findViewById(R.id.search_btn).performClick();
        TestSupport.waitForReplies();
        assertEquals(View.VISIBLE, search.findViewById(R.id.load_no_data).getVisibility());
    }

    @Test
    public void programSearchOpensTheProgram() throws Exception {
        SearchActivity search = search(1);
        RecyclerView list = searchFor(search, "滨江", 1);
        assertEquals(Arrays.asList("杭州滨江商业管理有限公司"), TestSupport.texts(list));
        // Program images get "/100/100" appended, unlike store images.
        assertEquals(FILES + "program2.png/100/100", TestSupport.imageUri(list.getChildAt(0).findViewById(R.id.image)));
        list.getChildAt(0).performClick();
        Intent detail = TestSupport.nextStarted();
        assertEquals(AgencyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2002", detail.getStringExtra(AgencyDetailActivity.EXTRA_AGENCY_ID));
    }

    @Test
    public void imageViewerPagesFetchesDecodesAndClosesOnTap() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A local copy of a seed picture, so one page loads from the server and the other from a
        // file path.
        Files.copy(Paths.get("stubs/server/data/files/seed/store1.png"), local.toPath());
        ArrayList<String> images = new ArrayList<>(Arrays.asList(FILES + "store2.png", local.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putStringArrayListExtra("EXTRA_IMAGES", images).putExtra("EXTRA_POSITION", 1);
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        TextView hint = (TextView) viewer.findViewById(R.id.tv_hint_pager);
        // EXTRA_POSITION 1 opens on the second page; the hint counts from one, so it reads "2/2".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", hint.getText().toString());

        // Both pages exist as children of the pager, and the test waits until each shows a
        // drawable.
        assertEquals(2, pager.getChildCount());
        TestSupport.waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        pager.setCurrentItem(0);
        assertEquals("1/2", hint.getText().toString());

        // Tapping a page closes the viewer.
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }
}
