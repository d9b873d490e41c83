/*
 * Shows business categories as tabs, one BusinessChildFragment per cached MarkList row, paged in a
 * ViewPager linked to a TabLayout. On activity creation it looks up its views, draws tabs at once
 * from the LitePal cache, then asks the server for the current list, replaces the cache with it
 * and draws the tabs again. The toolbar opens search, and its publish button sends logged-out
 * users to login. For logged-in users, the publish button first asks the server whether they
 * already have a store before opening the publish screen.
 */
package com.taltarel.shangkeduo.ui.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.TabPagerAdapter;
import com.taltarel.shangkeduo.app.SKDApp;
import com.taltarel.shangkeduo.base.BaseFragment;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.ui.baseui.LoginActivity;
import com.taltarel.shangkeduo.ui.baseui.SearchActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessChildFragment;
import com.taltarel.shangkeduo.ui.business.child.BusinessPublicActivity;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.retrofit.ApiManager;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusinessListFragment extends BaseFragment {


    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;
    private List tabTitles;
    private TabPagerAdapter adapter;
    private Toolbar toolbar;
    private LinearLayout searchLayout;
    private ImageView publishButton;
    private TextView locationText;

    /**
     * Set in onAttach and used by the click listeners and network callbacks to start activities.
     * The cast there throws if the host is not an Activity.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_business2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress indicator spans only the synchronous view lookups, not the network load
        // started below.
        showProgress();

        tabLayout = (TabLayout) getView().findViewById(R.id.tabLayout);
        viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        toolbar = (Toolbar) getView().findViewById(R.id.tool_bar);
        searchLayout = (LinearLayout) getView().findViewById(R.id.business_search);
        publishButton = (ImageView) getView().findViewById(R.id.business_public);
        locationText = (TextView) getView().findViewById(R.id.business_location);

        hideProgress();

        // Draws whatever a previous run cached, so tabs appear before the reply arrives. With an
        // empty cache, for example on first launch, nothing is drawn here.
        showTabs();   //显示标签
        // Only enqueues the request; its callback redraws the tabs after refreshing the cache.
        loadMarks();  //获取标签列表

        // Must run after the view lookups above, because it uses toolbar, searchLayout and
        // publishButton.
        setupActionBar();
    }


    /**
     * Installs the fragment's toolbar as the activity's action bar with no title or up arrow, then
     * wires the search and publish clicks.
     */
    protected void setupActionBar() {

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();


        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setTitle("");

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(mContext, 0);
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users go to LoginActivity with no network call. Logged-in users ask
                // the server whether they have already published a store.
                if (SKDApp.isLoggedIn()) {
                    ApiManager.getInstance().getApiService().hasPublishedStore().enqueue(new Callback<SKDApiModel<Boolean>>() {
                        @Override
                        public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                            if (response.body().isSuccess()) {
                                // False data means no store yet, so the publish screen opens. True
                                // shows a toast instead.
                                if (!response.body().getData()) {
                                    Intent intent = new Intent(mContext, BusinessPublicActivity.class);
                                    mContext.startActivity(intent);
                                } else {
                                    ToastUtils.showShort("您已经发布过店铺了");
                                }
                            } else if (response.body().getCode() == 300) {
                                ToastUtils.showShort(response.body().getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {
                            ToastUtils.showShort("获取店铺信息失败，请稍后再试");
                        }
                    });

                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

    }


    /**
     * Replaces the cached tab list with the server's list and redraws. On failure, or when the
     * data is null, the cache and the tabs stay as they were.
     */
    private void loadMarks() {

        ApiManager.getInstance().getApiService().getMarkList().enqueue(new Callback<SKDApiModel<List<MarkList>>>() {
            @Override
            public void onResponse(Call<SKDApiModel<List<MarkList>>> call, Response<SKDApiModel<List<MarkList>>> response) {
                if (response.body().isSuccess()) {
                    if (response.body().getData() != null) {

                        List<MarkList> data = response.body().getData();
                        // Deleting before saving makes the cache match the reply exactly, so
                        // categories dropped on the server disappear. An empty reply clears the
                        // cache, and showTabs then draws nothing, leaving the previous adapter in
                        // place.
                        DataSupport.deleteAll(MarkList.class);
                        DataSupport.saveAll(data);
                        // A tab switched away meanwhile has no child fragments to show; the
                        // cache is drawn when the tab comes back.
                        if (isAdded()) {
                            showTabs();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<List<MarkList>>> call, Throwable t) {

            }
        });
    }

    /**
     * Rebuilds titles, fragments and a new adapter from the cache on every call. Index i pairs the
     * title and the fragment of the same row. An empty cache leaves the pager untouched.
     */
    private void showTabs() {

        List<MarkList> list = DataSupport.findAll(MarkList.class);
        if (list != null && list.size() > 0) {

            tabTitles = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                tabTitles.add(list.get(i).getName());
            }

            fragments = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                fragments.add(BusinessChildFragment.newInstance(list.get(i).getMarkListId()));
            }

            adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, tabTitles);
            viewPager.setAdapter(adapter);
            // Keeps up to three pages on each side of the current one alive instead of the default
            // one.
            viewPager.setOffscreenPageLimit(3);
            // The tabs take their titles from the adapter just set, so this must follow
            // setAdapter.
            tabLayout.setupWithViewPager(viewPager);    // 将TabLayout和ViewPager关联起来
            adapter.notifyDataSetChanged();
        }
    }
}
