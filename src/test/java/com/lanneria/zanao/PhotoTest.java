/*
 * Drives the Photo bridge module end to end under Robolectric: each test sends a page prompt
 * through Pages, then plays the platform's part by starting the activity the screen asked for,
 * feeding back an activity result, or serving bytes from a local MockWebServer. Then it checks the
 * javascript: callback that reaches the web view. Image fixtures are built in memory (a plain red
 * bitmap, a QR code) and written into the screen's files directory. Tests that download or upload
 * poll the main looper with short sleeps, because that work finishes off the main thread.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.brilaria.hybridge.view.HBBaseWebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanneria.zanao.presentation.CameraActivity;
import com.lanneria.zanao.presentation.CaptureAdapterActivity;
import com.lanneria.zanao.presentation.ImageViewerActivity;
import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.lanneria.zanao.presentation.widget.MultiTouchViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Native graphics mode gives real pixels, so setPixel, compress and BitmapFactory decoding behave
 * as on a device; the QR and mime-type checks depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server with its own
     * queue of responses and recorded requests.
     */
    MockWebServer server = new MockWebServer();
    LBYActivity page;

    @Before
    public void setUp() throws Exception {
        // Permissions are granted before the screen is built, so anything the screen checks when
        // it is created already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server must be started before server.url is called in a test.
        server.start();
        page = BridgeTest.page(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Renders text as a 240 by 240 QR bitmap, one pixel per matrix cell: a set cell is black and a
     * clear cell is white.
     */
    static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Encodes the bitmap as PNG at quality 100; the quality argument has no effect for PNG. The
     * bytes serve both as file contents and as HTTP response bodies.
     */
    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes into the screen's private files directory, the app's own storage.
     */
    File file(String name, Bitmap bitmap) throws Exception {
        File file = new File(page.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(bitmap));
        }
        return file;
    }

    /**
     * An 80 by 60 solid red image, a small picture that is not a QR code.
     */
    static Bitmap plain() {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * With inJustDecodeBounds only the header is read and outMimeType is filled in. A PNG, an
     * unreadable file or a missing file all give false.
     */
    static boolean isJpeg(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return "image/jpeg".equals(options.outMimeType);
    }

    /**
     * The prompt starts CaptureAdapterActivity, which starts CameraActivity for a result; the test
     * builds each activity in turn and relays the camera's result by hand.
     */
    @Test
    public void takePhotoGivesThePathOfAJpeg() throws Exception {
        Pages.prompt(page.webView, "Photo", "takePhoto", "{\"success\":{\"__cb\":\"cb1\"}}");
        Intent adapterIntent = shadowOf(page).getNextStartedActivity();
        CaptureAdapterActivity adapter = Robolectric.buildActivity(CaptureAdapterActivity.class, adapterIntent).setup().get();
        Intent cameraIntent = shadowOf(adapter).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // Lets the camera's posted setup tasks run, so the capture button has something to act on.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.save_button).performClick();
        // Robolectric does not deliver results between activities it builds separately, so the
        // camera's result intent is passed to the adapter directly.
        shadowOf(adapter).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        String call = Pages.awaitCallback(page.webView, "cb1");
        // The callback's first argument is the saved photo's path, and the file at that path must
        // decode as a JPEG.
        String path = Pages.args(call).getString(0);
        assertTrue(call, path.endsWith(".jpeg") && isJpeg(path));
        // Without the permission no camera is bound, and the capture button does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity denied = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        denied.findViewById(R.id.capture_button).performClick();
        // The screen stays open: denying the permission leaves the capture click without effect
        // and does not close it.
        assertFalse(denied.isFinishing());
    }

    /**
     * count 2 asks for a multi-select picker; each picked image comes back through a separate call
     * of cb2, so two callbacks are awaited.
     */
    @Test
    public void selectedImagesComeBackCompressedWithTheQrText() throws Exception {
        Pages.prompt(page.webView, "Photo", "selectImages", "{\"count\":2,\"success\":{\"__cb\":\"cb2\"}}");
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // A picked file may have no extension.
        ClipData clip = ClipData.newRawUri("a", Uri.fromFile(file("a", plain())));
        // The second pick holds a QR code, so exactly one of the two callbacks should carry a
        // qrResult.
        clip.addItem(new ClipData.Item(Uri.fromFile(file("qr.png", qr("https://q.example/7")))));
        picked.setClipData(clip);
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, picked);
        List<String> calls = Pages.awaitCallbacks(page.webView, "cb2", 2);
        assertEquals(2, calls.size());
        String all = calls.toString();
        // org.json escapes forward slashes, so the URL appears as https:\/\/q.example\/7 inside
        // the callback text.
        assertTrue(all, all.contains("\"qrResult\":\"https:\\/\\/q.example\\/7\""));
        for (String call : calls) {
            JSONObject image = Pages.args(call).getJSONObject(0);
            assertTrue(call, isJpeg(image.getString("compressUri")));
            // The compressed copy is named after the image's name field plus .jpeg; for example a
            // name of "a" must end in "/a.jpeg".
            assertTrue(call, image.getString("compressUri").endsWith("/" + image.getString("name") + ".jpeg"));
        }

        // A home tab picks the same way.
        eHomeActivity home = HomeTest.openHome();
        // The same selectImages call sent from a home tab's web view must come back to that tab.
        HBBaseWebView tab = (HBBaseWebView) home.getFragmentWebView("home");
        Pages.prompt(tab, "Photo", "selectImages", "{\"count\":1,\"success\":{\"__cb\":\"cb3\"}}");
        Intent homePicker = shadowOf(home).getNextStartedActivityForResult().intent;
        // A single pick arrives in the intent's data rather than in ClipData, which exercises the
        // other branch of reading the result.
        shadowOf(home).receiveResult(homePicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("b", plain()))));
        JSONObject image = Pages.args(Pages.awaitCallbacks(tab, "cb3", 1).get(0)).getJSONObject(0);
        assertTrue(image.toString(), isJpeg(image.getString("compressUri")) && image.getString("compressUri").endsWith("/" + image.getString("name") + ".jpeg"));
    }

    @Test
    public void showImagesOpensTheViewerAndLongPressSavesTheImage() throws Exception {
        byte[] image = jpeg(plain());
        // Every path gets the same image bytes, so request paths only matter when they are checked
        // later.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(image));
            }
        });
        String urls = "[\"" + server.url("/1.png") + "\",\"" + server.url("/2.png") + "\"]";
        // index 1 must open the viewer on the second URL, which the pager's current item confirms.
        Pages.prompt(page.webView, "Photo", "showImages", "{\"urlList\":" + urls + ",\"index\":1}");
        Intent viewerIntent = shadowOf(page).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // A block on interception from one gesture is gone at the next one's down.
        pager.requestDisallowInterceptTouchEvent(true);
        // A fresh ACTION_DOWN must clear the disallow flag set by the earlier request.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(((MultiTouchViewPager) pager).disallowIntercept);
        // The viewer's own loads of both pages come first.
        for (int i = 0; i < 100 && server.getRequestCount() < 2; i++) {
            // Waits up to about two seconds for the viewer's own two page loads, so they are
            // counted in before.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requests numbered from before onward can only come from the save.
        int before = server.getRequestCount();
        View shown = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i);
            }
        }
        // A long press opens a confirm dialog, and its positive button starts the save.
        shown.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls about two seconds for the result toast, running main-looper tasks between sleeps.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        RecordedRequest last = null;
        // takeRequest returns requests in arrival order. Taking before + 1 of them ends on the
        // save's request; for example, with before = 2 the third request taken is the save's.
        for (int i = 0; i <= before; i++) {
            last = server.takeRequest();
        }
        // The saved image is the page being shown, the second URL.
        assertEquals("/2.png", last.getPath());
        // The save writes through the MediaStore external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void downloadAndUploadWorkAgainstALocalServer() throws Exception {
        // The public camera folder on external storage, where downloaded images are written.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // A body that is not an image must give the failure toast and leave the folder empty.
        server.enqueue(new MockResponse().setBody("not an image"));
        assertEquals("图片保存失败", download("/bad.png"));
        assertEquals(0, dir.listFiles().length);
        server.enqueue(new MockResponse().setBody(new Buffer().write(jpeg(plain()))));
        assertEquals("图片保存成功", download("/p.png"));
        assertEquals(1, dir.listFiles().length);

        // Only the compressed picks and the user's own storage may be uploaded, not the app's files.
        File picked = file("u.png", plain());
        // A file from the app's own files directory is refused, so the fail callback cb2 is
        // expected.
        Pages.prompt(page.webView, "Photo", "uploadImageToServer", "{\"url\":\"" + server.url("/up")
                + "\",\"filePath\":\"" + picked.getPath() + "\",\"fail\":{\"__cb\":\"cb2\"}}");
        Pages.awaitCallback(page.webView, "cb2");
        // Moving the same file under the cache's compress directory makes it acceptable for
        // upload.
        File compressed = new File(page.getCacheDir(), "compress/u.png");
        compressed.getParentFile().mkdirs();
        assertTrue(picked.renameTo(compressed));
        // Responses are queued in order, so this one answers the next request the server receives.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        Pages.prompt(page.webView, "Photo", "uploadImageToServer", "{\"url\":\"" + server.url("/up")
                + "\",\"filePath\":\"" + compressed.getPath() + "\",\"success\":{\"__cb\":\"cb3\"}}");
        assertTrue(Pages.awaitCallback(page.webView, "cb3").contains("code"));
        // A non-JSON reply must reach the page through fail, with the raw body quoted after
        // "response :".
        server.enqueue(new MockResponse().setBody("not json"));
        Pages.prompt(page.webView, "Photo", "uploadImageToServer", "{\"url\":\"" + server.url("/up")
                + "\",\"filePath\":\"" + compressed.getPath() + "\",\"fail\":{\"__cb\":\"cb4\"}}");
        String fail = Pages.awaitCallbacks(page.webView, "cb4", 1).get(0);
        assertTrue(fail, fail.contains("ERR: ") && fail.contains("response :not json"));
        // The two downloads are the first requests recorded. The next recorded request is a
        // multipart upload whose file part is named uploadImg.
        assertEquals("/bad.png", server.takeRequest().getPath());
        assertEquals("/p.png", server.takeRequest().getPath());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"uploadImg\"; filename=\"u.png\""));
    }

    /**
     * Clearing toasts first keeps an earlier download's toast from ending the wait at once. Gives
     * null if no toast appears within about two seconds.
     */
    String download(String path) throws Exception {
        ShadowToast.reset();
        Pages.prompt(page.webView, "Photo", "downloadImage", "{\"url\":\"" + server.url(path) + "\"}");
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void qrScanReadsTheCodeTheScreenShows() throws Exception {
        // The QR code is placed on the screen's own window, so the scan must find it in what the
        // screen shows.
        ImageView code = new ImageView(page);
        code.setImageBitmap(qr("course-42"));
        ((ViewGroup) page.getWindow().getDecorView()).addView(code, 240, 240);
        // Lays out and draws the added view before the scan reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Pages.prompt(page.webView, "Photo", "qrScan", "{\"success\":{\"__cb\":\"cb4\"}}");
        assertTrue(Pages.awaitCallback(page.webView, "cb4").contains("\"course-42\""));
    }
}
