/*
 * Exposes WeChat login, payment, sharing, customer service chat and an install check to the bridge
 * under the module name "user". Each method creates a fresh WeChatApi with the context and an app
 * id, sets a ResultCallback that forwards to the call's Responder, and then issues one request, so
 * results arrive later through that callback. The callback must be set before the request so that
 * the result has somewhere to go. wxPay instead delegates to a host activity implementing
 * WxPayHost.
 */
package com.lanneria.zanao.modules;


import unnamed.BridgeLevel;
import unnamed.ExposedMethod;
import unnamed.ReadableHBMap;
import unnamed.ResultCallback;
import unnamed.WeChatApi;
import unnamed.WxPayHost;

public class UserModule extends BaseModule {
    @Override
    public String getModuleName() {
        return "user";
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void wxCustomerServiceChat(ReadableHBMap params) {
        Responder callback = new Responder(params);
        WeChatApi api = WeChatApi.create(getContext(), "WECHAT_APP_ID_PLACEHOLDER");
        String corpId = params.getString("corpId");
        String url = params.getString("url");
        // A null or empty url or corpId fails with code "1010" before any callback is set or any
        // chat is opened.
        if (url == null || corpId == null || url.isEmpty() || corpId.isEmpty()) {
            callback.onFail("1010");
            return;
        }

        // Only failures are forwarded to the Responder; a success result from the api sends
        // nothing back.
        api.setCallback(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFail(String message) {
                callback.onFail(message);
            }
        });

        // A true return from openCustomerServiceChat is reported as failure code "1009". On false,
        // nothing is sent here, and any reply comes through the callback.
        if (api.openCustomerServiceChat(url, corpId)) {
            callback.onFail("1009");
            return;
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void wxLogin(ReadableHBMap params) {
        Responder callback = new Responder(params);
        String appId = params.getString("appId");
        ResultCallback<String> resultCallback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(String message) {
                callback.onFail(message);
            }
        };
        // The appId from params is used both to create the api and as the argument to login.
        WeChatApi api = WeChatApi.create(getContext(), appId);
        api.setCallback(resultCallback);
        api.login(appId);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void requestPayment(ReadableHBMap params) {
        Responder callback = new Responder(params);
        // The mode is lowercased, so "WX" and "wx" select the same branch.
        String mode = params.getString("mode").toLowerCase();
        switch (mode) {
            case "wx":
                String appId = params.getString("appId");
                String nonceStr = params.getString("nonceStr");
                String packageValue = params.getString("package");
                String partnerId = params.getString("partnerId");
                String prepayId = params.getString("prepayId");
                String timestamp = params.getString("timestamp");
                String sign = params.getString("sign");
                ResultCallback<String> resultCallback = new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(String message) {
                        callback.onFail(message);
                    }
                };
                WeChatApi api = WeChatApi.create(getContext(), appId);
                api.setCallback(resultCallback);
                // The seven payment fields are passed through unchanged in this fixed order, so
                // the order must match pay's parameters.
                api.pay(appId, nonceStr, packageValue, partnerId, prepayId, timestamp, sign);
                break;
            case "ali":
                // The "ali" mode replies with a failure that has no message, the same as any
                // unknown mode.
                callback.onFail();
                break;
            default:
                callback.onFail();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void WXShare(ReadableHBMap params) {
        Responder callback = new Responder(params);
        String appId = params.getString("appId");
        WeChatApi api = WeChatApi.create(getContext(), appId);
        String type = params.getString("type");
        boolean scene = params.getBoolean("scene");

        api.setCallback(new ResultCallback<String>() {
            // Success is reported without a payload, and the api's result string is dropped.
            @Override
            public void onSuccess(String result) {
                callback.onSuccess();
            }

            @Override
            public void onFail(String message) {
                callback.onFail(message);
            }
        });
        // The type selects the kind of share, and an unrecognised type fails with no message.
        switch (type) {
            case "text":
                String text = params.getString("text");
                String desc = params.getString("description");
                api.shareText(scene, text, desc);
                break;
            case "img":
                String imgName = params.getString("imgName");
                api.shareImage(scene, imgName);
                break;
            case "webPage":
                String webPageUrl = params.getString("webpageUrl");
                String imgName2 = params.getString("imgName");
                String msgTitle = params.getString("msgTitle");
                String msgDes = params.getString("msgDes");
                api.shareWebpage(scene, imgName2, webPageUrl, msgTitle, msgDes);
                break;
            case "miniProgram":
                String webPageUrl2 = params.getString("webpageUrl");
                String miniProgramId = params.getString("miniProgramId");
                // Mini-program sharing takes no scene flag; its remaining fields are read straight
                // from params.
                api.shareMiniProgram(params.getString("imgName"), webPageUrl2, params.getString("msgTitle"), params.getString("msgDes"), miniProgramId, params.getString("miniProgramPath"), params.getBoolean("withShareTicket"), params.getInt("miniProgramType"));
                break;
            default:
                callback.onFail();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void wxShare(ReadableHBMap params) {
        Responder callback = new Responder(params);
        String appId = params.getString("appId");
        WeChatApi api = WeChatApi.create(getContext(), appId);
        String type = params.getString("type");
        boolean scene = params.getBoolean("scene");

        api.setCallback(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess();
            }

            @Override
            public void onFail(String message) {
                callback.onFail(message);
            }
        });
        switch (type) {
            case "text":
                String text = params.getString("text");
                String desc = params.getString("description");
                api.shareText(scene, text, desc);
                break;
            case "img":
                String imgName = params.getString("imgName");
                api.shareImage(scene, imgName);
                break;
            case "webPage":
                String webPageUrl = params.getString("webpageUrl");
                String imgName2 = params.getString("imgName");
                String msgTitle = params.getString("msgTitle");
                String msgDes = params.getString("msgDes");
                api.shareWebpage(scene, imgName2, webPageUrl, msgTitle, msgDes);
                break;
            case "miniProgram":
                String webPageUrl2 = params.getString("webpageUrl");
                String miniProgramId = params.getString("miniProgramId");
                api.shareMiniProgram(params.getString("imgName"), webPageUrl2, params.getString("msgTitle"), params.getString("msgDes"), miniProgramId, params.getString("miniProgramPath"), params.getBoolean("withShareTicket"), params.getInt("miniProgramType"));
                break;
            default:
                callback.onFail();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean isWXInstalledSync() {
        WeChatApi api = WeChatApi.create(getContext(), "WECHAT_APP_ID_PLACEHOLDER");
        return api.isInstalled();
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void wxPay(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // The host context must implement WxPayHost. Success is reported as soon as startPay
        // returns, not when the payment completes.
        WxPayHost activity = (WxPayHost) getContext();
        activity.startPay();
        responder.onSuccess();
    }
}
