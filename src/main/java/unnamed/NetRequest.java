/*
 * Sends a signed GET request with OkHttp and reports the outcome to a ResponseCallback as a map.
 * send first checks connectivity, then builds identity headers from package info and the "storage"
 * prefs. It signs the timestamp, nonce and parameters into X-Sc-Ah and puts the same parameters in
 * the query string. The call is enqueued, so the result arrives on OkHttp's background thread.
 * Transport errors go to onFailure with a 7xx code, while any HTTP response with a body, whatever
 * its status, goes to onSuccess with status_code, header and data.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanneria.zanao.utils.JniUtils;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetRequest {
    public static final String COURSE_API_URL = "https://api.app.example/course-api/course/mix/timeline";

    /** The course timeline API both widgets ask: the "courseApiUrl" setting in prefs "storage", else COURSE_API_URL. */
    public static String courseApiUrl(Context context) {
        return context.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("courseApiUrl", COURSE_API_URL);
    }

    /**
     * Each call builds its own responseMap and OkHttpClient, so nothing is shared between calls;
     * the map is filled by whichever path finishes.
     */
    public static void send(Context context, String url, SortedMap<String, Object> parameter, int timeout,
                            String alias, final ResponseCallback responseCallback) {
        final HashMap<String, Object> responseMap = new HashMap<>();

        // Without a network, onFailure runs at once with code 710 and nothing is sent.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            responseMap.put("status_code", 710);
            responseMap.put("error_message", "网络异常，请检查网络连接状况");
            responseCallback.onFailure(responseMap);
            return;
        }

        // td and nd stay empty if the header block throws before they are set, and the signature
        // is then computed over those empty values.
        String td = "", nd = "";
        Request.Builder requestBuilder = new Request.Builder();
        // Any failure in this block, such as a missing package, is only logged, so the request
        // still goes out with whatever headers were added before it.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            requestBuilder.addHeader("X-Sc-Client", "app");
            requestBuilder.addHeader("X-Sc-Device", DeviceUtils.getDeviceId(context));
            requestBuilder.addHeader("X-Sc-Platform", "android");
            requestBuilder.addHeader("X-Sc-Hb-V", String.valueOf(ModuleRegistry.getInstance().getVersion()));
            requestBuilder.addHeader("X-Sc-Nt-V", String.valueOf(pInfo.versionCode));
            requestBuilder.addHeader("X-Sc-Version", pInfo.versionName);
            // td is Unix time in whole seconds and nd a 10-character random string; the same two
            // values go into both the headers and the signature.
            td = String.valueOf(System.currentTimeMillis() / 1000);
            nd = RandomUtils.randomString(10);
            requestBuilder.addHeader("X-Sc-Td", td);
            requestBuilder.addHeader("X-Sc-Nd", nd);

            SharedPreferences prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
            requestBuilder.addHeader("X-Sc-Token", prefs.getString("userToken", ""));

            // An explicit alias wins; when it is null or empty the stored comAlias is sent, or an
            // empty string if none is stored.
            if (!TextUtils.isEmpty(alias)) {
                requestBuilder.addHeader("X-Sc-Alias", alias);
            } else {
                requestBuilder.addHeader("X-Sc-Alias", prefs.getString("comAlias", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TreeMap keeps keys sorted, so the signature input has a fixed order; for parameters
        // {b=2, a=1} the order is a, b, randnum__, timestamp__. A caller key named timestamp__ or
        // randnum__ would replace the generated value in the signature only.
        SortedMap<String, Object> signParams = new TreeMap<>();
        signParams.put("timestamp__", td);
        signParams.put("randnum__", nd);
        if (parameter != null) {
            for (String k : parameter.keySet()) {
                signParams.put(k, parameter.get(k));
            }
        }
        String ah = CryptoUtils.sign(signParams);
        requestBuilder.addHeader("X-Sc-Ah", ah);

        // A zero or negative timeout means 30 seconds, applied separately to connect, read and
        // write.
        if (timeout <= 0) timeout = 30;

        final HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

        if (parameter != null) {
            for (Map.Entry<String, Object> entry : parameter.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text null.
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        requestBuilder.url(urlBuilder.build());
        requestBuilder.get();

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        final OkHttpClient client = builder.connectTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).build();
        try {
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {

                    // 720 marks a timeout, 730 an unknown host and 700 any other I/O error;
                    // error_message carries the exception text, which may be null.
                    if (e instanceof SocketTimeoutException) {
                        responseMap.put("status_code", 720);
                        responseMap.put("error_message", e.getMessage());
                    } else if (e instanceof UnknownHostException) {
                        responseMap.put("status_code", 730);
                        responseMap.put("error_message", e.getMessage());

                    } else {
                        responseMap.put("status_code", 700);
                        responseMap.put("error_message", e.getMessage());
                    }

                    responseCallback.onFailure(responseMap);
                }

                @Override
                public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException {
                    final Map<String, List<String>> headers = response.headers().toMultimap();

                    WritableHBMap.Create headerMap = new WritableHBMap.Create();
                    for (String key : headers.keySet()) {
                        // toMultimap gives each name a list whose toString is bracketed, so
                        // dropping the first and last characters turns [1] into 1 and [a, b] into
                        // a, b.
                        String value = headers.get(key).toString();
                        headerMap.putString(key, value.substring(1, value.length() - 1));
                    }

                    // toMultimap lower-cases header names, hence the lower-case lookup; a missing
                    // header becomes empty so the equals check below cannot throw.
                    String encrypt = headerMap.getString("x-sc-encrypt");
                    if (encrypt == null) encrypt = "";

                    // This is the HTTP status, so 404 or 500 responses still reach onSuccess and
                    // callers must check it.
                    responseMap.put("status_code", response.code());
                    responseMap.put("header", headerMap);

                    // With a null body, neither onSuccess nor onFailure runs.
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // string() reads the whole body and closes it, so it can be read only
                        // once.
                        String data = responseBody.string();
                        // Only the exact header value 1 triggers decryption; any other value
                        // passes the body through as received.
                        if (encrypt.equals("1")) {
                            data = JniUtils.decrypt(data.replace("/", "_").replace("+", "-"));
                        }
                        responseMap.put("data", data);
                        responseCallback.onSuccess(responseMap);
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions thrown while enqueuing land here, with negative codes for timeout,
            // unknown host and refused connection and 700 otherwise.
            if (e instanceof SocketTimeoutException) {
                responseMap.put("status_code", -1002);
                responseMap.put("error_message", e.getMessage());
            } else if (e instanceof UnknownHostException) {
                responseMap.put("status_code", -1001);
                responseMap.put("error_message", e.getMessage());
            } else if (e instanceof ConnectException) {
                responseMap.put("status_code", -1003);
                responseMap.put("error_message", e.getMessage());
            } else {
                responseMap.put("status_code", 700);
                responseMap.put("error_message", e.getMessage());
            }

            responseCallback.onFailure(responseMap);
        }
    }



}
