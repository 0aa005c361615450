/*
 * Adds client, platform, device id and stored token headers to each OkHttp request before it
 * proceeds.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Adds the app's identity headers and the user's token to an upload, as NetRequest does. */
public class RequestInterceptor implements Interceptor {
    private final Context context;

    public RequestInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any existing value with the same name, and a missing token is sent as an
        // empty value. Preferences are read on each request, so a new token applies at once.
        return chain.proceed(chain.request().newBuilder()
                .header("X-Sc-Client", "app")
                .header("X-Sc-Platform", "android")
                .header("X-Sc-Device", DeviceUtils.getDeviceId(context))
                .header("X-Sc-Token", context.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("userToken", ""))
                .build());
    }
}
