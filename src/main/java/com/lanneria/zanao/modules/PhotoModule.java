/*
 * Exposes photo operations to the bridge under the module name "Photo": camera capture, image
 * picking, QR scanning, image download, full-screen preview and multipart upload. Most methods
 * wrap the call's params in a Responder and report the result through it, often later from a
 * callback or a worker thread. Capture and picking first check runtime permissions. When any
 * permission is missing, they register a PermissionCallback on the hosting BaseActivity and
 * request the missing ones with request code 101, so the activity must route the grant result into
 * that callback. Several methods cast getContext() to Activity, BaseActivity or LBYActivity, so
 * the module must be attached to such an activity.
 */
package com.lanneria.zanao.modules;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.shinichi.library.ImagePreview;
import cc.shinichi.library.bean.ImageInfo;

import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import unnamed.BridgeArray;
import unnamed.BridgeLevel;
import unnamed.ExposedMethod;
import unnamed.ImageSaver;
import unnamed.ReadableHBMap;
import unnamed.NetworkUtils;
import unnamed.QrScanHelper;
import unnamed.RequestInterceptor;
import unnamed.ApiResponse;

public class PhotoModule extends BaseModule {
    @Override
    public String getModuleName() {
        return "Photo";
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void takePhoto(ReadableHBMap params) {
        // Every reply for this call goes through this Responder, which is built from the call's
        // own params.
        final Responder callback = new Responder(params);
        // One callback serves both the capture result, a path string, and the picker result, a
        // map, and both go to the same Responder.
        LBYActivity.PickerCallback pickerCallback = new LBYActivity.PickerCallback() {
            @Override
            public void onCaptured(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String message) {
                callback.onFail(message);
            }

            @Override
            public void onPicked(WritableHBMap result) {
                callback.onSuccess(result);
            }
        };
        // Capture needs storage write, storage read and camera permission, all three of them.
        final String[] needRequestPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        List<String> noPermissionList = new ArrayList<>();//创建未授权的权限列表
        for (String permission: needRequestPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {//判断当前权限是否授权
                noPermissionList.add(permission);//为授权则添加到未授权列表
            }
        }
        // Some permissions are missing, so capture is deferred until the activity reports the
        // outcome of the request through the callback set here.
        if (!noPermissionList.isEmpty()) {
            ((BaseActivity) getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {

                // This re-checks the full list, not just the permissions that were requested, and
                // starts capture only when every one of them is granted.
                @Override
                public void onGranted() {
                    // 如果需要必须全部权限都同意才能进行进一步操作，在这里再次进行权限检查
                    boolean isAllGranted = true;
                    for (String permission : needRequestPermissions) {
                        if (ContextCompat.checkSelfPermission(getContext(), permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            isAllGranted = false;
                            break;
                        }
                    }
                    if (isAllGranted) {
                        LBYActivity activity = (LBYActivity) getContext();
                        activity.startCapture(pickerCallback);
                    }
                }

                @Override
                public void onDenied(String deniedPermission) {
                    // The denied permission's name becomes the failure message.
                    callback.onFail(deniedPermission);
                }
            });


            // Only the missing permissions are requested. selectImages uses the same request code
            // 101, and the last callback set on the activity receives the result.
            String[] deniedPermissions = noPermissionList.toArray(new String[0]);
            ActivityCompat.requestPermissions(((BaseActivity) getContext()), deniedPermissions, 101);
        } else {
            // Every permission is already granted, so capture starts at once without going through
            // the activity's permission flow.
            LBYActivity activity = (LBYActivity) getContext();
            activity.startCapture(pickerCallback);
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void qrScan(ReadableHBMap params) {
        final Responder callback = new Responder(params);
        String result = null;

        // The scan and the parse run synchronously on the calling thread. Any exception becomes a
        // failure carrying its toString(), and the return stops a success from also being sent.
        try {
            result = QrScanHelper.parseResult(QrScanHelper.scan(getContext()));
        } catch (Exception e) {
            callback.onFail(e.toString());
            return;
        }
        callback.onSuccess(result);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void selectImages(ReadableHBMap params) {
        final Responder callback = new Responder(params);
        // The count from params is passed to the picker as the number of images that may be
        // selected.
        int allowCount = params.getInt("count");
        LBYActivity.PickerCallback pickerCallback = new LBYActivity.PickerCallback() {
            @Override
            public void onCaptured(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String message) {
                callback.onFail(message);
            }

            @Override
            public void onPicked(WritableHBMap result) {
                callback.onSuccess(result);
            }
        };
        // Picking needs only storage read permission, so the list has a single entry.
        final String[] needRequestPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

        List<String> noPermissionList = new ArrayList<>();//创建未授权的权限列表
        for (String permission: needRequestPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {//判断当前权限是否授权
                noPermissionList.add(permission);//为授权则添加到未授权列表
            }
        }
        if (!noPermissionList.isEmpty()) {
            ((BaseActivity) getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {

                @Override
                public void onGranted() {
                    // 如果需要必须全部权限都同意才能进行进一步操作，在这里再次进行权限检查
                    boolean isAllGranted = true;
                    for (String permission : needRequestPermissions) {
                        if (ContextCompat.checkSelfPermission(getContext(), permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            isAllGranted = false;
                            break;
                        }
                    }
                    if (isAllGranted) {
                        LBYActivity activity = (LBYActivity) getContext();
                        activity.openImagePicker(pickerCallback, allowCount);
                    }
                }

                @Override
                public void onDenied(String deniedPermission) {
                    callback.onFail(deniedPermission);
                }
            });


            // This shares request code 101 with takePhoto, so the callback registered just above
            // is the one that handles the result.
            String[] deniedPermissions = noPermissionList.toArray(new String[0]);
            ActivityCompat.requestPermissions(((BaseActivity) getContext()), deniedPermissions, 101);
        } else {
            // Permission is already granted, so the picker opens directly with the requested
            // count.
            LBYActivity activity = (LBYActivity) getContext();
            activity.openImagePicker(pickerCallback, allowCount);
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void downloadImage(ReadableHBMap params) {
        final Responder callback = new Responder(params);
        String url = params.getString("url");
        // The image is saved into the DCIM/Camera folder under the root of external storage.
        new ImageSaver(getContext(), url, Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/", new ImageSaver.ImageSaveCallback() {
        });
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void showImages(ReadableHBMap params) {
        BridgeArray urlList = params.getArray("urlList");
        ArrayList<String> previewList = new ArrayList<>();
        // Each element of urlList is cast to String, so an element of any other type throws
        // ClassCastException.
        for (int i = 0 ; i < urlList.size() ; i++) {
            previewList.add((String) urlList.get(i));
        }
        // The index chooses which image the preview shows first.
        int index = params.getInt("index");
        List<ImageInfo> photoList = new ArrayList<>();
        for (String str : previewList) {
            // The same url serves as both the original and the thumbnail, so no smaller preview
            // image is loaded first.
            ImageInfo info = new ImageInfo();
            info.setOriginUrl(str);
            info.setThumbnailUrl(str);
            photoList.add(info);
        }
        // Swiping up or down closes the preview. The library's download button is hidden, so
        // saving is offered only through the long-click dialog, which receives the same url list
        // so that positions match.
        ImagePreview.getInstance()
                .setContext((Activity) getContext())
                .setIndex(index)
                .setImageInfoList(photoList)
                .setEnableDragClose(true)
                .setEnableUpDragClose(true)
                .setShowDownButton(false)
                .setBigImageLongClickListener(new ImageLongClickListener(this, previewList))
                .start();
    }

    public void showImg(ReadableHBMap params) {
        final Responder callback = new Responder(params);
        BridgeArray urlList = params.getArray("urlList");
    }

    /**
     * Looks up the content type from the path's file extension using the JDK file name map. When
     * the map has no entry, for example for an unknown extension such as ".xyz", it falls back to
     * application/octet-stream.
     */
    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(path);
        if (TextUtils.isEmpty(contentType)) {
            return "application/octet-stream";
        }
        return contentType;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void uploadImageToServer(ReadableHBMap params) {
        final Responder callback = new Responder(params);
        // Without a network the call fails at once with an empty message, and no thread is
        // started.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            callback.onFail("");
            return;
        }
        String fileUrl = params.getString("filePath");
        String uploadUrl = params.getString("url");
        File uploadFile = new File(fileUrl);
        // The file must exist and pass NetworkModule.isUploadable; if either check fails, the call
        // fails with an empty message.
        if (uploadFile.exists() && unnamed.NetworkModule.isUploadable(getContext(), uploadFile)) {
            // The upload blocks, so it runs on a new thread, and the Responder is called from that
            // thread and not from the UI thread.
            new Thread(() -> {
                // A new client is built for each upload, and RequestInterceptor is applied to the
                // request.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .addInterceptor(new RequestInterceptor(getContext()))
                        .build();
                // The file is sent as the form field "uploadImg" under its own file name, with a
                // MIME type guessed from its extension.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("uploadImg", uploadFile.getName(),
                                RequestBody.create(MediaType.parse(guessMimeType(uploadFile.getAbsolutePath())), uploadFile))
                        .build();
                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .post(requestBody)
                        .build();
                String responseString = null;
                try {
                    // execute() blocks until the server answers, and string() reads the whole body
                    // into memory.
                    responseString = httpClient.newCall(request).execute().body().string();

                    Gson gson = new Gson();
                    Type resultType = new TypeToken<ApiResponse>() {}.getType();
                    ApiResponse uploadResult = gson.fromJson(responseString, resultType);
                    // Gson returns null for an empty body, which is reported as a failure with an
                    // empty message.
                    if (uploadResult == null) {
                        callback.onFail("");
                        return;
                    } else if (uploadResult.code != 0) {
                        callback.onFail("ERR: " + responseString);
                        return;
                    }
                    callback.onSuccess(responseString);
                } catch (IOException | JsonSyntaxException e) {
                    e.printStackTrace();
                    // If execute() throws before the body is read, responseString is still null
                    // and the second argument reads "response :null".
                    callback.onFail("ERR: " + e, "response :" + responseString);
                }
            }).start();
        } else {
            callback.onFail("");
        }
    }
}
