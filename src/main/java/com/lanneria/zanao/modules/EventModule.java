/*
 * Bridges JavaScript calls in the "Event" module to native event posting and listener
 * registration. emit wraps a name and data map into a HybridEvent and posts it on the default
 * EventBus, while on, off and the set/unset methods store or drop JsCallback handlers on the
 * hosting activity. Those handler methods share one pattern: a null or empty pageName addresses
 * the current activity, and any other pageName is forwarded to eHomeActivity, whose boolean reply
 * chooses between success and the fixed failure message. Every method except X5Test answers
 * through a Responder built from its hbMap, and any exception, including a failed cast of
 * getContext(), is returned through onFail.
 */
package com.lanneria.zanao.modules;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseBaseActivity;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import unnamed.BridgeLevel;
import org.greenrobot.eventbus.EventBus;
import unnamed.ExposedMethod;
import unnamed.HybridEvent;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;

/**
 * 监听事件模块
 */
public class EventModule extends BaseModule {

    /**
     * Configures and starts X5 core initialization for the whole application instead of this
     * module's page; hbMap is never read, and the outcome is only recorded in AppApplication's
     * x5Ready flag.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void X5Test(ReadableHBMap hbMap){
        // The raw HashMap carries two boolean switches that go to initTbsSettings before
        // initialization is started.
        HashMap<String, Object> map = new HashMap();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(AppApplication.getInstance(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }
            @Override
            public void onViewInitFinished(boolean isX5) {
                // isX5 is stored as given, so a false result overwrites an earlier true and
                // readers of x5Ready see the latest outcome.
                AppApplication.getInstance().x5Ready = isX5;
            }
        });
    }
    /**
     * JS emit  触发监听事件
     * @param hbMap {
     *             "name" : 监听事件名
     *             "data" : extra data
     *             }
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void emit(ReadableHBMap hbMap) {
        // The Responder is built before the try so that the catch below can still report a failure
        // for this call.
        Responder responder = new Responder(hbMap);
        String name = hbMap.getString("name");
        ReadableHBMap data = hbMap.getMap("data");
        // Building the HybridEvent and posting it share one try, so a failure in either reaches
        // onFail with the exception text; name and data are not checked for null first.
        try {
            HybridEvent hybridEvent = new HybridEvent(name, data);
            EventBus.getDefault().post(hybridEvent);
            // Success is sent only after post has returned.
            responder.onSuccess();
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Removes a named listener: without pageName it is unregistered from the current
     * BaseWebActivity, otherwise eHomeActivity removes it from the page, and a false result there
     * means no page matched; both success paths reply "off".
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void off(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        String name = hbMap.getString("name");
        try {
            // null and "" are treated alike, so a pageName of "" targets the current activity and
            // not a page with an empty name.
            if (pageName == null || pageName.isEmpty()) {
                ((BaseWebActivity) getContext()).unregisterCallback(name);
                responder.onSuccess("off");
            } else {
                if (((eHomeActivity) getContext()).removeFragmentCallback(pageName, name)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * on
     * @param hbMap {
     *              "pageName" : 要注册监听的页面名
     *              "name" : 监听事件名
     *              "callback" : 任务回调函数
     *              }
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void on(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        String name = hbMap.getString("name");
        // The callback is read before the try and bound as obtained; this method does not reject a
        // missing callback.
        JsCallback callback = hbMap.getCallback("callback");

        try {
            // Without pageName the callback goes to the current BaseWebActivity; if getContext()
            // is another type, the cast throws and onFail receives the ClassCastException text.
            if (pageName == null || pageName.isEmpty()) {
                ((BaseWebActivity) getContext()).registerCallback(name, callback);
                responder.onSuccess("on");
            } else {
                // bindFragmentHandler returning false, as for an unknown pageName, produces the
                // fixed failure message instead of an exception.
                if (((eHomeActivity) getContext()).bindFragmentHandler(pageName, name, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Sets the app-hide handler, either on the current BaseBaseActivity or on the named page; like
     * the other setters it replies "on".
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setAppOnHide(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        JsCallback callback = hbMap.getCallback("callback");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).setAppHideCallback(callback);
                responder.onSuccess("on");
            } else {
                if (((eHomeActivity) getContext()).setAppHideCallback(pageName, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Mirror of setAppOnHide for the app being shown, using setAppShowCallback on either target.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setAppOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        JsCallback callback = hbMap.getCallback("callback");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).setAppShowCallback(callback);
                responder.onSuccess("on");
            } else {
                if (((eHomeActivity) getContext()).setAppShowCallback(pageName, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Without pageName this stores the resume callback, and with one it calls setPageShowCallback,
     * so it makes the same calls as setPageOnShow.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        JsCallback callback = hbMap.getCallback("callback");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).setResumeCallback(callback);
                responder.onSuccess("on");
            } else {
                if (((eHomeActivity) getContext()).setPageShowCallback(pageName, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Page hide maps to the activity's pause callback when pageName is empty, and to
     * setPageHideCallback on the named page otherwise.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPageOnHide(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        JsCallback callback = hbMap.getCallback("callback");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).setPauseCallback(callback);
                responder.onSuccess("on");
            } else {
                if (((eHomeActivity) getContext()).setPageHideCallback(pageName, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Same calls as setOnShow, so both names have the same effect.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPageOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        JsCallback callback = hbMap.getCallback("callback");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).setResumeCallback(callback);
                responder.onSuccess("on");
            } else {
                if (((eHomeActivity) getContext()).setPageShowCallback(pageName, callback)) {
                    responder.onSuccess("on");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Clears the app-hide handler; no callback is read, and both clearing paths reply "off".
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void unsetAppOnHide(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).clearAppHideCallback();
                responder.onSuccess("off");
            } else {
                // On the page path, a false return for an unknown pageName becomes the fixed
                // failure message.
                if (((eHomeActivity) getContext()).clearAppHideCallback(pageName)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Counterpart of setAppOnShow, clearing the app-show handler on the current activity or on the
     * named page.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void unsetAppOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).clearAppShowCallback();
                responder.onSuccess("off");
            } else {
                if (((eHomeActivity) getContext()).clearAppShowCallback(pageName)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Reverses setOnShow: clearResumeCallback without pageName, clearPageShowCallback with one.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void unsetOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).clearResumeCallback();
                responder.onSuccess("off");
            } else {
                if (((eHomeActivity) getContext()).clearPageShowCallback(pageName)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Reverses setPageOnHide by clearing either the pause callback or the named page's hide
     * callback.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void unsetPageOnHide(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).clearPauseCallback();
                responder.onSuccess("off");
            } else {
                if (((eHomeActivity) getContext()).clearPageHideCallback(pageName)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * Makes the same calls as unsetOnShow.
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void unsetPageOnShow(ReadableHBMap hbMap) {
        Responder responder = new Responder(hbMap);
        String pageName = hbMap.getString("pageName");
        try {
            if (pageName == null || pageName.isEmpty()) {
                ((BaseBaseActivity) getContext()).clearResumeCallback();
                responder.onSuccess("off");
            } else {
                if (((eHomeActivity) getContext()).clearPageShowCallback(pageName)) {
                    responder.onSuccess("off");
                } else {
                    responder.onFail("pageName没有对应页面");
                }
            }
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    @Override
    public String getModuleName() {
        return "Event";
    }
}
