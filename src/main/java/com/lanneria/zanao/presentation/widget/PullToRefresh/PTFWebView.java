/*
 * Web view that reports a translucency from 0 to 1 to its TranslucentListener as the page scrolls,
 * measured against the screen height.
 */
package com.lanneria.zanao.presentation.widget.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.brilaria.hybridge.view.HBBaseWebView;

import unnamed.TranslucentListener;

public class PTFWebView extends HBBaseWebView {
    public TranslucentListener translucentListener;

    public PTFWebView(Context context) {
        super(context);
    }

    public PTFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PTFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 传递透明变化值
        if (this.translucentListener != null) {
            float arrHeight = 6;
            int scY = this.getScrollY();
            // Uses the display height, not the view's own height.
            float wvH = getContext().getResources().getDisplayMetrics().heightPixels;

            // 0 up to a sixth of the screen height, rising linearly to 1 at a third, then 1; e.g.
            // with an 1800-pixel screen, scrollY 450 gives 450/300 - 1 = 0.5.
            if (scY <= wvH / arrHeight) {
                translucentListener.onTranslucencyChanged(0.f);
            } else if (scY <= wvH / 3) {
                translucentListener.onTranslucencyChanged((scY / (wvH / arrHeight)) - 1);
            } else {
                translucentListener.onTranslucencyChanged(1.f);

            }
        }
    }

    /** How far the page sits below the top of the view; pages without a bar over them have none. */
    public int getTopOffset() {
        return 0;
    }

    public void setTranslucentListener(TranslucentListener l) {
        this.translucentListener = l;
    }
}
