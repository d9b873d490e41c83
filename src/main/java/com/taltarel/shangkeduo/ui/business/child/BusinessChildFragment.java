/*
 * Shows one store category as a three-column grid of stores under an auto-scrolling ad banner.
 * Both the grid and the banner draw what the LitePal cache holds first, then replace it from the
 * server. The store type arrives through the fragment arguments and filters both the cached rows
 * and the server query. In onActivityCreated the banner header is built and added to the recycler
 * view, cached ads are shown, and loadAds refetches the ads and calls showBanner again.
 * StoreListLoader fetches store pages synchronously, rewrites the cache for that type and reports
 * the total, and tapping a store opens its detail screen.
 */
package com.taltarel.shangkeduo.ui.business.child;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.b.a.g;
import com.b.a.h;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kevin.wraprecyclerview.WrapRecyclerView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.CommonAdapter;
import com.taltarel.shangkeduo.adapter.ListLoader;
import com.taltarel.shangkeduo.adapter.RecyclerAdapter;
import com.taltarel.shangkeduo.adapter.ViewHolder;
import com.taltarel.shangkeduo.base.BaseFragment;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.AdList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiPageModel;
import com.taltarel.shangkeduo.retrofit.bean.StoreList;
import com.taltarel.shangkeduo.views.decoration.GridSpacingDecoration;
import com.taltarel.shangkeduo.views.refresh.RefreshHeaderSetup;
import com.taltarel.shangkeduo.views.transform.ZoomPageTransformer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusinessChildFragment extends BaseFragment{
    private Context mContext;

    /**
     * Argument key under which newInstance stores the store type and onCreate reads it back.
     */
    private static final String ARG_STORE_TYPE = "param1";

    private PtrClassicFrameLayout refreshLayout;
    private WrapRecyclerView recyclerView;
    private g<List<StoreList>> pagedLoader;
    private RecyclerAdapter<StoreList> storeAdapter;
    private ConvenientBanner banner;
    private View bannerView;
    /**
     * Store type used in every cache query and server request here; it stays 1 when the fragment
     * has no arguments.
     */
    private int storeType = 1 ;
    private boolean hasMore = true;
    private int screenWidth;

    /**
     * Copy of the cached ads handed to the banner; it is replaced on each showBanner call that
     * finds ads and emptied in onDestroy.
     */
    private List bannerList;

    /**
     * Packs the store type into the arguments Bundle, so the value is kept when the framework
     * recreates the fragment and is read back in onCreate.
     */
    public static BusinessChildFragment newInstance(int storeType) {
        BusinessChildFragment fragment = new BusinessChildFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STORE_TYPE, storeType);
        fragment.setArguments(args);
        return fragment;
    }

    public BusinessChildFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the fragment is attached to an Activity; the
        // stored context later inflates the banner, builds the adapter and starts activities.
        mContext = (Activity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_business_child;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist but lack the key, getInt yields 0 rather than the field default of
        // 1.
        if (getArguments() != null) {
            storeType = getArguments().getInt(ARG_STORE_TYPE);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProgress();

        screenWidth = DisplayUtils.getScreenWidth();

        recyclerView = (WrapRecyclerView) getView().findViewById(R.id.wrapRecyclerView);
        bannerView = LayoutInflater.from(mContext).inflate(R.layout.banner_view,null);
        banner = (ConvenientBanner) bannerView.findViewById(R.id.activity_banner);
        // For a 1080 px wide screen the banner is 1080 wide and 1080 / 2.719 = 397.2, truncated to
        // 397 px tall by the int cast.
        banner.getLayoutParams().width = screenWidth;
        // banner keeps a fixed width-to-height ratio
        banner.getLayoutParams().height = (int) (screenWidth/2.719);
        // The banner becomes a header, so it takes adapter position 0 ahead of the stores; the
        // item click handler relies on this offset.
        recyclerView.addHeaderView(bannerView);

        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.refresh);
        RefreshHeaderSetup.apply(mContext,refreshLayout);

        hideProgress();

        // Cached ads are shown at once; loadAds replaces the cache and redraws the banner when the
        // server answers.
        showBanner();
        loadAds();
        setupStoreGrid();
    }

    private void setupStoreGrid() {
        pagedLoader = new h<>(refreshLayout);
        pagedLoader.a(new StoreListLoader());

        // Cached stores of this type seed the adapter so the grid has content before
        // pagedLoader.refresh() below; the limit of 10000 matches the page size sent to the
        // server.
        List<StoreList> datas = DataSupport.limit(10000).where("type="+storeType).find(StoreList.class);

        // Cell edge shared by every grid image: if dip2px(16) returns 48 on a 1080 px screen,
        // (1080 - 48 * 8) / 3 = 696 / 3 = 232 px.
        final int itemSize = (DisplayUtils.getScreenWidth() - DisplayUtils.dip2px(16)*8)/3;

        storeAdapter = new RecyclerAdapter<StoreList>(mContext,R.layout.recycleview_item, datas) {
            @Override
            protected void convert(ViewHolder holder, final StoreList item) {

                SimpleDraweeView imageView = holder.getView(R.id.item_image);
                imageView.getLayoutParams().height = imageView.getLayoutParams().width = itemSize;

                // Items with an empty image URL skip Uri.parse and setImageURI.
                if(!TextUtils.isEmpty(item.getImage())){
                    imageView.setImageURI(Uri.parse(item.getImage()));
                }

                TextView textView = holder.getTextView(R.id.item_name);
                textView.setText(item.getName());
            }
        };

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new GridLayoutManager(mContext,3));
        // The span count of 3 here must match the GridLayoutManager column count above.
        recyclerView.addItemDecoration(new GridSpacingDecoration(3,0,false));

        pagedLoader.a(storeAdapter);
        pagedLoader.refresh();

        storeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(mContext, BusinessDetailActivity.class);
                // Because the banner header sits at position 0, position - 1 is the store's index
                // in the adapter data. Stores opened from this grid send type 0, while MeFragment
                // opens the user's own store with type 1.
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_ID,storeAdapter.getItem(position-1).getStoreListId());
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_NAME, storeAdapter.getItem(position-1).getName());
                intent.putExtra(BusinessDetailActivity.EXTRA_BUSINESS_TYPE, 0);
                startActivity(intent);
            }
        });
    }

    private void loadAds() {
        ApiManager.getInstance().getApiService().getAdList(0).enqueue(new Callback<SKDApiModel<List<AdList>>>() {
            @Override
            public void onResponse(Call<SKDApiModel<List<AdList>>> call, Response<SKDApiModel<List<AdList>>> response) {
                // Only a successful body with non-null data replaces the cache; any other response
                // or a network failure keeps the old ads on screen.
                if( response.body().isSuccess() ){
                    if(response.body().getData()!=null){
                        // Old type 0 ads are deleted and every new ad is tagged with type 0 before
                        // saving, so the type=0 query in showBanner returns just the fresh set.
                        DataSupport.deleteAll(AdList.class,"type=0");

                        List<AdList> datas = response.body().getData();
                        for(AdList ad : datas){
                            ad.setType(0);
                        }
                        DataSupport.saveAll(datas);

                        showBanner();
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<List<AdList>>> call, Throwable t) {

            }
        });
    }

    private void showBanner() {
        // Reads ads from the cache, not from a response, so the same call serves both the first
        // draw and the redraw after loadAds; with no cached ads the banner is left untouched.
        List<AdList> banners =  DataSupport.where("type=0").find(AdList.class);
        if(banners!=null&&banners.size()>0){
            bannerList = new ArrayList<>();
            for(int i=0;i<banners.size();i++){
                bannerList.add(banners.get(i));
            }
            // Each page is drawn by a new BannerHolder. The two indicator drawables mark normal
            // and focused pages, the indicator is aligned right, and ZoomPageTransformer animates
            // page changes.
            banner.setPages(new CBViewHolderCreator() {
                @Override
                public Object createHolder() {
                    return new BannerHolder();
                }
            }, bannerList)
                    .setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                    .setPageTransformer(new ZoomPageTransformer());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //自动轮播启动
        if(banner!=null){
            // Auto-scrolling restarts on every resume with a 5000 ms interval; the null check
            // covers a resume before the views were built.
            banner.startTurning(5000);
        }
    }

    // 停止自动轮播
    @Override
    public void onPause() {
        super.onPause();
        //停止翻页
        if (banner != null && banner.isTurning()) {
            banner.stopTurning();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bannerList!=null)
            bannerList.clear();
    }

    /**
     * Loads one page of stores for storeType with a blocking execute(), so it has to run off the
     * main thread; a page size of 10000 asks for all stores in one page. Page 1 clears this type's
     * cache first, so a refresh replaces the rows, and later pages add to them. Each row is tagged
     * with storeType so the local type= query finds it, and the server's total goes to setTotal.
     * An unsuccessful response caches nothing and returns null.
     */
    private class StoreListLoader extends ListLoader<StoreList> {
        @Override
        protected List<StoreList> loadPage(int pageNo) throws Exception {
            Call<SKDApiPageModel<StoreList>> call = ApiManager.getInstance().getApiService()
                    .getStoreList(storeType,pageNo,10000,null);

            Response<SKDApiPageModel<StoreList>> response = call.execute();

            List<StoreList> storeLists = null;

            if(response.body().isSuccess()){

                if(pageNo == 1){
                    DataSupport.deleteAll(StoreList.class,"type="+storeType);
                }

                storeLists = response.body().getData().getRows();

                for(StoreList s: storeLists){
                    s.setType(storeType);
                }
                DataSupport.saveAll(storeLists);

                setTotal(response.body().getData().getTotal());
            }

            return storeLists;
        }
    }

    /**
     * Banner page view: createView builds one SimpleDraweeView scaled to fit, and UpdateUI points
     * it at the ad's image URL.
     */
    private class BannerHolder implements Holder<AdList> {

        private SimpleDraweeView bannerImage;

        @Override
        public View createView(Context context) {
            bannerImage = new SimpleDraweeView(context);
            FrescoUtils.setFitXY(bannerImage);
            return bannerImage;
        }

        @Override
        public void UpdateUI(Context context, final int position, AdList data) {
            bindImage(context, position, data);
        }

        public void bindImage(Context context, int position, AdList data) {
            bannerImage.setImageURI(Uri.parse(data.getImage()));
        }
    }
}
