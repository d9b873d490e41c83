/*
 * Retrofit interface for the app's server. Each method returns a Call that the caller runs with
 * enqueue or execute. Gson parses the replies into SKDApiModel, or into SKDApiPageModel for the
 * paged store and program lists. FormUrlEncoded POST methods send their arguments as form fields
 * and GET methods as query parameters; Retrofit leaves out any null String argument instead of
 * sending it empty.
 */
package com.taltarel.shangkeduo.retrofit;

import com.taltarel.shangkeduo.retrofit.bean.AdList;
import com.taltarel.shangkeduo.retrofit.bean.ConcernList;
import com.taltarel.shangkeduo.retrofit.bean.LoginData;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.retrofit.bean.ProgramDetail;
import com.taltarel.shangkeduo.retrofit.bean.ProgramList;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiModel;
import com.taltarel.shangkeduo.retrofit.bean.SKDApiPageModel;
import com.taltarel.shangkeduo.retrofit.bean.StoreDetail;
import com.taltarel.shangkeduo.retrofit.bean.StoreInfo;
import com.taltarel.shangkeduo.retrofit.bean.StoreList;
import com.taltarel.shangkeduo.retrofit.bean.UserInfo;
import com.taltarel.shangkeduo.retrofit.bean.UserModuleList;
import com.taltarel.shangkeduo.retrofit.bean.UserShortInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 服务器接口。The logged-in user goes with every request (see ApiManager); methods that two
 * screens call under two names share one endpoint.
 */
public interface ApiService {

    // ---- 账号 ----

    @FormUrlEncoded
    @POST("user/login")
    Call<SKDApiModel<LoginData>> login(@Field("phone") String phone, @Field("password") String password,
                                       @Field("date") String date);

    /**
     * Takes the same five form fields as resetPassword, but here the data is a LoginData, the same
     * shape that login returns.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<SKDApiModel<LoginData>> register(@Field("phone") String phone, @Field("code") String code,
                                          @Field("token") String token, @Field("password") String password,
                                          @Field("date") String date);

    /** data true: the phone is already registered */
    @GET("user/checkPhone")
    Call<SKDApiModel<Boolean>> checkPhone(@Query("phone") String phone);

    /** Sends an SMS code; data is the token the code is kept against. */
    @FormUrlEncoded
    @POST("user/authCode")
    Call<SKDApiModel<String>> getAuthCode(@Field("phone") String phone, @Field("date") String date);

    /**
     * Same request as getAuthCode, so its data is also the token.
     */
    @FormUrlEncoded
    @POST("user/authCode")
    Call<SKDApiModel<String>> sendAuthCode(@Field("phone") String phone, @Field("date") String date);

    /**
     * The data here is a Boolean, where register's is a LoginData for the same fields.
     */
    @FormUrlEncoded
    @POST("user/resetPassword")
    Call<SKDApiModel<Boolean>> resetPassword(@Field("phone") String phone, @Field("code") String code,
                                             @Field("token") String token, @Field("password") String password,
                                             @Field("date") String date);

    // ---- 商铺 ----

    @GET("mark/list")
    Call<SKDApiModel<List<MarkList>>> getMarkList();

    /** type: 0 the business tab's ads, 1 the agency tab's */
    @GET("ad/list")
    Call<SKDApiModel<List<AdList>>> getAdList(@Query("type") int type);

    /**
     * Same request as getAdList, with the same type values 0 and 1.
     */
    @GET("ad/list")
    Call<SKDApiModel<List<AdList>>> getAds(@Query("type") int type);

    /** type: a store category id, 0 for every category; keyword may be null */
    @GET("store/list")
    Call<SKDApiPageModel<StoreList>> getStoreList(@Query("type") int type, @Query("page") int page,
                                                  @Query("rows") int rows, @Query("keyword") String keyword);

    /**
     * Same request as getStoreList. A search passes the keyword; a plain list can pass null, which
     * Retrofit drops from the query.
     */
    @GET("store/list")
    Call<SKDApiPageModel<StoreList>> searchStores(@Query("type") int type, @Query("page") int page,
                                                  @Query("rows") int rows, @Query("keyword") String keyword);

    /**
     * id is the store's String id, as StoreList.getStoreListId gives it.
     */
    @GET("store/detail")
    Call<SKDApiModel<StoreDetail>> getStoreDetail(@Query("id") String id);

    /** data true: the user has published a store */
    @GET("store/has")
    Call<SKDApiModel<Boolean>> hasPublishedStore();

    /**
     * Same request as hasPublishedStore.
     */
    @GET("store/has")
    Call<SKDApiModel<Boolean>> hasStore();

