/*
 * Application entry point that publishes itself as a static instance, picks the log level, then
 * sets up the xUtils x.Ext helper, the Fresco image pipeline, the LitePal database and
 * MobclickAgent analytics in onCreate. Utility classes get their Context through getInstance, so
 * they depend on onCreate having run. Login state is read from stored preferences.
 */
package com.taltarel.shangkeduo.app;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.umeng.analytics.MobclickAgent;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.util.LogUtils;
import com.taltarel.shangkeduo.util.PathUtils;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.views.AppInitListener;

import java.io.File;

import org.litepal.LitePalApplication;
import org.xutils.x;

public class SKDApp extends MultiDexApplication {

    /**
     * Read once in onCreate: with the default false, LogUtils gets level 5 instead of 0.
     */
    public static boolean debugMode = false;

    private static SKDApp instance;

    /**
     * Logged in means a non-empty USER_ID string in USER_SETTINGS. SpUtils.get returns an empty
     * string for a missing key, so a missing key counts as logged out.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(SpUtils.get("USER_ID"));
    }


    public static SKDApp getInstance() {
        if (instance == null) {
            synchronized (SKDApp.class) {
                if (instance == null) {
                    instance = new SKDApp();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first because the analytics setup at the end reads its key and channel through
        // AppUtils, which calls getInstance for the Context.
        instance = this;

        if (debugMode) {
            LogUtils.level = 0;
        } else {
            LogUtils.level = 5;
        }
        x.Ext.init(this);
        if (debugMode) {
            x.Ext.setDebug(false);
        } else {
            x.Ext.setDebug(false);
        }
        com.b.a.g.a(new AppInitListener());
        initFresco();
        LitePalApplication.initialize(this);
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.setCatchUncaughtExceptions(false);
        // Key and channel come from manifest meta-data. AppUtils returns null for either if the
        // package lookup fails.
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this,AppUtils.getUmengAppKey(),AppUtils.getUmengChannel()));
    }

    // 初始化Fresco：内存缓存为最大内存的1/4，磁盘缓存位于App工作目录下
    private void initFresco() {
        // The byte budget is a quarter of the heap limit for both the bitmap cache and its
        // eviction queue; for example, a 256 MB limit gives 64 MB each. Entry counts and per-entry
        // size are left unbounded with Integer.MAX_VALUE.
        final MemoryCacheParams memoryParams = new MemoryCacheParams(
                (int) Runtime.getRuntime().maxMemory() / 4,
                Integer.MAX_VALUE,
                (int) Runtime.getRuntime().maxMemory() / 4,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);
        // The disk cache folder is image_cache inside the app directory, capped at 200 * 1024 *
        // 1024 = 209,715,200 bytes.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder()
                .setBaseDirectoryPath(new File(PathUtils.getAppDir()))
                .setBaseDirectoryName("image_cache")
                .setMaxCacheSize(200 * 1024 * 1024)
                .build();
        // Downsampling lets the ResizeOptions set in FrescoUtils shrink images while they are
        // decoded.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setDownsampleEnabled(true)
                .setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                    @Override
                    public MemoryCacheParams get() {
                        // The same params object is returned on every call, so the limits stay
                        // fixed for the life of the process.
                        return memoryParams;
                    }
                })
                .build());
    }
}
