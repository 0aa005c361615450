/*
 * Exercises the bridge's Network module against a local MockWebServer. Each test queues responses,
 * sends easyRequest, uploadFile, downloadFile or getNetworkState through Pages.prompt, and waits
 * for the named callback. It then checks both the request the server recorded and the JSON text
 * the page received. setUp starts the server and opens a fresh bridge page before each test, and
 * tearDown shuts the server down.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.util.Base64;

import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.utils.JniUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server and
     * queue.
     */
    MockWebServer server = new MockWebServer();
    LBYActivity page;

    @Before
    public void setUp() throws Exception {
        server.start();
        page = BridgeTest.page(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends easyRequest and blocks until callback id arrives, returning that callback's text.
     */
    String request(String params, String id) throws Exception {
        Pages.prompt(page.webView, "Network", "easyRequest", params);
        return Pages.awaitCallback(page.webView, id);
    }

    @Test
    public void getAndPostReachTheServerSignedAndThePageGetsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":1}").addHeader("X-Test", "v"));
        // The data map is added to the url's own query: x=1 stays and a is appended encoded, with
        // space as %20 and & as %26, giving /list?x=1&a=1%202%263.
        String answer = request("{\"url\":\"" + server.url("/list?x=1") + "\",\"data\":{\"a\":\"1 2&3\"},\"success\":{\"__cb\":\"cb1\"}}", "cb1");
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("/list?x=1&a=1%202%263", get.getPath());
        // Every request is expected to carry an X-Sc-Ah header of 32 lowercase hex digits.
        assertTrue(get.getHeader("X-Sc-Ah").matches("[0-9a-f]{32}"));
        // Header names reach the page lowercased ("X-Test" as "x-test"), and the body arrives as a
        // JSON string, so its quotes come escaped.
        assertTrue(answer, answer.contains("\"status_code\":200") && answer.contains("\"x-test\":\"v\"") && answer.contains("\"data\":\"{\\\"ok\\\":1}\""));

        server.enqueue(new MockResponse().setBody("done"));
        // A POST with object data sends it as a JSON body, read back here with JSONObject.
        answer = request("{\"url\":\"" + server.url("/save") + "\",\"method\":\"POST\",\"data\":{\"a\":1},\"success\":{\"__cb\":\"cb2\"}}", "cb2");
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals(1, new JSONObject(post.getBody().readUtf8()).getInt("a"));
        assertTrue(answer, answer.contains("\"data\":\"done\""));

        server.enqueue(new MockResponse().setBody("raw ok"));
        // With content_type text/plain, string data is sent as is, without being turned into JSON
        // or a query.
        answer = request("{\"url\":\"" + server.url("/raw") + "\",\"method\":\"POST\",\"content_type\":\"text/plain\",\"data\":\"a=1&b=2\",\"success\":{\"__cb\":\"cb7\"}}", "cb7");
        assertEquals("a=1&b=2", server.takeRequest().getBody().readUtf8());
        assertTrue(answer, answer.contains("\"data\":\"raw ok\""));
    }

    @Test
    public void encryptedAnswerArrivesDecrypted() throws Exception {
        // Builds the body the way the server side would: the encrypted string is turned into bytes
        // with ISO-8859-1, one byte per char, and then Base64 without line breaks. The
        // x-sc-encrypt header marks the answer for decryption.
        String cipher = Base64.encodeToString(JniUtils.encrypt("秘密").getBytes("ISO-8859-1"), Base64.NO_WRAP);
        server.enqueue(new MockResponse().setBody(cipher).addHeader("x-sc-encrypt", "1"));
        String answer = request("{\"url\":\"" + server.url("/e") + "\",\"success\":{\"__cb\":\"cb3\"}}", "cb3");
        assertTrue(answer, answer.contains("\"data\":\"秘密\""));
    }

    @Test
    public void anUnsupportedCharsetOrARefusedConnectionReachesTheFail() throws Exception {
        server.enqueue(new MockResponse().setBody("x"));
        // Both callbacks are given; waiting on cb8 shows that a charset the runtime does not know
        // sends the answer to fail, with the unsupported-charset message.
        String answer = request("{\"url\":\"" + server.url("/c") + "\",\"response_charset\":\"no-such-charset\",\"fail\":{\"__cb\":\"cb8\"},\"success\":{\"__cb\":\"cb1\"}}", "cb8");
        assertTrue(answer, answer.contains("不支持的返回编码格式"));
        server.enqueue(new MockResponse().setBody("x"));
        Pages.prompt(page.webView, "Network", "uploadFile", "{\"url\":\"" + server.url("/up")
                + "\",\"name\":\"file\",\"file_name\":\"a.txt\",\"content_type\":\"text/plain\",\"content\":\"c\",\"response_charset\":\"no-such-charset\",\"fail\":{\"__cb\":\"cb9\"},\"success\":{\"__cb\":\"cb1\"}}");
        assertTrue(Pages.awaitCallback(page.webView, "cb9").contains("不支持的返回编码格式"));

        // The url is taken before shutdown, so the request targets a port nothing listens on any
        // more. The refused connection comes back as status_code 700 with an error_message.
        String url = server.url("/x").toString();
        server.shutdown();
        answer = request("{\"url\":\"" + url + "\",\"fail\":{\"__cb\":\"cb4\"}}", "cb4");
        assertTrue(answer, answer.contains("\"status_code\":700") && answer.contains("error_message"));
    }

    @Test
    public void uploadAndDownloadMoveTheBytes() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Pages.prompt(page.webView, "Network", "uploadFile", "{\"url\":\"" + server.url("/up")
                + "\",\"name\":\"file\",\"file_name\":\"a.txt\",\"content_type\":\"text/plain\",\"content\":\"hello upload\",\"success\":{\"__cb\":\"cb5\"}}");
        Pages.awaitCallback(page.webView, "cb5");
        assertTrue(server.takeRequest().getBody().readUtf8().contains("hello upload"));

        // The "path" parameter holds the download url, and fileName decides the name under
        // files/download, so the five bytes must land in download/d.bin.
        byte[] bytes = {1, 2, 3, 4, 5};
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        Pages.prompt(page.webView, "Network", "downloadFile", "{\"path\":\"" + server.url("/d.bin")
                + "\",\"fileName\":\"d.bin\",\"success\":{\"__cb\":\"cb6\"}}");
        Pages.awaitCallback(page.webView, "cb6");
        assertArrayEquals(bytes, Files.readAllBytes(new File(page.getFilesDir(), "download/d.bin").toPath()));

        // The app's own files are not the page's to send.
        File secret = new File(page.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), new byte[]{7});
        // Only the fail callback cb7 is given, so this request returns only if the file under the
        // app's own folder is refused.
        request("{\"url\":\"" + server.url("/up") + "\",\"method\":\"POST\",\"file_path\":\"" + secret.getPath()
                + "\",\"fail\":{\"__cb\":\"cb7\"}}", "cb7");
        // Offline, the network state is -1.
        shadowOf(page.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A null active network stands for no connection.
        Pages.prompt(page.webView, "Network", "getNetworkState", "{\"success\":{\"__cb\":\"cb8\"}}");
        assertTrue(Pages.awaitCallback(page.webView, "cb8").contains("\"network\":-1"));
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        // Round trip: encryptSync's output is fed back to decryptSync. JSONObject.put escapes any
        // quotes or backslashes in the cipher text, and the original text must come back, spaces
        // and all.
        String cipher = new JSONObject(Pages.prompt(page.webView, "Network", "encryptSync", "{\"data\":\"课表 123\"}")).getString("data");
        String plain = new JSONObject(Pages.prompt(page.webView, "Network", "decryptSync",
                new JSONObject().put("data", cipher).toString())).getString("data");
        assertEquals("课表 123", plain);
    }
}
