/*
 * Robolectric tests of the profile editor reached from the Me tab's avatar. They cover loading the
 * form from the server, the belong dialog and the province/city picker, avatar picking, cropping
 * and upload, saving, and leaving. Most tests use openEditor, which logs in, opens the tab with
 * MeTabTest.mainOnMeTab, follows the avatar tap and waits for the server to fill the name. Saves
 * are verified by reading the profile back through serverProfile. The main and toEdit fields keep
 * what is needed to feed a saved result back to MainActivity.
 */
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
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.UserInfo;
import com.taltarel.shangkeduo.server.StubServer;
import com.taltarel.shangkeduo.ui.me.child.EditUserInfoActivity;
import com.taltarel.shangkeduo.views.citypicker.picker.PickerUI;

import org.junit.Rule;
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
import java.util.List;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private MainActivity main;
    /**
     * Intent the avatar tap started, kept to route EditUserInfoActivity's result back into main.
     */
    private Intent toEdit;

    /** Logs in, then opens profile editing from the Me tab's avatar as a user does. */
    private EditUserInfoActivity openEditor(String phone, String password) throws Exception {
        TestSupport.logIn(phone, password);
        main = MeTabTest.mainOnMeTab();
        main.findViewById(R.id.me_fragment_avatar).performClick();
        toEdit = shadowOf(main).getNextStartedActivity();
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, toEdit).setup().get();
        // The name field stays empty until the profile reply arrives, so a non-empty name marks
        // the form as loaded.
        TestSupport.waitUntil(() -> text(edit, R.id.me_fragment_name).length() > 0);
        return edit;
    }

    private static String text(Activity activity, int id) {
        return MeTabTest.text(activity.findViewById(id));
    }

    private static UserInfo serverProfile() throws Exception {
        // Calls the API synchronously with Retrofit's execute() on the test thread, bypassing the
        // UI, to see what the server stored.
        return ApiManager.getInstance().getApiService().getUserInfo().execute().body().getData();
    }

    private static List<Object> wheel(PickerUI picker) {
        // The picker's first child is used as the wheel's ListView. Every adapter item is
        // collected, whether or not it is on screen.
        ListAdapter adapter = ((ListView) picker.getChildAt(0)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** Drags a wheel up by a number of rows, slowly enough that it stops where it is let go. */
    private static void drag(PickerUI picker, int rows) {
        ListView list = (ListView) picker.getChildAt(0);
        // Touches start at the list's centre, and each step moves the finger by half the height of
        // the first visible row.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, halfRow = list.getChildAt(0).getHeight() / 2f;
        // For rows = 2 the loop runs steps 0 to 5. Step 0 is DOWN, steps 1 to 4 are MOVE raising
        // the finger 1 to 4 half rows, and step 5 is UP held at 4 half rows, which is two full
        // rows.
        for (int step = 0; step <= 2 * rows + 1; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step > 2 * rows ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are 1000 ms apart, so the finger is nearly still when released and the
            // wheel does not fling past the target.
            MotionEvent event = MotionEvent.obtain(0, step * 1000L, action, x, y - Math.min(step, 2 * rows) * halfRow, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling runs whatever the release posted before the wheels are read.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void formIsLoadedFromTheServer() throws Exception {
        EditUserInfoActivity edit = openEditor("13900139000", "654321");
        assertEquals("李娜", text(edit, R.id.me_fragment_name));
        assertTrue(((ToggleButton) edit.findViewById(R.id.toggle_btn_sex)).isChecked());
        assertEquals("13900139000", text(edit, R.id.me_fragment_phone));
        assertEquals("浙江省杭州市", text(edit, R.id.tv_mMeArea_text));
        assertEquals("房产商", text(edit, R.id.suoshufang_text));
        assertEquals("寻找优质品牌", text(edit, R.id.me_fragment_sign));
        // The counter shows characters against 100: the six-character signature reads 6/100, and
        // two more characters make 8/100.
        assertEquals("6/100", text(edit, R.id.me_fragment_sign_length));
        assertEquals("http://files.app.example:8080/files/seed/avatar2.png",
                TestSupport.imageUri((SimpleDraweeView) edit.findViewById(R.id.me_fragment_avatar)));

        ((EditText) edit.findViewById(R.id.me_fragment_sign)).setText("寻找优质品牌合作");
        assertEquals("8/100", text(edit, R.id.me_fragment_sign_length));
    }

    @Test
    public void belongDialogAndCityPickerSetTheirFields() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        edit.findViewById(R.id.suoshufang_layout).performClick();
        AlertDialog belong = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item at position 1 is the second option. The final assertion shows it is saved as belong
        // value 1.
        belong.getListView().performItemClick(null, 1, 1);
        assertEquals("加盟商", text(edit, R.id.suoshufang_text));
        assertEquals("所属方：加盟商", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.tv_mMeArea_layout).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        PickerUI provinces = (PickerUI) picker.findViewById(R.id.picker_province);
        PickerUI cities = (PickerUI) picker.findViewById(R.id.picker_city);
        // The province wheel holds four entries, and the city wheel starts with the first
        // province's two.
        assertEquals(List.of("北京市", "上海市", "广东省", "浙江省"), wheel(provinces));
        assertEquals(List.of("北京市", "北京郊县"), wheel(cities));

        drag(provinces, 2); // two rows up: the wheel stops on 广东省
        // The city wheel is refilled for the province the drag stopped on.
        assertEquals(List.of("广州市", "深圳市", "珠海市"), wheel(cities));
        picker.findViewById(R.id.tv_mDoneChoose).performClick();
        assertEquals("广东省广州市", text(edit, R.id.tv_mMeArea_text));
        assertEquals("修改地区成功", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        UserInfo saved = serverProfile();
        // Province, city and belong are joined so one assertion covers all three saved fields.
        assertEquals("广东省广州市1", saved.getProvince() + saved.getCity() + saved.getBelong());
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        edit.findViewById(R.id.me_fragment_avatar).performClick();
        // Without granted permissions, the first tap only requests three of them.
        assertEquals(3, shadowOf(edit).getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(edit).getNextStartedActivity().getComponent()); // the permission request, no picker

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        edit.findViewById(R.id.me_fragment_avatar).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // The picker is asked for a single photo, with the camera option shown.
        assertEquals(1, pick.getIntExtra("MAX_COUNT", 0));
        assertTrue(pick.getBooleanExtra("SHOW_CAMERA", false));

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        // A real 800x600 PNG is written so the cropper has an image file to decode.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(List.of(photo.getPath()))));

        Intent crop = shadowOf(edit).getNextStartedActivity();
        // The cropper is started on the picked file. Its EXTRA_OUTPUT is where the crop goes, and
        // that URI later becomes the avatar's image.
        assertEquals(Uri.fromFile(photo), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Waits for the cropper's cropView field, read by reflection, to be set before pressing
        // Done.
        TestSupport.waitUntil(() -> ReflectionHelpers.getField(cropper, "cropView") != null);
        cropper.findViewById(R.id.btn_done).performClick();
        TestSupport.waitUntil(cropper::isFinishing);
        // Robolectric does not route the cropper's result, so its code and intent are passed back
        // to the editor by hand.
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertEquals(output.toString(), TestSupport.imageUri((SimpleDraweeView) edit.findViewById(R.id.me_fragment_avatar)));
        TestSupport.waitUntil(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));

        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        String url = serverProfile().getImage();
        // The saved avatar URL must sit under the stub server's /files/up/ path and end in
        // headimage.png. The URL doubles as the failure message.
        assertTrue(url, url.startsWith(StubServer.FILES_BASE + "/files/up/") && url.endsWith("headimage.png"));
    }

    @Test
    public void saveNeedsANameThenReturnsToTheMeTab() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        EditText name = (EditText) edit.findViewById(R.id.me_fragment_name);
        // A name of only spaces is refused just like an empty one.
        name.setText("  ");
        edit.findViewById(R.id.base_second_title).performClick();
        assertEquals("请填写姓名！", ShadowToast.getTextOfLatestToast());

        name.setText("张伟伟");
        ((ToggleButton) edit.findViewById(R.id.toggle_btn_sex)).setChecked(true);
        ((EditText) edit.findViewById(R.id.me_fragment_sign)).setText("新签名");
        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals("资料保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        UserInfo saved = serverProfile();
        // Sex and autograph are joined; the checked toggle is saved as sex 2.
        assertEquals("2新签名", saved.getSex() + saved.getAutograph());

        // Passing the result back makes the Me tab reload and show the new name.
        shadowOf(main).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        TestSupport.waitUntil(() -> text(main, R.id.me_fragment_name).equals("张伟伟"));
    }

    @Test
    public void serverErrorsAreToldAndTheAvatarUploadsWithoutTheProfile() throws Exception {
        // The profile load fails, so the editor is built directly instead of through openEditor,
        // which would wait for a name that never arrives.
        server.get().failWith("/user/info", 502);
        TestSupport.logIn("13800138000", "123456");
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        TestSupport.waitUntil(() -> "个人信息加载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

        File cropped = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.png");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", cropped);
        // onActivityResult is invoked by reflection with REQUEST_CROP and a cropped file. The
        // upload succeeds even though the profile never loaded.
        ReflectionHelpers.callInstanceMethod(edit, "onActivityResult", from(int.class, Crop.REQUEST_CROP),
                from(int.class, Activity.RESULT_OK), from(Intent.class, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped))));
        TestSupport.waitUntil(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));

        // Now only the update endpoint fails. The failure toast shows, the latest dialog is no
        // longer showing, and the editor stays open.
        server.get().failWith("/user/update", 502);
        ((EditText) edit.findViewById(R.id.me_fragment_name)).setText("张伟伟");
        edit.findViewById(R.id.base_second_title).performClick();
        TestSupport.waitUntil(() -> "资料保存失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        EditUserInfoActivity edit = openEditor("13800138000", "123456");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown returns true for back, so the key is consumed and a confirmation dialog opens
        // instead of the editor finishing.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.sure_to_quit), MeTabTest.text(ask.findViewById(R.id.tv_alterMessage)));
        // The negative button keeps the editor open. A second back followed by the positive button
        // finishes it.
        ask.findViewById(R.id.btn_mNegative).performClick();
        assertFalse(edit.isFinishing());

        edit.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mPositive).performClick();
        assertTrue(edit.isFinishing());
    }
}
