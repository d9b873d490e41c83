/*
 * Drives the login, registration, password reset and logout screens against the stub server by
 * setting EditText texts and tapping buttons. Outcomes are read from the latest toast, the queue
 * of started activities, SpUtils and LitePal. Form errors are caught on the device and toast at
 * once, which the tests confirm by finding no dialog shown. Steps that reach the server wait for a
 * toast or for the activity to finish, since replies arrive on other threads. Sent SMS codes are
 * read back from the stub, and the stub can be told to fail chosen paths.
 */
package com.taltarel.shangkeduo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.retrofit.bean.StoreAddDetail;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.baseui.PasswordActivity;
import com.taltarel.shangkeduo.ui.baseui.RegisterActivity;
import com.taltarel.shangkeduo.ui.baseui.SplashActivity;
import com.taltarel.shangkeduo.ui.me.child.SettingActivity;
import com.taltarel.shangkeduo.util.SpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * A number the tests expect the server not to know yet, unlike 13800138000, whose code request
     * gets the already-registered toast.
     */
    private static final String NEW_PHONE = "13712345678";

    /**
     * Starts the stub server before each test and stops it after; server.get() reaches it for sent
     * codes and forced failures.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }


    /** Types into the login screen and taps login; waits for the reply when a request goes out. */
    private static LoginActivity login(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_edit, phone);
        type(login, R.id.password_edit, password);
        // Cleared first so that a toast from an earlier call can't satisfy the wait below or the
        // caller's assertion.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        // A dialog shows once the form passes and a request goes out, while form errors toast at
        // once and return. The latest dialog stays set across calls in one test, so every call
        // after the first request waits; that still works because the toast was reset.
        if (ShadowDialog.getLatestDialog() != null) {
            TestSupport.waitUntil(() -> toast() != null);
        }
        return login;
    }

    @Test
    public void loginChecksTheFormThenStoresTheIdentity() throws Exception {
        login("", "123456");
        assertEquals(string(R.string.phone_is_empty), toast());
        // Ten digits, against the eleven of the numbers accepted elsewhere, so the format check
        // fails.
        login("1380013800", "123456");
        assertEquals(string(R.string.phone_is_not_norm), toast());
        // A lone space counts as an empty password.
        login("13800138000", " ");
        assertEquals(string(R.string.password_is_empty), toast());
        // No dialog yet shows that none of the three invalid forms reached the server.
        assertNull(ShadowDialog.getLatestDialog());

        LoginActivity refused = login("13800138000", "wrong");
        assertEquals("手机号或密码错误", toast());
        assertFalse(refused.isFinishing());
        // A refused login stores no identity; SpUtils.get gives an empty string for the unset key.
        assertEquals("", SpUtils.get("USER_ID"));

        LoginActivity login = login("13800138000", "123456");
        assertEquals("登录成功！", toast());
        assertFalse(SpUtils.get("USER_ID").isEmpty());
        assertFalse(SpUtils.get("USER_SIGN").isEmpty());
        // Success hands RESULT_OK back to whoever started the login, and the screen closes.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // The links still work on a finishing activity; each nextStarted call takes one intent off
        // the queue.
        login.findViewById(R.id.forget_password_btn).performClick();
        assertEquals(PasswordActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        login.findViewById(R.id.register_account_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void registerChecksTheFormInOrder() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row fills one more field correctly than the row before, so the messages follow the
        // screen's order of checks: a five-digit code is rejected, while six digits pass.
        String[][] forms = {
                {"", "", ""}, {"123", "", ""}, {NEW_PHONE, "", ""}, {NEW_PHONE, "12345", ""},
                {NEW_PHONE, "123456", ""}};
        int[] messages = {R.string.phone_is_empty, R.string.phone_is_not_norm, R.string.auth_code_is_empty,
                R.string.auth_code_is_error, R.string.password_is_empty};
        for (int i = 0; i < forms.length; i++) {
            type(register, R.id.phone_edit, forms[i][0]);
            type(register, R.id.auth_code_edit, forms[i][1]);
            type(register, R.id.password_edit, forms[i][2]);
            register.findViewById(R.id.login_btn).performClick();
            assertEquals(string(messages[i]), toast());
        }
        // Every failure was local: no request dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registerWithTheSentCodeThenLogIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView getCode = (TextView) register.findViewById(R.id.get_auth_code);
        type(register, R.id.phone_edit, "13800138000");
        getCode.performClick();
        // An existing number gets the already-registered toast, and no code is sent for it.
        TestSupport.waitUntil(() -> string(R.string.phone_is_has_regist).equals(toast()));
        assertNull(server.get().lastSmsCode("13800138000"));

        type(register, R.id.phone_edit, NEW_PHONE);
        getCode.performClick();
        TestSupport.waitUntil(() -> server.get().lastSmsCode(NEW_PHONE) != null);
        // Once a code is sent, the button turns into a 60-second countdown and ignores taps.
        assertEquals("60秒后\r\n点击重发", getCode.getText().toString());
        assertFalse(getCode.isClickable());
        // One virtual second takes the label to 59; sixty more end the countdown and restore the
        // button.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后\r\n点击重发", getCode.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        String code = server.get().lastSmsCode(NEW_PHONE);
        type(register, R.id.password_edit, "abc123");
        // Picks a six-digit code that is sure to differ from the one sent.
        type(register, R.id.auth_code_edit, code.equals("000000") ? "000001" : "000000");
        register.findViewById(R.id.login_btn).performClick();
        TestSupport.waitUntil(() -> "验证码错误".equals(toast()));
        assertFalse(register.isFinishing());

        type(register, R.id.auth_code_edit, code);
        register.findViewById(R.id.login_btn).performClick();
        // Finishing is the sign of success; the toast asserted after it asks the user to log in.
        TestSupport.waitUntil(register::isFinishing);
        assertEquals("账号注册成功，请登录", toast());

        // The new account logs in with the password it registered with.
        assertTrue(login(NEW_PHONE, "abc123").isFinishing());
    }

    @Test
    public void resetPasswordWithTheSentCode() throws Exception {
        PasswordActivity reset = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(reset, R.id.tv_phone, "13900139000");
        reset.findViewById(R.id.tv_phone_get_code).performClick();
        TestSupport.waitUntil(() -> "验证码发送成功".equals(toast()));
        // This screen puts the line break in its countdown label after 秒, unlike the register
        // screen.
        assertEquals("60秒\r\n后点击重发", ((TextView) reset.findViewById(R.id.tv_phone_get_code)).getText().toString());

        type(reset, R.id.tv_code, server.get().lastSmsCode("13900139000"));
        type(reset, R.id.tv_password, "newpass");
        type(reset, R.id.tv_password2, "newpas");
        // Mismatched passwords are caught on the device, so the toast is there without waiting.
        reset.findViewById(R.id.query_btn).performClick();
        assertEquals("两次输入的密码不相同", toast());

        type(reset, R.id.tv_password2, "newpass");
        reset.findViewById(R.id.query_btn).performClick();
        TestSupport.waitUntil(reset::isFinishing);
        assertEquals("密码设置成功", toast());

        // 654321 is refused after the reset, while the new password logs in.
        login("13900139000", "654321");
        assertEquals("手机号或密码错误", toast());
        assertTrue(login("13900139000", "newpass").isFinishing());
    }

    @Test
    public void serverErrorStatusesShowEachScreensFailure() throws Exception {
        // Each of these account paths answers 502, so every screen takes its failure path.
        for (String path : new String[]{"/user/login", "/user/checkPhone", "/user/register", "/user/authCode"}) {
            server.get().failWith(path, 502);
        }
        LoginActivity login = login("13800138000", "123456");
        assertEquals("登录失败，请稍后再试！", toast());
        assertFalse(login.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.phone_edit, NEW_PHONE);
        register.findViewById(R.id.get_auth_code).performClick();
        // The phone check fails too; only its reply is awaited, and its toast is not checked.
        TestSupport.waitForReplies();
        type(register, R.id.auth_code_edit, "123456");
        type(register, R.id.password_edit, "abc123");
        register.findViewById(R.id.login_btn).performClick();
        TestSupport.waitUntil(() -> "注册失败，请稍后再试".equals(toast()));
        assertFalse(register.isFinishing());

        PasswordActivity reset = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // Cleared so that the wait below is met only by this screen's toast.
        ShadowToast.reset();
        type(reset, R.id.tv_phone, "13900139000");
        reset.findViewById(R.id.tv_phone_get_code).performClick();
        TestSupport.waitUntil(() -> "获取验证码失败".equals(toast()));
    }

    @Test
    public void logoutFromTheMeTabClearsTheSessionAndRestarts() throws Exception {
        // Builds a full session first, with identity, store flag and one StoreAddDetail row, so
        // the logout has something to clear.
        login("13800138000", "123456");
        SpUtils.putBoolean("USER_IS_PUBLIC_STORE", true);
        new StoreAddDetail().save();
        MainActivity main = MeTabTest.mainOnMeTab();
        main.findViewById(R.id.me_fragment_setting_layout).performClick();
        Intent settings = TestSupport.nextStarted();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        // The captured intent starts the settings screen just as the Me tab asked for it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        setting.findViewById(R.id.logout_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Logout goes through the confirm dialog's positive button; the checks below follow its
        // click.
        confirm.findViewById(R.id.btn_mPositive).performClick();

        assertEquals("", SpUtils.get("USER_ID"));
        assertEquals("", SpUtils.get("USER_SIGN"));
        assertFalse(SpUtils.getBoolean("USER_IS_PUBLIC_STORE", false));
        assertTrue(DataSupport.findAll(StoreAddDetail.class).isEmpty());
        Intent splash = TestSupport.nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Comparing the whole flag set means the splash intent carries exactly these two flags,
        // starting a new task in place of a cleared one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertTrue(setting.isFinishing());
    }
}
