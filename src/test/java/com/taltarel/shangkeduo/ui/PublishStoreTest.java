/*
 * Drives the store-publishing screen end to end under Robolectric. A logged-in user taps the
 * business tab's publish icon, and the Intent that tap starts opens the form, which the tests fill
 * through typing, list dialogs, the photo picker and the category tags. setUp writes six picture
 * files and registers a MediaStore provider that lists their paths, so the picker shows them in
 * PATHS order, and pick relies on that order to find a picture's cell. form returns the filling
 * steps in the order submit checks them, so the submit test can tap submit before each step and
 * expect the next error toast. The tests also cover draft saving, the server's replies to
 * publishing, and the back-key dialog.
 */
package com.taltarel.shangkeduo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.retrofit.bean.StoreAddDetail;
import com.taltarel.shangkeduo.retrofit.bean.StoreDetail;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessPublicActivity;
import com.taltarel.shangkeduo.util.SpUtils;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import me.iwf.photopicker.PhotoPickerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishStoreTest {

    /**
     * The photo test expects exactly this array, in this order, to be requested on the first tap
     * of a photo grid; the other tests grant it first so that tapping an add cell starts the
     * picker instead.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * setUp writes one file per name, and pick finds a picture by its name's position in PATHS, so
     * order here is order in the picker.
     */
    private static final String[] PICTURES = {"licence.png", "logo.png", "card1.png", "card2.png", "brand1.png",
            "brand2.png"};
    /** The eight choice fields, the item chosen, what it shows, and the toast's label. */
    private static final Object[][] CHOICES = {{R.id.expansionmode_text, 1, "加盟", "经营模式"},
            {R.id.floor_edit, 1, "多层", "楼层"}, {R.id.supplyelectricity_edit, 1, "三相", "供电"},
            {R.id.columnspacing_edit, 2, "10m", "柱距"}, {R.id.floorheight_edit, 2, "10+m", "层高"},
            {R.id.airconditioner_edit, 0, "需要", "空调"}, {R.id.seweragesystem_edit, 1, "不需要", "上下水"},
            {R.id.flue_edit, 0, "需要", "烟道"}};

    /**
     * Gives the files directory for the pictures and, through its shadow, the activities the
     * screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stub server for the test's requests; server.get().failWith makes one endpoint answer 502.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The device's pictures, as the MediaStore lists them to the photo picker. */
    public static class Pictures extends ContentProvider {
        /**
         * Static, so it outlives a single test; setUp clears it before refilling, or earlier paths
         * would pile up and shift every picker position.
         */
        static final List<String> PATHS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column with one row per path, in list order; the query's arguments are
            // ignored, so every query returns all the pictures.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : PATHS) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        /**
         * The remaining provider operations do nothing and report null or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A form action that may throw, as pick does; form returns these so a test can run them
     * straight through or interleave them with submit taps.
     */
    private interface Step {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        Pictures.PATHS.clear();
        // The same decoded bytes start every file.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
                Base64.DEFAULT);
        for (String name : PICTURES) {
            File file = new File(app.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png);
                // Appending the name makes each file's content different from the others.
                out.write(name.getBytes("UTF-8"));
            }
            Pictures.PATHS.add(file.getAbsolutePath());
        }
        // Registered under MediaStore.AUTHORITY so the picker's image query reaches Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
    }


    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }


    /** Logs in, taps the business tab's publish icon; returns the Intent it started. */
    private Intent publishIntent() throws Exception {
        TestSupport.logIn("13900139000", "654321");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.business_public).performClick();
        // The start can happen after the click returns; peek does not consume it, so
        // getNextStartedActivity can still take it on the next line.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BusinessPublicActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static BusinessPublicActivity open(Intent intent) throws Exception {
        BusinessPublicActivity a = Robolectric.buildActivity(BusinessPublicActivity.class, intent).setup().get();
        // The tags are filled from the category list; waiting until at least one exists means the
        // categories have arrived before the test touches the form.
        TestSupport.waitUntil(() -> tags(a).getChildCount() > 0);
        return a;
    }

    private static TagFlowLayout tags(Activity a) {
        return (TagFlowLayout) a.findViewById(R.id.id_flowlayout);
    }

    private static void choose(Activity a, Object[] choice) {
        // Tapping the field opens an AlertDialog with a list; the item view comes from the list's
        // own adapter so the click carries a real view and position.
        a.findViewById((Integer) choice[0]).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int which = (Integer) choice[1];
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        // Expects label, full-width colon, then the shown text: CHOICES[3] gives "柱距：10m".
        assertEquals(choice[3] + "：" + choice[2], toast());
        assertEquals(choice[2], text(a, (Integer) choice[0]));
    }

    /** Taps the grid's add cell and picks the named pictures in the photo picker, as a user does. */
    private void pick(Activity a, int gridId, String... names) throws Exception {
        GridView grid = (GridView) a.findViewById(gridId);
        // The add cell is the grid's last item and its item is an Integer; in the tests'
        // expectations that number falls by one per picture, e.g. the brand grid shows 6 when
        // empty and 4 after two picks, and the licence grid holds no Integer after its one
        // picture.
        int add = grid.getAdapter().getCount() - 1;
        // Fails here if the grid is already full and has no add cell.
        assertTrue(grid.getAdapter().getItem(add) instanceof Integer);
        // With the permissions granted this starts the picker; without them the tap requests
        // permissions instead, as the photo test shows.
        grid.performItemClick(null, add, add);
        Intent pickIntent = shadowOf(app).getNextStartedActivity();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pickIntent).setup().get();
        // The picker's content root: its first child holds the button tapped to finish, its second
        // child is the photo grid.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView photos = (GridView) root.getChildAt(1);
        // The grid holds one cell ahead of the pictures, hence more than six and the 1 + index
        // below: "card2.png" is PATHS index 3, so it is clicked at position 4.
        TestSupport.waitUntil(() -> photos.getAdapter().getCount() > PICTURES.length);
        for (String name : names) {
            int position = 1 + Pictures.PATHS.indexOf(new File(app.getFilesDir(), name).getAbsolutePath());
            photos.performItemClick(null, position, position);
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // Robolectric does not hand the picker's result back on its own; this passes its result
        // code and Intent to the form's result handling.
        shadowOf(a).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Returns every adapter item, including the trailing Integer of the add cell, so tests compare
     * paths and the number in one list.
     */
    private static List<Object> items(Activity a, int gridId) {
        GridView grid = (GridView) a.findViewById(gridId);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.add(grid.getAdapter().getItem(i));
        }
        return items;
    }

    private String path(String name) {
        return new File(app.getFilesDir(), name).getAbsolutePath();
    }

    /** The whole form, in the order the submit checks it; the agreement first. */
    private Step[] form(BusinessPublicActivity a) {
        // Thirteen steps, one per message in the submit test, in the same order; reordering them
        // breaks that test.
        return new Step[]{
                () -> a.findViewById(R.id.checkbox_isProtocolRead).performClick(),
                () -> type(a, R.id.sellername_edit, "星河餐饮管理有限公司"),
                () -> type(a, R.id.brandname_edit, "星河小馆"),
                () -> type(a, R.id.brandsummary_edit, "社区小馆"),
                () -> type(a, R.id.extendedcity_edit, "杭州"),
                () -> choose(a, CHOICES[0]),
                () -> type(a, R.id.acreage_edit, "120"),
                () -> {
                    // Floor is the only one of these fields whose message comes before the
                    // licence's, so the other six choices and the lease length are filled in this
                    // same step.
                    choose(a, CHOICES[1]);
                    for (int i = 2; i < CHOICES.length; i++) {
                        choose(a, CHOICES[i]);
                    }
                    type(a, R.id.leaselength_edit, "5年");
                },
                () -> pick(a, R.id.licence_photo_view, "licence.png"),
                () -> pick(a, R.id.logo_photo_view, "logo.png"),
                () -> pick(a, R.id.business_card_photo_view, "card1.png", "card2.png"),
                () -> pick(a, R.id.brand_photo_view, "brand1.png", "brand2.png"),
                () -> {
                    // Selects the first and third tags, positions 0 and 2, which the draft test
                    // expects back.
                    tags(a).getChildAt(0).performClick();
                    tags(a).getChildAt(2).performClick();
                }};
    }

    @Test
    public void formChoicesTagsAndAgreement() throws Exception {
        // Logging in comes first, then the cached categories are deleted, so opening the form must
        // fetch them from the server.
        Intent intent = publishIntent();
        DataSupport.deleteAll(MarkList.class);
        BusinessPublicActivity a = open(intent);
        assertEquals(Arrays.asList("餐饮", "服装", "超市", "娱乐"), TestSupport.texts(tags(a)));
        // The four fetched categories are also stored in the local table.
        assertEquals(4, DataSupport.findAll(MarkList.class).size());
        for (Object[] choice : CHOICES) {
            choose(a, choice);
        }

        View submit = a.findViewById(R.id.submit_btn);
        View agree = a.findViewById(R.id.checkbox_isProtocolRead);
        // Ticking the agreement makes submit clickable; ticking it again makes it unclickable.
        agree.performClick();
        assertTrue(submit.isClickable());
        agree.performClick();
        assertFalse(submit.isClickable());

        // Six cached categories: at most five can be selected.
        MarkList more = new MarkList();
        // Ids 5 and 6 follow the four fetched categories; b is opened after these rows are saved.
        more.setMarkListId(5);
        more.setName("教育");
        more.save();
        more = new MarkList();
        more.setMarkListId(6);
        more.setName("健身");
        more.save();
        BusinessPublicActivity b = open(intent);
        // Clicks all six tags; the sixth click leaves the selection at five.
        for (int i = 0; i < 6; i++) {
            tags(b).getChildAt(i).performClick();
        }
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), tags(b).getSelectedList());
    }

    @Test
    public void photosComeFromThePickerIntoTheirGrid() throws Exception {
        BusinessPublicActivity a = open(publishIntent());
        GridView licence = (GridView) a.findViewById(R.id.licence_photo_view);
        licence.performItemClick(null, 0, 0);
        // With no permission yet, the tap requests the three permissions and starts only the
        // request activity, not the picker.
        assertArrayEquals(PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once granted, the same grid opens the picker.
        shadowOf(app).grantPermissions(PERMISSIONS);
        pick(a, R.id.licence_photo_view, "licence.png");
        assertEquals(Arrays.asList(path("licence.png")), items(a, R.id.licence_photo_view));
        // Picked out of name order on purpose: the grid keeps the order of picking.
        pick(a, R.id.business_card_photo_view, "card2.png", "card1.png");
        assertEquals(Arrays.asList(path("card2.png"), path("card1.png"), 1), items(a, R.id.business_card_photo_view));
        assertEquals(Arrays.asList((Object) 6), items(a, R.id.brand_photo_view));

        GridView cards = (GridView) a.findViewById(R.id.business_card_photo_view);
        // Deleting the first card removes card2 and raises the add cell's number from 1 to 2.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.photo_delete).performClick();
        assertEquals(Arrays.asList(path("card1.png"), 2), items(a, R.id.business_card_photo_view));
    }

    @Test
    public void draftKeepsTheWholeFormAndComesBack() throws Exception {
        // Granted up front because form picks photos.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent intent = publishIntent();
        BusinessPublicActivity a = open(intent);
        for (Step step : form(a)) {
            step.run();
        }
        // The title bar's second action saves a draft: toast, finish, and the public-store flag
        // set.
        a.findViewById(R.id.base_second_title).performClick();
        assertEquals("保存成功", toast());
        assertTrue(a.isFinishing());
        assertTrue(SpUtils.getBoolean("USER_IS_PUBLIC_STORE", false));

        // Same Intent reopened; the finished first activity's views still hold the typed text to
        // compare against.
        BusinessPublicActivity b = open(intent);
        int[] fields = {R.id.sellername_edit, R.id.brandname_edit, R.id.brandsummary_edit, R.id.extendedcity_edit,
                R.id.acreage_edit, R.id.leaselength_edit};
        for (int id : fields) {
            assertEquals(text(a, id), text(b, id));
        }
        for (Object[] choice : CHOICES) {
            assertEquals(choice[2], text(b, (Integer) choice[0]));
        }
        assertEquals(new TreeSet<>(Arrays.asList(0, 2)), tags(b).getSelectedList());
        assertEquals(Arrays.asList(path("licence.png")), items(b, R.id.licence_photo_view));
        assertEquals(Arrays.asList(path("logo.png")), items(b, R.id.logo_photo_view));
        assertEquals(Arrays.asList(path("card1.png"), path("card2.png"), 1), items(b, R.id.business_card_photo_view));
        assertEquals(Arrays.asList(path("brand1.png"), path("brand2.png"), 4), items(b, R.id.brand_photo_view));
    }

    @Test
    public void submitChecksInOrderThenUploadsAndPublishes() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent intent = publishIntent();
        // Set before publishing so the test can see publishing clear it.
        SpUtils.putBoolean("USER_IS_PUBLIC_STORE", true);
        BusinessPublicActivity a = open(intent);
        String[] messages = {"请阅读并同意云铺商家授权书", "请填写企业名称！", "请填写品牌介绍！", "请填写企业简介！", "请填写拓展城市！",
                "请选择经营模式！", "请填写面积需求！", "请选择楼层！", "请上传营业执照！", "请上传logo照！", "请上传名片照！",
                "请上传品牌(名片)照片！", "请选择类型！"};
        Step[] form = form(a);
        // Submit with step i not yet done must show messages[i]; the step is then done, so every
        // check is reached in turn.
        for (int i = 0; i < form.length; i++) {
            a.findViewById(R.id.submit_btn).performClick();
            assertEquals(messages[i], toast());
            form[i].run();
        }
        a.findViewById(R.id.submit_btn).performClick();
        // Uploading and publishing finish after the click returns, so the test waits for the
        // success toast.
        TestSupport.waitUntil(() -> "发布成功！".equals(toast()));
        assertTrue(a.isFinishing());
        assertFalse(SpUtils.getBoolean("USER_IS_PUBLIC_STORE", true));
        // Publishing also leaves no saved draft.
        assertNull(DataSupport.findFirst(StoreAddDetail.class));

        // The store now exists: the publish icon says so, and "my store" opens its detail.
        MainActivity main = TestSupport.startMain();
        // With a store published, the icon shows this toast instead of opening the form.
        main.findViewById(R.id.business_public).performClick();
        TestSupport.waitUntil(() -> "您已经发布过店铺了".equals(toast()));
        ((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(2).performClick();
        // Lets the tab switch settle before tapping the shop row.
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.shop_layout).performClick();
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        String id = shadowOf(app).getNextStartedActivity().getStringExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID);
        // Reads the published store straight from the stub server to check the uploaded names:
        // each keeps its file name as a suffix, and the two cards are joined by ";" in the order
        // picked.
        StoreDetail store = ApiManager.getInstance().getApiService().getStoreDetail(id).execute().body().getData();
        assertTrue(store.getLicenceimage().endsWith("_licence.png"));
        assertTrue(store.getCallcardimage().matches(".*_card1\\.png;.*_card2\\.png"));
        assertTrue(store.getImages().get(1).endsWith("_brand2.png"));
        assertTrue(store.getStore().contains("企业名称:星河餐饮管理有限公司"));

        // A second publish is refused with the server's message.
        BusinessPublicActivity again = open(intent);
        for (Step step : form(again)) {
            step.run();
        }
        // Clearing the toast lets the wait below stop only at the new reply.
        ShadowToast.reset();
        again.findViewById(R.id.submit_btn).performClick();
        TestSupport.waitUntil(() -> toast() != null);
        assertEquals("您已经发布过店铺了", toast());
        assertFalse(again.isFinishing());

        // A 502 gives the generic error and the form stays open for another try.
        server.get().failWith("/store/publish", 502);
        ShadowToast.reset();
        again.findViewById(R.id.submit_btn).performClick();
        TestSupport.waitUntil(() -> toast() != null);
        assertEquals("发布出错，请稍后再试！", toast());
        assertFalse(again.isFinishing());

        // No cached categories and a failing category list; the test only requires that opening
        // the form and letting the replies drain raise no exception.
        DataSupport.deleteAll(MarkList.class);
        server.get().failWith("/mark/list", 502);
        Robolectric.buildActivity(BusinessPublicActivity.class, intent).setup();
        TestSupport.waitForReplies();
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        BusinessPublicActivity a = open(publishIntent());
        // Back shows a confirm dialog instead of leaving.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定放弃保存此次发布内容吗？", ((TextView) dialog.findViewById(R.id.tv_alterMessage)).getText());
        // The negative button closes the dialog and keeps the form.
        dialog.findViewById(R.id.btn_mNegative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button leaves the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mPositive).performClick();
        assertTrue(a.isFinishing());
    }
}
