/*
 * Drives the bridge's Device module on a Robolectric page. Each check hands a module name, a
 * method name and JSON parameters to Pages.prompt on the page's web view. It then reads either the
 * synchronous answer's "data" field or the text delivered to a named "__cb" callback through
 * Pages.awaitCallback. Permission and notification-settings flows are finished by the test itself:
 * it answers the runtime request, clicks a dialog button or returns a result for the started
 * activity, and only then waits for the success or fail callback. The bundle test serves a zip
 * from a MockWebServer and re-runs the application's onCreate to see which web root it picks.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.LBYActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Synchronous answers are JSON objects; returning the raw "data" value as Object lets
     * booleans, strings and nested objects all be compared with assertEquals or cast as needed.
     */
    static Object data(String result) throws Exception {
        return new JSONObject(result).get("data");
    }

    @Test
    public void deviceInformationAndClipboardAnswer() throws Exception {
        LBYActivity page = BridgeTest.page(0);
        // A "Sync" method answers straight from the prompt, so no callback is needed here.
        JSONObject info = (JSONObject) data(Pages.prompt(page.webView, "Device", "getAppInfoSync", "{}"));
        assertEquals("Android", info.getString("os"));
        assertEquals(page.getString(R.string.app_name), info.getString("name"));

        Pages.prompt(page.webView, "Device", "setClipboardSync", "{\"clipText\":\"复制的\"}");
        assertEquals("复制的", data(Pages.prompt(page.webView, "Device", "getClipboardSync", "{}")));

        // getDisplayMetrics answers only through its success callback cb1; the test expects 320 by
        // 470 for the emulated screen.
        Pages.prompt(page.webView, "Device", "getDisplayMetrics", "{\"success\":{\"__cb\":\"cb1\"}}");
        String metrics = Pages.awaitCallback(page.webView, "cb1");
        assertTrue(metrics, metrics.contains("\"width\":320") && metrics.contains("\"height\":470"));

        // The test expects CAMERA to be reported as granted and READ_CONTACTS as not, so only the
        // second goes through the request flow below.
        assertEquals(true, data(Pages.prompt(page.webView, "Device", "checkPermissionSync", "{\"permission\":\"CAMERA\"}")));
        assertEquals(false, data(Pages.prompt(page.webView, "Device", "checkPermissionSync", "{\"permission\":\"READ_CONTACTS\"}")));
        // Denied, the rationale's settings come back without it and then its refuse: both are fails.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Each pass names its own fail callback from the button constant, "no-1" for
            // BUTTON_POSITIVE and "no-2" for BUTTON_NEGATIVE, so a late callback from the first
            // pass cannot satisfy the second.
            Pages.prompt(page.webView, "Device", "requestPermissions", "{\"permission\":\"READ_CONTACTS\",\"success\":{\"__cb\":\"yes\"},\"fail\":{\"__cb\":\"no" + button + "\"}}");
            String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
            assertEquals("android.permission.READ_CONTACTS", asked[0]);
            // Drains any activity already started for result, so the later read after the positive
            // click returns the screen the dialog opened and not an older one.
            shadowOf(page).getNextStartedActivityForResult();
            // Delivers the denial by hand with request code 101, as the system would after the
            // request recorded above.
            page.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Idling runs the work posted by the click before the next step looks for a started
            // activity or a callback.
            shadowOf(Looper.getMainLooper()).idle();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button starts another activity, so only then is a cancelled
                // result sent back to finish the flow.
                shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            }
            Pages.awaitCallback(page.webView, "no" + button);
        }

        Pages.prompt(page.webView, "Device", "phoneCall", "{\"number\":\"10086\"}");
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void theReturnFromNotificationSettingsAnswersThePage() throws Exception {
        LBYActivity page = BridgeTest.page(0);
        NotificationManager notifications = page.getSystemService(NotificationManager.class);
        // The same prompt runs with notifications on and then off, and the returning settings
        // screen picks success "on" or fail "off" from that state.
        for (boolean on : new boolean[]{true, false}) {
            shadowOf(notifications).setNotificationsEnabled(on);
            Pages.prompt(page.webView, "Device", "navigateToNotificationSettings", "{\"success\":{\"__cb\":\"on\"},\"fail\":{\"__cb\":\"off\"}}");
            ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
            // RESULT_CANCELED is sent in both passes, so the callback chosen depends on the
            // notification state alone and not on the result code.
            shadowOf(page).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            Pages.awaitCallback(page.webView, on ? "on" : "off");
        }
    }

    /**
     * Builds a zip in memory holding one entry.html.
     */
    static byte[] bundle() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the ZipOutputStream before toByteArray, which writes the
        // zip's central directory; reading the bytes inside the block would give an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("entry.html"));
            zip.write("<p>v5</p>".getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void webBundleUpdateIsLoadedAtTheNextStartAndCleanGoesBack() throws Exception {
        MockWebServer server = new MockWebServer();
        byte[] zip = bundle();
        // BigInteger(1, digest) reads the 16 digest bytes as a positive number, and %032x pads to
        // 32 hex digits so leading zeros are kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        // Two identical responses are queued, one for each updateHyBridge download below.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        LBYActivity page = BridgeTest.page(0);
        AppApplication app = AppApplication.getInstance();

        // A checksum of "0000" cannot match the download, so the update must fail with cb1 and
        // leave the bundled assets in use.
        Pages.prompt(page.webView, "Device", "updateHyBridge", "{\"url\":\"" + server.url("/b.zip")
                + "\",\"md5\":\"0000\",\"version\":\"6\",\"fail\":{\"__cb\":\"cb1\"}}");
        Pages.awaitCallback(page.webView, "cb1");
        // Re-running onCreate makes the application choose its web root again, as it would at the
        // next start.
        app.onCreate();
        assertEquals("file:///android_asset/prod", app.webRootUrl);

        // With the real checksum and version 5, the zip is unpacked under files/system/5, and the
        // next onCreate serves from that folder.
        Pages.prompt(page.webView, "Device", "updateHyBridge", "{\"url\":\"" + server.url("/b.zip")
                + "\",\"md5\":\"" + md5 + "\",\"version\":\"5\",\"success\":{\"__cb\":\"cb2\"}}");
        Pages.awaitCallback(page.webView, "cb2");
        File root = new File(page.getFilesDir(), "system/5");
        assertTrue(new File(root, "entry.html").isFile());
        app.onCreate();
        assertEquals("file://" + root.getPath(), app.webRootUrl);
        // The server is no longer needed, since the remaining calls only switch or remove local
        // versions.
        server.shutdown();

        // Only numbered folders are versions.
        new File(page.getFilesDir(), "system/beta").mkdirs();
        // "beta" is a folder under system but not a number, so the switch fails with cb3 and the
        // root stays on version 5.
        Pages.prompt(page.webView, "Device", "setHyBridgeVersion", "{\"version\":\"beta\",\"fail\":{\"__cb\":\"cb3\"}}");
        Pages.awaitCallback(page.webView, "cb3");
        assertEquals("file://" + root.getPath(), app.webRootUrl);
        // cleanHyBridge takes effect at once: the root goes back to the assets, resourceVersion to
        // 0, and the version folder is deleted. The final onCreate shows the reset also holds
        // after a restart.
        Pages.prompt(page.webView, "Device", "cleanHyBridge", "{}");
        assertEquals("file:///android_asset/prod", app.webRootUrl);
        assertEquals(0, app.resourceVersion);
        assertFalse(root.exists());
        app.onCreate();
        assertEquals("file:///android_asset/prod", app.webRootUrl);
    }
}
