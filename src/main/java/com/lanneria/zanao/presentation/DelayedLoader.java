package com.lanneria.zanao.presentation;

import android.view.View;

import java.util.HashMap;

public class DelayedLoader implements Runnable{
    public final LBYActivity activity;
    public DelayedLoader (LBYActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run () {
        try {
            // 等待一秒后重新加载页面
            Thread.sleep(1000);
            activity.runOnUiThread(new LoadUrlTask(this));
            if(!activity.pageFinished)
                activity.runOnUiThread(new ShowPlaceholderTask(this));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static class LoadUrlTask implements Runnable{
        public final DelayedLoader loader;

        public LoadUrlTask (DelayedLoader loader) {
            this.loader = loader;
        }
        @Override
        public void run() {
            final LBYActivity activity = loader.activity;
            if (activity.pageWebView != null) {
                activity.pageWebView.loadUrl(activity.getLoadUrl(), new HashMap<>());
            }
        }
    }

    public static class ShowPlaceholderTask implements Runnable{
        public final DelayedLoader loader;

        public ShowPlaceholderTask (DelayedLoader loader) {
            this.loader = loader;
        }
        @Override
        public void run() {
            final LBYActivity activity = loader.activity;
            if(activity.getOverlayView().getVisibility() == View.GONE && activity.getBackgroundView().getVisibility() == View.VISIBLE)
                activity.getProgressView().setVisibility(View.VISIBLE);
        }
    }
}
