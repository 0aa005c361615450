/*
 * Robolectric tests for the course activities. CourseIndexActivity is checked for its week title,
 * its asset URL and a share button that reaches a page listener. CoursePageActivity is checked for
 * its user-agent switch, its zoom script and running a downloaded import script, with a
 * MockWebServer serving one success reply and then one error reply. TestActivity is checked for
 * keeping its input boxes across recreation and for launching CourseTestActivity.
 * TopBarWebviewActivity is checked for holding its web view in its container.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanneria.zanao.presentation.CourseIndexActivity;
import com.lanneria.zanao.presentation.CoursePageActivity;
import com.lanneria.zanao.presentation.CourseTestActivity;
import com.lanneria.zanao.presentation.TestActivity;
import com.lanneria.zanao.presentation.TopBarWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A relative page_url with is_native set loads from the app assets, as the URL assertion below
     * shows.
     */
    static CourseIndexActivity index(int week) {
        Intent intent = new Intent(app(), CourseIndexActivity.class).putExtra("page_url", "/course.html")
                .putExtra("is_native", true).putExtra("week", week);
        return Robolectric.buildActivity(CourseIndexActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first, so posted title updates are applied before the text is read.
     */
    static String title(CourseIndexActivity page) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) page.findViewById(R.id.title_txt)).getText().toString().trim();
    }

    @Test
    public void courseIndexShowsTheWeekAndThePageAndItsShareButtonReachesThePage() {
        CourseIndexActivity page = index(5);
        assertEquals("第 5 周", title(page));
        assertEquals("file:///android_asset/prod/course.html", page.webView.getUrl());
        // A week of -1 gives a different title from the numbered-week form.
        assertEquals("学期外", title(index(-1)));

        // Registers a page listener for "share" under cb1. The share button then fires it through
        // a javascript: URL.
        Pages.prompt(page.webView, "Event", "on", "{\"name\":\"share\",\"callback\":{\"__cb\":\"cb1\"}}");
        page.findViewById(R.id.share).performClick();
        assertTrue(Pages.lastLoaded(page.webView).startsWith("javascript:if (HB && HB['cb1'])"));
    }

    /**
     * Reads the last script evaluated on the platform WebView under the wrapper, after idling the
     * main looper.
     */
    static String js(CoursePageActivity page) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((android.webkit.WebView) page.webView.getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void courseImportPageSwitchesAgentZoomsAndRunsTheDownloadedScript() throws Exception {
        MockWebServer server = new MockWebServer();
        // Replies are served in order: first a js_code success for the first download, then an
        // errno 3 error for the second.
        server.enqueue(new MockResponse().setBody("{\"errno\":0,\"data\":{\"js_code\":\"importCourses()\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errno\":3,\"errmsg\":\"未登录教务系统\"}"));
        // The stored token is sent as the X-Sc-Token header on the download request.
        app().getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("userToken", "tok").commit();
        Intent intent = new Intent(app(), CoursePageActivity.class).putExtra("page_url", "https://jw.example/login")
                .putExtra("cid", "c1").putExtra("download_url", server.url("/download").toString())
                .putExtra("ext", "{\"term\":\"2024-1\"}").putExtra("uaMode", "phone")
                .putExtra("phoneUA", "PhoneAgent").putExtra("pcUA", "DesktopAgent").putExtra("initJs", "");
        CoursePageActivity page = Robolectric.buildActivity(CoursePageActivity.class, intent).setup().get();
        assertEquals("https://jw.example/login", page.webView.getUrl());
        // The PC layout switches the user agent to the pcUA extra.
        page.findViewById(R.id.layout_pc).performClick();
        assertEquals("DesktopAgent", page.webView.getSettings().getUserAgentString());
        // One zoom-in step evaluates a zoom of 1.1.
        page.findViewById(R.id.action_zoom_in).performClick();
        assertEquals("document.body.style.zoom = '1.1';", js(page));

        // The download posts the ext JSON as its body. The returned js_code is then evaluated in
        // the page, polled for up to 100 × 20 ms.
        page.findViewById(R.id.download).performClick();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("tok", post.getHeader("X-Sc-Token"));
        assertEquals("2024-1", new JSONObject(post.getBody().readUtf8()).getString("term"));
        for (int i = 0; i < 100 && !"importCourses()".equals(js(page)); i++) {
            Thread.sleep(20);
        }
        assertEquals("importCourses()", js(page));

        // The second download gets the errno 3 reply, and its errmsg is shown as a toast.
        page.findViewById(R.id.download).performClick();
        server.takeRequest();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("未登录教务系统", ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    @Test
    public void webTestPageKeepsItsBoxesAndOpensThePageItNames() {
        // Fills both boxes, and goWeb then starts an activity whose intent is kept for the check
        // at the end before this instance is destroyed.
        ActivityController<TestActivity> first = Robolectric.buildActivity(TestActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.editText_url)).setText("https://t.example/a");
        ((EditText) first.get().findViewById(R.id.editText_js)).setText("run()");
        first.get().goWeb(null);
        Intent opened = shadowOf(first.get()).getNextStartedActivity();
        first.pause().stop().destroy();

        // A new instance shows the same URL and script, so the box contents outlive the first
        // activity.
        TestActivity again = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("https://t.example/a", ((EditText) again.findViewById(R.id.editText_url)).getText().toString());
        assertEquals("run()", ((EditText) again.findViewById(R.id.editText_js)).getText().toString());
        // The inject button evaluates the script box's contents in the page.
        again.onInjectButtonClick(null);
        assertEquals("run()", shadowOf((android.webkit.WebView) again.webView.getView()).getLastEvaluatedJavascript());

        // The intent from goWeb opens CourseTestActivity on the entered URL, with its web view
        // visible.
        CourseTestActivity test = Robolectric.buildActivity(CourseTestActivity.class, opened).setup().get();
        assertEquals("https://t.example/a", test.webView.getUrl());
        assertEquals(View.VISIBLE, test.webView.getVisibility());
    }

    @Test
    public void topBarPageHoldsItsWebViewInItsContainer() {
        TopBarWebviewActivity page = Robolectric.buildActivity(TopBarWebviewActivity.class).setup().get();
        // The web view is the first child of the container.
        assertEquals(page.webView, ((ViewGroup) page.findViewById(R.id.flTopBarWebviewContainer)).getChildAt(0));
    }
}
