/*
 * Searches either stores or programs by keyword and lists the matches, choosing which by the int
 * passed to start() and read in onCreate. The search button and the keyboard search action both
 * hide the keyboard and, when the trimmed query is not empty, call search(), which sends one
 * request and handles the reply asynchronously. On success, a total below 1 shows the empty-state
 * layout. Otherwise a new adapter with the returned rows replaces the list and the list becomes
 * visible. Tapping a store opens BusinessDetailActivity, and tapping a program opens
 * AgencyDetailActivity.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.CommonAdapter;
import com.taltarel.shangkeduo.adapter.ViewHolder;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.ProgramList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiPageModel;
import com.taltarel.shangkeduo.retrofit.bean.StoreList;
import com.taltarel.shangkeduo.ui.agency.child.AgencyDetailActivity;
import com.taltarel.shangkeduo.ui.business.child.BusinessDetailActivity;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.StatusBarUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.util.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity{

    private Toolbar toolbar;

    private LinearLayout noDataLayout;

    private EditText searchEdit;

    private ImageView searchButton;

    private RecyclerView recyclerView;

    /**
     * These are kept as fields so the click listener can read the tapped item by position. Each
     * successful search builds a fresh adapter.
     */
    private CommonAdapter<StoreList> storeAdapter;

    private CommonAdapter<ProgramList> programAdapter;

    /**
     * The extra key written by start() and read in onCreate.
     */
    private static String TYPE="TYPE";

    private int searchType;

    /**
     * searchType is 0 for stores or 1 for programs; any other value makes search() do nothing.
     */
    public static void start(Context context, int searchType){
        Intent intent= new Intent(context,SearchActivity.class);
        intent.putExtra(TYPE,searchType);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Read once at creation. A missing extra gives 0, the store search.
        searchType=getIntent().getIntExtra(TYPE,0);
        StatusBarUtils.setStatusBarColor(this, ResourceUtils.getColor(R.color.colorPrimary), 0);
        initToolbar();
        initViews();

    }

    private void initViews() {
    noDataLayout= (LinearLayout) findViewById(R.id.load_no_data);
        searchEdit= (EditText) findViewById(R.id.search_edit);
        searchButton= (ImageView) findViewById(R.id.search_btn);
        recyclerView= (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(SearchActivity.this);
                // Whitespace-only input counts as empty, so no request is sent and a toast asks
                // for input.
                if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                    search();
                }else{
                    ToastUtils.showShort("请输入搜索内容");
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Other actions, and an empty query,
                // return false so the default editor handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    AppUtils.hideKeyboard(SearchActivity.this);
                    if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                        search();
                        return true;
                    }else{
                        ToastUtils.showShort("请输入搜索内容");
                    }
                }
                return  false;
            }
        });
    }

    private void search() {
        // 0: stores, 1: programs
        if (searchType==0){
            // The query is sent trimmed, matching the emptiness check made before search() was
            // called.
            ApiManager.getInstance().getApiService().searchStores(0,1,1000,
                    searchEdit.getText().toString().trim()).enqueue(new Callback<SKDApiPageModel<StoreList>>() {
                @Override
                public void onResponse(Call<SKDApiPageModel<StoreList>> call, Response<SKDApiPageModel<StoreList>> response) {
                    if (response.body().isSuccess()){
                     // Total alone decides which view is shown; the rows list is not inspected
                     // here. An unsuccessful body changes nothing on screen.
                     if (response.body().getData().getTotal()<1){
                         noDataLayout.setVisibility(View.VISIBLE);
                         recyclerView.setVisibility(View.GONE);
                     }else{
                         noDataLayout.setVisibility(View.GONE);
                         recyclerView.setVisibility(View.VISIBLE);
                         // A new adapter is built for each search, so the previous results are
                         // replaced rather than added to.
                         showStores(response.body().getData().getRows());
                     }
                    }
                }

                // A failed search leaves the previous result and visibility unchanged.
                @Override
                public void onFailure(Call<SKDApiPageModel<StoreList>> call, Throwable t) {
                    ToastUtils.showShort("搜索失败，请稍后再试");
                }
            });

        }else if (searchType==1){
            ApiManager.getInstance().getApiService().searchPrograms(1,1000,
                    searchEdit.getText().toString().trim()).enqueue(new Callback<SKDApiPageModel<ProgramList>>() {
                @Override
                public void onResponse(Call<SKDApiPageModel<ProgramList>> call, Response<SKDApiPageModel<ProgramList>> response) {
                    if (response.body().isSuccess()){
                        if (response.body().getData().getTotal()<1){
                            noDataLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }else{
                            noDataLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            showPrograms(response.body().getData().getRows());
                        }
                    }
                }

                @Override
                public void onFailure(Call<SKDApiPageModel<ProgramList>> call, Throwable t) {
                    ToastUtils.showShort("搜索失败，请稍后再试");
                }
            });

        }



    }

    private void showStores(List<StoreList> rows) {
        storeAdapter= new CommonAdapter<StoreList>(this,R.layout.item_search,rows) {
            @Override
            protected void convert(ViewHolder holder, StoreList bean) {
                // The image is requested at 100 dp square, converted to pixels for the current
                // screen.
                FrescoUtils.loadImage(holder.getView(R.id.image),bean.getImage(),
                        DisplayUtils.dip2px(100),DisplayUtils.dip2px(100));
                holder.getTextView(R.id.name).setText(bean.getName());
            }
        };
        recyclerView.setAdapter(storeAdapter);

        storeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent= new Intent(SearchActivity.this, BusinessDetailActivity.class);
                // The item is read back from the adapter by position, so the id and name come from
                // the same list the row was bound from.
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID,storeAdapter.getItem(position).getStoreListId());
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME,storeAdapter.getItem(position).getName());
                // Every store opened from search passes the same type value, 0.
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE,0);
                startActivity(intent);
            }
        });

    }

    private void showPrograms(List<ProgramList> rows) {
        programAdapter= new CommonAdapter<ProgramList>(this,R.layout.item_search,rows) {
            @Override
            protected void convert(ViewHolder holder, ProgramList bean) {
                // Program image URLs get "/100/100" appended, while store images use their URL
                // unchanged.
                FrescoUtils.loadImage(holder.getView(R.id.image),
                        bean.getImage()+"/100/100",
                        DisplayUtils.dip2px(100),DisplayUtils.dip2px(100));
                // Program rows are labelled with the company name.
                holder.getTextView(R.id.name).setText(bean.getCompanyname());
            }
        };
        recyclerView.setAdapter(programAdapter);
        programAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent= new Intent(SearchActivity.this, AgencyDetailActivity.class);
                // Only the program id is passed; no name or type goes with it.
                intent.putExtra(AgencyDetailActivity.EXTRA_AGENCY_ID,programAdapter.getItem(position).getProgramListId());
                startActivity(intent);
            }
        });
    }
    /**
     * Hides the default title and the up arrow. The cancel view closes the screen instead.
     */
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);//将toolbar替代Actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);//隐藏标题栏
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setTitle("");//toolBar标题
        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             finish();
            }
        });
    }
}
