// Stand-in for Tencent X5's view extension; only an X5 core provides one.
package com.tencent.smtt.export.external.extension.interfaces;

import android.graphics.drawable.Drawable;

public interface IX5WebViewExtension {
    int getScrollY();

    void scrollTo(int x, int y);

    void setVerticalScrollBarEnabled(boolean enabled);

    void setVerticalTrackDrawable(Drawable drawable);
}