    /**
     * Takes no arguments; the reply is the current user's StoreInfo.
     */
    @GET("store/info")
    Call<SKDApiModel<StoreInfo>> getStoreInfo();

    /**
     * Twenty form fields. expansionmode and acreage go as ints and the rest as Strings; a null
     * String, for instance storeid, is left out of the form. The data is a String.
     */
    @FormUrlEncoded
    @POST("store/publish")
    Call<SKDApiModel<String>> publishStore(@Field("images") String images, @Field("sellername") String sellername,
                                           @Field("brandname") String brandname,
                                           @Field("brandsummary") String brandsummary,
                                           @Field("licenceimage") String licenceimage,
                                           @Field("callcardimage") String callcardimage, @Field("logo") String logo,
                                           @Field("extendedcity") String extendedcity,
                                           @Field("expansionmode") int expansionmode, @Field("acreage") int acreage,
                                           @Field("leaselength") String leaselength, @Field("floor") String floor,
                                           @Field("airconditioner") String airconditioner,
                                           @Field("supplyelectricity") String supplyelectricity,
                                           @Field("seweragesystem") String seweragesystem,
                                           @Field("columnspacing") String columnspacing, @Field("flue") String flue,
                                           @Field("floorheight") String floorheight, @Field("storeid") String storeid,
                                           @Field("marks") String marks);

    /** id: the store or program reported */
    @FormUrlEncoded
    @POST("report/submit")
    Call<SKDApiModel<Boolean>> reportStore(@Field("id") String id, @Field("remark") String remark,
                                           @Field("content") String content);

    /**
     * Same request as reportStore; id may name a store or a program.
     */
    @FormUrlEncoded
    @POST("report/submit")
    Call<SKDApiModel<Boolean>> submitReport(@Field("id") String id, @Field("remark") String remark,
                                            @Field("content") String content);

    /**
     * The data is a String from contact/service, a different endpoint from getContactPhone.
     */
    @GET("contact/service")
    Call<SKDApiModel<String>> getServiceContact();

    // ---- 项目 ----

    @GET("program/list")
    Call<SKDApiPageModel<ProgramList>> getProgramList(@Query("page") int page, @Query("rows") int rows,
                                                      @Query("keyword") String keyword);

    /**
     * Same request as getProgramList; unlike the store lists, it takes no category.
     */
    @GET("program/list")
    Call<SKDApiPageModel<ProgramList>> searchPrograms(@Query("page") int page, @Query("rows") int rows,
                                                      @Query("keyword") String keyword);

    /**
     * id is the String program id, such as ConcernList.getId or ProgramList.getProgramListId.
     */
    @GET("program/detail")
    Call<SKDApiModel<ProgramDetail>> getProgramDetail(@Query("id") String id);

    /**
     * Form field id names the program; cancelConcernProgram sends the same field to
     * program/cancelConcern.
     */
    @FormUrlEncoded
    @POST("program/concern")
    Call<SKDApiModel<Boolean>> concernProgram(@Field("id") String id);

    @FormUrlEncoded
    @POST("program/cancelConcern")
    Call<SKDApiModel<Boolean>> cancelConcernProgram(@Field("id") String id);

    /**
     * Not paged: the whole list of followed programs comes in one List<ConcernList>.
     */
    @GET("program/concernList")
    Call<SKDApiModel<List<ConcernList>>> getConcernList();

    // ---- 我的 ----

    @GET("user/modules")
    Call<SKDApiModel<List<UserModuleList>>> getUserModuleList();

    /**
     * Returns a shorter UserShortInfo from user/shortInfo, apart from the full UserInfo that
     * getUserInfo returns.
     */
    @GET("user/shortInfo")
    Call<SKDApiModel<UserShortInfo>> getUserShortInfo();

    @GET("user/info")
    Call<SKDApiModel<UserInfo>> getUserInfo();

    /**
     * sex and belong go as ints, so UserInfo's String belong has to be parsed before it is sent
     * back. A null String field is left out of the form.
     */
    @FormUrlEncoded
    @POST("user/update")
    Call<SKDApiModel<Boolean>> updateUserInfo(@Field("name") String name, @Field("image") String image,
                                              @Field("sex") int sex, @Field("email") String email,
                                              @Field("province") String province, @Field("city") String city,
                                              @Field("company") String company, @Field("job") String job,
                                              @Field("belong") int belong, @Field("autograph") String autograph);

    /**
     * The data is a String, from contact/phone.
     */
    @GET("contact/phone")
    Call<SKDApiModel<String>> getContactPhone();

    /**
     * Sends userId as a form field even though ApiManager also adds it as a header.
     */
    @FormUrlEncoded
    @POST("feedback/submit")
    Call<SKDApiModel<Boolean>> sendFeedback(@Field("userid") String userId, @Field("content") String content);
}
