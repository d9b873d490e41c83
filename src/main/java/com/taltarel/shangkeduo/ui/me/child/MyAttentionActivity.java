/*
 * Shows the user's followed items. The progress view stays up from onCreate until the list request
 * answers. A non-empty result hides the empty view and fills the RecyclerView through a
 * CommonAdapter. An empty result shows the empty view instead. Tapping an item opens
 * AgencyDetailActivity with that item's id.
 */
package com.taltarel.shangkeduo.ui.me.child;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.CommonAdapter;
import com.taltarel.shangkeduo.adapter.ViewHolder;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.ConcernList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.ui.agency.child.AgencyDetailActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @功能描述 : 我的关注页面
 */
public class MyAttentionActivity extends BaseActivity {
    private LinearLayout emptyView;
    private RecyclerView attentionList;

    private CommonAdapter<ConcernList> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attention);
        setTitle("我的关注");
        // Stays visible until the list request answers either way.
        showProgress();
        initViews();
        loadAttentionList();
    }

    private void initViews() {
        emptyView = (LinearLayout) findViewById(R.id.load_no_data);
        attentionList = (RecyclerView) findViewById(R.id.recyclerView);
        attentionList.setItemAnimator(new DefaultItemAnimator());
        // A vertical linear list with the default add and remove animations.
        attentionList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * 加载关注列表
     */
    private void loadAttentionList() {
        ApiManager.getInstance().getApiService().getConcernList()
                .enqueue(new Callback<SKDApiModel<List<ConcernList>>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<List<ConcernList>>> call, Response<SKDApiModel<List<ConcernList>>> response) {
                        if (response.body().isSuccess()) {
                            // One or more items show the list; zero items show the empty view; a
                            // non-success status changes neither view.
                            if (response.body().getData().size() >= 1) {
                                emptyView.setVisibility(View.GONE);
                                attentionList.setVisibility(View.VISIBLE);

                                showAttentionList(response.body().getData());
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                attentionList.setVisibility(View.GONE);
                            }
                        }
                        // Hidden after any response, successful or not.
                        hideProgress();
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<List<ConcernList>>> call, Throwable t) {
                        hideProgress();
                    }
                });
    }

    /**
     * 展示关注列表
     */
    private void showAttentionList(List<ConcernList> data) {
        // A new adapter is built from each loaded list; convert binds one item's image, name and
        // address.
        adapter = new CommonAdapter<ConcernList>(this, R.layout.item_attention_list, data) {
            @Override
            protected void convert(ViewHolder holder, ConcernList concernList) {
                FrescoUtils.loadImage(holder.getView(R.id.image),
                        concernList.getImage() + "/100/100", DisplayUtils.dip2px(100), DisplayUtils.dip2px(100));
                holder.getTextView(R.id.item_name).setText(concernList.getName());
                holder.getTextView(R.id.item_address).setText(concernList.getAddr());
            }
        };
        attentionList.setAdapter(adapter);
        adapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MyAttentionActivity.this, AgencyDetailActivity.class);
                // Reads the tapped item from the adapter, which is assigned before any click can
                // arrive, and passes its id under EXTRA_AGENCY_ID.
                intent.putExtra(AgencyDetailActivity.EXTRA_AGENCY_ID, adapter.getItem(position).getId());
                startActivity(intent);
            }
        });
    }
}
