/*
 * Runs SKDApp.onCreate again and checks its effects. xUtils must hold the application, and
 * Fresco's main disk cache must sit in the app directory as image_cache, capped at 200 MB. LitePal
 * must save and read back a MarkList, and Umeng must report the app key and channel. The test ends
 * by wiring the refresh layout of fragment_agency to an empty loader and waiting for the empty
 * text.
 */
package com.taltarel.shangkeduo.app;

import android.view.View;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.b.a.g;
import com.b.a.h;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.TestSupport;
import com.taltarel.shangkeduo.adapter.CommonAdapter;
import com.taltarel.shangkeduo.adapter.ListLoader;
import com.taltarel.shangkeduo.retrofit.bean.MarkList;
import com.taltarel.shangkeduo.util.PathUtils;
import com.umeng.analytics.AnalyticsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.io.File;
import java.util.Collections;
import java.util.List;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SKDAppTest {

    @Test
    public void startInitialisesEveryLibrary() throws Exception {
        SKDApp app = (SKDApp) RuntimeEnvironment.getApplication();
        // Robolectric has already run onCreate once; because these static fields are cleared
        // first, x.app() below can only return the app if this call sets it again.
        ReflectionHelpers.setStaticField(x.Ext.class, "app", null);
        ReflectionHelpers.setStaticField(g.class, "loadViewFactory", null);
        app.onCreate();

        assertSame(app, x.app());

        ImagePipelineConfig config = ReflectionHelpers.getField(ImagePipelineFactory.getInstance(), "mConfig");
        DiskCacheConfig diskCache = config.getMainDiskCacheConfig();
        assertEquals(new File(PathUtils.getAppDir()), diskCache.getBaseDirectoryPathSupplier().get());
        assertEquals("image_cache", diskCache.getBaseDirectoryName());
        // 200 MB as a long: 200 * 1024 * 1024 = 209,715,200 bytes.
        assertEquals(200L * 1024 * 1024, diskCache.getDefaultSizeLimit());

        // A round trip through the database: the row saved here must be the one findFirst returns.
        MarkList mark = new MarkList();
        mark.setName("餐饮");
        mark.save();
        assertEquals("餐饮", DataSupport.findFirst(MarkList.class).getName());

        assertEquals("skd_appkey", AnalyticsConfig.getAppkey(app));
        assertEquals("skd_channel", AnalyticsConfig.getChannel(app));

        // The paging helper shows the app's own load views: an empty list shows "暂无数据".
        View tab = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.fragment_agency, null);
        PtrClassicFrameLayout frame = (PtrClassicFrameLayout) tab.findViewById(R.id.refresh);
        g<List<MarkList>> helper = new h<>(frame);
        helper.a(new ListLoader<MarkList>() {
            @Override
            protected List<MarkList> loadPage(int pageNo) {
                return Collections.emptyList();
            }
        });
        helper.a(new CommonAdapter<MarkList>(app, android.R.layout.simple_list_item_1, null) {
        });
        // Every page loads empty and the adapter has no data, so the refresh should end in the
        // empty-list text rather than in any rows.
        helper.refresh();
        // waitUntil idles the main looper between checks and gives up after 10 s, since loading
        // may finish off the main thread.
        TestSupport.waitUntil(() -> TestSupport.texts(tab).contains("暂无数据"));
    }
}
