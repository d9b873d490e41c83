/*
 * Collects the requirements a business posts for a store, lets the user save them as a local
 * draft, and publishes them in two network steps. On creation the store-type tags are built from
 * the locally stored MarkList rows, or fetched and stored first, and the draft is then restored
 * into the form. Four photo grids keep local image paths in lists that the photo picker fills
 * through onActivityResult. Submitting validates the form, uploads every image in a single
 * multipart request, splits the returned addresses back into their four groups by position, and
 * calls publishStore. The draft is one StoreAddDetail row plus the preference flag
 * USER_IS_PUBLIC_STORE: saving the draft sets the flag, and a successful publish deletes the row
 * and clears the flag.
 */
package com.taltarel.shangkeduo.ui.business.child;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.PhotoGridAdapter;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.SKDImageReponse;
import com.taltarel.shangkeduo.retrofit.bean.StoreAddDetail;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.util.ToastUtils;
import com.taltarel.shangkeduo.views.dialog.LoadingDialog;
import com.taltarel.shangkeduo.views.dialog.MessageDialog;
import com.taltarel.shangkeduo.views.widgets.MaterialCheckBox;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.litepal.crud.DataSupport;
import org.xutils.http.RequestParams;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>
 * 公开发布要求Activity
 */

public class BusinessPublicActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown once for the whole upload-then-publish sequence, so each exit path of both requests
     * (failure, non-success, count mismatch, cancel and publish response) must dismiss it itself.
     */
    private LoadingDialog uploadDialog;//loading dialog
    /**
     * Shown by saveDraft, which does all its database work synchronously and dismisses the dialog
     * before finishing the activity.
     */
    private LoadingDialog saveDialog;

    private EditText sellerNameEdit;//企业名称
    private EditText brandNameEdit;//品牌名称
    private EditText brandSummaryEdit;//品牌简介
    private EditText extendedCityEdit;//拓展城市
    private TextView expansionModeText;//经营模式
    private EditText acreageEdit;//面积需求
    private EditText leaseLengthEdit;//租赁年限
    private TextView floorEdit;//层数
    private TextView supplyElectricityEdit;//供电
    private TextView columnSpacingEdit;//柱距
    private TextView floorHeightEdit;//层高
    private TextView airConditionerEdit;//空调
    private TextView sewerageSystemEdit;//上下水设施
    private TextView flueEdit;//烟道

    /**
     * The array position is the numeric mode: index 0 or 1 is what gets stored in the draft and
     * sent to publishStore, and restoreDraft maps those two values back to this text.
     */
    private String[] expansionModes = {"直营", "加盟"};
    /**
     * Stays -1 until a choice is made in showExpansionModeDialog or restored from a draft; in that
     * state the -1 is saved into the draft as it is.
     */
    private int expansionModeIndex = -1;

    private GridView licencePhotoView;//营业执照
    private PhotoGridAdapter licenceAdapter;
    private GridView logoPhotoView;//logo
    private PhotoGridAdapter logoAdapter;
    private GridView cardPhotoView;//名片
    private PhotoGridAdapter cardAdapter;
    private GridView brandPhotoView;//品牌
    private PhotoGridAdapter brandAdapter;

    private TagAdapter<String> mTagAdapter;//门店类型
    private TagFlowLayout markFlowLayout;

    private MaterialCheckBox protocolCheckBox;//是否阅读协议ckbox

    private TextView protocolText;//协议文本
    private Button submitButton;//submit

    /**
     * Set in initMarkTags or fetchMarkList before the tag adapter is created, and read by getView
     * so that every tag gets the same fixed width.
     */
    private int itemWidth;//tagbutton width

    /**
     * Local file paths for each photo group. These lists are filled by the picker result or by
     * restoreDraft, and shrunk by the delete buttons. Drafts store them as JSON arrays, and submit
     * uploads them as files. The pickers cap them at 6 brand, 3 card, 1 logo and 1 licence image.
     */
    private ArrayList<String> brandImages = new ArrayList<>();
    private ArrayList<String> cardImages = new ArrayList<>();
    private ArrayList<String> logoImages = new ArrayList<>();
    private ArrayList<String> licenceImages = new ArrayList<>();

    /**
     * Built fresh at the start of every submit that has at least one tag selected, as the MarkList
     * ids joined with ";", and sent as the last publishStore argument.
     */
    private String markIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_public);
        setTitle(ResourceUtils.getString(R.string.business_public));
        // initViews also starts restoring the draft, either synchronously or after the mark-list
        // fetch returns, so it must run after setContentView has inflated every view it looks up.
        initViews();
        hideProgress();
    }

    /**
     * Binds the views, routes the selector texts and the submit button to onClick, and builds the
     * tag layout and the four photo grids.
     */
    private void initViews() {
        uploadDialog = AppUtils.createLoadingDialog(this, R.string.hard_public);
        saveDialog = AppUtils.createLoadingDialog(this, R.string.hard_save);

        sellerNameEdit = (EditText) findView(R.id.sellername_edit);
        brandNameEdit = (EditText) findView(R.id.brandname_edit);
        brandSummaryEdit = (EditText) findView(R.id.brandsummary_edit);
        extendedCityEdit = (EditText) findView(R.id.extendedcity_edit);
        expansionModeText = (TextView) findView(R.id.expansionmode_text);
        acreageEdit = (EditText) findView(R.id.acreage_edit);
        leaseLengthEdit = (EditText) findView(R.id.leaselength_edit);
        floorEdit = (TextView) findView(R.id.floor_edit);
        supplyElectricityEdit = (TextView) findView(R.id.supplyelectricity_edit);
        columnSpacingEdit = (TextView) findView(R.id.columnspacing_edit);
        floorHeightEdit = (TextView) findView(R.id.floorheight_edit);
        airConditionerEdit = (TextView) findView(R.id.airconditioner_edit);
        sewerageSystemEdit = (TextView) findView(R.id.seweragesystem_edit);
        flueEdit = (TextView) findView(R.id.flue_edit);

        licencePhotoView = (GridView) findViewById(R.id.licence_photo_view);
        logoPhotoView = (GridView) findViewById(R.id.logo_photo_view);
        cardPhotoView = (GridView) findViewById(R.id.business_card_photo_view);
        brandPhotoView = (GridView) findViewById(R.id.brand_photo_view);
        markFlowLayout = (TagFlowLayout) findView(R.id.id_flowlayout);

        protocolCheckBox = (MaterialCheckBox) findViewById(R.id.checkbox_isProtocolRead);
        // The listener toggles whether the submit button is clickable. submit still re-checks the
        // box on its own.
        protocolCheckBox.setOnCheckedChangedListener(new ProtocolCheckListener());
        protocolText = (TextView) findView(R.id.tv_protocolContent);
        submitButton = (Button) findView(R.id.submit_btn);

        expansionModeText.setOnClickListener(this);
        floorEdit.setOnClickListener(this);
        supplyElectricityEdit.setOnClickListener(this);
        columnSpacingEdit.setOnClickListener(this);
        floorHeightEdit.setOnClickListener(this);
        airConditionerEdit.setOnClickListener(this);
        sewerageSystemEdit.setOnClickListener(this);
        flueEdit.setOnClickListener(this);

        // Submit clicks go through onClick to submit().
        submitButton.setOnClickListener(this);
        protocolText.setOnClickListener(this);

        /**
         * 初始化门店类型  flowlayout
         */
        initMarkTags();

        /**
         * 初始化品牌  photogridview
         */
        initBrandPhotos();

        /**
         * 初始化名片照  photogridview
         */
        initCardPhotos();

        /**
         * 初始化营业执照  photogridview
         */
        initLicencePhotos();

        /**
         * 初始化logo照  photogridview
         */
        initLogoPhotos();

        // The title-bar "save" action stores the whole form as a draft and closes the screen.
        this.setSecondTitle("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
            }
        });
    }

    /**
     * 初始化门店类型  flowlayout
     */
    private void initMarkTags() {
        // The tag titles come from the MarkList table in the order that findAll returns its rows.
        // submit later uses that same order to turn selected positions back into MarkList ids.
        List<MarkList> markLists = DataSupport.findAll(MarkList.class);
        if (markLists != null && markLists.size() > 0) {
            List<String> markNames = new ArrayList<>();
            for (int i = 0; i < markLists.size(); i++) {
                markNames.add(markLists.get(i).getName());
            }
            // The titles array lines up position for position with markLists, so a tag's position
            // equals its row index.
            final String[] titles = markNames.toArray(new String[markNames.size()]);

            // At most five store types can be selected at once.
            markFlowLayout.setMaxSelectCount(5);

            // Leaves a fixed 136 dp for margins and fits four tags per row. For example, if the
            // screen is 1080 px and dip2px(136.0F) returns 408, each tag is (1080 - 408) / 4 = 168
            // px wide.
            itemWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dip2px(136.0F)) / 4;
            mTagAdapter = new TagAdapter<String>(titles) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView tv = (TextView) LayoutInflater.from(BusinessPublicActivity.this)
                            .inflate(R.layout.business_flowlayout_text, markFlowLayout, false);
                    // Overrides the inflated width so that every tag has the same width, whatever
                    // the length of its text.
                    tv.getLayoutParams().width = itemWidth;
                    tv.setText(s);
                    return tv;
                }
            };
            // The draft is restored only once an adapter exists, because the saved selection is
            // applied through mTagAdapter.
            markFlowLayout.setAdapter(mTagAdapter);
            //恢复草稿
            restoreDraft();
        } else {
            // With no stored mark types, the tags and the draft restore are both deferred until
            // the server list arrives.
            fetchMarkList();
        }
    }

    private void fetchMarkList() {
        // Retrofit's enqueue runs the request in the background and delivers these callbacks
        // later, so the tags appear only after the response.
        ApiManager.getInstance().getApiService().getMarkList().enqueue(new Callback<SKDApiModel<List<MarkList>>>() {
            @Override
            public void onResponse(Call<SKDApiModel<List<MarkList>>> call, Response<SKDApiModel<List<MarkList>>> response) {
                // Only a successful body with data builds the tags. Any other response does
                // nothing, leaving the tag layout empty and the draft unrestored.
                if (response.body().isSuccess() && response.body().getData() != null) {
                    List<MarkList> markLists = response.body().getData();

                    // Replaces the whole local table, so the stored row order matches the titles
                    // built just below. submit later relies on that order.
                    DataSupport.deleteAll(MarkList.class);
                    DataSupport.saveAll(markLists);

                    List<String> markNames = new ArrayList<>();
                    for (MarkList markList : markLists) {
                        markNames.add(markList.getName());
                    }
                    final String[] titles = markNames.toArray(new String[markNames.size()]);

                    markFlowLayout.setMaxSelectCount(5);

                    // Uses the same width formula as initMarkTags, so tags look the same whichever
                    // path built them.
                    itemWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dip2px(136.0F)) / 4;
                    mTagAdapter = new TagAdapter<String>(titles) {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) LayoutInflater.from(BusinessPublicActivity.this)
                                    .inflate(R.layout.business_flowlayout_text, markFlowLayout, false);
                            tv.getLayoutParams().width = itemWidth;
                            tv.setText(s);
                            return tv;
                        }
                    };
                    markFlowLayout.setAdapter(mTagAdapter);
                    //恢复草稿
                    restoreDraft();
                }
            }

            @Override
            public void onFailure(Call<SKDApiModel<List<MarkList>>> call, Throwable t) {
                // Only a transport failure shows this message. The form stays usable, but with no
                // store types available.
                ToastUtils.showShort("获取门店类型失败，请稍后再试");
            }
        });
    }

    /**
     * 恢复草稿
     */
    private void restoreDraft() {
        //草稿存在
        if (SpUtils.getBoolean("USER_IS_PUBLIC_STORE", false)) {
            // Draft-only data lives in a single StoreAddDetail row, which saveDraft guarantees by
            // deleting all rows before saving, so findFirst reads that row.
            StoreAddDetail storeAddDetail = DataSupport.findFirst(StoreAddDetail.class);
            if (storeAddDetail != null) {
                //品牌图，
                if (!TextUtils.isEmpty(storeAddDetail.getImages())) {
                    // Each image field holds a JSON array of path strings. An empty or unset field
                    // was skipped when saving, so this isEmpty check leaves the matching list
                    // unchanged.
                    List<String> tempBrandList = JSON.parseArray(storeAddDetail.getImages(), String.class);
                    if (tempBrandList.size() > 0) {
                        brandImages.addAll(tempBrandList);
                    }
                }
                //licenceimage 营业执照
                if (!TextUtils.isEmpty(storeAddDetail.getLicenceimage())) {
                    List<String> tempList = JSON.parseArray(storeAddDetail.getLicenceimage(), String.class);
                    if (tempList.size() > 0) {
                        licenceImages.addAll(tempList);
                    }
                }
                //callcardimage 名片
                if (!TextUtils.isEmpty(storeAddDetail.getCallcardimage())) {
                    List<String> tempList = JSON.parseArray(storeAddDetail.getCallcardimage(), String.class);
                    if (tempList.size() > 0) {
                        cardImages.addAll(tempList);
                    }
                }
                //logo图，
                if (!TextUtils.isEmpty(storeAddDetail.getLogo())) {
                    List<String> tempLogoList = JSON.parseArray(storeAddDetail.getLogo(), String.class);
                    if (tempLogoList.size() > 0) {
                        logoImages.addAll(tempLogoList);
                    }
                }

                //门店类型
                if (!TextUtils.isEmpty(storeAddDetail.getMarks())) {
                    // These integers are tag positions, not MarkList ids, because saveDraft stores
                    // markFlowLayout.getSelectedList() directly.
                    List<Integer> temp = JSON.parseArray(storeAddDetail.getMarks(), Integer.class);
                    if (temp.size() > 0) {
                        Set<Integer> selectedIDs = new HashSet<>();
                        for (Integer integer : temp) {//草稿中门店类型为被选中的index值
                            selectedIDs.add(integer);
                        }
                        // Applies the saved positions as the current selection, and
                        // notifyDataChanged redraws the tags so they show as checked.
                        mTagAdapter.setSelectedList(selectedIDs);
                        mTagAdapter.notifyDataChanged();
                    }
                }

                //sellerName 企业名
                sellerNameEdit.setText(storeAddDetail.getSellername());
                //brandName 品牌名
                brandNameEdit.setText(storeAddDetail.getBrandname());
                //brandSummary  品牌简介
                brandSummaryEdit.setText(storeAddDetail.getBrandsummary());
                //extendedCity  拓展城市
                extendedCityEdit.setText(storeAddDetail.getExtendedcity());
                //expansionMode 经营模式, 0-直营，1-加盟
                if (storeAddDetail.getExpansionmode() == 0) {
                    // Only 0 and 1 are mapped. Any other stored value, such as the -1 saved when
                    // nothing was picked, leaves the text empty and the index unchanged.
                    expansionModeText.setText(expansionModes[0]);
                    expansionModeIndex = 0;
                } else if (storeAddDetail.getExpansionmode() == 1) {
                    expansionModeText.setText(expansionModes[1]);
                    expansionModeIndex = 1;
                }

                //面积需求
                acreageEdit.setText(storeAddDetail.getAcreage());
                //租赁年限
                leaseLengthEdit.setText(storeAddDetail.getLeaselength());
                //楼层，单层｜多层
                floorEdit.setText(storeAddDetail.getFloor());
                //空调 (需要｜不需要)
                airConditionerEdit.setText(storeAddDetail.getAirconditioner());
                //供电 (两相｜三相)
                supplyElectricityEdit.setText(storeAddDetail.getSupplyelectricity());
                //上下水设施 (需要｜不需要)
                sewerageSystemEdit.setText(storeAddDetail.getSeweragesystem());
                //柱距 (4m｜8m｜10m｜其他)
                columnSpacingEdit.setText(storeAddDetail.getColumnspacing());
                //烟道  (需要｜不需要)
                flueEdit.setText(storeAddDetail.getFlue());
                //层高 (4m｜8m｜10+m｜其他)
                floorHeightEdit.setText(storeAddDetail.getFloorheight());
            }
        }
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // Builds a new StoreAddDetail from the current form state. Unlike submit, no field is
        // required.
        saveDialog.show();
        StoreAddDetail storeAddDetail = new StoreAddDetail();
        // Each image group is written only when it has entries, which is why restoreDraft tests
        // the field with isEmpty before parsing it.
        if (brandImages.size() > 0) {
            storeAddDetail.setImages(JSON.toJSONString(brandImages));
        }
        if (licenceImages.size() > 0) {
            storeAddDetail.setLicenceimage(JSON.toJSONString(licenceImages));
        }
        if (cardImages.size() > 0) {
            storeAddDetail.setCallcardimage(JSON.toJSONString(cardImages));
        }
        if (logoImages.size() > 0) {
            storeAddDetail.setLogo(JSON.toJSONString(logoImages));
        }
        if (markFlowLayout.getSelectedList().size() > 0) {
            // Saves the selected tag positions as a JSON integer array, for example [0, 3].
            // restoreDraft feeds them back through setSelectedList.
            storeAddDetail.setMarks(JSON.toJSONString(new ArrayList<>(markFlowLayout.getSelectedList())));
        }
        //sellerName 企业名
        storeAddDetail.setSellername(sellerNameEdit.getText().toString());
        //brandName 品牌名
        storeAddDetail.setBrandname(brandNameEdit.getText().toString());
        //brandSummary  品牌简介
        storeAddDetail.setBrandsummary(brandSummaryEdit.getText().toString());
        //extendedCity  拓展城市
        storeAddDetail.setExtendedcity(extendedCityEdit.getText().toString());
        //expansionMode 经营模式, 0-直营，1-加盟
        storeAddDetail.setExpansionmode(expansionModeIndex);
        //面积需求
        storeAddDetail.setAcreage(acreageEdit.getText().toString());
        //租赁年限
        storeAddDetail.setLeaselength(leaseLengthEdit.getText().toString());
        //楼层，单层｜多层
        storeAddDetail.setFloor(floorEdit.getText().toString());
        //空调 (需要｜不需要)
        storeAddDetail.setAirconditioner(airConditionerEdit.getText().toString());
        //供电 (两相｜三相)
        storeAddDetail.setSupplyelectricity(supplyElectricityEdit.getText().toString());
        //上下水设施 (需要｜不需要)
        storeAddDetail.setSeweragesystem(sewerageSystemEdit.getText().toString());
        //柱距 (4m｜8m｜10m｜其他)
        storeAddDetail.setColumnspacing(columnSpacingEdit.getText().toString());
        //烟道  (需要｜不需要)
        storeAddDetail.setFlue(flueEdit.getText().toString());
        //层高 (4m｜8m｜10+m｜其他)
        storeAddDetail.setFloorheight(floorHeightEdit.getText().toString());

        // Deleting every row first keeps the draft table at exactly one row for findFirst.
        DataSupport.deleteAll(StoreAddDetail.class);
        storeAddDetail.save();

        // Marks that a draft exists, so restoreDraft reads the table the next time this screen
        // opens.
        SpUtils.putBoolean("USER_IS_PUBLIC_STORE", true);
        saveDialog.dismiss();
        ToastUtils.showShort("保存成功");
        // Closes the screen right after saving. The toast still shows after the activity finishes.
        finish();
    }

    /**
     * Validates the form, then uploads all the images and publishes the store with the returned
     * addresses. Nothing is sent until every check passes.
     */
    private void submit() {
        // The checks run in a fixed order, and the first one that fails shows its own message and
        // stops. The order is protocol, company, brand, summary, city, mode, acreage, floor, then
        // the four image groups and the store types.
        if (!protocolCheckBox.isChecked()) {
            ToastUtils.showShort("请阅读并同意云铺商家授权书");
            return;
        } else if (TextUtils.isEmpty(sellerNameEdit.getText().toString())) {
            ToastUtils.showShort("请填写企业名称！");
            return;
        } else if (TextUtils.isEmpty(brandNameEdit.getText().toString())) {
            ToastUtils.showShort("请填写品牌介绍！");
            return;
        } else if (TextUtils.isEmpty(brandSummaryEdit.getText().toString())) {
            ToastUtils.showShort("请填写企业简介！");
            return;
        } else if (TextUtils.isEmpty(extendedCityEdit.getText().toString())) {
            ToastUtils.showShort("请填写拓展城市！");
            return;
        } else if (TextUtils.isEmpty(expansionModeText.getText().toString())) {
            ToastUtils.showShort("请选择经营模式！");
            return;
        } else if (TextUtils.isEmpty(acreageEdit.getText().toString())) {
            ToastUtils.showShort("请填写面积需求！");
            return;
        } else if (TextUtils.isEmpty(floorEdit.getText().toString())) {
            ToastUtils.showShort("请选择楼层！");
            return;
        }  else if (licenceImages != null && licenceImages.size() <= 0) {
            ToastUtils.showShort("请上传营业执照！");
            return;
        } else if (logoImages != null && logoImages.size() <= 0) {
            ToastUtils.showShort("请上传logo照！");
            return;
        } else if (cardImages != null && cardImages.size() <= 0) {
            ToastUtils.showShort("请上传名片照！");
            return;
        } else if (brandImages != null && brandImages.size() <= 0) {
            ToastUtils.showShort("请上传品牌(名片)照片！");
            return;
        } else {
            // Store types are checked last, after all the text and image rules.
            ArrayList<Integer> selectList = new ArrayList<>(markFlowLayout.getSelectedList());
            if (selectList.size() <= 0) {
                ToastUtils.showShort("请选择类型！");
                return;
            }

            // Maps each selected tag position to its MarkList id by indexing the stored rows. This
            // depends on the rows coming back in the same order that the tag titles were built
            // from.
            List<MarkList> markLists = DataSupport.findAll(MarkList.class);
            //真实的marklist id值
            List<Integer> marks = new ArrayList<>();
            for (Integer item : selectList) {
                marks.add(markLists.get(item).getMarkListId());
            }

            // Joins the ids with ";" and no trailing separator. For ids [7, 9, 12] the steps are
            // "7;", then "7;9;", then "7;9;12". For a single id [5] the result is "5".
            for (int i = 0; i < marks.size(); i++) {
                if (i == 0) {
                    markIds = marks.size() > 1 ? marks.get(i) + ";" : String.valueOf(marks.get(i));
                } else if (i > 0 && i < marks.size() - 1) {
                    markIds = markIds + marks.get(i) + ";";
                } else if (i >= marks.size() - 1) {
                    markIds = markIds + marks.get(i);
                }
            }

            // One multipart request carries every image, together with the user id read from
            // preferences and fixed routing fields.
            RequestParams params = new RequestParams("http://files.app.example:8080/upload/uploadFile");
            params.setConnectTimeout(1000000);
            params.setMultipart(true);
            params.addBodyParameter("user", SpUtils.get("USER_ID"));
            params.addBodyParameter("type", "0");
            params.addBodyParameter("authority", "api.app.example:8080");
            params.addBodyParameter("domain", "api.app.example");
            params.addBodyParameter("itype", "api.app.example");

            // Parts are added licence, then logo, then card, then brand, each indexed inside its
            // group. The response is expected to list the addresses in this same order, and
            // onSuccess splits it by that order.
            for (int i = 0; i < licenceImages.size(); i++) {
                File file = new File(licenceImages.get(i));
                params.addBodyParameter("image_licence_" + i, file);//以图片类型和index作为key来区分
            }
            for (int i = 0; i < logoImages.size(); i++) {
                File file = new File(logoImages.get(i));
                params.addBodyParameter("image_logo_" + i, file);//以图片类型和index作为key来区分
            }
            for (int i = 0; i < cardImages.size(); i++) {
                File file = new File(cardImages.get(i));
                params.addBodyParameter("image_card_" + i, file);//以图片类型和index作为key来区分
            }
            for (int i = 0; i < brandImages.size(); i++) {
                File file = new File(brandImages.get(i));
                params.addBodyParameter("image_brand_" + i, file);//以图片类型和index作为key来区分
            }

            // The dialog opens just before the upload starts and stays up through the publish
            // call. Every callback dismisses it, except onFinished.
            uploadDialog.show();
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The raw string is parsed as SKDImageReponse, and a success flag means the
                    // data holds one address for each uploaded file.
                    SKDImageReponse imageReponse = JSON.parseObject(result, SKDImageReponse.class);
                    if (imageReponse.isSuccess()) {//上传图片成功，按上传顺序返回图片地址列表
                        ArrayList<String> temp = imageReponse.getData();
                        // The count must equal the total number of local images, because the
                        // addresses are assigned to groups purely by position. Any mismatch aborts
                        // before publishing.
                        if (temp.size() != licenceImages.size()+logoImages.size() + cardImages.size() + brandImages.size()) {
                            ToastUtils.showShort("图片上传出错");
                            uploadDialog.dismiss();
                        } else {
                            String licenceList = "";
                            String logoList = "";
                            String cardList = "";
                            String brandList = "";
                            // The address list is split into consecutive ranges of the group
                            // sizes. With 1 licence, 1 logo, 2 card and 3 brand images (7
                            // addresses), the licence gets temp[0], the logo temp[1], the cards
                            // temp[2..3] and the brand images temp[4..6].
                            for (int i = 0; i < licenceImages.size(); i++) {//营业执照地址
                                licenceList = licenceList + temp.get(i) + ";";
                            }
                            for (int i = licenceImages.size(); i < licenceImages.size() + logoImages.size(); i++) {//logo地址
                                logoList = logoList + temp.get(i) + ";";
                            }
                            for (int i = licenceImages.size() + logoImages.size(); i < licenceImages.size() + logoImages.size() + cardImages.size(); i++) {//名片地址
                                cardList = cardList + temp.get(i) + ";";
                            }
                            for (int i = licenceImages.size() + logoImages.size() + cardImages.size(); i < licenceImages.size() + logoImages.size() + cardImages.size() + brandImages.size(); i++) {//品牌(名片)地址
                                brandList = brandList + temp.get(i) + ";";
                            }
                            //做提交
                            //去掉最后面的;
                            if (licenceList.length() > 0) {
                                // Each loop appended a ";" after every address, so cutting the
                                // last character gives "a;b" from "a;b;". Every group is non-empty
                                // here because of the earlier checks.
                                licenceList = licenceList.substring(0, licenceList.length() - 1);
                            }
                            if (logoList.length() > 0) {
                                logoList = logoList.substring(0, logoList.length() - 1);
                            }
                            if (cardList.length() > 0) {
                                cardList = cardList.substring(0, cardList.length() - 1);
                            }
                            if (brandList.length() > 0) {
                                brandList = brandList.substring(0, brandList.length() - 1);
                            }
                            // The publish call names its parameters differently, so the groups are
                            // renamed here to its field names.
                            String images = brandList;//品牌图片
                            String licenceImage = licenceList;//营业执照
                            String callCardImage = cardList;//名片图片
                            String logo = logoList;//logo
                            // Sends the form text, the numeric mode index, the acreage converted
                            // with Integer.parseInt, the four address strings, null for one unused
                            // parameter and the joined mark ids.
                            ApiManager.getInstance().getApiService().publishStore(
                                    images, sellerNameEdit.getText().toString(), brandNameEdit.getText().toString(),
                                    brandSummaryEdit.getText().toString(), licenceImage, callCardImage, logo,
                                    extendedCityEdit.getText().toString(), expansionModeIndex, Integer.parseInt(acreageEdit.getText().toString()),
                                    leaseLengthEdit.getText().toString(), floorEdit.getText().toString(), airConditionerEdit.getText().toString(),
                                    supplyElectricityEdit.getText().toString(), sewerageSystemEdit.getText().toString(), columnSpacingEdit.getText().toString(),
                                    flueEdit.getText().toString(), floorHeightEdit.getText().toString(), null, markIds).enqueue(new Callback<SKDApiModel<String>>() {
                                @Override
                                public void onResponse(Call<SKDApiModel<String>> call, Response<SKDApiModel<String>> response) {
                                    // The dialog closes before the body is inspected, so it is
                                    // gone whether or not publishing succeeded.
                                    uploadDialog.dismiss();
                                    if (response.body().isSuccess()) {
                                        // A successful publish removes the draft row and clears
                                        // the flag, so the next visit starts with an empty form.
                                        DataSupport.deleteAll(StoreAddDetail.class);
                                        SpUtils.putBoolean("USER_IS_PUBLIC_STORE", false);
                                        ToastUtils.showShort("发布成功！");
                                        finish();
                                    } else {
                                        // Only code 300 shows the server message. Other failure
                                        // codes close the dialog without any message.
                                        if (response.body().getCode() == 300) {
                                            ToastUtils.showShort(response.body().getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<SKDApiModel<String>> call, Throwable t) {
                                    // A transport failure at the publish step leaves the uploaded
                                    // addresses unused. A new submit uploads every image again.
                                    uploadDialog.dismiss();
                                    ToastUtils.showShort("发布出错，请稍后再试！");
                                }
                            });
                        }
                    } else {
                        // A non-success upload result closes the dialog with no message.
                        uploadDialog.dismiss();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network or parse error during the upload ends the whole sequence here,
                    // before any publish call.
                    uploadDialog.dismiss();
                    ToastUtils.showShort("发布出错，请稍后再试！");
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                    // A cancelled upload only closes the dialog.
                    uploadDialog.dismiss();
                }

                @Override
                public void onFinished() {
                    // The dialog stays up while the publish request runs; its callbacks close it.
                }
            });

        }
    }

    /**
     * 协议同意checkbox监听
     */
    private class ProtocolCheckListener implements MaterialCheckBox.OnCheckedChangedListener {
        /**
         * Tints the submit button and sets whether it can be clicked, matching the checkbox state.
         */
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            if (isChecked) {
                submitButton.setBackgroundResource(R.drawable.round_shape_main_color);
                submitButton.setClickable(true);
            } else {
                submitButton.setBackgroundResource(R.drawable.round_shape_grey);
                submitButton.setClickable(false);
            }
        }
    }

    /**
     * One shared handler for all the click targets registered in initViews. Each selector opens
     * its own single-choice dialog, and the button runs submit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expansionmode_text:
                showExpansionModeDialog();
                break;
            case R.id.floor_edit:
                showFloorDialog();
                break;
            case R.id.supplyelectricity_edit:
                showSupplyElectricityDialog();
                break;
            case R.id.columnspacing_edit:
                showColumnSpacingDialog();
                break;
            case R.id.floorheight_edit:
                showFloorHeightDialog();
                break;
            case R.id.airconditioner_edit:
                showAirConditionerDialog();
                break;
            case R.id.seweragesystem_edit:
                showSewerageDialog();
                break;
            case R.id.flue_edit:
                showSmokeDialog();
                break;

            case R.id.submit_btn:
                submit();
                break;
        }
    }

    /**
     * 上下水选择
     */
    private void showSewerageDialog() {
        // Each selector dialog opens with nothing preselected (-1). A tap writes the chosen text
        // into the field, shows it in a toast, and closes the dialog, so the field holds the
        // option text itself.
        final String[] options = {"需要", "不需要"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("上下水选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("上下水：" + options[which]);
                sewerageSystemEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 烟道
     */
    private void showSmokeDialog() {
        final String[] options = {"需要", "不需要"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("烟道选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("烟道：" + options[which]);
                flueEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 空调
     */
    private void showAirConditionerDialog() {
        final String[] options = {"需要", "不需要"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("空调选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("空调：" + options[which]);
                airConditionerEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 层高
     */
    private void showFloorHeightDialog() {
        // Floor-height options. The chosen string is stored and published exactly as shown.
        final String[] options = {"4m", "8m", "10+m", "其他"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("层高选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("层高：" + options[which]);
                floorHeightEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 柱距
     */
    private void showColumnSpacingDialog() {
        // Column-spacing options, with a plain "10m" where floor height has "10+m".
        final String[] options = {"4m", "8m", "10m", "其他"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("柱距选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("柱距：" + options[which]);
                columnSpacingEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 供电
     */
    private void showSupplyElectricityDialog() {
        // Power-supply options.
        final String[] options = {"两相", "三相"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("供电选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("供电：" + options[which]);
                supplyElectricityEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 楼层
     */
    private void showFloorDialog() {
        // Floor options. The floor is one of the required fields checked in submit.
        final String[] options = {"单层", "多层"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("楼层选择:");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("楼层：" + options[which]);
                floorEdit.setText(options[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 经营模式 , 0-直营，1-加盟
     */
    private void showExpansionModeDialog() {
        // Uses the shared expansionModes array so that which matches the index stored and
        // published.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("经营模式选择:");
        builder.setSingleChoiceItems(expansionModes, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtils.showShort("经营模式：" + expansionModes[which]);
                expansionModeText.setText(expansionModes[which]);
                // Keeps the index in step with the text. The draft and publishStore read this
                // index, while submit validates the text.
                expansionModeIndex = which;
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /** 营业执照 **/
    private void initLicencePhotos() {
        // Licence photos are capped at 1 through the picker count below and the adapter's limit of
        // 1.
        if (licenceImages != null) {
            licenceAdapter = new PhotoGridAdapter(this, licenceImages, 1);
        } else {
            licenceAdapter = new PhotoGridAdapter(this, 1);
        }
        licenceAdapter.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button's tag carries the position of its photo. The list shrinks, and
                // setData refreshes the grid.
                int position = (int) v.getTag();
                BusinessPublicActivity.this.licenceImages.remove(position);
                licenceAdapter.setData(BusinessPublicActivity.this.licenceImages);
            }
        });
        licencePhotoView.setAdapter(licenceAdapter);
        licencePhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // An Integer item starts the picker. String items fall through with no action
                // here.
                if (item instanceof Integer) {
                    // If any permission is missing, checkStoragePermissions requests it and
                    // returns false, so the picker opens only on a later tap once permission has
                    // been granted.
                    if (checkStoragePermissions()) {
                        PhotoPickerIntent photoPickerIntent = new PhotoPickerIntent(BusinessPublicActivity.this);
                        // Asks only for the slots still free. With the limit of 1 and no photo
                        // yet, this is 1 - 0 = 1.
                        photoPickerIntent.setPhotoCount(1 - licenceImages.size());
                        photoPickerIntent.setShowCamera(true);
                        // Request code 4 routes the result to licenceImages. The codes are 1
                        // brand, 2 card, 3 logo and 4 licence.
                        startActivityForResult(photoPickerIntent, 4);
                    }
                } else if (item instanceof String) {
                }
            }
        });
    }

    /** logo照片 **/
    private void initLogoPhotos() {
        if (logoImages != null) {
            logoAdapter = new PhotoGridAdapter(this, logoImages, 1);
        } else {
            logoAdapter = new PhotoGridAdapter(this, 1);
        }
        logoAdapter.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                BusinessPublicActivity.this.logoImages.remove(position);
                logoAdapter.setData(BusinessPublicActivity.this.logoImages);
            }
        });
        logoPhotoView.setAdapter(logoAdapter);
        logoPhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Integer) {
                    if (checkStoragePermissions()) {
                        PhotoPickerIntent photoPickerIntent = new PhotoPickerIntent(BusinessPublicActivity.this);
                        // The logo has the same single-slot cap as the licence. Its result comes
                        // back under request code 3.
                        photoPickerIntent.setPhotoCount(1 - logoImages.size());
                        photoPickerIntent.setShowCamera(true);
                        startActivityForResult(photoPickerIntent, 3);
                    }
                } else if (item instanceof String) {
                }
            }
        });
    }

    /** 名片照 **/
    private void initCardPhotos() {
        if (cardImages != null) {
            cardAdapter = new PhotoGridAdapter(this, cardImages, 3);
        } else {
            cardAdapter = new PhotoGridAdapter(this, 3);
        }
        cardAdapter.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                BusinessPublicActivity.this.cardImages.remove(position);
                cardAdapter.setData(BusinessPublicActivity.this.cardImages);
            }
        });
        cardPhotoView.setAdapter(cardAdapter);
        cardPhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Integer) {
                    if (checkStoragePermissions()) {
                        PhotoPickerIntent photoPickerIntent = new PhotoPickerIntent(BusinessPublicActivity.this);
                        // Up to 3 business-card photos. With one already chosen, the picker allows
                        // 3 - 1 = 2 more, returned under request code 2.
                        photoPickerIntent.setPhotoCount(3 - cardImages.size());
                        photoPickerIntent.setShowCamera(true);
                        startActivityForResult(photoPickerIntent, 2);
                    }
                } else if (item instanceof String) {
                }
            }
        });
    }

    /**
     * 品牌照片 Photo
     */
    private void initBrandPhotos() {
        if (brandImages != null) {
            brandAdapter = new PhotoGridAdapter(this, brandImages, 6);
        } else {
            brandAdapter = new PhotoGridAdapter(this, 6);
        }
        brandAdapter.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                BusinessPublicActivity.this.brandImages.remove(position);
                brandAdapter.setData(BusinessPublicActivity.this.brandImages);
            }
        });
        brandPhotoView.setAdapter(brandAdapter);
        brandPhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Integer) {
                    if (checkStoragePermissions()) {
                        PhotoPickerIntent photoPickerIntent = new PhotoPickerIntent(BusinessPublicActivity.this);
                        // Up to 6 brand photos. With 4 chosen, the picker allows 6 - 4 = 2 more,
                        // returned under request code 1.
                        photoPickerIntent.setPhotoCount(6 - brandImages.size());
                        photoPickerIntent.setShowCamera(true);
                        startActivityForResult(photoPickerIntent, 1);
                    }
                } else if (item instanceof String) {
                }
            }
        });
    }


    /**
     * Appends the picked paths to the list matching the request code, then hands the list back to
     * its adapter to redraw the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a code other than RESULT_OK and leaves every list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Unlike the other three branches, the card branch reads data without a null
                // check.
                cardImages.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                cardAdapter.setData(cardImages);
            } else if (requestCode == 1) {
                if (data != null) {
                    brandImages.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    brandAdapter.setData(brandImages);
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    logoImages.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    logoAdapter.setData(logoImages);
                }
            } else if (requestCode == 4) {
                if (data != null) {
                    licenceImages.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    licenceAdapter.setData(licenceImages);
                }
            }
        }
    }

    /**
     * Returns true only when read storage, write storage and camera are all granted. Otherwise it
     * requests every missing one under request code 100.
     */
    private boolean checkStoragePermissions() {
        boolean hasPermission = true;
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // Asks only for the permissions still missing. For example, if only the camera is denied,
        // the request array is just CAMERA.
        if (permissions.size() > 0) {
            hasPermission = false;
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 100);
        }
        return hasPermission;
    }

    /**
     * Intercepts only the first back press, not auto-repeats, and asks for confirmation instead of
     * leaving at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            final MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage("确定放弃保存此次发布内容吗？");
            // The first listener leaves without saving a draft, and the second just closes the
            // dialog and stays on the form.
            messageDialog.setButtonListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
            // 由确认框决定是否退出
            return true;
        }
        // Every other key, and repeated back events, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
