package unnamed;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Cookies shared between the web views and OkHttp requests. */
public class CookieUtils {
    public static boolean clearAllCookies() {
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(null);
        manager.flush();
        return true;
    }

    /** Sends the web views' cookies for the URL and keeps the cookies the answer sets. */
    public static class CookieInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String url = chain.request().url().toString();
            CookieManager manager = CookieManager.getInstance();
            String cookies = manager.getCookie(url);
            Request request = cookies == null ? chain.request()
                    : chain.request().newBuilder().header("Cookie", cookies).build();
            Response response = chain.proceed(request);
            for (String cookie : response.headers("Set-Cookie")) {
                manager.setCookie(url, cookie);
            }
            return response;
        }
    }
}
