package com.lanneria.zanao.presentation;

import android.view.View;

public class LBYActivity$DelayedLoader$ShowPlaceholderTask implements Runnable{
    public final LBYActivity$DelayedLoader loader;

    public LBYActivity$DelayedLoader$ShowPlaceholderTask (LBYActivity$DelayedLoader loader) {
        this.loader = loader;
    }
    @Override
    public void run() {
        final LBYActivity activity = loader.activity;
        if(activity.getOverlayView().getVisibility() == View.GONE && activity.getBackgroundView().getVisibility() == View.VISIBLE)
            activity.getProgressView().setVisibility(View.VISIBLE);
    }
}
