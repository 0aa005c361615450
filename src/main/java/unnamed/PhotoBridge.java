/*
 * Exposes image features to web pages under the JavaScript module name "Photo": taking photos,
 * picking images, uploading a file, scanning a QR code and previewing images with
 * save-on-long-press. Each exposed method parses its argument, wraps it in a Callback and returns
 * an acknowledgement at once, while the outcome reaches the page later through the Callback;
 * qrScan answers before returning. The capture and picker methods share one pattern: collect the
 * missing runtime permissions, register a PermissionCallback on the hosting BaseActivity, then
 * request them. The static accessors hand this bridge's context to inner classes and helper
 * runnables.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.shinichi.library.ImagePreview;
import cc.shinichi.library.bean.ImageInfo;

import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PhotoBridge extends BaseJsBridge {
    @Override
    public String getModuleName() {
        return "Photo";
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String takePhoto(String param) {
        // The Callback built from the parsed arguments is the only channel for the asynchronous
        // outcome; the returned string only acknowledges the call.
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        Callback cb = new Callback(args);
        // Both success paths report through cb, a result map from onPicked or a string from
        // onCaptured, and errors go to cb.error.
        LBYActivity.PickerCallback callback = new LBYActivity.PickerCallback() {
            @Override
            public void onError(String module) {
                cb.error(module);
            }

            @Override
            public void onPicked(WritableHBMap res) {
                cb.success(res);
            }

            @Override
            public void onCaptured(String module) {
                cb.success(module);
            }
        };
        // Capture needs the camera and both storage permissions, and startCapture only runs once
        // all three are granted.
        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
        List deniedPermissions = new ArrayList();

        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            // 0 is PackageManager.PERMISSION_GRANTED, so any other value marks the permission as
            // missing.
            if (ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                deniedPermissions.add(permission);
            }
        }

        // When something is missing, getContext() must be a BaseActivity or the cast throws
        // ClassCastException; otherwise it must be an LBYActivity to start capture directly.
        if (!deniedPermissions.isEmpty()) {
            ((BaseActivity) this.getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    // onGranted rechecks all three permissions, not just the ones that were
                    // missing; if any is still denied it returns without calling cb, so the page
                    // gets no reply.
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(getContextForTakePhoto(PhotoBridge.this), permission) != 0) {
                            return;
                        }
                    }

                    ((LBYActivity) getActivityForTakePhoto(PhotoBridge.this)).startCapture(callback);
                }

                @Override
                public void onDenied(String module) {
                    cb.error(module);
                }
            });
            // Only the missing permissions are requested; for example, with the camera already
            // granted, unGranted holds just the two storage permissions.
            String[] unGranted = (String[]) deniedPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions((BaseActivity) this.getContext(), unGranted, 101);
        } else {
            ((LBYActivity) this.getContext()).startCapture(callback);
        }

        // Returned before capture finishes, so true here does not mean a photo was taken.
        return this.buildResult(null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String uploadImageToServer(String param) {
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        Callback cb = new Callback(args);
        // Without a network the call fails at once with an empty error message and nothing is read
        // from the arguments.
        if (!NetworkUtils.isNetworkAvailable(this.getContext())) {
            cb.error("");
        } else {
            // filePath and url come from the page; the file must exist and pass
            // NetworkModule.isUploadable, or cb.error("") is sent instead.
            String path = args.getString("filePath");
            String uploadServerUrl = args.getString("url");
            File file = new File(path);
            if (file.exists() && NetworkModule.isUploadable(getContext(), file)) {
               // uploadFile makes a blocking OkHttp call, which Android rejects on the main
               // thread, so it runs on a new thread and answers cb from there.
               new Thread(() -> uploadFile(file, uploadServerUrl, cb)).start();
            } else {
                cb.error("");
            }
        }

        return this.buildResult(null, true);
    }

    /**
     * Posts the file as the multipart field uploadImg, named by its file name and typed by
     * getMimeType. A reply that Gson turns into null gives error(""), a parsed code other than 0
     * gives error with the raw body, and code 0 gives success with the raw body.
     */
    private void uploadFile(File file, String url, Callback cb) {
        // A new client is built per upload, with RequestInterceptor applied to its request.
        OkHttpClient client = (new OkHttpClient.Builder()).addInterceptor(new RequestInterceptor(this.getContext())).build();
        MultipartBody formBody = (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("uploadImg", file.getName(), RequestBody.create(MediaType.parse(this.getMimeType(file.getAbsolutePath())), file)).build();
        Request request = (new Request.Builder()).url(url).post(formBody).build();
        // Declared outside the try so the catch can report any body already read, or null if the
        // call itself failed.
        String responseString = null;
        try {
            responseString = client.newCall(request).execute().body().string();
            Gson gson = new Gson();
            // ResponseTypeToken supplies the ApiResponse type to Gson; an empty body parses to
            // null, which the next check handles.
            ApiResponse result = (ApiResponse) gson.fromJson(responseString, (new ResponseTypeToken(this).getType()));
            if (result == null) {
                cb.error("");
            } else if (result.code != 0) {
                cb.error("ERR: " + responseString);
            } else {
                cb.success(responseString);
            }
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
            cb.fail("ERR: " + e, "response :" + responseString);
        }

    }

    public final String getMimeType(String filePath) {
        // Looks the type up by file name in the platform's file name map; a path with no
        // extension, for example, finds nothing and falls back to application/octet-stream.
        String mime = URLConnection.getFileNameMap().getContentTypeFor(filePath);
        return TextUtils.isEmpty(mime) ? "application/octet-stream" : mime;
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String selectImages(String param) {
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        Callback cb = new Callback(args);
        // count is passed unchanged to whichever picker opens.
        int count = args.getInt("count");
        // The picker depends on the hosting activity: eHomeActivity opens openMatisse, LBYActivity
        // opens openImagePicker, and any other context gets an error with no permission request.
        if (this.getContext() instanceof eHomeActivity) {
            eHomeActivity.PickCallback callback = new eHomeActivity.PickCallback() {
                @Override
                public void onError(String module) {
                    cb.error(module);
                }

                @Override
                public void onImagePicked(WritableHBMap res) {
                    cb.success(res);
                }
            };
            // Picking only needs read access to storage, so at most one permission is requested
            // here.
            String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
            List deniedPermissions = new ArrayList();

            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                if (ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                    deniedPermissions.add(permission);
                }
            }

            if (!deniedPermissions.isEmpty()) {
                ((BaseActivity) this.getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // As in takePhoto, a permission that is still denied ends the flow here
                        // without answering the page.
                        for (String permission : permissions) {
                            if (ContextCompat.checkSelfPermission(getContextForSelectImages(PhotoBridge.this), permission) != 0) {
                                return;
                            }
                        }

                        ((eHomeActivity) getActivityForSelectImages(PhotoBridge.this)).openMatisse(callback, count);
                    }

                    @Override
                    public void onDenied(String module) {
                        cb.error(module);
                    }
                });
                String[] unGranted = (String[]) deniedPermissions.toArray(new String[0]);
                ActivityCompat.requestPermissions((BaseActivity) this.getContext(), unGranted, 101);
            } else {
                ((eHomeActivity) getContext()).openMatisse(callback, count);
            }
        } else if (getContext() instanceof LBYActivity) {
            // Same permission flow as the eHomeActivity branch, but this callback type also
            // reports captures through onCaptured.
            LBYActivity.PickerCallback callback = new LBYActivity.PickerCallback() {
                @Override
                public void onError(String module) {
                    cb.error(module);
                }

                @Override
                public void onPicked(WritableHBMap res) {
                    cb.success(res);
                }

                @Override
                public void onCaptured(String module) {
                    cb.success(module);
                }
            };
            String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
            List deniedPermissions = new ArrayList();

            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                if (ContextCompat.checkSelfPermission(this.getContext(), permission) != 0) {
                    deniedPermissions.add(permission);
                }
            }

            if (!deniedPermissions.isEmpty()) {
                ((BaseActivity) this.getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // A permission that is still denied returns silently here as well, leaving
                        // cb unanswered.
                        for (String permission : permissions) {
                            if (ContextCompat.checkSelfPermission(getContextForSelectLbyImages(PhotoBridge.this), permission) != 0) {
                                return;
                            }
                        }

                        ((LBYActivity) getActivityForSelectLbyImages(PhotoBridge.this)).openImagePicker(callback, count);
                    }

                    @Override
                    public void onDenied(String module) {
                        cb.error(module);
                    }
                });
                String[] unGranted = (String[]) deniedPermissions.toArray(new String[0]);
                ActivityCompat.requestPermissions((BaseActivity) this.getContext(), unGranted, 101);
            } else {
                ((LBYActivity) getContext()).openImagePicker(callback, count);
            }
        } else {
            cb.error("当前页面不支持图片选择");
        }

        return this.buildResult(null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String downloadImage(String param) {
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        Callback cb = new Callback(args);
        String url = args.getString("url");
        // The target directory is DCIM/Camera under the external storage root.
        new ImageSaver(getContext(), url, Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/", new ImageSaver.ImageSaveCallback() {
        });
        return this.buildResult(null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String qrScan(String param) {
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        Callback cb = new Callback(args);

        String result;
        // Runs synchronously: any exception from scanning or parsing goes to cb.error and the
        // returned result carries false instead of true.
        try {
            result = QrScanHelper.parseResult(QrScanHelper.scan(getContext()));
        } catch (Exception e) {
            cb.error(e.toString());
            return buildResult(null, false);
        }

        cb.success(result);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @AccessLevel(level = 0)
    public String showImages(String param) {
        ReadableHBMap args = (ReadableHBMap) parseArgs(param, 0);
        // urlList is copied into a plain list of strings; the same list later backs the long-press
        // save, so its order must match images.
        BridgeArray array = args.getArray("urlList");
        ArrayList view = new ArrayList<>();
        for (int i = 0; i < array.size(); ++i) {
            view.add((String) array.get(i));
        }


        // index selects the image shown first; for example, 2 opens the third URL.
        int curIndex = args.getInt("index");
        List<ImageInfo> images = new ArrayList();
        for (String url: (ArrayList<String>)view) {
            ImageInfo info = new ImageInfo();
            // Each URL serves as both the original and the thumbnail.
            info.setOriginUrl(url);
            info.setThumbnailUrl(url);
            images.add(info);
        }
        // getContext() must be an Activity for this cast; the built-in download button is hidden,
        // and saving goes through ImageSaveLongClickListener.
        ImagePreview.getInstance()
                .setContext((Activity) getContext())
                .setIndex(curIndex)
                .setImageInfoList(images)
                .setEnableDragClose(true)
                .setEnableUpDragClose(true)
                .setShowDownButton(false)
                .setBigImageLongClickListener(new ImageSaveLongClickListener(this, view))
                .start();

        return this.buildResult(null, true);
    }

    // Context accessors used by the callbacks and helper classes
    public static Context getActivityForDownload(PhotoBridge photoBridge) {
        // Every accessor returns the same getContext(); callers cast it to Activity, LBYActivity
        // or eHomeActivity, so the context type must match the branch that uses it.
        return photoBridge.getContext();
    }

    public static Context getContextForTakePhoto(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }

    public static Context getActivityForTakePhoto(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }

    public static Context getContextForSelectImages(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }

    public static Context getActivityForSelectImages(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }

    public static Context getContextForSelectLbyImages(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }

    public static Context getActivityForSelectLbyImages(PhotoBridge photoBridge) {
        return photoBridge.getContext();
    }
}
