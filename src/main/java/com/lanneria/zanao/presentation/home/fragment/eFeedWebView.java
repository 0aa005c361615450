package com.lanneria.zanao.presentation.home.fragment;

import android.content.Context;

import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;

/** The web view of a home tab. */
public class eFeedWebView extends PTFWebView {
    public eFeedWebView(Context context) {
        super(context);
    }
}
