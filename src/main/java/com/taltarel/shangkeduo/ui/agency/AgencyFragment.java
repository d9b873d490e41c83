/*
 * Shows a pull-to-refresh list of programs under a rotating ad banner, with LitePal as a local
 * cache for both. Ads of type 1 are read from the database into the banner at once, then fetched
 * from the server, saved over the old type-1 rows and shown again. The list adapter starts from up
 * to nine cached programs, while ProgramListLoader fetches pages and rewrites the cache from page
 * 1. Setup runs in onActivityCreated in a fixed order, and onPause and onResume stop and restart
 * the banner's auto turning.
 */
package com.taltarel.shangkeduo.ui.agency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.b.a.g;
import com.b.a.h;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.CommonAdapter;
import com.taltarel.shangkeduo.adapter.ListLoader;
import com.taltarel.shangkeduo.adapter.ViewHolder;
import com.taltarel.shangkeduo.base.BaseFragment;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.AdList;
import com.taltarel.shangkeduo.retrofit.bean.ProgramList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiPageModel;
import com.taltarel.shangkeduo.ui.agency.child.AgencyDetailActivity;
import com.taltarel.shangkeduo.ui.baseui.SearchActivity;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.views.refresh.RefreshHeaderSetup;
import com.taltarel.shangkeduo.views.transform.ZoomPageTransformer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgencyFragment extends BaseFragment {

    /**
     * Holds the attaching context; the cast to Activity throws ClassCastException if the fragment
     * is attached to anything else.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_agency;
    }

    private LinearLayout searchView;
    private ListView listView;
    private View bannerHeaderView;
    private ConvenientBanner banner;
    private PtrClassicFrameLayout refreshLayout;
    private int screenWidth;
    private int itemImageHeight;
    private CommonAdapter<ProgramList> adapter;
    private g<List<ProgramList>> refreshHelper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before initToolbar, initBanner and initList use them. initBanner
        // runs before loadAds so cached ads show while the request is pending, and hideProgress is
        // reached before any network callback arrives.
        showProgress();
        toolbar = (Toolbar) getView().findViewById(R.id.tool_bar);
        screenWidth = DisplayUtils.getScreenWidth();
        // On a 1080-pixel-wide screen each item image is 540 pixels high, and the banner is 1080 /
        // 2.53 = 426.9, which the cast truncates to 426.
        itemImageHeight = screenWidth / 2;
        final int bannerHeight = (int) (screenWidth / 2.53);
        searchView = (LinearLayout) getView().findViewById(R.id.business_search);
        listView = (ListView) getView().findViewById(R.id.wrapRecyclerView);
        bannerHeaderView = LayoutInflater.from(mContext).inflate(R.layout.banner_view, null);
        banner = (ConvenientBanner) bannerHeaderView.findViewById(R.id.activity_banner);
        banner.getLayoutParams().width = screenWidth;
        banner.getLayoutParams().height = bannerHeight;
        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.refresh);
        RefreshHeaderSetup.apply(mContext, refreshLayout);
        initToolbar();
        initBanner();
        loadAds();
        initList();
        hideProgress();
    }

    private void initList() {
        refreshHelper = new h<>(refreshLayout);
        refreshHelper.a(new ProgramListLoader());
        // At most nine cached rows, so the list has content before the network answers.
        List<ProgramList> programLists = DataSupport.limit(9).find(ProgramList.class);
        adapter = new CommonAdapter<ProgramList>(mContext, R.layout.item_agency_recycleview, programLists) {
            @Override
            protected void convert(ViewHolder holder, ProgramList data, int position) {
                SimpleDraweeView itemImage = holder.getView(R.id.item_image);
                itemImage.setImageURI(Uri.parse(data.getImage()));
                itemImage.getLayoutParams().height = itemImageHeight;
                holder.getTextView(R.id.item_name).setText(data.getCompanyname() + "  " + data.getHousename());
                holder.getTextView(R.id.item_address).setText(data.getAddress());
            }
        };

        // Passing false for isSelectable keeps the banner row from reacting to clicks.
        listView.addHeaderView(bannerHeaderView, null, false);

        refreshHelper.a(adapter);
        refreshHelper.refresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header row, so the item is taken from parent's adapter,
                // which accounts for the header, rather than by indexing the list directly.
                ProgramList data = (ProgramList) parent.getAdapter().getItem(position);
                Intent startIntent = new Intent(mContext, AgencyDetailActivity.class);
                startIntent.putExtra(AgencyDetailActivity.EXTRA_AGENCY_ID, data.getProgramListId());
                startActivity(startIntent);
            }
        });
    }

    private void loadAds() {
        ApiManager.getInstance().getApiService()
                .getAds(1)
                .enqueue(new Callback<SKDApiModel<List<AdList>>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<List<AdList>>> call, Response<SKDApiModel<List<AdList>>> response) {
                        // body() is null for a non-success HTTP response, so it is checked before
                        // anything is read from it.
                        if (response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                            // Old type-1 ads are deleted only after a good response, so a failed
                            // call keeps the cached banner.
                            DataSupport.deleteAll(AdList.class, "type=1");
                            List<AdList> data = response.body().getData();
                            // Each ad is tagged type 1 so that the where clause in initBanner
                            // finds it after saving.
                            for (AdList ad : data)
                                ad.setType(1);

                            DataSupport.saveAll(data);
                            // Rebuilds the banner from the database, not directly from data.
                            initBanner();
                        }
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<List<AdList>>> call, Throwable t) {
                    }
                });
    }

    private List bannerItems = new ArrayList<>();

    /**
     * imageView is created in createView and reused by UpdateUI, so each holder owns one view and
     * UpdateUI relies on createView having run first.
     */
    private class BannerHolder implements Holder {
        private SimpleDraweeView imageView;

        @Override
        public View createView(Context context) {
            imageView = new SimpleDraweeView(context);
            FrescoUtils.setFitXY(imageView);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, Object data) {
            bindImage(context, position, (AdList) data);
        }

        public void bindImage(Context context, int position, AdList data) {
            imageView.setImageURI(Uri.parse(data.getImage()));
        }
    }

    private void initBanner() {
        List<AdList> ads = DataSupport.where("type=1").find(AdList.class);
        // With no cached ads, the banner is left without pages.
        if (ads != null && ads.size() > 0) {
            bannerItems = new ArrayList<>();
            for (int i = 0; i < ads.size(); i++)
                bannerItems.add(ads.get(i));
            //广告轮播
            //设置需要切换的view   2.5：1
            banner.setPages(new CBViewHolderCreator() {
                @Override
                public Object createHolder() {
                    return newHolder();
                }

                public BannerHolder newHolder() {
                    return new BannerHolder();
                }
            }, bannerItems)
                    //设置翻页指示器
                    .setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                    .startTurning(5000)
                    .setPageTransformer(new ZoomPageTransformer());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the auto turning again that onPause stopped.
        if (banner != null)
            banner.startTurning(5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null)
            if (banner.isTurning())
                banner.stopTurning();
    }

    /**
     * Fetches pages of nine programs synchronously; it throws if the call fails or the server
     * answers with an error status.
     */
    private class ProgramListLoader extends ListLoader<ProgramList> {
        @Override
        protected List<ProgramList> loadPage(int pageIndex) throws Exception {
            // execute() blocks the calling thread until the server answers, so loadPage must run
            // off the main thread.
            SKDApiPageModel<ProgramList> programLists = ApiManager.getInstance().getApiService()
                    .getProgramList(pageIndex, 9, null).execute().body();
            // Pages are counted from 1. Page 1 clears the whole ProgramList table first and later
            // pages append to it, so after pages 1 and 2 the cache holds up to 18 rows.
            if (programLists.isSuccess() && programLists.getData() != null) {
                // the first page replaces the cached list
                if (pageIndex == 1)
                    DataSupport.deleteAll(ProgramList.class);

                DataSupport.saveAll(programLists.getData().getRows());
                setTotal(programLists.getData().getTotal());
                return programLists.getData().getRows();
            }
            // A false success flag or missing data returns null instead of a list, and the cache
            // is left as it was.
            return null;
        }
    }

    private Toolbar toolbar;

    protected void initToolbar() {
        // The fragment's toolbar replaces the activity's support action bar, with its title and up
        // button hidden.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setTitle("");
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(mContext, 1);
            }
        });
    }

}
