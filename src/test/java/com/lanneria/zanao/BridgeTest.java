/*
 * Robolectric tests for the JS bridge as driven through LBYActivity pages. page() starts the
 * activity with a URL and a container level. Pages.prompt is used to send a bridge message through
 * its web view and read the prompt result, and Pages.lastLoaded reads the most recently loaded
 * URL. The tests cover synchronous results, callback delivery through javascript: URLs, bridge map
 * serialization, level gating and prompts that are not bridge messages.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.brilaria.hybridge.type.WritableHBMap;
import com.lanneria.zanao.presentation.LBYActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import unnamed.ReadableHBMap;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * container_level sets the page level that WebViewBinder.call compares with each method's
     * level.
     */
    static LBYActivity page(int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBYActivity.class)
                .putExtra("url", "/index.html").putExtra("is_native", true).putExtra("container_level", level);
        return Robolectric.buildActivity(LBYActivity.class, intent).setup().get();
    }

    @Test
    public void synchronousMethodAnswersInThePromptResult() {
        LBYActivity page = page(0);
        assertEquals("true", Pages.prompt(page.webView, "Storage", "setStorageSync", "{\"key\":\"k\",\"value\":\"v\"}"));
        // The value stored by the earlier call on the same page is read back.
        assertEquals("v", Pages.prompt(page.webView, "Storage", "getStorageSync", "{\"key\":\"k\"}"));
    }

    @Test
    public void asynchronousMethodAnswersThroughTheCallbackUrl() {
        LBYActivity page = page(0);
        // success is sent as {"__cb":"cb7"}, as the bridge script encodes a function. The prompt
        // result reports success, and the answer also arrives as a javascript: URL calling
        // HB['cb7'].
        String result = Pages.prompt(page.webView, "Network", "getSign", "{\"params\":{\"a\":1},\"success\":{\"__cb\":\"cb7\"}}");
        assertTrue(result, result.contains("\"success\":true"));
        String callback = Pages.lastLoaded(page.webView);
        assertTrue(callback, callback.startsWith("javascript:if (HB && HB['cb7'])"));
        // The callback's argument is a 32-character lowercase hex string.
        assertTrue(callback, callback.matches("(?s).*callback\\(\"[0-9a-f]{32}\"\\).*"));

        // A nested map and an array reach Java whole and go back to the function a page kept.
        Pages.prompt(page.webView, "Event", "on", "{\"name\":\"n\",\"callback\":{\"__cb\":\"cb8\"}}");
        // Registered under cb8 by the previous on call, the listener receives the emitted nested
        // map and array unchanged.
        Pages.prompt(page.webView, "Event", "emit", "{\"name\":\"n\",\"data\":{\"m\":{\"k\":\"v\"},\"a\":[1,\"x\"]}}");
        callback = Pages.lastLoaded(page.webView);
        assertTrue(callback, callback.startsWith("javascript:if (HB && HB['cb8'])")
                && callback.contains("\"m\":{\"k\":\"v\"}") && callback.contains("\"a\":[1,\"x\"]"));
    }

    @Test
    public void aBridgeMapKeepsItsEntriesThroughSerialization() throws Exception {
        WritableHBMap map = new WritableHBMap.Create();
        map.putString("s", "v");
        map.putInt("n", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        // The map written as WritableHBMap reads back as a ReadableHBMap with the same entries.
        ReadableHBMap back = (ReadableHBMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("v", back.getString("s"));
        assertEquals(3, back.getInt("n"));
    }

    @Test
    public void methodAboveThePageLevelIsNotRun() {
        CookieManager.getInstance().setCookie("https://a.example", "s=1");
        LBYActivity low = page(0);
        // On a level-0 page, removeAllCookie does not run: the result is empty and the cookie
        // stays. On a level-10 page it runs and clears the cookie.
        assertEquals("", Pages.prompt(low.webView, "Network", "removeAllCookie", "{}"));
        assertEquals("s=1", CookieManager.getInstance().getCookie("https://a.example"));
        LBYActivity high = page(10);
        assertNotEquals("", Pages.prompt(high.webView, "Network", "removeAllCookie", "{}"));
        assertNull(CookieManager.getInstance().getCookie("https://a.example"));
    }

    @Test
    public void promptThatIsNoBridgeMessageGoesToTheDefaultHandler() {
        // A plain prompt gets no bridge answer (null), since handlePrompt leaves text without
        // "hb:" to the default handler.
        assertNull(Pages.promptText(page(0).webView, "What is your name?"));
    }
}
