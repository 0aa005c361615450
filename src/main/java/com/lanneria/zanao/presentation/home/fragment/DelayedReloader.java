/*
 * Retry helper run on its own thread: after 1 s it reloads the owner's url on the UI thread. After
 * 2 s more, if no page has finished and the owner is still attached, it shows the error view when
 * the loading view is still up and the placeholder hidden.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.view.View;

import java.util.HashMap;

public class DelayedReloader implements Runnable {
    public final eEmptyFragment owner;
    public DelayedReloader(eEmptyFragment owner){this.owner=owner;}
    private void reloadPage() {owner.webView.loadUrl(owner.url, new HashMap<>());}
    private void showErrorIfStalled() {
        if (owner.placeholderView.getVisibility() == View.GONE && owner.loadingView.getVisibility() == View.VISIBLE) {
            owner.errorView.setVisibility(View.VISIBLE);
        }
    }
    public void run() {
        try {
            Thread.sleep(1000);
            owner.getActivity().runOnUiThread(this::reloadPage);
            // The reload gets the first load's 2 s before it counts as stalled.
            Thread.sleep(2000);
            if (!owner.hasErrorOccur && owner.getActivity() != null) {
                owner.requireActivity().runOnUiThread(this::showErrorIfStalled);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
