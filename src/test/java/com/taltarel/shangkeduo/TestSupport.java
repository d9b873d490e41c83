package com.taltarel.shangkeduo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.taltarel.shangkeduo.retrofit.ApiManager;
import com.taltarel.shangkeduo.retrofit.bean.LoginData;
import com.taltarel.shangkeduo.server.StubServer;
import com.taltarel.shangkeduo.ui.MainActivity;
import com.taltarel.shangkeduo.util.DateUtils;
import com.taltarel.shangkeduo.util.SpUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start harness share: the server replacement behind the app's hosts,
 * waiting for replies, and reading what a screen shows.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server replacement and sends the app's http traffic to it. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start();
        // Plain http requests go through this proxy whatever their host name, since OkHttp's
        // default ProxySelector reads these properties. https is not redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the server replacement around each test (a JUnit rule). */
    public static final class Server extends ExternalResource {

        private StubServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        /** Starts a fresh server after a test stopped this one. */
        public void restart() throws Exception {
            // before() makes a new server and points the proxy port at it. The old one must
            // already be stopped.
            before();
        }

        public StubServer get() {
            return server;
        }
    }

    /** Logs in the app's way and keeps the identity as LoginActivity does. */
    public static void logIn(String phone, String password) throws Exception {
        // Uses the app's own login call. An error status gives a null body and fails here.
        LoginData data = ApiManager.getInstance().getApiService().login(phone, password, DateUtils.getDate())
                .execute().body().getData();
        SpUtils.putString("USER_ID", data.getUserid());
        SpUtils.putString("USER_SIGN", data.getSign());
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns from the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts MainActivity and waits until the business tab has drawn the server's categories. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForReplies();
        return main;
    }

    /** Waits until every request sent through ApiManager has had its reply handled. */
    public static void waitForReplies() throws Exception {
        // The service is a dynamic proxy. Its handler reaches the Retrofit instance through the
        // field this$0, so this depends on Retrofit's internals and assumes ApiManager builds on
        // an OkHttpClient.
        Object service = Proxy.getInvocationHandler(ApiManager.getInstance().getApiService());
        Dispatcher requests = ((OkHttpClient) ((Retrofit) ReflectionHelpers.getField(service, "this$0")).callFactory()).dispatcher();
        // No running calls means every reply is back. The idle after it runs the callbacks posted
        // to the main thread.
        waitUntil(() -> requests.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; replies arrive from other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of wall time with an AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before the first check, so a condition already met by posted work returns at
            // once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // The short sleep lets other threads deliver replies between idles.
            Thread.sleep(10);
        }
    }

    /** The texts of the shown TextViews (buttons and inputs too), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The URI an image view (a SimpleDraweeView) was given: Fresco does not decode here. */
    public static String imageUri(View view) {
        // Reads private Fresco fields by name, so a change in Fresco's internals breaks this.
        Object supplier = ReflectionHelpers.getField(((SimpleDraweeView) view).getController(), "mDataSourceSupplier");
        return ((ImageRequest) ReflectionHelpers.getField(supplier, "val$imageRequest")).getSourceUri().toString();
    }

    /** The end of a pull: ultra-ptr's scroll animation never settles on a paused looper. */
    public static void pullDown(PtrFrameLayout frame) {
        ((PtrHandler) ReflectionHelpers.getField(frame, "mPtrHandler")).onRefreshBegin(frame);
    }
}
