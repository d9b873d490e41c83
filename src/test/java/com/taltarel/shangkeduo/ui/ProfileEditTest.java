package com.taltarel.shangkeduo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soundcloud.android.crop.CropImageActivity;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.UserInfo;
import com.taltarel.shangkeduo.server.StubServer;
import com.taltarel.shangkeduo.ui.me.child.EditUserInfoActivity;
import com.taltarel.shangkeduo.util.PathUtils;
import com.taltarel.shangkeduo.views.citypicker.picker.PickerUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private StubServer server;
    private MainActivity main;
    private Intent toEdit;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in, then opens profile editing from the Me tab's avatar as a user does. */
    private EditUserInfoActivity openEditor(String phone, String password) throws Exception {
        MeTabTest.logIn(phone, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tnl_main_nav)).getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.me_fragment_avatar).performClick();
        toEdit = shadowOf(main).getNextStartedActivity();
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, toEdit).setup().get();
        TestSupport.waitUntil(() -> text(edit, R.id.me_fragment_name).length() > 0);
        return edit;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static UserInfo serverProfile() throws Exception {
        return ApiManager.getInstance().getApiService().getUserInfo().execute().body().getData();
    }

    private static String item(PickerUI picker, int position) {
        return (String) ((ListView) picker.getChildAt(0)).getAdapter().getItem(position);
    }

    private static int count(PickerUI picker) {
        return ((ListView) picker.getChildAt(0)).getAdapter().getCount();
    }

    @Test
    public void formIsLoadedFromTheServer() throws Exception {
        EditUserInfoActivity edit = openEditor("13900139000", "654321");
        assertEquals("李娜", text(edit, R.id.me_fragment_name));
        assertTrue(((ToggleButton) edit.findViewById(R.id.toggle_btn_sex)).isChecked());
        assertEquals("13900139000", text(edit, R.id.me_fragment_phone));
        assertEquals("lina@example.com", text(edit, R.id.me_fragment_email));
        assertEquals("浙江省杭州市", text(edit, R.id.tv_mMeArea_text));
        assertEquals("杭州滨江商业管理有限公司", text(edit, R.id.me_fragment_company));
        assertEquals("招商专员", text(edit, R.id.me_fragment_work));
        assertEquals("房产商", text(edit, R.id.suoshufang_text));
        assertEquals("寻找优质品牌", text(edit, R.id.me_fragment_sign));
        assertEquals("6/100", text(edit, R.id.me_fragment_sign_length));
        assertEquals("http://files.app.example:8080/files/seed/avatar2.png",
                MeTabTest.imageUri((SimpleDraweeView) edit.findViewById(R.id.me_fragment_avatar)));

        ((EditText) edit.findViewById(R.id.me_fragment_sign)).setText("寻找优质品牌合作");
        assertEquals("8/100", text(edit, R.id.me_fragment_sign_length));
    }

    @Test
    public void belongDialogAndCityPickerSetTheirFields() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        edit.findViewById(R.id.suoshufang_layout).performClick();
        AlertDialog belong = (AlertDialog) ShadowDialog.getLatestDialog();
        belong.getListView().performItemClick(null, 1, 1);
        assertEquals("加盟商", text(edit, R.id.suoshufang_text));
        assertEquals("所属方：加盟商", ShadowToast.getTextOfLatestToast());
        assertFalse(belong.isShowing());

        edit.findViewById(R.id.tv_mMeArea_layout).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        PickerUI provinces = (PickerUI) picker.findViewById(R.id.picker_province);
        PickerUI cities = (PickerUI) picker.findViewById(R.id.picker_city);
        assertEquals(4, count(provinces));
        assertEquals("北京市", item(provinces, 0));
        assertEquals(2, count(cities));
        assertEquals("北京郊县", item(cities, 1));

        provinces.setSelection(2); // the wheel stops on 广东省
        assertEquals(3, count(cities));
        assertEquals("广州市", item(cities, 0));
        cities.setSelection(1);
        picker.findViewById(R.id.tv_mDoneChoose).performClick();
        assertEquals("广东省深圳市", text(edit, R.id.tv_mMeArea_text));
        assertEquals("修改地区成功", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isShowing());

        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        UserInfo saved = serverProfile();
        assertEquals("广东省", saved.getProvince());
        assertEquals("深圳市", saved.getCity());
        assertEquals("1", saved.getBelong());
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        edit.findViewById(R.id.me_fragment_avatar).performClick();
        assertEquals(3, shadowOf(edit).getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(edit).getNextStartedActivity().getComponent()); // the permission request, no picker

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        edit.findViewById(R.id.me_fragment_avatar).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(1, pick.getIntExtra("MAX_COUNT", 0));
        assertTrue(pick.getBooleanExtra("SHOW_CAMERA", false));

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getPath());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", chosen));

        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().startsWith(PathUtils.getAvatarDir()));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        TestSupport.waitUntil(() -> ReflectionHelpers.getField(cropper, "cropView") != null);
        cropper.findViewById(R.id.btn_done).performClick();
        TestSupport.waitUntil(cropper::isFinishing);
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertEquals(output.toString(), MeTabTest.imageUri((SimpleDraweeView) edit.findViewById(R.id.me_fragment_avatar)));
        assertTrue(new File(PathUtils.getAvatarDir() + "headimage.png").length() > 0);
        TestSupport.waitUntil(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));

        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        String url = serverProfile().getImage();
        assertTrue(url, url.startsWith(StubServer.FILES_BASE + "/files/up/") && url.endsWith("headimage.png"));
    }

    @Test
    public void saveNeedsANameThenReturnsToTheMeTab() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        EditText name = (EditText) edit.findViewById(R.id.me_fragment_name);
        name.setText("  ");
        edit.findViewById(R.id.base_second_title).performClick();
        assertEquals("请填写姓名！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        name.setText("张伟伟");
        ((ToggleButton) edit.findViewById(R.id.toggle_btn_sex)).setChecked(true);
        ((EditText) edit.findViewById(R.id.me_fragment_sign)).setText("新签名");
        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals("资料保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        UserInfo saved = serverProfile();
        assertEquals(2, saved.getSex());
        assertEquals("新签名", saved.getAutograph());
        assertEquals("上海市", saved.getProvince());

        shadowOf(main).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        TestSupport.waitUntil(() -> text(main, R.id.me_fragment_name).equals("张伟伟"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.sure_to_quit), text(ask, R.id.tv_alterMessage));
        ask.findViewById(R.id.btn_mNegative).performClick();
        assertFalse(edit.isFinishing());

        edit.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mPositive).performClick();
        assertTrue(edit.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
