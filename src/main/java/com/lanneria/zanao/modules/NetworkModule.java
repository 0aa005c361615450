package com.lanneria.zanao.modules;

import android.content.Context;
import android.net.ConnectivityManager;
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
import unnamed.ai;
import unnamed.c3;
import unnamed.ca;
import unnamed.kj;
import unnamed.kl;
import unnamed.ml;
import unnamed.mm;
import unnamed.nm;
import unnamed.x2;
import unnamed.xi;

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
        ReadableHBMap header = json.getNestedMap("header"); //请求头
        String td = "";
        String nd = "";
        if (header != null) {
            td = header.getString("X-Sc-Td") == null ? "" : header.getString("X-Sc-Td");
            nd = header.getString("X-Sc-Nd") == null ? "" : header.getString("X-Sc-Nd");
        }

        SortedMap<String, Object> mSignatureMap = new TreeMap<>();
        mSignatureMap.put("timestamp__", td);
        mSignatureMap.put("randnum__", nd);

        ReadableHBMap data = json.getNestedMap("data"); //请求参数
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                mSignatureMap.put(key, data.get(key));
            }
        }
        String sign = CryptoUtils.sign(mSignatureMap);

        String contentType = json.getString("content_type");
        String charset = json.getString("response_charset"); //response_charset
        json.getInt("time_out");

        //建立请求表单，添加上传文件
        final kl.a builder = new kl.a();

        switch (method.toUpperCase()) {
            case "GET":
                StringBuilder curl = new StringBuilder();
                curl.append(url);
                if (data != null) {
                    curl.append("?");
                    int i = 0;
                    for (String key : data.keySet()) {
                        curl.append(key);
                        curl.append("=");
                        curl.append(data.get(key));
                        if (i != data.keySet().size() - 1) {
                            curl.append("&");
                        }
                        i++;
                    }
                }
                builder.o(curl.toString());
                break;
            case "POST":
                if (json.getString("file_path") != null && !json.getString("file_path").isEmpty()) {
                    File file = new File(json.getString("file_path"));
                    if (!file.exists()) {
                        responder.onFail("文件不存在");
                        return;
                    }
                    xi.a requestBody = new xi.a()
                            .e(xi.l)
                            .b("uploadImg", file.getName(), ml
                                    .c(ai.f(guessMimeType(file.getAbsolutePath())), file));
                    if (data != null) {
                        for (String key : data.keySet()) {
                            requestBody.a(key, data.getString(key));
                        }
                    }
                    builder.o(url).h(requestBody.d());
                } else {
                    if (data == null) {
                        data = new WritableHBMap.Create();
                    }
                    if (TextUtils.isEmpty(contentType)) {
                        contentType = "application/json; charset=utf-8";
                    }
                    if (contentType.contains("application/json")) {
                        ai jsonType = ai
                                .f("application/json; charset=utf-8");
                        ml body =
                                ml.d(jsonType, data.toString());
                        builder.o(url).h(body);
                    } else if (contentType.contains("multipart/form-data")) {
                        xi.a multipartBody =
                                new xi.a()
                                        .e(xi.l);
                        if (!data.isEmpty()) {
                            for (String key : data.keySet()) {
                                multipartBody.a(key, data.getString(key));
                            }
                        } else {
                            multipartBody.a("prod", "2");
                        }
                        builder.o(url).h(multipartBody.d());
                    } else if (contentType.contains("application/x-www-form-urlencoded")) {
                        ca.a formBuilder = new ca.a();
                        for (String key : data.keySet()) {
                            formBuilder.a(key, data.getString(key));
                        }
                        builder.o(url).h(formBuilder.b());
                    } else {
                        ai jsonType = ai.f(contentType);
                        Object value = json.get("data");
                        if (value instanceof ReadableHBMap) {
                            value = ((ReadableHBMap) value).toJsonString();
                        }
                        ml body = ml.d(jsonType, (String) value);
                        builder.o(url).h(body);
                    }
                }
                break;
            default:
                responder.onFail("目前只有get和post");
                return;
        }

        if (header != null) {
            Set<String> strings = header.keySet();
            for (String headerKey : strings) {
                String headValue = header.getString(headerKey);
                builder.a(headerKey, headValue);
            }
        }
        builder.a("X-Sc-Ah", sign);

        kj client = new kj()
                .y()
                .c();
        try {
            client
                    .b(builder.b())
                    .a(new c3() {
                        @Override
                        public void f(@NonNull x2 call, @NonNull IOException e) {
                            responder.onFail(e.getMessage());
                        }

                        @Override
                        public void c(@NonNull x2 call, @NonNull mm response)
                                throws IOException {
                            WritableHBMap resultMap = new WritableHBMap.Create();
                            Map<String, List<String>> headers = response.j().d();
                            WritableHBMap.Create responseHeaders = new WritableHBMap.Create();
                            for (String key : headers.keySet()) {
                                String value = headers.get(key).toString();
                                responseHeaders
                                        .putString(key, value.substring(1, value.length() - 1));
                            }
                            String encrypt = responseHeaders.getString("x-sc-encrypt");
                            if (encrypt == null) {
                                encrypt = "";
                            }
                            resultMap.putInt("status_code", response.e());
                            resultMap.putNestedMap("header", responseHeaders);
                            nm body = response.a();
                            if (body != null) {
                                if (!TextUtils.isEmpty(charset)) {
                                    byte[] bytes = body.bytes();
                                    try {
                                        String utf8 = new String(bytes, charset);
                                        resultMap.putString("data", utf8);
                                    } catch (UnsupportedEncodingException e) {
                                        String responseBody = body.string();
                                        if (encrypt.equals("1")) {
                                            responseBody = responseBody.replace("/", "_");
                                            responseBody = responseBody.replace("+", "-");
                                            responseBody = JniUtils.decrypt(responseBody);
                                        }

                                        // 读取返回值，x-sc-encrypt 为 1 时解密
                                        resultMap.putString("data", responseBody);
                                        responder.onFail("不支持的返回编码格式");
                                    }
                                } else {
                                    String responseBody = body.string();
                                    if (encrypt.equals("1")) {
                                        responseBody = responseBody.replace("/", "_");
                                        responseBody = responseBody.replace("+", "-");
                                        responseBody = JniUtils.decrypt(responseBody);
                                    }

                                    // 读取返回值，x-sc-encrypt 为 1 时解密
                                    resultMap.putString("data", responseBody);
                                }

                            }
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

        ReadableHBMap header = json.getNestedMap("header"); //请求头
        ReadableHBMap formData = json.getNestedMap("form_data"); //表单字段
        String data = json.getString("content"); //请求参数
        String contentType = json.getString("content_type");
        String name = json.getString("name");
        String fileName = json.getString("file_name");
        String charset = json.getString("response_charset"); //response_charset
        int timeOut = json.getInt("time_out");
        if (timeOut <= 0) {
            timeOut = 30;
        }
        final Responder responder = new Responder(json);
        if (name == null) {
            responder.onFail("name不能为空");
            return;
        }

        //建立请求表单，添加上传文件
        final kl.a builder = new kl.a();

        xi.a multipartBody =
                new xi.a()
                        .e(xi.l);

        if (formData != null) {
            for (String key : formData.keySet()) {
                multipartBody.a(key, formData.getString(key));
            }
        }
        ai jsonType = ai.f(contentType);
        multipartBody.b(name, fileName, ml.d(jsonType, data));
        builder.o(url).h(multipartBody.d());


        if (header != null) {
            Set<String> strings = header.keySet();
            for (String headerKey : strings) {
                String headValue = header.getString(headerKey);
                builder.a(headerKey, headValue);
            }
        }

        new kj()
                .y()
                .d(timeOut, TimeUnit.SECONDS)
                .K(timeOut, TimeUnit.SECONDS)
                .V(timeOut, TimeUnit.SECONDS)
                .e(new CookieUtils.CookieInterceptor())
                .c()
                .b(builder.b())
                .a(new c3() {
                    @Override
                    public void f(@NonNull x2 call, @NonNull IOException e) {
                        responder.onFail(e.getMessage());
                    }

                    @Override
                    public void c(@NonNull x2 call, @NonNull mm response)
                            throws IOException {
                        WritableHBMap resultMap = new WritableHBMap.Create();
                        Map<String, List<String>> headers = response.j().d();
                        WritableHBMap responseHeaders = new WritableHBMap.Create();
                        for (String key : headers.keySet()) {
                            String value = headers.get(key).toString();
                            responseHeaders.putString(key, value.substring(1, value.length() - 1));
                        }
                        resultMap.putInt("status_code", response.e());
                        resultMap.putNestedMap("header", responseHeaders);
                        nm body = response.a();
                        if (body != null) {
                            if (!TextUtils.isEmpty(charset)) {
                                byte[] bytes = body.bytes();
                                try {
                                    String utf8 = new String(bytes, charset);
                                    resultMap.putString("data", utf8);
                                } catch (UnsupportedEncodingException e) {
                                    resultMap.putString("data", body.string());
                                    responder.onFail("不支持的返回编码格式");
                                }
                            } else {
                                resultMap.putString("data", body.string());
                            }
                        }
                        responder.onSuccess(resultMap);
                    }
                });
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void downloadFile(ReadableHBMap json) {
        final Responder responder = new Responder(json);
        final String dir = getContext().getFilesDir().getPath() + File.separator + "download"
                + File.separator;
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
        if (!isInsideDir(file, new File(dir, fileName))) {
            responder.onFail("下载失败: 文件名无效");
            return;
        }
        final String finalFileName = fileName;
        kl request = new kl.a().o(path).b();

        new kj().b(request).a(new c3() {
            @Override
            public void f(x2 call, IOException e) {
                responder.onFail("下载失败" + e);
                downloadSuccess[0] = false;
            }

            @Override
            public void c(x2 call, mm response) {
                if (response.k()) {
                    InputStream is = response.a().byteStream();
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream fos = null;

                    //写入下载文件
                    try {
                        File downloadFile = new File(dir, finalFileName);
                        fos = new FileOutputStream(downloadFile);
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
                    if (!downloadSuccess[0]) {
                        return;
                    }
                    responder.onSuccess(finalFileName);
                } else {
                    responder.onFail("请求失败:" + response.e());
                }
            }
        });
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getSign(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        ReadableHBMap data = jsonObject.getNestedMap("params");
        Set<String> strings = data.keySet();
        SortedMap<String, Object> signMap = new TreeMap<>();
        for (String key : strings) {
            signMap.put(key, data.get(key));
        }
        String sign = CryptoUtils.sign(signMap);
        responder.onSuccess(sign);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getSignSync(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        ReadableHBMap data = jsonObject.getNestedMap("params");
        Set<String> strings = data.keySet();
        SortedMap<String, Object> signMap = new TreeMap<>();
        for (String key : strings) {
            signMap.put(key, data.get(key));
        }
        return CryptoUtils.sign(signMap);
    }

    @ExposedMethod
    @BridgeLevel(level = 10)
    public void removeAllCookie(ReadableHBMap jsonObject) {
        Responder responder = new Responder(jsonObject);
        if (CookieUtils.removeAllCookies()) {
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
        int type = connectivityManager.getActiveNetworkInfo().getType();
        WritableHBMap stateMap = new WritableHBMap.Create();
        stateMap.putInt("network", type);
        responder.onSuccess(stateMap);
    }

    @ExposedMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    @BridgeLevel(level = 0)
    public String encryptSync(ReadableHBMap json) {
        return CryptoUtils.encode(JniUtils.encrypt(json.getString("data")));
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String decryptSync(ReadableHBMap json) {
        String ciphertext = json.getString("data").replace("/", "_").replace("+", "-");
        return JniUtils.decrypt(ciphertext);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void connectSocket(ReadableHBMap json) {
        Responder responder = new Responder(json);
        responder.connect();
    }

    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(path);
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }
}
