/*
 * Wraps the WeChat OpenSDK IWXAPI for login, payment, customer service chat, and sharing images,
 * mini programs, text and webpages. The API handle, app Context and result callback are static, so
 * all instances share them and each constructor replaces the handle. create must run before an
 * image-based share because only it sets appContext, and setCallback should precede any call that
 * reports through the callback. Shares build a WXMediaMessage, attach a JPEG thumbnail when an
 * icon is used, and send it with a prefixed transaction string.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WeChatApi {
    @SuppressLint("StaticFieldLeak")
    public static Context appContext = null;
    /**
     * Replaced by every constructor, so all getters and instance methods use whichever handle was
     * created last.
     */
    public static IWXAPI api;
    /**
     * Receives status strings such as the not-installed code, path errors and payment exceptions;
     * no constructor sets it, so it stays null until setCallback.
     */
    public static ResultCallback<String> resultCallback;

    public WeChatApi(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, true);
    }

    public WeChatApi(Context context) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
    }

    /**
     * A null or empty appId falls back to the constructor with the built-in id string; appContext
     * is stored first in either case.
     */
    public static WeChatApi create(Context context, String appId) {
        appContext = context;
        if (appId == null || appId.isEmpty()) {
            return new WeChatApi(context);
        } else {
            return new WeChatApi(context, appId);
        }
    }

    public static IWXAPI getApi() {
        return api;
    }

    public static ResultCallback<String> getStringCallback() {
        return resultCallback;
    }

    /**
     * Returns the same field as getStringCallback, typed raw.
     */
    public static ResultCallback getCallback() {
        return resultCallback;
    }

    /**
     * Appends the current millisecond time to the prefix, so "img" becomes "img" followed by the
     * millis; a null prefix yields the millis alone.
     */
    public final String createTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns this so calls can chain, e.g. WeChatApi.create(ctx, id).setCallback(cb).
     */
    public WeChatApi setCallback(ResultCallback<String> callback) {
        resultCallback = callback;
        return this;
    }

    /**
     * Registers the given appId, or the built-in id when null or empty, before checking
     * installation; without WeChat it reports "1001" and returns null unsent, otherwise it sends
     * an auth request with a fixed state and the snsapi_userinfo scope and returns the handle.
     */
    public IWXAPI login(String appId) {
        if (appId == null || appId.isEmpty()) {
            api.registerApp("YOUR_WECHAT_APP_ID");
        } else {
            api.registerApp(appId);
        }
        if (!api.isWXAppInstalled()) {
            resultCallback.onResult("1001");
            return null;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.state = "example_state";
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
        return api;
    }

    public void pay(final String appId, final String nonceStr, final String packageValue, final String partnerId, final String prepayId, final String timeStamp, final String sign) {
        // Runs on a new thread and registers the appId argument. Errors reach
        // the callback on that thread, and a null callback there throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getApi().registerApp(appId);
                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.packageValue = packageValue;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.sign = sign;
                    getApi().sendReq(req);
                } catch (Exception exception) {
                    getCallback().onResult("error: " + exception);
                }
            }
        }).start();
    }

    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean openCustomerServiceChat(String url, String corpId) {
        // Sends the request only when the installed WeChat reports an API level at or above this
        // threshold, then returns false; below it nothing is sent and the result is true.
        if (api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId;
            req.url = url;
            api.sendReq(req);
            return false;
        }
        return true;
    }

    //分享图片
    public void shareImage(Boolean isTimeline, String imgPath) {
        // imgPath is relative to the download folder under the app files directory, e.g. "a.png"
        // becomes filesDir/download/a.png; a bitmap that fails to load reports a path error to the
        // callback and ends the call.
        String target =  appContext.getFilesDir().getPath() + File.separator + "download" + File.separator + imgPath;
        Bitmap bitmap = BitmapUtil.loadBitmap(target);
        if (bitmap == null) {
            resultCallback.onResult("图片路径错误");
            return;
        }

        WXImageObject imageObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;

        // 设置缩略图
        float ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
        Bitmap thumbBmp;
        int THUMB_SIZE = 256;
        if (ratio > 1.0F) {
            int w = (int)((float)THUMB_SIZE / ratio);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, w, (int)THUMB_SIZE, true);
        } else {
            int h = (int)((float)THUMB_SIZE * ratio);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, (int)THUMB_SIZE, h, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The thumbnail is JPEG at quality 100 and its bytes become thumbData, while the full
        // bitmap travels in WXImageObject.
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        msg.thumbData = baos.toByteArray();


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("img");
        req.message = msg;
        // true sends to the timeline scene and false to a chat session; a null isTimeline throws
        // on unboxing.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    //分享小程序
    public void shareMiniProgram(String iconPath, String url, String title, String desc, String userName, String path, boolean withShareTicket, int MiniProgramType) {
        // The mini program object, title and description are set before the icon is loaded, yet
        // nothing is sent if the icon fails to load.
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url;
        miniProgramObj.miniprogramType = MiniProgramType;
        miniProgramObj.userName = userName;
        miniProgramObj.path = path;

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = desc;
        miniProgramObj.withShareTicket = withShareTicket;

        String target =  appContext.getFilesDir().getPath() + File.separator + "download" + File.separator + iconPath;
        Bitmap bitmap = BitmapUtil.loadBitmap(target);
        if (bitmap == null) {
            resultCallback.onResult("图片路径错误");
            return;
        }
        float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        Bitmap thumbBmp;
        // Same aspect-preserving scaling as shareImage but to 100, so an 800x400 icon gives a
        // 100x50 thumbnail.
        int THUMB_SIZE = 100;
        if (ratio > 1) {
            int w = (int) (THUMB_SIZE / ratio);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, w, THUMB_SIZE, true);
        } else {
            int h = (int) (ratio * THUMB_SIZE);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, h, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("miniProgram");
        req.message = msg;
        // Mini programs always go to a chat session, with no timeline option.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    //分享文本信息
    public void shareText(Boolean isTimeline, String text, String btnText) { //微信分享文本信息
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // btnText is stored as the message description, next to the text itself in WXTextObject.
        msg.description = btnText;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("text");
        req.message = msg;
        // true picks the timeline scene and false a chat session; a null isTimeline throws on
        // unboxing.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    //分享网页
    public void shareWebpage(Boolean isTimeline, String iconPath, String url, String title, String desc) { //微信分享网页
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        // Loads the icon from the same download folder as shareImage and scales its longer side to
        // 256; a missing icon reports a path error and sends nothing.
        String target =  appContext.getFilesDir().getPath() + File.separator + "download" + File.separator + iconPath;
        Bitmap bitmap = BitmapUtil.loadBitmap(target);
        if (bitmap == null) {
            resultCallback.onResult("图片路径错误");
            return;
        }
        float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        Bitmap thumbBmp;
        int THUMB_SIZE = 256;
        if (ratio > 1.0F) {
            int w = (int)((float)THUMB_SIZE / ratio);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, w, (int)THUMB_SIZE, true);
        } else {
            int h = (int)((float)THUMB_SIZE * ratio);
            thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) THUMB_SIZE, h, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("webpage");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
