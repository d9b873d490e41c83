/*
 * Lets the user view and edit their profile: initViews binds the form and calls loadUserInfo,
 * whose response fills the fields and seeds the sex, province, city and belongIndex fields, which
 * the pickers and toggle then update. The top-bar action runs submitUserInfo, which sends those
 * fields plus the edit-text contents and closes with RESULT_OK on success. A new avatar goes
 * through a chain of calls: tap, permission check, photo picker (request 21), onActivityResult,
 * square crop, handleCropResult, multipart upload. The upload's returned address lands in
 * avatarUrl for the next submit. The back key asks for confirmation before closing.
 */
package com.taltarel.shangkeduo.ui.me.child;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soundcloud.android.crop.Crop;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.util.BitmapUtils;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.util.LogUtils;
import com.taltarel.shangkeduo.util.PathUtils;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.SKDImageReponse;
import com.taltarel.shangkeduo.retrofit.bean.UserInfo;
import com.taltarel.shangkeduo.views.citypicker.CityPickerDialog;
import com.taltarel.shangkeduo.views.dialog.LoadingDialog;
import com.taltarel.shangkeduo.views.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.xutils.http.RequestParams;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @功能描述 : 编辑用户信息
 */
public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView avatarView;
    private EditText nameEdit;
    private ToggleButton sexToggle;
    private EditText phoneEdit;
    private EditText emailEdit;
    private TextView areaText;
    private RelativeLayout areaLayout;
    private EditText companyEdit;
    private EditText jobEdit;
    private TextView belongText;
    private RelativeLayout belongLayout;
    private EditText signEdit;
    private TextView signLengthText;

    /**
     * The index into this array is what submitUserInfo sends as belongIndex and what the server's
     * belong string is parsed into.
     */
    private String[] belongOptions = {"品牌商", "加盟商", "房产商", "其他"};

    /**
     * Mirrors the toggle: 1 when unchecked, 2 when checked.
     */
    private int sex = 1; //性别 1 或 2
    private String province;
    private String city;
    /**
     * Stays 0, the first option, unless the profile or the dialog sets it, so a fresh form submits
     * 0.
     */
    private int belongIndex;
    private UserInfo userInfo;
    private LoadingDialog loadingDialog;
    /**
     * Set only by a successful avatar upload; until then submitUserInfo sends its current value,
     * null at first.
     */
    private String avatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        hideProgress();
        setupTopBar();
        initViews();
    }

    protected void setupTopBar() {
        setTitle("编辑资料");
        setSecondTitle("发表", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserInfo();
            }
        });
    }

    private void initViews() {
        // One dialog is built here and shared by the profile submit and the avatar upload.
        loadingDialog = AppUtils.createLoadingDialog(this, R.string.hard_handle);

        avatarView = (SimpleDraweeView) findViewById(R.id.me_fragment_avatar);
        nameEdit = (EditText) findViewById(R.id.me_fragment_name);

        sexToggle = (ToggleButton) findViewById(R.id.toggle_btn_sex);
        // setChecked calls made while the profile loads also pass through this listener when they
        // change the state.
        sexToggle.setOnCheckedChangeListener(sexCheckedListener);

        phoneEdit = (EditText) findViewById(R.id.me_fragment_phone);
        emailEdit = (EditText) findViewById(R.id.me_fragment_email);
        areaText = (TextView) findViewById(R.id.tv_mMeArea_text);
        areaLayout = (RelativeLayout) findViewById(R.id.tv_mMeArea_layout);

        companyEdit = (EditText) findViewById(R.id.me_fragment_company);
        jobEdit = (EditText) findViewById(R.id.me_fragment_work);
        belongText = (TextView) findViewById(R.id.suoshufang_text);
        belongLayout = (RelativeLayout) findViewById(R.id.suoshufang_layout);
        signEdit = (EditText) findViewById(R.id.me_fragment_sign);
        signLengthText = (TextView) findViewById(R.id.me_fragment_sign_length);

        signEdit.addTextChangedListener(signTextWatcher);
        // Lets the signature box scroll its own text inside a scrolling parent.
        signEdit.setOnTouchListener(touchListener);
        avatarView.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        belongLayout.setOnClickListener(this);


        // Called last because its callback writes into every view bound above.
        loadUserInfo();
    }

    /**
     * 加载个人信息
     */
    private void loadUserInfo() {
        ApiManager.getInstance().getApiService().getUserInfo().enqueue(new Callback<SKDApiModel<UserInfo>>() {
            @Override
            public void onResponse(Call<SKDApiModel<UserInfo>> call, Response<SKDApiModel<UserInfo>> response) {
                // Only a success status fills the form; otherwise the fields stay as laid out.
                if (response.body().isSuccess()) {
                    userInfo = response.body().getData();

                    //显示个人信息
                    if (avatarUri != null) {
                        avatarView.setImageURI(avatarUri);
                    } else if (!TextUtils.isEmpty(userInfo.getImage())) {
                        FrescoUtils.loadImage(avatarView, response.body().getData().getImage(),
                                DisplayUtils.dip2px(100), DisplayUtils.dip2px(100));
                    }


                    if (!TextUtils.isEmpty(userInfo.getName())) {
                        nameEdit.setText(userInfo.getName());
                    }
                    // Sex values other than 1 or 2 leave the toggle unchanged and sex at its
                    // default of 1.
                    if (userInfo.getSex() == 1) {
                        sexToggle.setChecked(false);
                        sex = 1;
                    } else if (userInfo.getSex() == 2) {
                        sexToggle.setChecked(true);
                        sex = 2;
                    }
                    if (!TextUtils.isEmpty(userInfo.getMobile())) {
                        phoneEdit.setText(userInfo.getMobile());
                    }
                    if (!TextUtils.isEmpty(userInfo.getEmail())) {
                        emailEdit.setText(userInfo.getEmail());
                    }
                    // The area is shown only when both parts exist, joined with no separator;
                    // otherwise province and city stay null and are sent as null.
                    if (!TextUtils.isEmpty(userInfo.getProvince()) && !TextUtils.isEmpty(userInfo.getCity())) {
                        areaText.setText(userInfo.getProvince() + userInfo.getCity());
                        province = userInfo.getProvince();
                        city = userInfo.getCity();
                    }
                    if (!TextUtils.isEmpty(userInfo.getCompany())) {
                        companyEdit.setText(userInfo.getCompany());
                    }
                    if (!TextUtils.isEmpty(userInfo.getJob())) {
                        jobEdit.setText(userInfo.getJob());
                    }

                    if (!TextUtils.isEmpty(userInfo.getBelong())) {
                        // The belong value is a digit string indexing belongOptions, e.g. "2"
                        // shows the third entry and sets belongIndex to 2.
                        int i = Integer.parseInt(userInfo.getBelong());
                        belongText.setText(belongOptions[i]);
                        belongIndex = i;
                    }


                    if (!TextUtils.isEmpty(userInfo.getAutograph())) {
                        signEdit.setText(userInfo.getAutograph());
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<UserInfo>> call, Throwable t) {
                ToastUtils.showShort("个人信息加载失败，请稍后再试");
            }
        });
    }

    /**
     * 提交个人信息
     */
    private void submitUserInfo() {
        // The check uses trimmed text, but the untrimmed name is what is sent; no other field is
        // required.
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            ToastUtils.showShort("请填写姓名！");
            return;
        }

        AppUtils.hideKeyboard(this);
        loadingDialog.show();
        // The phone field is shown but is not among the values sent.
        ApiManager.getInstance().getApiService().updateUserInfo(nameEdit.getText().toString(),
                avatarUrl,
                sex,
                emailEdit.getText().toString(),
                province,
                city,
                companyEdit.getText().toString(),
                jobEdit.getText().toString(),
                belongIndex,
                signEdit.getText().toString())
                .enqueue(new Callback<SKDApiModel<Boolean>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                        loadingDialog.dismiss();
                        if (response.body().isSuccess()) {
                            ToastUtils.showShort("资料保存成功");
                            // Returns the launching intent with RESULT_OK so the caller can tell
                            // the profile changed.
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            // A non-success status keeps the page open and shows the server's
                            // message.
                            ToastUtils.showShort(response.body().getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
                        loadingDialog.dismiss();
                        ToastUtils.showShort("资料保存失败，请稍后再试");
                    }
                });
    }

    /**
     * Holds the cropped image so a later profile load shows it instead of the server image.
     */
    private Uri avatarUri;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mMeArea_layout:
                showCityPicker();
                break;
            case R.id.suoshufang_layout:
                showBelongDialog();
                break;
            case R.id.me_fragment_avatar:
                //申请权限
                if (checkStoragePermissions()) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(this);

                    // One photo, with a camera entry; 21 is the request code matched in
                    // onActivityResult.
                    intent.setPhotoCount(1);
                    intent.setShowCamera(true);
                    startActivityForResult(intent, 21);
                }
                break;
        }
    }

    /**
     * 显示所属方对话框
     */
    private void showBelongDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("所属方选择:");
        // -1 preselects nothing, even when belongIndex is already set; which is the chosen index
        // in belongOptions.
        builder.setSingleChoiceItems(belongOptions, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("所属方：" + belongOptions[which]);
                belongText.setText(belongOptions[which]);
                belongIndex = which;
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 修改地区
     */
    private void showCityPicker() {
        CityPickerDialog dialog = new CityPickerDialog(this);
        dialog.setOnCitySelectedListener(new CityPickerDialog.OnCitySelectedListener() {
            @Override
            public void onCitySelected(String province, String city) {
                ToastUtils.showShort("修改地区成功");
                areaText.setText(province + city);

                // Qualified because the listener's parameters shadow the fields of the same names.
                EditUserInfoActivity.this.province = province;
                EditUserInfoActivity.this.city = city;
            }
        });
        dialog.show();
    }

    /**
     * 签名修改的文本改变的监听
     */
    TextWatcher signTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the current length over 100, e.g. 37 characters give "37/100".
            signLengthText.setText(signEdit.getText().length() + "/100");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 解决父布局和edittext滑动冲突的触摸监听
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // While a finger is down the parent may not intercept, so drags scroll the text box
            // rather than the page.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // The mask drops the pointer-index bits so ACTION_UP matches in multi-touch events
            // too.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // Hands scrolling back to the parent once the finger lifts.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false lets the text box still handle the touch itself.
            return false;
        }
    };

    /**
     * 性别切换
     */
    CompoundButton.OnCheckedChangeListener sexCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.toggle_btn_sex) {
                if (!isChecked) {
                    sex = 1;
                } else {
                    sex = 2;
                }
            }
        }
    };

    private void cropImage(String path) {
        Uri source = Uri.fromFile(new File(path));
        final String dir = PathUtils.getAvatarTmpPath();
        // A timestamped name gives each crop its own file.
        final String name = System.currentTimeMillis() + ".png";
        Uri destination = Uri.fromFile(new File(dir + name));
        // The crop result comes back to onActivityResult under Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            avatarUri = resultUri;
            // The cropped image is shown at once, before the upload finishes.
            avatarView.setImageURI(resultUri);

            //压缩
            Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeFile(resultUri.getPath()), 400, 400, true);
            // Scales the crop to 400x400 and saves it as headimage.png; the upload below reads
            // that name from the avatar directory.
            BitmapUtils.saveBitmap(bitmap, "headimage.png");

            //上传
            loadingDialog.show();
            final String uploadUrl = "http://files.example:8080/upload/uploadFile";
            final RequestParams params = new RequestParams(uploadUrl);
            // xUtils takes this timeout in milliseconds, so 100000 is 100 seconds.
            params.setConnectTimeout(100000);
            params.setMultipart(true);
            params.addBodyParameter("user", SpUtils.get("USER_ID"));
            params.addBodyParameter("type", "0");
            params.addBodyParameter("authority", "api.example:8080");
            params.addBodyParameter("domain", "api.example");
            params.addBodyParameter("itype", "api.example");
            File imageFile = new File(PathUtils.getAvatarDir() + "headimage.png");
            params.addBodyParameter("image", imageFile);
            // onFinished runs after success, error or cancel, so the dialog closes in every
            // outcome.
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    SKDImageReponse imageReponse = JSON.parseObject(result, SKDImageReponse.class);
                    if (imageReponse.isSuccess()) {
                        loadingDialog.dismiss();
                        ToastUtils.showShort("头像上传成功");
                        // Keeps the first returned address; submitUserInfo sends it as the new
                        // avatar.
                        avatarUrl = imageReponse.getData().get(0);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    loadingDialog.dismiss();
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                    loadingDialog.dismiss();
                }

                @Override
                public void onFinished() {
                    loadingDialog.dismiss();
                }
            });
        } else if (resultCode == Crop.RESULT_ERROR) {
            //裁剪出错
            LogUtils.e(Crop.getError(result).getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK or a crop error, such as a cancelled pick or crop, is
        // dropped here.
        if (resultCode == RESULT_OK || resultCode == Crop.RESULT_ERROR) {
            switch (requestCode) {
                // Sends the first path in the picker's selection list on to the cropper.
                case 21:
                    ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (photos != null && !photos.isEmpty()) {
                        cropImage(photos.get(0));
                    }
                    break;
                case Crop.REQUEST_CROP:
                    //裁剪结果
                    handleCropResult(resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 申请运行时权限
     */
    private boolean checkStoragePermissions() {
        // Gathers each of the three permissions not yet granted and requests them together with
        // code 100; returns true only when none were missing.
        boolean result = true;
        List<String> list = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        if (list.size() > 0) {
            result = false;
            ActivityCompat.requestPermissions(this, list.toArray(new String[0]), 100);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press asks; repeats from a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showQuitDialog();
            // 由确认框决定是否退出
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showQuitDialog() {
        final MessageDialog quitDialog = new MessageDialog(this);
        quitDialog.setMessageRes(R.string.sure_to_quit);
        // The first listener closes the dialog and the page; the second only closes the dialog.
        quitDialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitDialog.dismiss();
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitDialog.dismiss();
            }
        });
        quitDialog.show();
    }
}
