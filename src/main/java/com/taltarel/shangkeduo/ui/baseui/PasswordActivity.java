/*
 * Resets a password in two steps. "Get code" validates the phone, starts a 60-second countdown
 * that blocks resending, and asks the server to send a code. The server's returned data is kept in
 * authCode. Submit runs a longer validation chain and then sends the phone, the code the user
 * typed, authCode and the new password. The countdown is cancelled in onDestroy.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.DateUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.views.dialog.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private Button submitButton;
	private TextView getCodeText;
	private EditText phoneEdit, codeEdit, newPasswordEdit, confirmPasswordEdit;

	/**
	 * Created once in initViews and reused, so each start() restarts the same 60-second countdown.
	 */
	private AuthCodeTimer countDownTimer;
	private LoadingDialog loadingDialog;
	/**
	 * Null until a sendAuthCode call succeeds, then replaced by each later successful send.
	 */
	private String authCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password);

		setTitle("设置密码");
		hideProgress();

		initViews();

	}

	private void initViews() {

		loadingDialog = AppUtils.createLoadingDialog(this, R.string.hard_handle);
		// 60000 ms in total with a tick every 1000 ms drives the resend label in AuthCodeTimer.
		countDownTimer = new AuthCodeTimer(60000, 1000);

		phoneEdit = (EditText) findViewById(R.id.tv_phone);
		getCodeText = (TextView) findViewById(R.id.tv_phone_get_code);
		codeEdit = (EditText) findViewById(R.id.tv_code);
		newPasswordEdit = (EditText) findViewById(R.id.tv_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.tv_password2);
		submitButton = (Button) findViewById(R.id.query_btn);
		submitButton.setOnClickListener(this);
		getCodeText.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.tv_phone_get_code:

			if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.phone_is_empty));
				return;
			}
			if (!AppUtils
					.isPhoneNumber(phoneEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.phone_is_not_norm));
				return;
			}

			requestAuthCode();

			break;

		case R.id.query_btn:

			if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.phone_is_empty));
				return;
			}
			if (!AppUtils
					.isPhoneNumber(phoneEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.phone_is_not_norm));
				return;
			}
			if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.auth_code_is_empty));
				return;
			}
			// The code must be exactly 6 characters after trimming; "12345" or "1234567" is
			// rejected here.
			if (codeEdit.getText().toString().trim().length() != 6) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.auth_code_is_error));
				return;
			}
			if (TextUtils.isEmpty(newPasswordEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.password_is_empty));
				return;
			}
			if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString()
					.trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.password_is_empty));
				return;
			}
			// Passwords are compared after trimming, matching the trimmed value that submitReset
			// sends.
			if (!newPasswordEdit.getText().toString().trim()
					.equals(confirmPasswordEdit.getText().toString().trim())) {
				ToastUtils.showShort("两次输入的密码不相同");
				return;
			}

			submitReset();

			break;

		}

	}

	private void submitReset() {

		// The typed code and the stored authCode are sent side by side; if no send has succeeded
		// yet, authCode goes as null.
		ApiManager
				.getInstance()
				.getApiService()
				.resetPassword(phoneEdit.getText().toString().trim(),
						codeEdit.getText().toString().trim(), authCode,
						newPasswordEdit.getText().toString().trim(),
						DateUtils.getDate())
				.enqueue(new Callback<SKDApiModel<Boolean>>() {

					@Override
					public void onResponse(Call<SKDApiModel<Boolean>> call,
							Response<SKDApiModel<Boolean>> response) {

						// Unlike login, no loading dialog is shown or dismissed around this
						// request.
						if (response.body().isSuccess()) {

							ToastUtils.showShort("密码设置成功");
							finish();

						} else {

							if (response.body().getCode() == 300) {
								ToastUtils.showShort(response.body()
										.getMessage());
							}

						}

					}

					@Override
					public void onFailure(Call<SKDApiModel<Boolean>> call,
							Throwable t) {
						ToastUtils.showShort("密码设置失败");
					}
				});

	}

	private void requestAuthCode() {

		// The countdown starts before the request, so resending stays blocked for 60 seconds even
		// if the request fails.
		countDownTimer.start();
		ApiManager.getInstance().getApiService()
				.sendAuthCode(phoneEdit.getText().toString().trim(), DateUtils.getDate())
				.enqueue(new Callback<SKDApiModel<String>>() {

					@Override
					public void onResponse(Call<SKDApiModel<String>> call,
							Response<SKDApiModel<String>> response) {

						if (response.body().isSuccess()) {
							ToastUtils.showShort("验证码发送成功");
							authCode = response.body().getData();
						} else {
							if (response.body().getCode() == 300) {
								ToastUtils.showShort(response.body()
										.getMessage());
							}
						}

					}

					@Override
					public void onFailure(Call<SKDApiModel<String>> call,
							Throwable t) {
						ToastUtils.showShort("获取验证码失败");
					}
				});

	}

	class AuthCodeTimer extends CountDownTimer {

		public AuthCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Re-enables the label and restores its normal text and size once the countdown ends.
			getCodeText.setClickable(true);
			getCodeText.setText("获取验证码");
			getCodeText.setTextSize(14f);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCodeText.setClickable(false);
			// Integer division floors the seconds: 45300 ms left shows "45", and the CR LF splits
			// the label over two lines, which the smaller 12sp size helps fit.
			getCodeText.setText(millisUntilFinished / 1000 + "秒\r\n后点击重发");
			getCodeText.setTextSize(12f);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops further ticks from touching the label after the activity is destroyed.
		if (countDownTimer != null)
			countDownTimer.cancel();

	}

}
