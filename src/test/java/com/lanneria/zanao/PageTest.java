/*
 * Checks the single-page LBYActivity and its bridge modules: navigation and the top bar, Storage,
 * Event, InputHistory, user calls and the slide-in panel. page() opens an activity on /index.html
 * with is_native set, and open() does the same for any intent, so a test can start the screen
 * another page asked for. Callbacks are observed either through Pages.awaitCallback or through
 * Pages.lastLoaded. lastLoaded returns the last script loaded into the web view, which begins
 * "javascript:if (HB && HB['id'])" for a callback.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.TestActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.lanneria.zanao.presentation.home.fragment.eMotionFragment;
import com.brilaria.hybridge.view.HBBaseWebView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.HybridEvent;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    static LBYActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, and idling then runs what it
        // posted, such as the first load.
        LBYActivity page = Robolectric.buildActivity(LBYActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static LBYActivity page() {
        return open(new Intent(RuntimeEnvironment.getApplication(), LBYActivity.class)
                .putExtra("url", "/index.html").putExtra("is_native", true));
    }

    static String title(LBYActivity page) {
        return ((TextView) page.findViewById(R.id.toolBarTitle)).getText().toString();
    }

    @Test
    public void navigateToOpensThePageWithItsTopBarAndData() {
        LBYActivity from = page();
        Pages.prompt(from.webView, "Interface", "navigateTo",
                "{\"url\":\"/index.html?p=2\",\"topBar\":{\"title\":\"详情\"},\"data\":{\"id\":7,\"name\":\"x\",\"big\":12345678901}}");
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(LBYActivity.class.getName(), next.getComponent().getClassName());
        // Sending the intent through a Parcel makes its extras survive real serialization, as a
        // system-started activity's would. The number 12345678901 is above the int maximum
        // 2147483647, so it must come back as a long, not wrapped.
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LBYActivity to = open(Intent.CREATOR.createFromParcel(parcel));
        assertEquals("file:///android_asset/prod/index.html?p=2", to.webView.getUrl());
        assertEquals("详情", title(to));
        // The data given to navigateTo is read back on the new page with getPreLoadDataSync.
        String data = Pages.prompt(to.webView, "Storage", "getPreLoadDataSync", "{}");
        assertTrue(data, data.contains("\"id\":7") && data.contains("\"name\":\"x\"") && data.contains("\"big\":12345678901"));
        assertFalse(from.isFinishing());
    }

    @Test
    public void aCertificateErrorStopsTheLoadOnTheTrustedDomainsToo() {
        LBYActivity page = page();
        boolean[] proceeded = {false};
        // The handler records any proceed call, and the error is an untrusted certificate for an
        // https url; the platform handler and error are wrapped in the web view library's own
        // types.
        page.webViewClient.onReceivedSslError(null, new com.tencent.smtt.export.external.interfaces.SslErrorHandler(new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }), new com.tencent.smtt.export.external.interfaces.SslError(
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.campus.example/a")));
        assertFalse(proceeded[0]);
    }

    @Test
    public void redirectToClosesThePageItCameFromAndNavigateBackCloses() throws Exception {
        LBYActivity from = page();
        // redirectTo starts the next page with the url as an extra and finishes the current one,
        // unlike navigateTo above.
        Pages.prompt(from.webView, "Interface", "redirectTo", "{\"url\":\"https://a.example/x\"}");
        assertEquals("https://a.example/x", shadowOf(from).getNextStartedActivity().getStringExtra("url"));
        assertTrue(from.isFinishing());
        LBYActivity other = page();
        Pages.prompt(other.webView, "Interface", "navigateBack", "{}");
        assertTrue(other.isFinishing());
        // No store app here, so the page hears that the store did not open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) set just before, Robolectric throws when no activity can
        // handle an intent, so the store intent fails and cb1 is called.
        Pages.prompt(from.webView, "Interface", "navigateToMarket", "{\"packageName\":\"a.b\",\"fail\":{\"__cb\":\"cb1\"}}");
        Pages.awaitCallback(from.webView, "cb1");
    }

    @Test
    public void setTopBarRedrawsTheTitleAndTheRefreshBackgroundIsNamed() throws Exception {
        LBYActivity page = page();
        Pages.prompt(page.webView, "Interface", "setTopBar", "{\"topBar\":{\"title\":\"新标题\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新标题", title(page));
        // A later bar shows its left icon again, and its tinted drawable is its own.
        Pages.prompt(page.webView, "Interface", "setTopBar", "{\"topBar\":{\"title\":\"t\",\"leftIcon\":\"back\",\"rightIcon\":\"more\",\"rightIconDrawable\":\"ic_tab_msg\",\"iconColor\":\"#ff0000\"}}");
        // Idling applies the posted top bar update before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.topBarLeftIcon).getVisibility());
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom).
        Drawable shown = ((TextView) page.findViewById(R.id.topBarRightIcon)).getCompoundDrawables()[2];
        assertNotSame(ContextCompat.getDrawable(page, R.drawable.ic_tab_msg).getConstantState(), shown.getConstantState());

        // The background name must match a file in files/download, so an empty bg.png is created
        // there first.
        File download = new File(page.getFilesDir(), "download");
        download.mkdirs();
        new File(download, "bg.png").createNewFile();
        Pages.prompt(page.webView, "Interface", "setRefreshBgImage", "{\"fileName\":\"bg.png\"}");
        assertEquals("bg.png", Pages.prompt(page.webView, "Interface", "getCurRefreshBgImageSync", "{}"));
    }

    @Test
    public void backKeyGoesToTheBackCallback() {
        LBYActivity page = page();
        // Once a back callback is set, the back key runs cb5 in the page and leaves the activity
        // open.
        Pages.prompt(page.webView, "Interface", "setBackCallback", "{\"backCallback\":{\"__cb\":\"cb5\"}}");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Pages.lastLoaded(page.webView).startsWith("javascript:if (HB && HB['cb5'])"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void storageAndMemoryRoundTripAndTheCacheClears() throws Exception {
        LBYActivity page = page();
        // setStorage writes to the SharedPreferences file "storage", which is read directly to
        // check it, and clearStorageSync with the key removes that entry.
        Pages.prompt(page.webView, "Storage", "setStorage", "{\"key\":\"userToken\",\"value\":\"t1\"}");
        assertEquals("t1", RuntimeEnvironment.getApplication().getSharedPreferences("storage", Context.MODE_PRIVATE).getString("userToken", null));
        assertEquals("t1", Pages.prompt(page.webView, "Storage", "getStorageSync", "{\"key\":\"userToken\"}"));
        Pages.prompt(page.webView, "Storage", "clearStorageSync", "{\"key\":\"userToken\"}");
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("storage", Context.MODE_PRIVATE).contains("userToken"));

        // setMemory keeps values in the application's extraParams map and calls "complete" when
        // done; nothing is written to disk.
        Pages.prompt(page.webView, "Storage", "setMemory", "{\"key\":\"m\",\"value\":\"v\",\"complete\":{\"__cb\":\"cb2\"}}");
        Pages.awaitCallback(page.webView, "cb2");
        assertEquals("v", AppApplication.getInstance().extraParams.get("m"));
        assertEquals("v", Pages.prompt(page.webView, "Storage", "getMemorySync", "{\"key\":\"m\"}"));
        Pages.prompt(page.webView, "Storage", "clearMemorySync", "{\"key\":\"m\"}");
        assertFalse(AppApplication.getInstance().extraParams.containsKey("m"));

        // clearCache empties the image_manager_disk_cache folder under the cache dir, shown by a
        // file placed there beforehand.
        File images = new File(page.getCacheDir(), "image_manager_disk_cache");
        images.mkdirs();
        new File(images, "a.0").createNewFile();
        Pages.prompt(page.webView, "Storage", "clearCache", "{\"success\":{\"__cb\":\"cb1\"}}");
        Pages.awaitCallback(page.webView, "cb1");
        assertFalse(new File(images, "a.0").exists());
        File download = new File(page.getFilesDir(), "download");
        download.mkdirs();
        Files.write(new File(download, "d.bin").toPath(), new byte[]{1, 2, 3});
        Pages.prompt(page.webView, "Storage", "clearDownloadFile", "{\"success\":{\"__cb\":\"cb3\"}}");
        // The 3-byte file shows as "(3)" in clearDownloadFile's answer, and the file is gone
        // afterwards.
        assertTrue(Pages.awaitCallback(page.webView, "cb3").contains("(3)"));
        assertFalse(new File(download, "d.bin").exists());
    }

    @Test
    public void emitFromOnePageReachesTheListenerOfAnother() {
        LBYActivity listener = page();
        LBYActivity sender = page();
        // The listener page registers cb9 for "refresh", and an emit from a different page must
        // reach it, data included.
        Pages.prompt(listener.webView, "Event", "on", "{\"name\":\"refresh\",\"callback\":{\"__cb\":\"cb9\"}}");
        Pages.prompt(sender.webView, "Event", "emit", "{\"name\":\"refresh\",\"data\":{\"n\":3}}");
        String call = Pages.lastLoaded(listener.webView);
        assertTrue(call, call.startsWith("javascript:if (HB && HB['cb9'])") && call.contains("\"n\":3"));
        // Home's double tap posts an event with no data.
        EventBus.getDefault().post(new HybridEvent("refresh", null));
        // With null data, the script calls the callback with no arguments.
        assertTrue(Pages.lastLoaded(listener.webView).contains("{callback()}"));
    }

    @Test
    public void pageOnShowCallbackFiresWhenThePageResumes() {
        ActivityController<LBYActivity> controller = Robolectric.buildActivity(LBYActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LBYActivity.class).putExtra("url", "https://a.example")).setup();
        LBYActivity page = controller.get();
        Pages.prompt(page.webView, "Event", "setPageOnShow", "{\"callback\":{\"__cb\":\"cb4\"}}");
        // pause then resume makes the page call its onShow callback cb4.
        controller.pause().resume();
        assertTrue(Pages.lastLoaded(page.webView).startsWith("javascript:if (HB && HB['cb4'])"));
    }

    @Test
    public void inputHistoryAddsAndDeletes() {
        LBYActivity page = page();
        Pages.prompt(page.webView, "InputHistory", "addHistory", "{\"url\":\"https://h.example\"}");
        // urlHistory is a static list shared by every test, so it is cleared at the end.
        assertTrue(TestActivity.urlHistory.contains("https://h.example"));
        Pages.prompt(page.webView, "InputHistory", "deleteHistory", "{\"url\":\"https://h.example\"}");
        assertFalse(TestActivity.urlHistory.contains("https://h.example"));
        // An add without a url leaves the list usable for the next calls.
        Pages.prompt(page.webView, "InputHistory", "addHistory", "{}");
        Pages.prompt(page.webView, "InputHistory", "addHistory", "{\"url\":\"https://h.example\"}");
        Pages.prompt(page.webView, "InputHistory", "deleteHistory", "{}");
        // The add without a url and the delete without a url both leave the list as it was, so
        // only the one url remains.
        assertEquals(java.util.Collections.singletonList("https://h.example"), TestActivity.urlHistory);
        TestActivity.urlHistory.clear();
    }

    @Test
    public void weChatIsNotInstalledAndPayHandsOverToIt() throws Exception {
        LBYActivity page = page();
        // The answer is the string "false" rather than a JSON boolean.
        assertEquals("false", Pages.prompt(page.webView, "user", "isWXInstalledSync", "{}"));
        Pages.prompt(page.webView, "user", "wxLogin", "{\"appId\":\"wx1\",\"fail\":{\"__cb\":\"cb2\"}}");
        String call = Pages.lastLoaded(page.webView);
        // With the app not installed, wxLogin calls fail with the code "1001".
        assertTrue(call, call.startsWith("javascript:if (HB && HB['cb2'])") && call.contains("\"1001\""));

        Pages.prompt(page.webView, "user", "wxPay", "{\"success\":{\"__cb\":\"cb3\"}}");
        Pages.awaitCallback(page.webView, "cb3");
        // wxPay is also sent from a home tab's web view, so the call must work outside LBYActivity
        // too.
        HBBaseWebView tab = (HBBaseWebView) HomeTest.openHome().getFragmentWebView("home");
        Pages.prompt(tab, "user", "wxPay", "{\"success\":{\"__cb\":\"cb4\"}}");
        Pages.awaitCallback(tab, "cb4");
    }

    /** MotionLayout starts and moves its transition on the real clock as it draws. */
    static void animate(android.app.Activity page) throws InterruptedException {
        // Draws the whole window into a bitmap twice with 200 ms of real time between, as the
        // layout needs, then idles the main looper for posted work.
        View screen = page.getWindow().getDecorView();
        for (int frame = 0; frame < 2; frame++) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Panel request: a url, a top bar title and a success callback cb1 that is answered once the
     * request is handled.
     */
    static final String PANEL = "{\"url\":\"/panel.html\",\"topBar\":{\"title\":\"面板\"},\"success\":{\"__cb\":\"cb1\"}}";

    /** The panel is on its page with its top bar, and a prompt from its page reaches the bridge. */
    static void assertPanelShown(eMotionFragment panel) throws Exception {
        assertEquals("file:///android_asset/prod/panel.html", panel.webView.getUrl());
        assertEquals("面板", ((TextView) panel.topBar.findViewById(R.id.title)).getText().toString());
        // The success callback cb3 serves as a probe that the panel's own web view is connected to
        // the bridge.
        Pages.prompt(panel.webView, "Event", "on", "{\"name\":\"refresh\",\"callback\":{\"__cb\":\"cb2\"},\"success\":{\"__cb\":\"cb3\"}}");
        Pages.awaitCallback(panel.webView, "cb3");
    }

    @Test
    public void slideInPanelOpensFromAPageOrAHomeTabAndBackClosesIt() throws Exception {
        LBYActivity page = page();
        assertFalse(page.isMotionShowing());
        // While hidden, the panel container is moved right by at least the window width, so it is
        // off screen.
        assertTrue(page.findViewById(R.id.motion_f_container).getTranslationX() >= page.getWindow().getDecorView().getWidth());
        Pages.prompt(page.webView, "Interface", "motionShow", PANEL);
        Pages.awaitCallback(page.webView, "cb1");
        animate(page);
        assertTrue(page.isMotionShowing());
        assertPanelShown(page.motionFragment);
        // With the panel open, back closes the panel instead of finishing the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animate(page);
        assertFalse(page.isMotionShowing());
        assertFalse(page.isFinishing());
        // With no url only the top bar is set, over the page the panel holds.
        Pages.prompt(page.webView, "Interface", "motionShow", "{\"topBar\":{\"title\":\"顶栏\"}}");
        // Showing the panel again with only a topBar keeps the web page it already holds and just
        // sets the title.
        animate(page);
        assertTrue(page.isMotionShowing());
        assertEquals("顶栏", ((TextView) page.motionFragment.topBar.findViewById(R.id.title)).getText().toString());

        eHomeActivity home = HomeTest.openHome();
        // On home the panel is tracked by the MotionLayout state: motionOn while open, any other
        // state once closed.
        MotionLayout layer = home.motionLayout;
        Pages.prompt((HBBaseWebView) home.getFragmentWebView("home"), "Interface", "motionShow", PANEL);
        Pages.awaitCallback((HBBaseWebView) home.getFragmentWebView("home"), "cb1");
        animate(home);
        assertEquals(R.id.motionOn, layer.getCurrentState());
        assertPanelShown(home.motionFragment);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animate(home);
        assertFalse(layer.getCurrentState() == R.id.motionOn);
    }

    @Test
    public void loadErrorShowsTheErrorViewAndRetryLoadsThePageAgain() throws Exception {
        LBYActivity page = page();
        // Loading about:blank first lets the poll below tell when the retry has loaded the page's
        // own url again.
        page.webView.loadUrl("about:blank");
        // Null request and error are enough to make the page show its error overlay.
        page.webView.getWebViewClient().onReceivedError(page.webView, null, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.overlay_main).getVisibility());
        // Retry hides the error overlay and shows the loading one before the reload.
        page.findViewById(R.id.back_refresh).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.overlay_main).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.overlay_loading).getVisibility());
        // Polls up to 100 times 20 ms, two seconds in all, for the retried load to replace
        // about:blank.
        for (int i = 0; i < 100 && "about:blank".equals(Pages.lastLoaded(page.webView)); i++) {
            Thread.sleep(20);
        }
        assertEquals("file:///android_asset/prod/index.html", Pages.lastLoaded(page.webView));
    }
}
