/*
 * Logs a user in with phone number and password. After local checks it shows a loading dialog and
 * enqueues the login call with the current date from DateUtils. On success it stores the returned
 * user id and sign through SpUtils and returns RESULT_OK to the caller before finishing. A failure
 * with code 300 shows the server's message. Links open PasswordActivity for reset and
 * RegisterActivity for sign-up.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.util.DateUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.LoginData;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements
		View.OnClickListener {

	private EditText phoneEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private ImageView backImage;
	private TextView forgetPasswordText;
	private TextView registerText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initViews();

	}

	private void initViews() {

		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		forgetPasswordText = (TextView) findViewById(R.id.forget_password_btn);
		registerText = (TextView) findViewById(R.id.register_account_btn);
		loginButton = (Button) findViewById(R.id.login_btn);
		backImage = (ImageView) findViewById(R.id.back_image);
		backImage.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		registerText.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.back_image:
			finish();
			break;

		case R.id.login_btn:

			// Checks run in order (empty phone, phone format, empty password); the first failure
			// shows a toast and returns before any dialog or request.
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
			if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
				ToastUtils.showShort(ResourceUtils
						.getString(R.string.password_is_empty));
				return;
			}

			// The dialog is dismissed in both callbacks, so it closes whether the call answers or
			// fails.
			final Dialog loadingDialog = AppUtils.createLoadingDialog(this,
					R.string.hard_Loading);
			loadingDialog.show();
			// Both fields are trimmed the same way here as in the checks above, so the values sent
			// are the ones that were validated.
			ApiManager.getInstance()
					.getApiService()
					.login(phoneEdit.getText().toString().trim(),
							passwordEdit.getText().toString().trim(),
							DateUtils.getDate())
					.enqueue(new Callback<SKDApiModel<LoginData>>() {

						@Override
						public void onResponse(
								Call<SKDApiModel<LoginData>> call,
								Response<SKDApiModel<LoginData>> response) {

							loadingDialog.dismiss();

							if (response.body().isSuccess()) {

								ToastUtils.showShort("登录成功！");

								// USER_ID and USER_SIGN are what later screens can read back
								// through SpUtils to act as this user.
								SpUtils.putString("USER_ID", response.body()
										.getData().getUserid());
								SpUtils.putString("USER_SIGN", response.body()
										.getData().getSign());

								// The launching intent is handed back with RESULT_OK, so a caller
								// using startActivityForResult can tell the login succeeded.
								LoginActivity.this.setResult(RESULT_OK,getIntent());
								finish();

							} else {

								// Only code 300 produces a message; any other unsuccessful code
								// closes the dialog silently.
								if (response.body().getCode() == 300) {
									ToastUtils.showShort(response.body()
											.getMessage());
								}

							}

						}

						@Override
						public void onFailure(
								Call<SKDApiModel<LoginData>> call, Throwable t) {

							// Reached on transport errors such as no network, not on a server-side
							// rejection.
							ToastUtils.showShort("登录失败，请稍后再试！");
							loadingDialog.dismiss();

						}
					});

			break;

		case R.id.forget_password_btn:
			startActivity(new Intent(this, PasswordActivity.class));
			break;
		case R.id.register_account_btn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;

		}

	}

}
