package com.lanneria.zanao.presentation.home.fragment;

import android.content.Context;

import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;

/** The web view of a home tab. */
public class eHomeWebView extends PTFWebView {
    public eHomeWebView(Context context) {
        super(context);
    }
}
