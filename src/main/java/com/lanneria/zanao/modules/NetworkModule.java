/*
 * Exposes network operations to a bridge: each exposed method reads its arguments from a
 * ReadableHBMap, and most report back through a Responder built from that same map by calling
 * onSuccess or onFail. request signs its parameters with CryptoUtils, builds a GET query or one of
 * several POST bodies, sends it asynchronously with OkHttp and may decrypt the reply through
 * JniUtils. uploadFile sends a string as a multipart file part, and downloadFile saves a URL to
 * disk. getSignSync, encryptSync and decryptSync return their result directly. Results of the
 * OkHttp calls arrive on OkHttp callback threads, after the exposed method has already returned.
 */
package com.lanneria.zanao.modules;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lanneria.zanao.utils.JniUtils;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import unnamed.ExposedMethod;
import unnamed.BridgeLevel;
import unnamed.CookieUtils;
import unnamed.CryptoUtils;
import unnamed.NetworkUtils;
import unnamed.ReadableHBMap;

public class NetworkModule extends BaseModule {

    @Override
    public String getModuleName() {
        return "Network";
    }

    /**
     * 网络请求
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void request(ReadableHBMap json) {
        // Created before any check so that every early exit below, including the network check,
        // can report through onFail.
        final Responder responder = new Responder(json);
        //判断网络连接
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            responder.onFail("网络异常，请检查网络连接状况");
            return;
        }
        String url = json.getString("url"); //请求地址
        String method = json.getString("method");  // 请求方式
        if (TextUtils.isEmpty(method)) {
            method = "GET";
        }
        // 获取timesamp和randnum
        ReadableHBMap header = json.getMap("header"); //请求头
        // td and nd are copied from the caller's X-Sc-Td and X-Sc-Nd headers; a missing header or
        // header map leaves them empty, so the signature input still gets both entries.
        String td = "";
        String nd = "";
        if (header != null) {
            td = header.getString("X-Sc-Td") == null ? "" : header.getString("X-Sc-Td");
            nd = header.getString("X-Sc-Nd") == null ? "" : header.getString("X-Sc-Nd");
        }

        // TreeMap keeps keys in natural order, so the signature input is sorted whatever order
        // data arrives in; keys page, id, timestamp__ iterate as id, page, timestamp__. A data key
        // named timestamp__ or randnum__ overwrites the header-derived value.
        SortedMap<String, Object> signatureMap = new TreeMap<>();
        signatureMap.put("timestamp__", td);
        signatureMap.put("randnum__", nd);

        // Only a map counts as parameters here; a string or other value in data is ignored for
        // signing and query building, and is used only by the raw-body POST branch further down.
        ReadableHBMap data = json.get("data") instanceof ReadableHBMap ? json.getMap("data") : null; //请求参数
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                signatureMap.put(key, data.get(key));
            }
        }
        // The signature covers the same data that goes into the query or body, and is sent later
        // as the X-Sc-Ah header.
        String sign = CryptoUtils.sign(signatureMap);

        String contentType = json.getString("content_type");
        String charset = json.getString("response_charset"); //response_charset
        // Seconds; without it OkHttp's own 10 s stay.
        int timeout = json.getInt("time_out") > 0 ? json.getInt("time_out") : 10;

        //建立请求表单，添加上传文件
        final Request.Builder builder = new Request.Builder();

        // Upper-casing lets callers pass get or post; any other method fails in the default branch
        // without sending anything.
        switch (method.toUpperCase()) {
            case "GET":
                StringBuilder fullUrl = new StringBuilder();
                fullUrl.append(url);
                if (data != null) {
                    fullUrl.append(url.contains("?") ? "&" : "?");
                    int i = 0;
                    for (String key : data.keySet()) {
                        fullUrl.append(Uri.encode(key));
                        fullUrl.append("=");
                        // String.valueOf turns a null value into the text null and a number into
                        // its decimal form; Uri.encode percent-encodes both key and value.
                        fullUrl.append(Uri.encode(String.valueOf(data.get(key))));
                        if (i != data.keySet().size() - 1) {
                            fullUrl.append("&");
                        }
                        i++;
                    }
                }
                builder.url(fullUrl.toString());
                break;
            case "POST":
                // A non-empty file_path switches to a file upload and ignores content_type; the
                // file goes in a part named uploadImg and each data entry follows it as a plain
                // text field.
                if (json.getString("file_path") != null && !json.getString("file_path").isEmpty()) {
                    File file = new File(json.getString("file_path"));
                    // Fails with the same message whether the file is missing or the isUploadable
                    // check in unnamed.NetworkModule rejects it.
                    if (!file.exists() || !unnamed.NetworkModule.isUploadable(getContext(), file)) {
                        responder.onFail("文件不存在");
                        return;
                    }
                    // The file part's media type comes from guessMimeType, which looks only at the
                    // file name's extension.
                    MultipartBody.Builder requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("uploadImg", file.getName(), RequestBody
                                    .create(MediaType.parse(guessMimeType(file.getAbsolutePath())), file));
                    if (data != null) {
                        for (String key : data.keySet()) {
                            requestBody.addFormDataPart(key, data.getString(key));
                        }
                    }
                    builder.url(url).post(requestBody.build());
                } else {
                    if (data == null) {
                        // An absent data map becomes an empty one so every branch below can
                        // iterate or serialise it without null checks.
                        data = new WritableHBMap.Create();
                    }
                    if (TextUtils.isEmpty(contentType)) {
                        contentType = "application/json; charset=utf-8";
                    }
                    // contains rather than equals lets a value with parameters, such as
                    // application/json; charset=gbk, still match; this branch sends utf-8
                    // regardless.
                    if (contentType.contains("application/json")) {
                        MediaType jsonType = MediaType
                                .parse("application/json; charset=utf-8");
                        // The body text is whatever data.toString() yields.
                        RequestBody body =
                                RequestBody.create(jsonType, data.toString());
                        builder.url(url).post(body);
                    } else if (contentType.contains("multipart/form-data")) {
                        MultipartBody.Builder multipartBody =
                                new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM);
                        if (!data.isEmpty()) {
                            for (String key : data.keySet()) {
                                multipartBody.addFormDataPart(key, data.getString(key));
                            }
                        } else {
                            // OkHttp throws when building a multipart body with no parts, so an
                            // empty map is replaced by a single prod=2 field.
                            multipartBody.addFormDataPart("prod", "2");
                        }
                        builder.url(url).post(multipartBody.build());
                    } else if (contentType.contains("application/x-www-form-urlencoded")) {
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        for (String key : data.keySet()) {
                            formBuilder.add(key, data.getString(key));
                        }
                        builder.url(url).post(formBuilder.build());
                    } else {
                        // Any other content type sends data raw with that media type: a map is
                        // serialised with toJsonString, a string or number with toString, and a
                        // missing value as an empty body.
                        MediaType mediaType = MediaType.parse(contentType);
                        Object value = json.get("data");
                        if (value instanceof ReadableHBMap) {
                            value = ((ReadableHBMap) value).toJsonString();
                        }
                        RequestBody body = RequestBody.create(mediaType, value == null ? "" : value.toString());
                        builder.url(url).post(body);
                    }
                }
                break;
            default:
                responder.onFail("目前只有get和post");
                return;
        }

        // Caller headers are added after the body is chosen; addHeader appends, so a
        // caller-supplied X-Sc-Ah would be sent alongside the computed one rather than replaced.
        if (header != null) {
            for (String headerKey : header.keySet()) {
                String headValue = header.getString(headerKey);
                builder.addHeader(headerKey, headValue);
            }
        }
        builder.addHeader("X-Sc-Ah", sign);

        // A new client per call applies this request's timeout to connect, read and write
        // separately; time_out 25 gives each phase up to 25 seconds.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
        // Catches exceptions thrown synchronously while building or enqueueing the call; network
        // errors arrive in onFailure instead.
        try {
            client
                    .newCall(builder.build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // The IOException message is passed through as is and may be null.
                            responder.onFail(e.getMessage());
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response)
                                throws IOException {
                            WritableHBMap resultMap = new WritableHBMap.Create();
                            Map<String, List<String>> headers = response.headers().toMultimap();
                            WritableHBMap.Create responseHeaders = new WritableHBMap.Create();
                            // toMultimap lowercases header names, which is why the lookup below
                            // uses x-sc-encrypt. Each value list prints as [a, b] and substring
                            // strips the brackets, so a repeated header becomes a, b.
                            for (String key : headers.keySet()) {
                                String value = headers.get(key).toString();
                                responseHeaders
                                        .putString(key, value.substring(1, value.length() - 1));
                            }
                            // Only the exact value 1 triggers decryption; a missing header is
                            // treated as empty.
                            String encrypt = responseHeaders.getString("x-sc-encrypt");
                            if (encrypt == null) {
                                encrypt = "";
                            }
                            resultMap.putInt("status_code", response.code());
                            resultMap.putNestedMap("header", responseHeaders);
                            ResponseBody body = response.body();
                            if (body != null) {
                                if (!TextUtils.isEmpty(charset)) {
                                    // With an explicit charset the raw bytes are decoded with it,
                                    // and that decoded text is stored without the decryption step.
                                    byte[] bytes = body.bytes();
                                    try {
                                        String decoded = new String(bytes, charset);
                                        resultMap.putString("data", decoded);
                                    } catch (UnsupportedEncodingException e) {
                                        String responseBody = new String(bytes);
                                        if (encrypt.equals("1")) {
                                            // / and + are rewritten as _ and -, the characters the
                                            // URL-safe Base64 alphabet uses in their place, before
                                            // JniUtils.decrypt receives the text.
                                            responseBody = responseBody.replace("/", "_");
                                            responseBody = responseBody.replace("+", "-");
                                            responseBody = JniUtils.decrypt(responseBody);
                                        }

                                        // 读取返回值，x-sc-encrypt 为 1 时解密
                                        resultMap.putString("data", responseBody);
                                        responder.onFail("不支持的返回编码格式");
                                        return;
                                    }
                                } else {
                                    // body.string() decodes using the charset in the response's
                                    // Content-Type, falling back to UTF-8, and consumes the body.
                                    String responseBody = body.string();
                                    if (encrypt.equals("1")) {
                                        // Same rewrite and decryption as in the
                                        // unsupported-charset path above.
                                        responseBody = responseBody.replace("/", "_");
                                        responseBody = responseBody.replace("+", "-");
                                        responseBody = JniUtils.decrypt(responseBody);
                                    }

                                    // 读取返回值，x-sc-encrypt 为 1 时解密
                                    resultMap.putString("data", responseBody);
                                }

                            }
                            // Reached for any HTTP status, so 4xx and 5xx replies also come back
                            // through onSuccess with their status_code.
                            responder.onSuccess(resultMap);
                        }
                    });
        } catch (Exception e) {
            responder.onFail("request error: " + e);
        }
    }

    /**
     * 上传文件
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void uploadFile(ReadableHBMap json) {
        String url = json.getString("url"); //请求地址

        ReadableHBMap header = json.getMap("header"); //请求头
        ReadableHBMap formData = json.getMap("form_data"); //表单字段
        // content is the file part's payload, so the uploaded data is this string rather than a
        // file read from disk.
        String data = json.getString("content"); //请求参数
        String contentType = json.getString("content_type");
        String name = json.getString("name");
        String fileName = json.getString("file_name");
        String charset = json.getString("response_charset"); //response_charset
        // Defaults to 30 seconds, unlike the 10-second default in request.
        int timeOut = json.getInt("time_out");
        if (timeOut <= 0) {
            timeOut = 30;
        }
        final Responder responder = new Responder(json);
        // Only name is checked, and the failure is reported before any request is built.
        if (name == null) {
            responder.onFail("name不能为空");
            return;
        }

        //建立请求表单，添加上传文件
        final Request.Builder builder = new Request.Builder();

        MultipartBody.Builder multipartBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

        // Form fields are added before the file part, so they precede it in the multipart body.
        if (formData != null) {
            for (String key : formData.keySet()) {
                multipartBody.addFormDataPart(key, formData.getString(key));
            }
        }
        MediaType mediaType = MediaType.parse(contentType);
        // name becomes the part's field name and file_name its filename attribute in the
        // Content-Disposition header.
        multipartBody.addFormDataPart(name, fileName, RequestBody.create(mediaType, data));
        builder.url(url).post(multipartBody.build());


        if (header != null) {
            for (String headerKey : header.keySet()) {
                String headValue = header.getString(headerKey);
                builder.addHeader(headerKey, headValue);
            }
        }

        // Unlike request, this call adds no X-Sc-Ah signature and skips the network check, but it
        // routes through CookieUtils.CookieInterceptor.
        new OkHttpClient()
                .newBuilder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .addInterceptor(new CookieUtils.CookieInterceptor())
                .build()
                .newCall(builder.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        responder.onFail(e.getMessage());
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response)
                            throws IOException {
                        WritableHBMap resultMap = new WritableHBMap.Create();
                        Map<String, List<String>> headers = response.headers().toMultimap();
                        WritableHBMap responseHeaders = new WritableHBMap.Create();
                        for (String key : headers.keySet()) {
                            String value = headers.get(key).toString();
                            // Same header flattening as in request: brackets are stripped and
                            // repeated values stay comma-joined.
                            responseHeaders.putString(key, value.substring(1, value.length() - 1));
                        }
                        resultMap.putInt("status_code", response.code());
                        resultMap.putNestedMap("header", responseHeaders);
                        ResponseBody body = response.body();
                        if (body != null) {
                            if (!TextUtils.isEmpty(charset)) {
                                byte[] bytes = body.bytes();
                                try {
                                    String decoded = new String(bytes, charset);
                                    resultMap.putString("data", decoded);
                                } catch (UnsupportedEncodingException e) {
                                    // An unsupported charset still stores the default-charset
                                    // text, then reports onFail and returns, so onSuccess is not
                                    // called for that response.
                                    resultMap.putString("data", new String(bytes));
                                    responder.onFail("不支持的返回编码格式");
                                    return;
                                }
                            } else {
                                resultMap.putString("data", body.string());
                            }
                        }
                        // Like request, any HTTP status reaches onSuccess with its status_code.
                        responder.onSuccess(resultMap);
                    }
                });
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void downloadFile(ReadableHBMap json) {
        final Responder responder = new Responder(json);
        // Files always land in the app's private files directory under download/, which is created
        // on demand.
        final String dir = getContext().getFilesDir().getPath() + File.separator + "download"
                + File.separator;
        // A one-element array lets the anonymous callback record a failure; it stays true unless
        // the call or the write fails.
        final boolean[] downloadSuccess = {true};
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = json.getString("path");
        String fileName = json.getString("fileName");
        if (fileName == null || fileName.isEmpty()) {
            fileName = path.split("/")[path.split("/").length - 1];
        }
        // Rejects names that resolve outside the download directory, such as ../x, before any
        // network traffic.
        if (!isInsideDir(file, new File(dir, fileName))) {
            responder.onFail("下载失败: 文件名无效");
            return;
        }
        final String finalFileName = fileName;
        // A plain GET with no caller headers or signature, using OkHttp's default timeouts.
        Request request = new Request.Builder().url(path).build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responder.onFail("下载失败" + e);
                downloadSuccess[0] = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response is closed and reported with its status code; nothing is
                // written.
                if (response.isSuccessful()) {
                    InputStream is = response.body().byteStream();
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream fos = null;

                    //写入下载文件
                    try {
                        File downloadFile = new File(dir, finalFileName);
                        // FileOutputStream truncates an existing file of the same name, so a
                        // repeated download overwrites it.
                        fos = new FileOutputStream(downloadFile);
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        responder.onFail("下载失败" + e);
                        downloadSuccess[0] = false;
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A write failure has already reported onFail, so this return prevents a
                    // second callback.
                    if (!downloadSuccess[0]) {
                        return;
                    }
                    // Only the bare file name is returned, not the full path; the file lives under
                    // files/download.
                    responder.onSuccess(finalFileName);
                } else {
                    response.close();
                    responder.onFail("请求失败:" + response.code());
                }
            }
        });
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getSign(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        // Signs exactly the params map: unlike request, no timestamp__ or randnum__ entries are
        // added. A missing params map makes keySet throw a NullPointerException before any
        // response.
        ReadableHBMap data = jsonObject.getMap("params");
        SortedMap<String, Object> signMap = new TreeMap<>();
        for (String key : data.keySet()) {
            signMap.put(key, data.get(key));
        }
        String sign = CryptoUtils.sign(signMap);
        responder.onSuccess(sign);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getSignSync(ReadableHBMap jsonObject) {
        ReadableHBMap data = jsonObject.getMap("params");
        SortedMap<String, Object> signMap = new TreeMap<>();
        for (String key : data.keySet()) {
            signMap.put(key, data.get(key));
        }
        return CryptoUtils.sign(signMap);
    }

    @ExposedMethod
    @BridgeLevel(level = 10)
    public void removeAllCookie(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        // Reports {success: true} only when CookieUtils.clearAllCookies returns true.
        if (CookieUtils.clearAllCookies()) {
            WritableHBMap stateMap = new WritableHBMap.Create();
            stateMap.putBoolean("success", true);
            responder.onSuccess(stateMap);
        } else {
            responder.onFail("移除所有cookie失败");
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getNetworkState(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 when there is no active network.
        int type = connectivityManager.getActiveNetworkInfo() == null ? -1 : connectivityManager.getActiveNetworkInfo().getType();
        WritableHBMap stateMap = new WritableHBMap.Create();
        // network holds a ConnectivityManager TYPE_ constant, such as 1 for Wi-Fi and 0 for
        // mobile.
        stateMap.putInt("network", type);
        responder.onSuccess(stateMap);
    }

    @ExposedMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    @BridgeLevel(level = 0)
    public String encryptSync(ReadableHBMap json) {
        // Two layers: JniUtils.encrypt first, then CryptoUtils.encrypt on its output; the
        // annotation marks it for Android 8.0 and above.
        return CryptoUtils.encrypt(JniUtils.encrypt(json.getString("data")));
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String decryptSync(ReadableHBMap json) {
        // Applies the same / to _ and + to - rewrite as request's response handling before calling
        // JniUtils.decrypt.
        String ciphertext = json.getString("data").replace("/", "_").replace("+", "-");
        return JniUtils.decrypt(ciphertext);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void connectSocket(ReadableHBMap json) {
        Responder responder = new Responder(json);
        responder.onFail("unsupported");
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks, so download/../x is rejected. The
     * appended separator stops a sibling such as files/download2/x from matching files/download,
     * and also rejects the directory itself. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks the type up by file extension in the JDK's built-in table, so a.png gives image/png;
     * an unknown extension falls back to application/octet-stream.
     */
    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(path);
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }
}
