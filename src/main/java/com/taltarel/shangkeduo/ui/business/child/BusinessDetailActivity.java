/*
 * Shows the detail of one store whose id, name and type come from intent extras. onCreate sizes
 * the views from the screen width, then loadDetail enqueues a single request. Its callback fills
 * three text tag lists, a rotating banner, the licence image and up to three card images. Tapping
 * the licence or a card image opens a full-screen viewer only when the detail's isAuth is true;
 * otherwise a second request fetches a service contact and shows it in a dialog. Type 0 adds a
 * title-bar report action, and the banner auto-turns between onResume and onPause.
 */
package com.taltarel.shangkeduo.ui.business.child;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.StoreDetail;
import com.taltarel.shangkeduo.ui.baseui.ImageViewActivity;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.views.transform.FlipPageTransformer;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusinessDetailActivity extends BaseActivity {

    /**
     * Intent extra keys that callers use to pass the store id, name and type.
     */
    public static String EXTRA_BUSINESS_ID = "BUSINESS_ID";
    public static String EXTRA_BUSINESS_NAME = "BUSINESS_NAME";
    public static String EXTRA_BUSINESS_TYPE = "BUSINESS_TYPE";


    /**
     * Banner URLs collected by setupBanner. The banner pages and the banner click handler both
     * read this list, and the click passes a copy of all of it to the viewer.
     */
    private List imageUrls = new ArrayList();
    private String businessId;
    private String businessName;
    /**
     * Defaults to 0 when the extra is absent, and 0 is the value that shows the report action.
     */
    private int businessType;

    /**
     * Computed once in initViews and reused when loading the licence and card images in the reply
     * callback.
     */
    private int screenWidth;
    private int cardWidth;

    private int cardHeight;

    private ConvenientBanner banner;

    private TagFlowLayout storeIntroduceLayout;
    private TagFlowLayout brandNeedLayout;
    private TagFlowLayout storeNeedLayout;

    private SimpleDraweeView licenceImage;
    private SimpleDraweeView cardImage1;
    private SimpleDraweeView cardImage2;
    private SimpleDraweeView cardImage3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bussiness_detail);
        businessId = getIntent().getStringExtra(EXTRA_BUSINESS_ID);
        businessName = getIntent().getStringExtra(EXTRA_BUSINESS_NAME);
        // Read after setContentView and before initViews, which uses the name for the title and
        // the type for the report icon.
        businessType = getIntent().getIntExtra(EXTRA_BUSINESS_TYPE, 0);

        showProgress();
        initViews();
    }

    private void initViews() {

        if (!TextUtils.isEmpty(businessName)) {
            setTitle(businessName);
        }
        screenWidth = DisplayUtils.getScreenWidth();
        banner = (ConvenientBanner) findViewById(R.id.activity_banner);
        // The banner keeps a fixed ratio: a 1080 px wide screen gives 1080 / 2.07 = 521.7,
        // truncated to 521 px high.
        int height = (int) (screenWidth / 2.07);
        banner.getLayoutParams().width = screenWidth;
        banner.getLayoutParams().height = height;

        storeIntroduceLayout = (TagFlowLayout) findViewById(R.id.store_introduce_flowlayout);
        brandNeedLayout = (TagFlowLayout) findViewById(R.id.brand_need_flowlayout);
        storeNeedLayout = (TagFlowLayout) findViewById(R.id.store_need_flowlayout);
        licenceImage = (SimpleDraweeView) findViewById(R.id.licence_image);
        cardImage1 = (SimpleDraweeView) findViewById(R.id.card_image1);
        cardImage2 = (SimpleDraweeView) findViewById(R.id.card_image2);
        cardImage3 = (SimpleDraweeView) findViewById(R.id.card_image3);

        // Three cards share the screen width minus a 136 dp margin. For example, with a 1080 px
        // screen and 136 dp converting to 408 px, cardWidth = (1080 - 408) / 3 = 224 and
        // cardHeight = (int)(224 / 1.3) = 172.
        cardWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dip2px(136.0F)) / 3;
        cardHeight = (int) (cardWidth / 1.3);

        ViewGroup.LayoutParams licenceParams = licenceImage.getLayoutParams();
        ViewGroup.LayoutParams cardParams1 = cardImage1.getLayoutParams();
        ViewGroup.LayoutParams cardParams2 = cardImage2.getLayoutParams();
        ViewGroup.LayoutParams cardParams3 = cardImage3.getLayoutParams();
        // The chained assignment gives the licence image and all three card images the same card
        // size.
        licenceParams.height = cardParams1.height =
                cardParams2.height =
                        cardParams3.height =
                                cardHeight;
        licenceParams.width = cardParams1.width =
                cardParams2.width =
                        cardParams3.width =
                                cardWidth;

        // loadDetail only enqueues the request; its callback hides the progress when the reply
        // arrives.
        loadDetail();

        // Only type 0 gets the report icon in the title bar.
        if (businessType == 0) {
            setTitleImage(R.drawable.jubao, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog();
                }
            });
        }

    }

    /**
     * Fetches the store detail and fills every section. hideProgress runs first in both callbacks,
     * so the indicator started in onCreate always ends when a reply or failure arrives. Each tag
     * list and the banner are filled only when their list is non-empty.
     */
    private void loadDetail() {

        ApiManager.getInstance().getApiService().getStoreDetail(businessId).enqueue(new Callback<SKDApiModel<StoreDetail>>() {
            @Override
            public void onResponse(Call<SKDApiModel<StoreDetail>> call, Response<SKDApiModel<StoreDetail>> response) {
                hideProgress();
                if (response.body().isSuccess()) {
                    if (response.body().getData() != null) {

                        // Lists are converted to arrays because the tag adapters are built from
                        // String arrays.
                        ArrayList<String> store = response.body().getData().getStore();
                        if (store.size() > 0) {
                            showStoreIntroduce(store.toArray(new String[store.size()]));
                        }
                        ArrayList<String> storeneed = response.body().getData().getStoreneed();
                        if (storeneed.size() > 0) {
                            showStoreNeed(storeneed.toArray(new String[storeneed.size()]));
                        }
                        ArrayList<String> brandneed = response.body().getData().getBrandneed();
                        if (brandneed.size() > 0) {
                            showBrandNeed(brandneed.toArray(new String[brandneed.size()]));
                        }

                        // Captured as final so the licence click listener can read isAuth and the
                        // licence URL later.
                        final StoreDetail item = response.body().getData();

                        ArrayList<String> images = response.body().getData().getImages();
                        if (images.size() > 0) {
                            setupBanner(images);
                        }

                        if (!TextUtils.isEmpty(response.body().getData().getLicenceimage())) {
                            FrescoUtils.loadImage(licenceImage, response.body().getData().getLicenceimage(), cardWidth, cardHeight);
                        }
                        if (!TextUtils.isEmpty(response.body().getData().getCallcardimage())) {

                            // The card field holds URLs separated by semicolons; for example
                            // "a.jpg;b.jpg" gives two entries.
                            String[] cardImages = response.body().getData().getCallcardimage().split(";");

                            boolean isAuth = response.body().getData().isAuth();

                            bindCardImages(cardImages, isAuth);

                        }

                        // Bound even when the licence URL is empty, so a tap still runs the auth
                        // check.
                        bindLicenceClick(item);
                    }
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<StoreDetail>> call, Throwable t) {
                hideProgress();
                ToastUtils.showShort("加载失败，请稍后再试");
            }
        });

    }

    /**
     * On tap, an authorized store opens the viewer on a one-item list holding the licence URL.
     * Otherwise the service contact dialog is fetched and shown.
     */
    private void bindLicenceClick(final StoreDetail item) {

        licenceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isAuth()) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(item.getLicenceimage());
                    ImageViewActivity.start(BusinessDetailActivity.this, list, 0);
                } else {
                    showAuthDialog();
                }
            }
        });

    }

    /**
     * Counts of 1, 2 or 3 show that many cards; the rest are set INVISIBLE so they keep their
     * space in the row. Any other count loads no image and leaves visibility as the layout set it.
     * Click listeners go on all three cards regardless of count.
     */
    private void bindCardImages(String[] cardImages, boolean isAuth) {

        if (cardImages.length == 1) {
            cardImage1.setVisibility(View.VISIBLE);
            cardImage2.setVisibility(View.INVISIBLE);
            cardImage3.setVisibility(View.INVISIBLE);
            FrescoUtils.loadImage(cardImage1, cardImages[0], cardWidth, cardHeight);

        } else if (cardImages.length == 2) {
            cardImage1.setVisibility(View.VISIBLE);
            cardImage2.setVisibility(View.VISIBLE);
            cardImage3.setVisibility(View.INVISIBLE);
            FrescoUtils.loadImage(cardImage1, cardImages[0], cardWidth, cardHeight);
            FrescoUtils.loadImage(cardImage2, cardImages[1], cardWidth, cardHeight);
        } else if (cardImages.length == 3) {
            cardImage1.setVisibility(View.VISIBLE);
            cardImage2.setVisibility(View.VISIBLE);
            cardImage3.setVisibility(View.VISIBLE);
            FrescoUtils.loadImage(cardImage1, cardImages[0], cardWidth, cardHeight);
            FrescoUtils.loadImage(cardImage2, cardImages[1], cardWidth, cardHeight);
            FrescoUtils.loadImage(cardImage3, cardImages[2], cardWidth, cardHeight);
        }

        // Copied into an ArrayList because the listener and putStringArrayListExtra take an
        // ArrayList.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(cardImages));
        cardImage1.setOnClickListener(new ImageClickListener(0, list, isAuth));
        cardImage2.setOnClickListener(new ImageClickListener(1, list, isAuth));
        cardImage3.setOnClickListener(new ImageClickListener(2, list, isAuth));
    }

    /**
     * A max select count of 0 turns off tag selection, so the tags are display-only.
     */
    private void showStoreNeed(String[] items) {

        storeNeedLayout.setMaxSelectCount(0);
        storeNeedLayout.setAdapter(new TagAdapter<String>(items) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {

                return createTagView(parent, position, s);
            }

            public View createTagView(FlowLayout parent, int position, String s) {
                View child = LayoutInflater.from(BusinessDetailActivity.this).inflate(R.layout.item_business_text, storeNeedLayout, false);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // Each tag is as wide as the screen, so every item sits on its own row.
                layoutParams.width = screenWidth;
                // Each item must be "name:content" and is split at the first colon. For example,
                // "Area:120" gives "Area" and "120", and later colons stay in the content. An item
                // without a colon makes indexOf return -1, and substring(0, -1) throws.
                int index = s.indexOf(":");
                String itemName = s.substring(0, index);
                String itemContent = s.substring(index + 1, s.length());
                TextView textView = (TextView) child.findViewById(R.id.item_name);
                // The colon removed by the split is added back to the label.
                textView.setText(itemName + ":");
                TextView contentTextView = (TextView) child.findViewById(R.id.item_content);
                contentTextView.setText(itemContent);

                return child;
            }
        });
    }

    /**
     * Same display-only layout and colon split as showStoreNeed, applied to the brand requirements
     * list.
     */
    private void showBrandNeed(String[] items) {

        brandNeedLayout.setMaxSelectCount(0);
        brandNeedLayout.setAdapter(new TagAdapter<String>(items) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {

                return createTagView(parent, position, s);
            }

            public View createTagView(FlowLayout parent, int position, String s) {
                View child = LayoutInflater.from(BusinessDetailActivity.this).inflate(R.layout.item_business_text, brandNeedLayout, false);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.width = screenWidth;
                int index = s.indexOf(":");
                String itemName = s.substring(0, index);
                String itemContent = s.substring(index + 1, s.length());
                TextView textView = (TextView) child.findViewById(R.id.item_name);
                textView.setText(itemName + ":");
                TextView contentTextView = (TextView) child.findViewById(R.id.item_content);
                contentTextView.setText(itemContent);

                return child;
            }
        });
    }

    /**
     * Same display-only layout and colon split as showStoreNeed, applied to the store introduction
     * list.
     */
    private void showStoreIntroduce(String[] items) {

        storeIntroduceLayout.setMaxSelectCount(0);
        storeIntroduceLayout.setAdapter(new TagAdapter<String>(items) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {

                return createTagView(parent, position, s);
            }

            public View createTagView(FlowLayout parent, int position, String s) {
                View child = LayoutInflater.from(BusinessDetailActivity.this).inflate(R.layout.item_business_text, storeIntroduceLayout, false);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.width = screenWidth;
                int index = s.indexOf(":");
                String itemName = s.substring(0, index);
                String itemContent = s.substring(index + 1, s.length());
                TextView textView = (TextView) child.findViewById(R.id.item_name);
                textView.setText(itemName + ":");
                TextView contentTextView = (TextView) child.findViewById(R.id.item_content);
                contentTextView.setText(itemContent);

                return child;
            }
        });
    }

    /**
     * The negative button only dismisses the dialog. The positive button sends a report for this
     * store id with a fixed reason text, shows a toast on success and stays silent otherwise.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.jubao_title);
        builder.setMessage(R.string.jubao_message);
        builder.setNegativeButton(R.string.negative_button, null);
        builder.setPositiveButton(R.string.postive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiManager.getInstance().getApiService().reportStore(businessId, null, "举报").enqueue(new Callback<SKDApiModel<Boolean>>() {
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
     * Appends to imageUrls rather than replacing it, then hands that list to the banner as its
     * page data.
     */
    private void setupBanner(ArrayList<String> images) {

        for (int i = 0; i < images.size(); i++) {
            imageUrls.add(images.get(i));
        }

        // Each banner page gets its own BannerImageHolder from this creator.
        banner.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerImageHolder();
            }
        }, imageUrls)
                //设置两个点图片作为翻页指示器
                .setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                        //设置指示器的方向
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setPageTransformer(new FlipPageTransformer());
    }

    /**
     * The isTurning check prevents restarting an active rotation. The 5000 argument is the
     * auto-turn interval in milliseconds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //开始自动翻页
        if (banner != null && !banner.isTurning()) {
            banner.startTurning(5000);
        }
    }

    /**
     * Stops the rotation while the activity is not in front; onResume restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();

        //停止翻页
        if (banner != null && banner.isTurning()) {
            banner.stopTurning();
        }
    }

    /**
     * Fetches the contact on every call and shows the dialog only on a successful reply; failures
     * are silent.
     */
    private void showAuthDialog() {

        ApiManager.getInstance().getApiService().getServiceContact().enqueue(new Callback<SKDApiModel<String>>() {
            @Override
            public void onResponse(Call<SKDApiModel<String>> call, Response<SKDApiModel<String>> response) {
                if (response.body().isSuccess()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BusinessDetailActivity.this);
                    builder.setTitle("客服联系方式");
                    builder.setMessage("请联系管理员" + response.body().getData() + "进行认证");
                    builder.setPositiveButton("确定", null);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<String>> call, Throwable t) {

            }
        });
    }


    /**
     * Each card gets its own listener with a fixed position and a shared URL list. The switch
     * handles only the three card ids, and all three branches do the same thing.
     */
    private class ImageClickListener implements View.OnClickListener {

        private int position;
        private ArrayList<String> imageUrls;
        private boolean authorized;

        public ImageClickListener(int position, ArrayList<String> imageUrls, boolean isAuth) {
            this.position = position;
            this.imageUrls = imageUrls;
            this.authorized = isAuth;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.card_image1:
                    if (authorized) {
                        Intent intent = new Intent(BusinessDetailActivity.this, ImageViewActivity.class);
                        // The viewer receives a fresh copy of the URL list plus the tapped index,
                        // so it opens at that card.
                        intent.putStringArrayListExtra("EXTRA_IMAGES", new ArrayList<>(imageUrls));
                        intent.putExtra("EXTRA_POSITION", position);
                        startActivity(intent);
                    } else {
                        showAuthDialog();
                    }
                    break;
                case R.id.card_image2:
                    if (authorized) {
                        Intent intent = new Intent(BusinessDetailActivity.this, ImageViewActivity.class);
                        intent.putStringArrayListExtra("EXTRA_IMAGES", new ArrayList<>(imageUrls));
                        intent.putExtra("EXTRA_POSITION", position);
                        startActivity(intent);
                    } else {
                        showAuthDialog();
                    }
                    break;
                case R.id.card_image3:
                    if (authorized) {
                        Intent intent = new Intent(BusinessDetailActivity.this, ImageViewActivity.class);
                        intent.putStringArrayListExtra("EXTRA_IMAGES", new ArrayList<>(imageUrls));
                        intent.putExtra("EXTRA_POSITION", position);
                        startActivity(intent);
                    } else {
                        showAuthDialog();
                    }
                    break;
            }
        }
    }


    /**
     * Created once per banner page. createView makes the image view, and UpdateUI later binds that
     * page's URL to it.
     */
    private class BannerImageHolder implements com.bigkoo.convenientbanner.holder.Holder {

        private SimpleDraweeView imageView;

        @Override
        public View createView(Context context) {
            imageView = new SimpleDraweeView(context);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, Object data) {
            // The cast holds because the banner's data is imageUrls, which holds only URL strings.
            bindImage(context, position, (String) data);
        }

        public void bindImage(Context context, final int position, String imageUrl) {
            imageView.setImageURI(Uri.parse(imageUrl));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BusinessDetailActivity.this, ImageViewActivity.class);
                    // Passes all banner URLs with this page's index so the viewer opens at the
                    // tapped image.
                    intent.putStringArrayListExtra("EXTRA_IMAGES", new ArrayList<>(imageUrls));
                    intent.putExtra("EXTRA_POSITION", position);
                    startActivity(intent);
                }
            });
        }
    }
}
