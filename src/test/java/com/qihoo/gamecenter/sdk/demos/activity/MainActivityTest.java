/*
 * Tests MainActivity's login flow under Robolectric. Each test starts a loopback HttpServer on a
 * free port, launch points the app's user_info_url meta-data at it, and helpers open the SDK login
 * screen from the Intent that Matrix.execute started, type a token and click login.
 * QihooUserInfoTask replies from a real worker thread, so awaitReply polls the main looper until
 * that post arrives and then runs it. The server records every query and holds the "slow" token on
 * a latch that stopServer always releases.
 */
package com.qihoo.gamecenter.sdk.demos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.quabemex.haoguan.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Keeps "slow" requests open until counted down, so a test can cancel while the request is
     * still in flight.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /** The game's server: "ann" is a user, "slow" waits for release, any other token has no id. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; launch reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user/info", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            if (query.contains("access_token=slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The trailing "&" stops a token such as "anne" counting as ann; it relies on
            // access_token coming before app_key, as the task builds the query.
            byte[] body = (query.contains("access_token=ann&") || query.contains("access_token=slow&")
                    ? "{\"id\":\"7\",\"name\":\"Ann\"}" : "{\"error\":\"no such user\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // Every reply is status 200, so a reply without id still reaches QihooUserInfo, whose
            // isValid is then false, rather than failing inside the task.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any request still waiting on the latch so its handler thread is not left
        // blocked after the test.
        release.countDown();
        server.stop(0);
    }

    private MainActivity launch() {
        // The meta-data is patched only after setup, which works because QihooUserInfoTask reads
        // user_info_url at request time, not at startup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("user_info_url",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/user/info");
        return activity;
    }

    /** Calls OpenLogin() from another thread, as the game's scripts may, and returns the SDK's screen. */
    private static ContainerActivity openLogin(MainActivity activity) throws Exception {
        // Calling OpenLogin off the main thread checks that the work reaches the main looper; idle
        // then runs it so the SDK Intent gets started.
        Thread script = new Thread(activity::OpenLogin);
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The screen is built from the started Intent so its extras take effect, e.g. the close
        // button exists only when login_show_close_icon is true.
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    private static ContainerActivity login(MainActivity activity, String account) throws Exception {
        ContainerActivity screen = openLogin(activity);
        ((EditText) screen.findViewById(android.R.id.edit)).setText(account);
        screen.findViewById(android.R.id.button1).performClick();
        return screen;
    }

    /** Waits for the user-info task to post its reply to the main thread, then runs it. */
    private static void awaitReply() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits at most 500 x 10 ms = 5 s while nothing is queued; on timeout idle still runs, and
        // later assertions see whatever state exists.
        for (int i = 0; i < 500 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        main.idle();
    }

    @Test
    public void startKeepsUnityActivityAndSetsSdkUpAfterOnCreate() {
        // The static mock records calls, so the test can require that init is not called during
        // onCreate but only once queued main-looper work runs.
        try (MockedStatic<Matrix> matrix = mockStatic(Matrix.class)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            // Together these require mContext to be the activity itself and
            // UnityPlayer.currentActivity to have been set to it.
            assertSame(UnityPlayer.currentActivity, activity.mContext);
            assertSame(activity, activity.mContext);
            matrix.verifyNoInteractions();
            shadowOf(Looper.getMainLooper()).idle();
            matrix.verify(() -> Matrix.init(activity));
        }
    }

    @Test
    public void loginOpensSdkScreenAndKeepsTypedToken() throws Exception {
        MainActivity activity = launch();
        Intent intent = login(activity, "ann").getIntent();
        // The test pins the exact extras MainActivity passes to Matrix.execute, function code 257
        // included.
        assertEquals(257, intent.getIntExtra("function_code", 0));
        assertTrue(intent.getBooleanExtra("screen_orientation", false));
        assertTrue(intent.getBooleanExtra("login_show_close_icon", false));
        assertEquals("ann", activity.mAccessToken);
        // Lets the request finish before stopServer runs.
        awaitReply();
    }

    @Test
    public void closeShowsAnswerAndKeepsToken() throws Exception {
        MainActivity activity = launch();
        activity.mAccessToken = "earlier";
        openLogin(activity).findViewById(android.R.id.closeButton).performClick();
        // A close answer must be shown verbatim as a toast and must leave the earlier token in
        // place.
        assertEquals("{\"errno\":-1}", ShadowToast.getTextOfLatestToast());
        assertEquals("earlier", activity.mAccessToken);
    }

    @Test
    public void offlineSetsFlagAndAnswerWithoutDataIsDropped() throws Exception {
        MainActivity activity = launch();
        try (MockedStatic<Matrix> matrix = mockStatic(Matrix.class)) {
            // With Matrix mocked no screen starts, so the captured callback is fed answers
            // directly.
            activity.OpenLogin();
            shadowOf(Looper.getMainLooper()).idle();
            ArgumentCaptor<IDispatcherCallback> callback = ArgumentCaptor.forClass(IDispatcherCallback.class);
            matrix.verify(() -> Matrix.execute(same(activity), any(Intent.class), callback.capture()));

            callback.getValue().onFinished("{\"errno\":0}");
            assertNull(activity.mAccessToken);

            // An offline answer must set the private mIsInOffline, read here by reflection, and
            // its access_token must not be kept.
            callback.getValue().onFinished("{\"errno\":0,\"data\":{\"mode\":\"offline\",\"access_token\":\"x\"}}");
            java.lang.reflect.Field offline = MainActivity.class.getDeclaredField("mIsInOffline");
            offline.setAccessible(true);
            assertTrue(offline.getBoolean(activity));
            assertNull(activity.mAccessToken);
        }
    }

    @Test
    public void userInfoIsFetchedWithTokenAndAppKeyAndKept() throws Exception {
        MainActivity activity = launch();
        login(activity, "ann");
        // Checked before awaitReply, while the request is pending, because the reply dismisses the
        // dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.get_user_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.get_user_message), shadowOf(dialog).getMessage().toString());
        awaitReply();
        // Pins the parameter order and the app key the server receives.
        assertEquals("access_token=ann&app_key=haoguan-app-key", queries.get(0));
        assertEquals("7", activity.mQihooUserInfo.getId());
        assertEquals("Ann", activity.mQihooUserInfo.getName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void answerWithoutIdAndServerDownKeepNoInfo() throws Exception {
        MainActivity activity = launch();
        login(activity, "nobody");
        awaitReply();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.mQihooUserInfo);

        // With the server gone the connection fails and request returns null; the dialog must
        // still be dismissed.
        server.stop(0);
        login(activity, "ann");
        awaitReply();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.mQihooUserInfo);
    }

    @Test
    public void cancellingDialogDropsTheReply() throws Exception {
        MainActivity activity = launch();
        login(activity, "slow");
        // Cancelling while the server holds the request sets the task's flag before any reply is
        // posted.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the held request finish so its post really happens; awaitReply runs it and the test
        // checks it was ignored.
        release.countDown();
        awaitReply();
        assertEquals(1, queries.size());
        assertNull(activity.mQihooUserInfo);
    }
}
