/*
 * Exposes network operations to JavaScript running in a WebView: signing parameter maps, sending
 * HTTP requests and multipart uploads through OkHttp, downloading files into app storage,
 * encrypting and decrypting strings, clearing cookies and reporting the active network type. Each
 * bridge method parses its JSON argument with parseParams. The callback-style methods report
 * results through a Callback built from the same params and then return respond(null, true). The
 * Sync methods return their result directly through respond. Requests are enqueued on OkHttp, so
 * their success or failure reaches the callback after the bridge call has already returned. Every
 * signature is computed over a TreeMap, and file paths are checked with isInsideDirectory before
 * they are read or written.
 */
package unnamed;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.Environment;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lanneria.zanao.utils.JniUtils;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.FileNameMap;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class NetworkModule extends BaseJsBridge {
    @Override
    public String getModuleName() {
        return "Network";
    }

    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String getSign(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        Callback callback = new Callback(param);
        ReadableHBMap response = param.getMap("params");
        Set<String> keySet = response.keySet();
        // The "params" map must be present. Its entries are copied into a TreeMap so
        // CryptoUtils.sign sees keys in ascending string order, whatever order the page sent them
        // in.
        SortedMap<String, Object> map = new TreeMap<>();
        for (String key : keySet) {
            map.put(key, response.get(key));
        }
        // The signature is delivered through the callback; the synchronous return carries no data.
        callback.succeed(CryptoUtils.sign(map));
        return respond(null, true);
    }


    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String easyRequest(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        Callback callback = new Callback(param);
        // Fails early with status 710 when NetworkUtils reports no connection, before any signing
        // or request building.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            WritableHBMap errMap = new WritableHBMap.Create();
            errMap.putInt("status_code", 710);
            errMap.putString("error_message", "网络异常，请检查网络连接状况");
            callback.fail(errMap);
            return respond(null, true);
        }
        final String url = param.getString("url");
        //请求方式 get/post
        String method = param.getString("method");
        // A missing or empty method defaults to GET. The switch below upper-cases it, so "post"
        // and "Post" are both accepted.
        method = TextUtils.isEmpty(method) ? "GET" : method;
        ReadableHBMap headers = param.getMap("header");
        //请求所需要的一些参数
        String timestamp = "";
        String randomNum = "";
        // Both values default to "" when the header map or the single header is missing, so the
        // signing map always holds the two fixed keys.
        if (headers != null) {
            timestamp = headers.getString("X-Sc-Td") == null ? "" : headers.getString("X-Sc-Td");
            randomNum = headers.getString("X-Sc-Nd") != null ? headers.getString("X-Sc-Nd") : "";
        }
        //请求参数
        SortedMap<String, Object> map = new TreeMap<>();
        map.put("timestamp__", timestamp);
        map.put("randnum__", randomNum);
        // Only map-shaped data is merged into the signature and used as fields. Any other value
        // leaves data null here and can only be sent by the raw-body branch below, which reads
        // param.get("data") again.
        ReadableHBMap data = param.get("data") instanceof ReadableHBMap ? param.getMap("data") : null;
        if (data != null) {
            // Data entries are added after the two fixed keys, so a data key named timestamp__ or
            // randnum__ replaces the header value. Example: data {b:1, a:2} signs in the order a,
            // b, randnum__, timestamp__.
            Set<String> keys = data.keySet();
            for (String key : keys) {
                map.put(key, data.get(key));
            }
        }
        //签名字符串
        final String xScAh = CryptoUtils.sign(map);
        //请求体类型
        String contentType = param.getString("content_type");
        String charset = param.getString("response_charset");
        // Timeout is in seconds and applies separately to connect, read and write. A zero or
        // negative time_out keeps the 30-second default.
        int timeout = 30;
        if (param.getInt("time_out") > 0) {
            timeout = param.getInt("time_out");
        }
        Request.Builder builder = new Request.Builder();
        switch (method.toUpperCase()) {
            case "POST":
                // A non-empty file_path turns the POST into a multipart upload whatever
                // content_type says. The file must exist and lie under a directory isUploadable
                // allows, compared on canonical paths.
                if (param.getString("file_path") != null && !param.getString("file_path").isEmpty()) {
                    File file = new File(param.getString("file_path"));
                    if (!file.exists() || !isUploadable(getContext(), file)) {
                        callback.fail("文件不存在");
                        return respond(null, true);
                    }
                    // The file goes in a part named uploadImg, with a MIME type guessed from its
                    // extension, followed by each data field read with getString.
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("uploadImg", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file.getAbsolutePath())), file));
                    if (data != null) {
                        Set<String> keys = data.keySet();
                        for (String key : keys) {
                            multipartBuilder.addFormDataPart(key, data.getString(key));
                        }
                    }
                    builder.url(url).post(multipartBuilder.build());
                } else {
                    // Without a file, absent data becomes an empty map so each body branch below
                    // can iterate it.
                    if (data == null) {
                        data = new WritableHBMap.Create();
                    }
                    if (TextUtils.isEmpty(contentType)) {
                        contentType = "application/json; charset=utf-8";
                    }
                    // Branches are tried by substring in this order, so a content_type containing
                    // application/json wins over any other type it also names. The JSON body is
                    // always labelled utf-8, whatever charset the page gave.
                    if (contentType.contains("application/json")) {
                        RequestBody body = RequestBody
                                .create(MediaType.parse("application/json; charset=utf-8"), data.toString());
                        builder.url(url).post(body);
                    } else if (contentType.contains("multipart/form-data")) {
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM);
                        // OkHttp's MultipartBody.Builder.build() throws when no part was added, so
                        // an empty form still gets the fixed prod field.
                        if (!data.isEmpty()) {
                            Set<String> keys = data.keySet();
                            for (String key : keys) {
                                multipartBuilder.addFormDataPart(key, data.getString(key));
                            }
                        }else{
                            multipartBuilder.addFormDataPart("prod","2");
                        }
                        builder.url(url).post(multipartBuilder.build());
                    } else if (contentType.contains("application/x-www-form-urlencoded")) {
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        Set<String> keys = data.keySet();
                        for (String key : keys) {
                            formBuilder.add(key, data.getString(key));
                        }
                        builder.url(url).post(formBuilder.build());
                    } else {
                        // Any other content type sends the raw data as the body under the page's
                        // own media type. A map is serialized with toJsonString, another value
                        // with toString, and absent data becomes an empty body.
                        Object dataObj = param.get("data");
                        String text;
                        if (dataObj instanceof ReadableHBMap) {
                            text = ((ReadableHBMap) dataObj).toJsonString();
                        } else {
                            text = dataObj == null ? "" : dataObj.toString();
                        }
                        RequestBody body = RequestBody
                                .create(MediaType.parse(contentType), text);
                        builder.url(url).post(body);
                    }
                }
                break;
            case "GET":
                // GET ignores content_type and appends data to the URL, using & when the URL
                // already has a query. Example: "/p?x=1" with data {a:"b c"} becomes
                // "/p?x=1&a=b%20c".
                StringBuilder sb = new StringBuilder();
                sb.append(url);
                if (data != null) {
                    sb.append(url.contains("?") ? "&" : "?");
                    int index = 0;
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        // Keys and values are percent-encoded with Uri.encode. String.valueOf
                        // turns a null value into the text null.
                        sb.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(data.get(key))));
                        // No & follows the last pair, so the query never ends with a separator.
                        if (index != data.keySet().size() - 1) {
                            sb.append("&");
                        }
                        index++;
                    }
                }
                builder.url(sb.toString());
                break;
            default:
                // Any method other than GET or POST fails without sending a request.
                callback.fail("目前只有get和post");
                return respond(null, true);
        }
        //添加自定义请求头
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                builder.addHeader(key, headers.getString(key));
            }
        }

        builder.addHeader("X-Sc-Ah", xScAh);
        // A fresh client is built per call so the per-request timeout applies. No cookie
        // interceptor is attached here, unlike in uploadFile.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS).build();
        try {
            // enqueue returns at once. The callbacks below run on an OkHttp worker thread, after
            // this method has returned respond(null, true).
            client.newCall(builder.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    WritableHBMap map = new WritableHBMap.Create();
                    // Transport failures map to 720 for a timeout, 730 for an unresolved host and
                    // 700 for anything else, each with the exception's message.
                    if (e instanceof SocketTimeoutException) {
                        map.putInt("status_code", 720);
                        map.putString("error_message", e.getMessage());
                    } else if (e instanceof UnknownHostException) {
                        map.putInt("status_code", 730);
                        map.putString("error_message", e.getMessage());
                    } else {
                        map.putInt("status_code", 700);
                        map.putString("error_message", e.getMessage());
                    }
                    callback.fail(map);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    //请求成功
                    WritableHBMap map = new WritableHBMap.Create();
                    //封装response header
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    WritableHBMap.Create responseHeaders = new WritableHBMap.Create();
                    for (String key : headers.keySet()) {
                        // toMultimap gives lowercased names with value lists. List.toString yields
                        // "[v1, v2]" and the substring strips the brackets, so a repeated header
                        // arrives as one joined string such as "v1, v2".
                        String value = headers.get(key).toString();
                        responseHeaders.putString(key, value.substring(1, value.length() - 1));
                    }
                    // Only the exact value "1" of this header triggers decryption. The lowercase
                    // lookup matches because toMultimap lowercases names.
                    String flag = responseHeaders.getString("x-sc-encrypt");
                    flag = flag == null ? "" : flag;
                    // Any HTTP status, including 4xx and 5xx, goes back through succeed with its
                    // code; only transport errors reach onFailure.
                    map.putInt("status_code", response.code());
                    map.putNestedMap("header", responseHeaders);
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {

                        // With a response_charset, the bytes are decoded in that charset and
                        // returned without the decrypt step. An unknown charset name fails the
                        // call instead of succeeding.
                        if (!TextUtils.isEmpty(charset)) {

                            byte[] bytes = responseBody.bytes();
                            try {
                                String text = new String(bytes, charset);
                                map.putString("data", text);

                            } catch (UnsupportedEncodingException e) {
                                String text = new String(bytes);
                                map.putString("data", flag.equals("1") ? JniUtils.decrypt(text.replace("/", "_").replace("+", "-")) : text);
                                callback.fail("不支持的返回编码格式");
                                return;
                            }
                        } else {
                            // Without a charset, OkHttp takes the charset from the response
                            // Content-Type. When the flag is set, the text is decrypted after the
                            // same '/' and '+' rewrite used by decryptSync.
                            String text = responseBody.string();
                            map.putString("data", flag.equals("1") ? JniUtils.decrypt(text.replace("/", "_").replace("+", "-")) : text);
                        }
                    }
                    callback.succeed(map);
                }
            });
        } catch (Exception e) {
            // Handles exceptions thrown synchronously while the request is built or enqueued. They
            // map to -1002 for a timeout, -1001 for an unknown host, -1003 for a refused
            // connection and 700 otherwise. This is the one path that returns respond(null,
            // false).
            WritableHBMap errorMap = new WritableHBMap.Create();
            if (e instanceof SocketTimeoutException) {
                errorMap.putInt("status_code", -1002);
                errorMap.putString("error_message", e.getMessage());
            } else if (e instanceof UnknownHostException) {
                errorMap.putInt("status_code", -1001);
                errorMap.putString("error_message", e.getMessage());
            } else if (e instanceof ConnectException) {
                errorMap.putInt("status_code", -1003);
                errorMap.putString("error_message", e.getMessage());
            } else {
                errorMap.putInt("status_code", 700);
                errorMap.putString("error_message", e.getMessage());
            }
            callback.fail(errorMap);
            return respond(null, false);
        }
        return respond(null, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String encryptSync(String params) {
        // Encrypts in two passes, JniUtils.encrypt then CryptoUtils.encrypt, and returns the
        // result synchronously. The method is annotated for API 26 (Android O) and above.
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        String str = param.getString("data");
        String encrypted = JniUtils.encrypt(str);
        String data = CryptoUtils.encrypt(encrypted);
        return respond(data, true);
    }

    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String downloadFile(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        Callback callback = new Callback(param);
        // Downloads always land in a download folder under the app's internal files directory,
        // created on first use.
        final String path = getContext().getFilesDir().getPath() + File.separator + "download" + File.separator;

        // A one-element array lets the anonymous callback clear the flag, since captured locals
        // must be effectively final. Clearing it keeps succeed from following a failed write.
        final boolean[] breakFlag = {true};
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        final String fileUrl = param.getString("path");
        String fileName = param.getString("fileName");
        // Without fileName, the last /-separated segment of the URL is used, query included:
        // "a/b/report.pdf?v=1" gives "report.pdf?v=1".
        if (fileName == null || fileName.isEmpty()) {
            fileName = fileUrl.split("/")[fileUrl.split("/").length - 1];
        }
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();
        String finalFileName = fileName;
        // Rejects names that resolve outside the download folder, such as "../x". An empty name is
        // rejected too, since it resolves to the folder itself.
        if (!isInsideDirectory(file, new File(path, finalFileName))) {
            callback.fail("无效的文件名");
            return respond(null, true);
        }
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.fail("下载失败" + e);
                breakFlag[0] = false;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only 2xx responses are written to disk. Any other status closes the response and
                // fails with the HTTP code.
                if (response.isSuccessful()) {
                    InputStream is = response.body().byteStream();
                    File ff = new File(path, finalFileName);
                    FileOutputStream fos = null;
                    try {
                        // FileOutputStream replaces any existing file of the same name. The body
                        // is copied in 1024-byte chunks.
                        fos = new FileOutputStream(ff);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.fail("下载失败" + e);
                        breakFlag[0] = false;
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
                    if (breakFlag[0]) {
                        // Succeeds with the bare file name, not the full path; the file lies in
                        // the download folder built above.
                        callback.succeed(finalFileName);
                    }
                } else {
                    response.close();
                    callback.fail("请求失败:" + response.code());
                }
            }
        });
        return respond(null, true);
    }

    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String decryptSync(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        String str = param.getString("data");
        // Applies the same '/' to '_' and '+' to '-' rewrite as easyRequest before
        // JniUtils.decrypt. The plain text is returned synchronously.
        str = str.replace("/", "_").replace("+", "-");
        String data = JniUtils.decrypt(str);
        return respond(data, true);
    }

    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String getSignSync(String params) {
        // Signs in the same sorted way as getSign, but returns the signature directly through
        // respond instead of a callback.
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        ReadableHBMap signParams = param.getMap("params");
        Set<String> keys = signParams.keySet();
        SortedMap<String, Object> map = new TreeMap<>();
        for (String key : keys) {
            map.put(key, signParams.get(key));
        }
        String result = CryptoUtils.sign(map);
        return respond(result, true);
    }

    /** A page may upload the compressed picks in the cache and files on the user's own storage. */
    public static boolean isUploadable(Context context, File file) {
        // Two roots are allowed: the compress folder appended to the cache path, and external
        // storage. Both are compared after canonicalization, which resolves .. segments and
        // symbolic links.
        return isInsideDirectory(new File(AppPathUtils.getCachePath(context) + "compress"), file)
                || isInsideDirectory(Environment.getExternalStorageDirectory(), file);
    }

    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/dl2/x from matching base
            // /data/dl, and makes the base itself count as outside. An IOException while
            // canonicalizing yields false.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final String getMimeType(String filePath) {
        // Looks the type up by file extension in the platform's default map. An unknown or missing
        // extension falls back to application/octet-stream.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String mimeType = fileNameMap.getContentTypeFor(filePath);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    @JavascriptInterface
    @Permission(level = 10)
    @ExposedMethod
    public String removeAllCookie(String params) {
        // This is the only method in this class requiring permission level 10; the others declare
        // level 0. Success is reported as {success: true}, and failure when
        // CookieUtils.clearAllCookies returns false.
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        Callback callback = new Callback(param);
        boolean success = CookieUtils.clearAllCookies();
        if (success) {
            WritableHBMap map = new WritableHBMap.Create();
            map.putBoolean("success", true);
            callback.succeed(map);
        } else {
            callback.fail("移除所有cookie失败");
        }
        return respond(null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @Permission(level = 0)
    public String getNetworkState(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        Callback callback = new Callback(param);
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // -1 when there is no active network.
        int type = activeNetworkInfo == null ? -1 : activeNetworkInfo.getType();

        WritableHBMap resultMap = new WritableHBMap.Create();
        // The value is NetworkInfo.getType(), one of the ConnectivityManager TYPE_ constants, or
        // -1.
        resultMap.putInt("network",type);
        callback.succeed(resultMap);

        return respond(null, true);
    }

    /**
     * 上传文件
     */
    @JavascriptInterface
    @Permission(level = 0)
    @ExposedMethod
    public String uploadFile(String params) {
        ReadableHBMap param = (ReadableHBMap) parseParams(params, 0);
        final String url = param.getString("url");
        ReadableHBMap headers = param.getMap("header");
        ReadableHBMap formData = param.getMap("form_data");
        // Unlike easyRequest, the uploaded content is a string from the page rather than a file.
        // No network check is made and no X-Sc-Ah signature is added.
        final String content = param.getString("content");
        final String contentType = param.getString("content_type");
        final String name = param.getString("name");
        final String fileName = param.getString("file_name");
        final String charset = param.getString("response_charset");

        int timeout = 30;
        if (param.getInt("time_out") > 0) {
            timeout = param.getInt("time_out");
        }

        final Callback callback = new Callback(param);
        // Only name is validated; it is the form field that carries the content part.
        if (name == null) {
            callback.fail("name不能为空");
            return respond(null, true);
        }

        Request.Builder builder = new Request.Builder();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Plain form fields are added before the content part, so they come first in the multipart
        // body.
        if (formData != null) {
            Set<String> keys = formData.keySet();
            for (String key : keys) {
                multipartBuilder.addFormDataPart(key, formData.getString(key));
            }
        }

        // The content string becomes a part with the page's file_name and content_type.
        multipartBuilder.addFormDataPart(name, fileName, RequestBody.create(MediaType.parse(contentType), content));

        builder.url(url).post(multipartBuilder.build());
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                builder.addHeader(key, headers.getString(key));
            }
        }

        // This client adds CookieUtils.CookieInterceptor, which easyRequest's client does not.
        // Timeouts follow the same 30-second default.
        new OkHttpClient()
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(new CookieUtils.CookieInterceptor())
                .build()
                .newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Failures pass only the exception message, without the status codes easyRequest
                // uses.
                callback.fail(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                //请求成功
                WritableHBMap map = new WritableHBMap.Create();
                //封装response header
                Map<String, List<String>> headers = response.headers().toMultimap();
                WritableHBMap.Create responseHeaders = new WritableHBMap.Create();
                for (String key : headers.keySet()) {
                    String value = headers.get(key).toString();
                    // Headers are flattened the same way as in easyRequest. The body is returned
                    // as text without any decryption.
                    responseHeaders.putString(key, value.substring(1, value.length() - 1));
                }
                map.putInt("status_code", response.code());
                map.putNestedMap("header", responseHeaders);
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    if (!TextUtils.isEmpty(charset)) {

                        byte[] bytes = responseBody.bytes();
                        try {

                            String text = new String(bytes, charset);
                            map.putString("data", text);
                        } catch (UnsupportedEncodingException e) {
                            String text = new String(bytes);
                            map.putString("data", text);
                            callback.fail("不支持的返回编码格式");
                            return;
                        }

                    } else {
                        String text = responseBody.string();
                        map.putString("data", text);
                    }
                }
                callback.succeed(map);
            }
        });
        return respond(null, true);
    }
}
