package com.lanneria.zanao.presentation;

import java.util.HashMap;

public class LBYActivity$DelayedLoader$LoadUrlTask implements Runnable{
    public final LBYActivity$DelayedLoader loader;

    public LBYActivity$DelayedLoader$LoadUrlTask (LBYActivity$DelayedLoader loader) {
        this.loader = loader;
    }
    @Override
    public void run() {
        final LBYActivity activity = loader.activity;
        if (activity.webView2 != null) {
            activity.webView2.loadUrl(activity.getLoadUrl(), new HashMap<>());
        }
    }
}
