/*
 * Builds the profile tab: avatar and name, a grid of server-defined modules, and rows leading to
 * the user's store, authorization page, followed items, card payment, settings and feedback. The
 * profile and the module grid both draw what LitePal has cached first, then a request replaces the
 * cache and redraws. Most entries check SKDApp.isLoggedIn() and, when logged out, start
 * LoginActivity for a result with REQUEST_CODE. When login or the profile editor returns
 * RESULT_OK, onActivityResult refetches the user info. The store and authorization rows first ask
 * the server whether the user has a store, then either fetch store details or offer to publish
 * one.
 */
package com.taltarel.shangkeduo.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.UserModuleAdapter;
import com.taltarel.shangkeduo.app.SKDApp;
import com.taltarel.shangkeduo.util.DebouncedClickListener;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.base.BaseFragment;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.StoreInfo;
import com.taltarel.shangkeduo.retrofit.bean.UserModuleList;
import com.taltarel.shangkeduo.retrofit.bean.UserShortInfo;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessPublicActivity;
import com.taltarel.shangkeduo.ui.me.child.EditUserInfoActivity;
import com.taltarel.shangkeduo.ui.me.child.FeedbackActivity;
import com.taltarel.shangkeduo.ui.me.child.MyAttentionActivity;
import com.taltarel.shangkeduo.ui.me.child.SettingActivity;
import com.taltarel.shangkeduo.views.dialog.MessageDialog;
import com.taltarel.shangkeduo.views.webview.WebViewActivity;
import com.taltarel.shangkeduo.views.widgets.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeFragment extends BaseFragment implements View.OnClickListener{
    private Context mContext;

    private Toolbar toolbar;
    private SimpleDraweeView avatarView;
    private TextView nameView;

    private NoScrollGridView moduleGrid;

    //我的店铺
    private RelativeLayout shopLayout;
    //我的授权书
    private RelativeLayout bookLayout;
    //我的关注
    private RelativeLayout attentionLayout;
    //卡刷支付
    private RelativeLayout payLayout;
    //设置
    private RelativeLayout settingLayout;
    //反馈
    private RelativeLayout feedbackLayout;


    /**
     * Request code shared by the login and profile-edit screens; onActivityResult reloads user
     * info only for this code.
     */
    private static int REQUEST_CODE = 100;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an Activity; the stored context
        // builds intents, adapters and dialogs.
        mContext = (Activity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress indicator is hidden only by the module request's callbacks, on success or
        // failure, and not by the user info request.
        showProgress();

        // Must run first, because every later step writes to the views it looks up.
        initViews();

        // For a logged-out user no cached profile is drawn and no profile request is sent; modules
        // load either way.
        if(SKDApp.isLoggedIn()){
            showUserInfo();
            loadUserInfo();
        }
        showUserModules();
        loadUserModules();

        setupToolbar();
    }

    private void initViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.tool_bar);
        avatarView = (SimpleDraweeView) getView().findViewById(R.id.me_fragment_avatar);
        nameView = (TextView) getView().findViewById(R.id.me_fragment_name);
        moduleGrid = (NoScrollGridView) getView().findViewById(R.id.userModule_grid);
        shopLayout = (RelativeLayout) getView().findViewById(R.id.shop_layout);
        bookLayout = (RelativeLayout) getView().findViewById(R.id.book_layout);
        attentionLayout = (RelativeLayout) getView().findViewById(R.id.me_attention_layout);
        payLayout = (RelativeLayout) getView().findViewById(R.id.me_fragment_pay_layout);
        settingLayout = (RelativeLayout) getView().findViewById(R.id.me_fragment_setting_layout);
        feedbackLayout = (RelativeLayout) getView().findViewById(R.id.me_fragment_feedback_layout);

        // These five views go through the switch in onClick. The store and authorization rows,
        // whose taps start network requests, use DebouncedClickListener instead.
        attentionLayout.setOnClickListener(this);
        payLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        shopLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                openMyStore();
            }
        });

        bookLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                openAuthorization();
            }
        });
    }

    private void loadUserModules() {
        ApiManager.getInstance().getApiService().getUserModuleList().enqueue(new Callback<SKDApiModel<List<UserModuleList>>>() {
            @Override
            public void onResponse(Call<SKDApiModel<List<UserModuleList>>> call, Response<SKDApiModel<List<UserModuleList>>> response) {
                // On success every cached module is deleted and replaced with the returned list,
                // then the grid is rebuilt from the cache; an unsuccessful body keeps the old
                // modules.
                if(response.body().isSuccess()){
                    DataSupport.deleteAll(UserModuleList.class);
                    DataSupport.saveAll(response.body().getData());

                    showUserModules();
                }
                // Runs for successful and unsuccessful bodies alike, so the indicator shown in
                // onActivityCreated always closes once the server answers.
                hideProgress();
            }

            @Override
            public void onFailure(Call<SKDApiModel<List<UserModuleList>>> call, Throwable t) {
                hideProgress();
            }
        });
    }

    private void showUserModules() {
        // The grid is set up only when the cache holds modules; with none, no adapter or click
        // listener is set.
        final List<UserModuleList> userModules = DataSupport.findAll(UserModuleList.class);
        if(userModules!=null&&userModules.size()>0){
            ArrayList<String> texts = new ArrayList<>();
            ArrayList<String> images = new ArrayList<>();

            // Names and images are collected in cache order into two parallel lists, so grid
            // position i matches userModules.get(i) in the click handler.
            for(UserModuleList m : userModules){
                texts.add(m.getName());
            }

            for(UserModuleList m : userModules){
                images.add(m.getImage());
            }

            moduleGrid.setAdapter(new UserModuleAdapter(mContext,texts,images));

            moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UserModuleList module = userModules.get(position);
                    // A logged-in tap opens the module's URL titled with its name, and a module
                    // with an empty URL does nothing; a logged-out tap goes to login.
                    if(SKDApp.isLoggedIn()){
                        if(!TextUtils.isEmpty(module.getUrl())){
                            WebViewActivity.start(mContext,module.getUrl(), module.getName());
                        }
                    }else{
                        startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
                    }
                }
            });
        }
    }

    private void loadUserInfo() {
        ApiManager.getInstance().getApiService().getUserShortInfo()
                .enqueue(new Callback<SKDApiModel<UserShortInfo>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<UserShortInfo>> call, Response<SKDApiModel<UserShortInfo>> response) {
                        if(response.body().isSuccess()){
                            // All cached profiles are removed before the new one is saved, so
                            // findFirst in showUserInfo reads the fresh record.
                            DataSupport.deleteAll(UserShortInfo.class);

                            UserShortInfo userInfo = response.body().getData();
                            userInfo.save();

                            showUserInfo();
                        }
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<UserShortInfo>> call, Throwable t) {

                    }
                });
    }

    private void showUserInfo() {
        // Draws nothing when logged out or when no profile is cached. The avatar is requested at
        // 100 dp square and skipped when its URL is empty, while the name is set from whatever the
        // record holds.
        if(SKDApp.isLoggedIn()){
            UserShortInfo userInfo = DataSupport.findFirst(UserShortInfo.class);
            if(userInfo!=null){
                if(!TextUtils.isEmpty(userInfo.getImage())){
                    FrescoUtils.loadImage(avatarView, userInfo.getImage(),
                            DisplayUtils.dip2px(100),DisplayUtils.dip2px(100));
                }
                nameView.setText(userInfo.getName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Feedback opens for anyone. The avatar, followed items, card payment and settings need
        // login and otherwise start LoginActivity for a result. The avatar also opens the profile
        // editor for a result, so a RESULT_OK from it reloads the user info.
        switch(v.getId()){
            case R.id.me_fragment_avatar:
                if(SKDApp.isLoggedIn()){
                    startActivityForResult(new Intent(mContext,EditUserInfoActivity.class), REQUEST_CODE);
                }else{
                    startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
                }
                break;
            case R.id.me_attention_layout:
                if(SKDApp.isLoggedIn()){
                    startActivity(new Intent(mContext, MyAttentionActivity.class));
                }else{
                    startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
                }
                break;
            case R.id.me_fragment_pay_layout:
                if(SKDApp.isLoggedIn()){
                    WebViewActivity.start(mContext,"https://cardpay.example:8080/cardpay","刷卡支付");
                }else{
                    startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
                }
                break;
            case R.id.me_fragment_setting_layout:
                if(SKDApp.isLoggedIn()){
                    startActivity(new Intent(mContext, SettingActivity.class));
                }else{
                    startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
                }
                break;
            case R.id.me_fragment_feedback_layout:
                startActivity(new Intent(mContext, FeedbackActivity.class));
                break;
        }

    }

    /**
     * Chains two requests: hasStore decides the path, then getStoreInfo supplies the store id that
     * opens BusinessDetailActivity with type 1. Without a store, a MessageDialog offers to open
     * BusinessPublicActivity, and its second button only dismisses. A network failure in either
     * request shows the same toast, and an unsuccessful getStoreInfo body does nothing.
     */
    private void openMyStore() {
        if(SKDApp.isLoggedIn()){
            ApiManager.getInstance().getApiService().hasStore().enqueue(new Callback<SKDApiModel<Boolean>>() {
                @Override
                public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                    if(response.body().isSuccess()){
                        if(response.body().getData()){//返回true为有店铺
                            ApiManager.getInstance().getApiService().getStoreInfo().enqueue(new Callback<SKDApiModel<StoreInfo>>() {
                                @Override
                                public void onResponse(Call<SKDApiModel<StoreInfo>> call, Response<SKDApiModel<StoreInfo>> response) {
                                    if(response.body().isSuccess()){
                                        Intent intent = new Intent(mContext, BusinessDetailActivity.class);
                                        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID,response.body().getData().getStoreid());
                                        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME, "商铺");
                                        intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, 1);
                                        mContext.startActivity(intent);
                                    }
                                }

                                @Override
                                public void onFailure(Call<SKDApiModel<StoreInfo>> call, Throwable t) {
                                    ToastUtils.showShort("获取店铺信息失败，请稍后再试");
                                }
                            });
                        }else{//返回fasle为无店铺
                            // Both dialog buttons dismiss it first; only the first then opens the
                            // publishing screen.
                            final MessageDialog dialog = new MessageDialog(mContext);
                            dialog.setMessage("您还没有店铺,是否发布店铺");
                            dialog.setButtonListeners(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    mContext.startActivity(new Intent(mContext, BusinessPublicActivity.class));

                                }
                            },new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });
                            dialog.show();
                        }
                    }else if( response.body().getCode()==300 ){
                        ToastUtils.showShort(response.body().getMessage());
                    }
                }

                @Override
                public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
                    ToastUtils.showShort("获取店铺信息失败，请稍后再试");
                }
            });
        }else{
            startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
        }
    }

    /**
     * Uses the same hasStore check, no-store dialog and failure toasts as openMyStore. When a
     * store exists, its getAuthid() value is passed to WebViewActivity.start as the page address,
     * with a fixed title.
     */
    private void openAuthorization() {
        if(SKDApp.isLoggedIn()){
            ApiManager.getInstance().getApiService().hasStore().enqueue(new Callback<SKDApiModel<Boolean>>() {
                @Override
                public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                    if(response.body().isSuccess()){
                        if(response.body().getData()){//返回true为有店铺
                            ApiManager.getInstance().getApiService().getStoreInfo().enqueue(new Callback<SKDApiModel<StoreInfo>>() {
                                @Override
                                public void onResponse(Call<SKDApiModel<StoreInfo>> call, Response<SKDApiModel<StoreInfo>> response) {
                                    if(response.body().isSuccess()){
                                        WebViewActivity.start(mContext,response.body().getData().getAuthid(),"授权书");
                                    }
                                }

                                @Override
                                public void onFailure(Call<SKDApiModel<StoreInfo>> call, Throwable t) {
                                    ToastUtils.showShort("获取店铺信息失败，请稍后再试");
                                }
                            });
                        }else{//返回fasle为无店铺
                            final MessageDialog dialog = new MessageDialog(mContext);
                            dialog.setMessage("您还没有店铺,是否发布店铺");
                            dialog.setButtonListeners(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    mContext.startActivity(new Intent(mContext, BusinessPublicActivity.class));

                                }
                            },new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });
                            dialog.show();
                        }
                    }else if( response.body().getCode()==300 ){
                        ToastUtils.showShort(response.body().getMessage());
                    }
                }

                @Override
                public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
                    ToastUtils.showShort("获取店铺信息失败，请稍后再试");
                }
            });
        }else{
            startActivityForResult(new Intent(mContext, LoginActivity.class), REQUEST_CODE);
        }
    }

    /**
     * Installs the fragment's toolbar as the host's support action bar, so the host must be an
     * AppCompatActivity, then hides the action bar title and up arrow and clears the toolbar's own
     * title. setHasOptionsMenu(true) lets this fragment take part in the options menu.
     */
    protected void setupToolbar(){

        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setTitle("");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for REQUEST_CODE, from login or the profile editor, refetches the
        // profile; the module grid is not reloaded.
        if(resultCode==Activity.RESULT_OK){
            if(requestCode==REQUEST_CODE){
                loadUserInfo();
            }
        }
    }
}
