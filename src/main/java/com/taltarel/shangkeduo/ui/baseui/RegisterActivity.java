/*
 * Runs the phone-number sign-up screen: the user requests a verification code, waits out a
 * one-minute resend countdown, then submits phone, code and password. A code request first calls
 * checkPhone. Only when the server reports the number as unregistered does it start AuthCodeTimer
 * and call getAuthCode, whose returned string is kept in authToken. register() sends that
 * authToken with the form fields, so it depends on an earlier code request having succeeded.
 * Server errors are toasted only when their code is 300.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.LoginData;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.util.DateUtils;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.views.dialog.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener{

    private Button loginButton;

    private EditText phoneEdit;

    private EditText passwordEdit;

    private TextView haveAccountView;

    private TextView getAuthCodeView;

    private EditText authCodeEdit;

    private LoadingDialog loadingDialog;

    private AuthCodeTimer authCodeTimer;

    /**
     * Filled from the getAuthCode response data and passed to register(). It stays null until a
     * code request succeeds, and each later successful request replaces it.
     */
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        loadingDialog= AppUtils.createLoadingDialog(this,R.string.hard_handle);
        // Uses 60 000 ms in total with 1 000 ms ticks. One instance is created here and restarted
        // on every code request.
        authCodeTimer= new AuthCodeTimer(1*60*1000,1*1000);
        phoneEdit= (EditText) findViewById(R.id.phone_edit);
        passwordEdit= (EditText) findViewById(R.id.password_edit);
        authCodeEdit= (EditText) findViewById(R.id.auth_code_edit);
        getAuthCodeView= (TextView) findViewById(R.id.get_auth_code);
        loginButton= (Button) findViewById(R.id.login_btn);
        haveAccountView= (TextView) findViewById(R.id.have_account_btn);

        loginButton.setOnClickListener(this);
        haveAccountView.setOnClickListener(this);
        getAuthCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
     switch (v.getId()){
         // Checks run in the order written and stop at the first failure, so the user sees one
         // toast at a time: empty phone, bad phone format, empty code, code not 6 characters,
         // empty password.
         case R.id.login_btn:
             if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.phone_is_empty));
             }else if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.phone_is_not_norm));
             }else if (TextUtils.isEmpty(authCodeEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.auth_code_is_empty));
             }else if (authCodeEdit.getText().toString().trim().length()!=6){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.auth_code_is_error));
             }else if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.password_is_empty));
             }else {
                 register();
             }
             break;
         case R.id.have_account_btn:
             // Closes this screen and returns to the previous activity on the back stack.
             finish();
             break;
         case R.id.get_auth_code:
             // Only the phone number is validated before asking for a code; the code and password
             // fields play no part here.
             if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.phone_is_empty));
             }else if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())){
                 ToastUtils.showShort(ResourceUtils.getString(R.string.phone_is_not_norm));
             }else {
                 requestAuthCode();
             }

             break;
     }
    }

    private void register() {
      // The dialog is shown before the call and dismissed in both onResponse and onFailure, so it
      // is always taken down when the request ends.
      loadingDialog.show();
        ApiManager.getInstance().getApiService().register(phoneEdit.getText().toString().trim()
                ,authCodeEdit.getText().toString().trim(),authToken,passwordEdit.getText().toString().trim(),
                DateUtils.getDate()).enqueue(new Callback<SKDApiModel<LoginData>>() {
            @Override
            public void onResponse(Call<SKDApiModel<LoginData>> call, Response<SKDApiModel<LoginData>> response) {
              loadingDialog.dismiss();
                // A failed result whose code is not 300 shows nothing and leaves the form filled
                // for another try.
                if (response.body().isSuccess()){
                 ToastUtils.showShort("账号注册成功，请登录");
                  finish();
                }else{
                    if (response.body().getCode()== 300){
                       ToastUtils.showShort(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<LoginData>> call, Throwable t) {
              ToastUtils.showShort("注册失败，请稍后再试");
                loadingDialog.dismiss();
            }
        });
    }

    private void requestAuthCode() {
      ApiManager.getInstance().getApiService().checkPhone(phoneEdit.getText().toString().trim()).enqueue(new Callback<SKDApiModel<Boolean>>() {
          @Override
          public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
           // getData() true means the number is already registered, so the countdown and the code
           // request happen only when it is false.
           if (response.body().isSuccess()){
               if (!response.body().getData()){
                   // The timer starts before getAuthCode answers, so the button stays locked for
                   // the minute even if that request then fails.
                   authCodeTimer.start();
                   ApiManager.getInstance().getApiService().getAuthCode(phoneEdit.getText().toString().trim(),
                           DateUtils.getDate()).enqueue(new Callback<SKDApiModel<String>>() {
                       @Override
                       public void onResponse(Call<SKDApiModel<String>> call, Response<SKDApiModel<String>> response) {
                           if (response.body().isSuccess()){
                               // register() reads this value later, so a code request has to
                               // finish before registration has a token to send.
                               authToken=response.body().getData();
                           }else{
                               if (response.body().getCode()==300){
                                   ToastUtils.showShort(response.body().getMessage());
                               }
                           }
                       }

                       @Override
                       public void onFailure(Call<SKDApiModel<String>> call, Throwable t) {
                        ToastUtils.showShort("获取验证码失败");
                       }
                   });
               }else{
                   ToastUtils.showShort(ResourceUtils.getString(R.string.phone_is_has_regist));
               }
           }else{
               if (response.body().getCode()==300){
                   ToastUtils.showShort(response.body().getMessage());
               }
           }
          }

          @Override
          public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
              ToastUtils.showShort("获取验证码失败");
          }
      });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
// Stops pending ticks so they no longer update views of a destroyed activity.
if(authCodeTimer!=null){
    authCodeTimer.cancel();
}
    }

    /**
     * An inner class, so it can reach getAuthCodeView directly. It locks the button while counting
     * and unlocks it when the count ends.
     */
    class AuthCodeTimer extends CountDownTimer{

        /**

         * @param millisInFuture
         *
         *            The number of millis in the future from the call to

         *            {@link #start()} until the countdown is done and

         *            {@link #onFinish()}is called.

         * @param countDownInterval

         *            The interval along the way to receive

         *            {@link #onTick(long)}callbacks.

         */

        public AuthCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables code requests once the full minute has passed. cancel() does not call
            // onFinish.
            getAuthCodeView.setClickable(true);

            getAuthCodeView.setText("获取验证码");

        }

        @Override
        public void onTick(long millisUntilFinished) {
            getAuthCodeView.setClickable(false);
            // Integer division of the remaining time: 45 300 ms left shows 45, followed by a line
            // break and the resend hint.
            getAuthCodeView.setText(millisUntilFinished / 1000 + "秒后\r\n点击重发");

        }
    }
}
