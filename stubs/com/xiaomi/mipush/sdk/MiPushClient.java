// Stand-in for the two MiPush SDK calls the app makes (register, read the register id): no push
// server can be reached, so there is no register id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return null;
    }
}
