/*
 * Takes feedback text from the user. On opening, it fetches a contact phone number into the phone
 * field. The top-bar "保存" action sends the stored user id with the text and closes the page on
 * success.
 */
package com.taltarel.shangkeduo.ui.me.child;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @功能描述 : 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    private EditText contentEdit;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("联系我们");
        initViews();
        setupTopBar();
        hideProgress();
    }

    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.fedback_content);
        phoneEdit = (EditText) findViewById(R.id.fedback_phone);


        // On failure the phone field is simply left empty.
        ApiManager.getInstance().getApiService().getContactPhone().enqueue(new Callback<SKDApiModel<String>>() {
            @Override
            public void onResponse(Call<SKDApiModel<String>> call, Response<SKDApiModel<String>> response) {
                if (response.body().isSuccess()) {
                    phoneEdit.setText(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<String>> call, Throwable t) {

            }
        });
    }

    private void submitFeedback() {
        // The check does not trim, so text made only of spaces is accepted.
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            ToastUtils.showShort("请填写意见反馈");
            return;
        }

        //没有用户id时使用默认值
        String userId;
        // When no user id is stored, the fixed fallback is sent instead.
        if (TextUtils.isEmpty(SpUtils.get("USER_ID"))) {
            userId = "111";
        } else {
            userId = SpUtils.get("USER_ID");
        }
        ApiManager.getInstance().getApiService().sendFeedback(userId, contentEdit.getText().toString())
                .enqueue(new Callback<SKDApiModel<Boolean>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                        // A non-success status shows nothing and keeps the page open.
                        if (response.body().isSuccess()) {
                            ToastUtils.showShort("反馈成功！");
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
                        ToastUtils.showShort("反馈失败，请稍后再试");
                    }
                });
    }

    protected void setupTopBar() {
        setSecondTitle("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }
}
