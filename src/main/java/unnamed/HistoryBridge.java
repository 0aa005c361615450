/*
 * JavaScript bridge, exposed under the name InputHistory, that lets page script add or remove URLs
 * in the urlHistory list held statically on TestActivity. Each call parses its parameter string,
 * reads the url entry, updates the list, sends a callback reply and returns a success response
 * with no payload.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.lanneria.zanao.presentation.TestActivity;

import java.util.Iterator;
import java.util.Objects;

public class HistoryBridge extends BaseJsBridge {
    @JavascriptInterface
    @ExposedMethod
    @PermissionLevel(level = 0)
    public String addHistory(String params) {
        boolean shouldAdd = true;
        ReadableHBMap p = (ReadableHBMap) parseParams(params, 0);
        String msg = p.getString("url");
        Iterator it = TestActivity.urlHistory.iterator();
        // The linear scan keeps the list free of duplicates; Objects.equals lets a null url be
        // stored once as well.
        while (it.hasNext()) {
            if (Objects.equals(it.next(), msg)) {
                shouldAdd = false;
                break;
            }
        }
        if (shouldAdd) {
            TestActivity.urlHistory.add(msg);
        }
        BaseJsBridge.Callback callback = new BaseJsBridge.Callback(p);
        callback.respond("succeed!!!");
        return buildResponse((Object) null, true);
    }

    @JavascriptInterface
    @ExposedMethod
    @PermissionLevel(level = 0)
    public String deleteHistory(String params) {
        ReadableHBMap p = (ReadableHBMap) parseParams(params, 0);
        String msg = p.getString("url");
        int pos = -1;
        // Only the first matching index is removed. A url not in the list leaves it unchanged but
        // still reports success.
        for (int i = 0; i < TestActivity.urlHistory.size(); i++) {
            if (Objects.equals(TestActivity.urlHistory.get(i), msg)) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            TestActivity.urlHistory.remove(pos);
        }
        BaseJsBridge.Callback callback = new BaseJsBridge.Callback(p);
        callback.respond("succeed!!!");
        return buildResponse((Object) null, true);
    }

    @Override
    public String getName() {
        return "InputHistory";
    }

}
