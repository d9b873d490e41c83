/*
 * Builds the one Retrofit ApiService the app shares, lazily on the first getInstance call. An
 * OkHttp interceptor stamps each outgoing request with the stored user id and sign as headers, and
 * turns error and empty replies into IOExceptions. Gson turns the reply bodies into the bean
 * classes.
 */
package com.taltarel.shangkeduo.retrofit;

import com.taltarel.shangkeduo.util.SpUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求管理：每个请求都带上已登录用户的USER_ID和USER_SIGN
 */
public class ApiManager {

    /**
     * Retrofit requires the base URL to end in a slash; the endpoint paths in ApiService are
     * relative to it.
     */
    private static final String BASE_URL = "http://api.app.example:8080/";

    private static ApiManager instance;

    private final ApiService apiService;

    private ApiManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // Read on every request, so logging in or out takes effect at once.
                        Request request = chain.request().newBuilder()
                                .header("userid", SpUtils.get("USER_ID"))
                                .header("sign", SpUtils.get("USER_SIGN"))
                                .build();
                        okhttp3.Response response = chain.proceed(request);
                        // An error status, or a reply with no content, carries no SKDApiModel:
                        // it goes to the callers' onFailure, not to onResponse with a null body.
                        if (!response.isSuccessful() || response.code() == 204 || response.code() == 205) {
                            // Closing the discarded response frees its connection before the
                            // exception leaves the chain.
                            response.close();
                            throw new IOException("HTTP " + response.code() + " " + response.message());
                        }
                        return response;
                    }
                })
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Synchronized so that two threads arriving at once can't each build a client.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }
}
