/*
 * Shows the detail screen for one program whose id arrives as an intent extra. On create it sizes
 * the banner and licence image from the screen width, then requests the program detail; the
 * callback fills the title, two tag lists, banner, licence image, proxy-document link, animated
 * progress and follow button. The fetched ProgramDetail is kept in a field and shared by later
 * clicks: the follow button reads its btntype at click time, and concern or cancelConcern flip
 * that value and the button background once the server reports success. The banner turns
 * automatically only between onResume and onPause, and a title image opens a confirmation dialog
 * that reports the same id.
 */
package com.taltarel.shangkeduo.ui.agency.child;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.ProgramDetail;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.ui.baseui.ImageViewActivity;
import com.taltarel.shangkeduo.views.transform.RotatePageTransformer;
import com.taltarel.shangkeduo.views.webview.WebViewActivity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgencyDetailActivity extends BaseActivity {
    /**
     * Key of the intent extra read in onCreate; its value goes to the detail and report requests,
     * while the follow requests use the id returned inside the detail.
     */
    public static String EXTRA_AGENCY_ID = "AGENCY_ID";

    private ConvenientBanner banner;
    private int screenWidth;
    private TagFlowLayout needFlowLayout;
    private TagFlowLayout detailFlowLayout;
    /**
     * Holds the last successful detail response and stays null until loadDetail's callback sets
     * it. concern and cancelConcern change its btntype in place, so the follow button's click
     * handler sees the current state rather than the first one.
     */
    private ProgramDetail programDetail;
    private TextView programName;
    private TextView detailMore;
    private SimpleDraweeView licenceImage;
    private TextView developersAttorney;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView finishDateText;

    private FloatingActionButton concernButton;

    /**
     * Computed once in initViews; it sizes the view and is also the requested size when the
     * licence image is loaded.
     */
    private int licenceImageWidth;
    private int licenceImageHeight;

    private String agencyId;

    /**
     * Holds the banner image URLs; setupBanner appends to it, the banner uses it as page data, and
     * ImageHolder copies it into the intent for the full-screen viewer.
     */
    private List imageList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_detail);
        agencyId = getIntent().getStringExtra(EXTRA_AGENCY_ID);
        // The progress indicator is shown before the views are wired; loadDetail's callback hides
        // it on both response and failure.
        showProgress();
        initViews();
    }

    private void initViews() {
        screenWidth = DisplayUtils.getScreenWidth();
        banner = (ConvenientBanner) findViewById(R.id.activity_banner);
        banner.getLayoutParams().width = screenWidth;
        // Keeps a width-to-height ratio of 2.07; for example, a 1080 px wide screen gives a height
        // of 1080 / 2.07 = 521.7, truncated to 521 px.
        banner.getLayoutParams().height = (int) (screenWidth / 2.07);

        ObservableScrollView view = (ObservableScrollView) findViewById(R.id.nestedScrollView);

        concernButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        // Linking the floating button to this scroll view lets it hide and reappear as the view
        // scrolls.
        concernButton.attachToScrollView(view);

        detailFlowLayout = (TagFlowLayout) findViewById(R.id.detail_flowlayout);
        needFlowLayout = (TagFlowLayout) findViewById(R.id.need_flowlayout);
        programName = (TextView) findViewById(R.id.program_name);
        detailMore = (TextView) findViewById(R.id.detail_more);
        licenceImage = (SimpleDraweeView) findViewById(R.id.licence_image);

        // Divides what is left of the screen width after 136 dp of margins by three; if those
        // margins come to 408 px on a 1080 px screen, the width is (1080 - 408) / 3 = 224 px.
        licenceImageWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dip2px(136.0F)) / 3;
        // The height is the width divided by 1.3 and truncated, so 224 px wide gives 172 px high.
        licenceImageHeight = (int) (licenceImageWidth / 1.3);
        licenceImage.getLayoutParams().height = licenceImageHeight;
        licenceImage.getLayoutParams().width = licenceImageWidth;

        progressBar = (ProgressBar) findViewById(R.id.progressSelf);
        progressText = (TextView) findViewById(R.id.tvProgress);
        finishDateText = (TextView) findViewById(R.id.tvProgress2);
        developersAttorney = (TextView) findViewById(R.id.developers_attorney);

        // loadDetail only enqueues the request; its callback fills the views and hides the progress.
        loadDetail();

        setTitleImage(R.drawable.jubao, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportContent();
            }
        });
    }

    private void loadDetail() {
        // With Retrofit on Android these callbacks are delivered on the main thread, so they can
        // update views directly.
        ApiManager.getInstance().getApiService().getProgramDetail(agencyId).enqueue(new Callback<SKDApiModel<ProgramDetail>>() {
            @Override
            public void onResponse(Call<SKDApiModel<ProgramDetail>> call, Response<SKDApiModel<ProgramDetail>> response) {
                // The progress is hidden as soon as any HTTP response arrives, before the body is
                // checked, so an unsuccessful body leaves the screen with no loader and no data.
                hideProgress();
                if (response.body().isSuccess()) {
                    if (response.body().getData() != null) {
                        // Stored first because showDetailTags and the follow button's click
                        // handler read this field.
                        programDetail = response.body().getData();
                        // An empty name leaves both the screen title and the name view unchanged.
                        if (!TextUtils.isEmpty(response.body().getData().getName())) {
                            setTitle(response.body().getData().getName());
                            programName.setText(response.body().getData().getName());
                        }
                        ArrayList<String> detaillist = response.body().getData().getDetaillist();
                        // Each list is bound only when it is non-empty, so an empty list leaves
                        // that layout without an adapter.
                        if (detaillist.size() > 0) {
                            showDetailTags(detaillist.toArray(new String[detaillist.size()]));
                        }
                        ArrayList<String> need = response.body().getData().getNeed();
                        if (need.size() > 0) {
                            showNeedTags(need.toArray(new String[need.size()]));
                        }
                        ArrayList<String> images = response.body().getData().getImages();
                        if (images.size() > 0) {
                            setupBanner(images);
                        }
                        if (!TextUtils.isEmpty(response.body().getData().getLicenceimage())) {
                            FrescoUtils.loadImage(licenceImage, response.body().getData().getLicenceimage(), licenceImageWidth, licenceImageHeight);
                        }
                        if (!TextUtils.isEmpty(response.body().getData().getProxyimage())) {
                            setupProxyImage(response.body().getData().getProxyimage());
                        }
                        // A schedule of 0 skips the animation loop but still sets the completion
                        // date text.
                        showSchedule(response.body().getData().getEndtime(), response.body().getData().getSchedule());
                        // Passes the returned btntype for the button's first look and the
                        // program's own id, not agencyId, for the follow requests.
                        updateConcernButton(response.body().getData().getBtntype(), programDetail.getId());
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<ProgramDetail>> call, Throwable t) {
                hideProgress();
                // Network or conversion errors only show a toast; the views stay empty.
                ToastUtils.showShort("加载失败，请稍后再试");
            }
        });
    }

    /**
     * Type 0 hides the button, 1 shows the concern_btn2 background and 2 shows concern_btn1; any
     * other value leaves visibility and background as they were. The click listener is attached in
     * every case.
     */
    private void updateConcernButton(int type, String id) {
        if (type == 0) {
            concernButton.setVisibility(View.GONE);
        } else if (type == 1) {
            concernButton.setVisibility(View.VISIBLE);
            concernButton.setBackgroundResource(R.drawable.concern_btn2);
        } else if (type == 2) {
            concernButton.setVisibility(View.VISIBLE);
            concernButton.setBackgroundResource(R.drawable.concern_btn1);
        }
        concernButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads programDetail at click time instead of the captured type, so after a
                // successful concern sets btntype to 2, the next tap cancels instead of following
                // again.
                if (programDetail.getBtntype() == 1) {
                    concern(id);
                } else if (programDetail.getBtntype() == 2) {
                    cancelConcern(id);
                }
            }
        });
    }

    /**
     * Sends a follow request. A successful body sets btntype to 2 and the concern_btn1 background,
     * matching what updateConcernButton shows for type 2; a failure is ignored and state stays
     * unchanged.
     */
    private void concern(String id) {
        ApiManager.getInstance().getApiService().concernProgram(id).enqueue(new Callback<SKDApiModel<Boolean>>() {
            @Override
            public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                if (response.body().isSuccess()) {
                    ToastUtils.showShort("关注成功");
                    programDetail.setBtntype(2);
                    concernButton.setBackgroundResource(R.drawable.concern_btn1);
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {

            }
        });
    }

    /**
     * Mirror of concern: a successful body sets btntype back to 1 and restores the concern_btn2
     * background, so the next tap follows again.
     */
    private void cancelConcern(String id) {
        ApiManager.getInstance().getApiService().cancelConcernProgram(id).enqueue(new Callback<SKDApiModel<Boolean>>() {
            @Override
            public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                if (response.body().isSuccess()) {
                    ToastUtils.showShort("取消关注成功");
                    programDetail.setBtntype(1);
                    concernButton.setBackgroundResource(R.drawable.concern_btn2);
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {

            }
        });
    }

    /**
     * Counts the progress up to schedule on a background thread, one percent per step with a sleep
     * before each, and sets the expected completion date text at once on the calling thread.
     */
    private void showSchedule(String time, float schedule) {
        // Fewer progress steps get a longer delay per step
        int delay;
        // The total run time stays similar across ranges: 75 gives 75 steps of 40 ms, 3.0 s; 50
        // gives 50 steps of 60 ms, 3.0 s; 30 gives 30 steps of 80 ms, 2.4 s.
        if (schedule >= 70) {
            delay = 40;
        } else if (schedule < 70 && schedule >= 40) {
            delay = 60;
        } else {
            delay = 80;
        }
        new Thread() {
            @Override
            public void run() {
                // A fractional schedule rounds the step count up; 42.5 runs i from 0 to 42, so the
                // last text reads 43%.
                for (int i = 0; i < schedule; i++) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressBar.setProgress(i + 1);
                    // Copied into a final local so the Runnable posted to the UI thread shows this
                    // step's value, not a later value of the loop counter.
                    final int progress = i + 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText("已完成" + progress + "%");
                        }
                    });
                }
            }
        }.start();
        finishDateText.setText("预期完工日期" + time);
    }

    /**
     * Only registers a click handler, leaving the view's text and visibility as laid out, so
     * without a proxy image the view has no listener. The URL opens in WebViewActivity under a
     * fixed title.
     */
    private void setupProxyImage(final String proxyImage) {
        developersAttorney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(AgencyDetailActivity.this, proxyImage, "开发商授权书");
            }
        });
    }

    /**
     * Asks for confirmation first; cancel dismisses with a null listener. Only confirm submits a
     * report for agencyId with a null second argument and a fixed reason string; only a successful
     * body shows a toast, and failures are silent.
     */
    private void reportContent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("举报");
        builder.setMessage("感谢您对此内容的监督，多人举报后该内容将被隐藏。请勿恶意举报，是否举报？");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiManager.getInstance().getApiService().submitReport(agencyId, null, "举报").enqueue(new Callback<SKDApiModel<Boolean>>() {
                    @Override
                    public void onResponse(Call<SKDApiModel<Boolean>> call, Response<SKDApiModel<Boolean>> response) {
                        if (response.body().isSuccess()) {
                            ToastUtils.showShort("举报成功！");
                        }
                    }

                    @Override
                    public void onFailure(Call<SKDApiModel<Boolean>> call, Throwable t) {

                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Binds "name:content" strings into full-width rows with at most one selection. When the
     * detail has a URL, both the "more" view and a tap on the last tag open it; otherwise the
     * "more" view is hidden and the tags get no click listener.
     */
    private void showDetailTags(final String[] detailTags) {
        detailFlowLayout.setMaxSelectCount(1);
        detailFlowLayout.setAdapter(new TagAdapter<String>(detailTags) {
            @Override
            public View getView(FlowLayout parent, int position, String bean) {
                return createTagView(parent, position, bean);
            }

            public View createTagView(FlowLayout parent, int position, String bean) {
                View itemView = LayoutInflater.from(AgencyDetailActivity.this).inflate(R.layout.item_business_text, detailFlowLayout, false);
                itemView.getLayoutParams().width = screenWidth;
                // Splits at the first colon only: "Area:120:A" gives the name "Area" and the
                // content "120:A". The colon is added back to the name when it is displayed.
                int colonIndex = bean.indexOf(":");
                String itemName = bean.substring(0, colonIndex);
                String itemContent = bean.substring(colonIndex + 1, bean.length());

                TextView name = (TextView) itemView.findViewById(R.id.item_name);
                TextView content = (TextView) itemView.findViewById(R.id.item_content);
                name.setText(itemName + ":");
                content.setText(itemContent);

                return itemView;
            }
        });
        if (!TextUtils.isEmpty(programDetail.getDetailurl())) {
            detailMore.setVisibility(View.VISIBLE);
            detailFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    // Only the last tag opens the page, and the method returns true only when it
                    // did so.
                    if (programDetail != null && detailTags.length - 1 == position) {
                        if (!TextUtils.isEmpty(programDetail.getDetailurl())) {
                            WebViewActivity.start(AgencyDetailActivity.this, programDetail.getDetailurl(), "项目简介");
                            return true;
                        }
                    }
                    return false;
                }
            });
            detailMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(programDetail.getDetailurl())) {
                        WebViewActivity.start(AgencyDetailActivity.this, programDetail.getDetailurl(), "项目简介");
                    }
                }
            });
        } else {
            detailMore.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same row layout and first-colon split as the detail tags, but with no click
     * handling and no "more" link.
     */
    private void showNeedTags(String[] needTags) {
        needFlowLayout.setMaxSelectCount(0);
        needFlowLayout.setAdapter(new TagAdapter<String>(needTags) {
            @Override
            public View getView(FlowLayout parent, int position, String bean) {
                return createTagView(parent, position, bean);
            }

            public View createTagView(FlowLayout parent, int position, String bean) {
                View itemView = LayoutInflater.from(AgencyDetailActivity.this).inflate(R.layout.item_business_text, needFlowLayout, false);
                itemView.getLayoutParams().width = screenWidth;
                int colonIndex = bean.indexOf(":");
                String itemName = bean.substring(0, colonIndex);
                String itemContent = bean.substring(colonIndex + 1, bean.length());
                TextView name = (TextView) itemView.findViewById(R.id.item_name);
                TextView content = (TextView) itemView.findViewById(R.id.item_content);
                name.setText(itemName + ":");
                content.setText(itemContent);
                return itemView;
            }
        });
    }

    /**
     * The URLs are copied into imageList, which serves both as the banner's page data and as the
     * list handed to the image viewer. The banner then gets two-state page indicators aligned
     * right and a rotating page transition.
     */
    private void setupBanner(ArrayList<String> images) {
        for (int i = 0; i < images.size(); i++) {
            imageList.add(images.get(i));
        }
        banner.setPages(
                new CBViewHolderCreator<ImageHolder>() {
                    @Override
                    public ImageHolder createHolder() {
                        return new ImageHolder();
                    }
                }, imageList)
                .setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setPageTransformer(new RotatePageTransformer());
    }

    /**
     * The banner uses this page holder: createView builds the SimpleDraweeView that UpdateUI later
     * binds a URL into, so createView must run before UpdateUI on the same holder.
     */
    private class ImageHolder implements Holder<String> {
        private SimpleDraweeView imageView;

        @Override
        public View createView(Context context) {
            imageView = new SimpleDraweeView(context);
            FrescoUtils.setFitXY(imageView);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, String data) {
            bindImage(context, position, data);
        }

        public void bindImage(Context context, final int position, String image) {
            // FitXY scaling was set in createView, so the image fills the banner page.
            imageView.setImageURI(Uri.parse(image));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AgencyDetailActivity.this, ImageViewActivity.class);
                    // Passes a copy of all banner URLs plus the tapped page index so the viewer
                    // can open at that image.
                    intent.putStringArrayListExtra("EXTRA_IMAGES", new ArrayList<>(imageList));
                    intent.putExtra("EXTRA_POSITION", position);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * While the activity is resumed the banner pages every 5000 ms; onPause stops it, and the
     * isTurning check avoids starting it twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (banner != null) {
            if (!banner.isTurning()) {
                banner.startTurning(5000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            if (banner.isTurning()) {
                banner.stopTurning();
            }
        }
    }
}
