package unnamed;

import android.content.Context;

import com.brilaria.hybridge.view.HBBaseWebView;

/**
 * A JS module: one instance for each web view, made by its WebViewBinder.
 */
public abstract class HybridModule {
    WebViewBinder binder;

    public abstract String getModuleName();

    public Context getContext() {
        return binder.getHostActivity();
    }

    public HBBaseWebView getWebView() {
        return binder.mWebView;
    }
}
