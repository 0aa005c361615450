/*
 * Exposes a script-callable module named "Event" that lets a web page register and clear
 * named-event and show/hide callbacks on the screen that hosts it, and broadcast its own events
 * across the app. Each method parses its string argument into a ReadableHBMap and wraps it in a
 * Callback that reports the outcome to the page. It then routes by host: with no host fragment,
 * the host activity stores the callback; a BaseFragment host stores it itself; any other host is
 * rejected. Caught exceptions, including failed casts, are reported through the callback and make
 * the returned result false.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import org.greenrobot.eventbus.EventBus;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseBaseActivity;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.presentation.home.fragment.BaseFragment;
import com.lanneria.zanao.presentation.home.fragment.BaseWebViewFragment;
import com.lanneria.zanao.presentation.home.fragment.eMotionFragment;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

/**
 * 事件回调
 */
public class EventJsBridge extends BaseJsBridge {

    /**
     * Fixed module name reported to the base bridge.
     */
    @Override
    public String getModuleName() {
        return "Event";
    }

    /**
     * Registers a named event callback by reading "name" and the "callback" function and storing
     * the pair on the host activity or fragment; off removes it by name.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String on(String data) {
        // Parsing and the reads below sit outside the try, so an exception thrown here is not
        // turned into a fail callback or a false result.
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        // Built from the whole argument map, this reports success or failure to the page
        // separately from the string this method returns.
        final BaseJsBridge.Callback callback = new Callback(map);
        String event = map.getString("name");
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            // A null host fragment selects the activity path below.
            Object instance = getHostFragment();

            // On this path the host activity must be a BaseWebActivity; any other type throws
            // ClassCastException, which the catch turns into fail plus a false result.
            if (instance == null) {
                ((BaseWebActivity) getHostActivity()).registerCallback(event, jsCallback);
                callback.success();
            } else if (instance instanceof BaseFragment) {
                ((BaseFragment) instance).addCallback(event, jsCallback);
                callback.success();
            } else {
                // A host that is neither null nor a BaseFragment gets fail(), yet the method still
                // returns a true result, so only the callback shows this failure.
                callback.fail();
            }

        } catch (Exception e) {
            // The exception text reaches the page through the callback, and the returned result is
            // false.
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Reverses on: only "name" is read, and the callback stored under it is removed from the same
     * kind of host that on would have used.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String off(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        String event = map.getString("name");

        try {
            Object instance = getHostFragment();

            // Same host routing and BaseWebActivity cast as on, so a cast failure also ends in the
            // catch.
            if (instance == null) {
                ((BaseWebActivity) getHostActivity()).unregisterCallback(event);
                callback.success();
            } else if (instance instanceof BaseFragment) {
                ((BaseFragment) instance).removeCallback(event);
                callback.success();
            } else {
                // As in on, an unknown host type fails only through the callback while the return
                // value stays true.
                callback.fail();
            }

        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Broadcasts a page-defined event instead of targeting the host: "name" and the "data" map are
     * wrapped in a HybridEvent and posted on the default EventBus, so it behaves the same on
     * activity and fragment pages.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String emit(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        String event = map.getString("name");
        // No check is made that "data" is present; HybridEvent receives whatever getMap returns.
        final ReadableHBMap eventData = map.getMap("data");

        try {
            HybridEvent hybridEvent = new HybridEvent(event, eventData);
            // Construction and posting both sit inside the try, so an exception thrown from either
            // reports fail and returns false.
            EventBus.getDefault().post(hybridEvent);
            callback.success();
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }


    /**
     * Stores the "callback" argument as a show handler: activities keep it through
     * setResumeCallback, eMotionFragment through setReloadCallback, and other BaseFragments
     * through setPageShowCallback after a cast to BaseWebViewFragment.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String setOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).setResumeCallback(jsCallback);
                // Only the activity path passes a status string ("on") to success; the fragment
                // path calls success() with none, so the page's reply differs by host.
                callback.success("on");
            } else if (instance instanceof BaseFragment) {
                // eMotionFragment is tested first because it takes the callback through its own
                // setter; any other BaseFragment that is not a BaseWebViewFragment fails the cast
                // and lands in the catch.
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).setReloadCallback(jsCallback);
                } else {
                    ((BaseWebViewFragment) instance).setPageShowCallback(jsCallback);
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Clears what setOnShow stored, using the same routing; no callback is read, and the activity
     * path replies "off".
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String unsetOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).clearResumeCallback();
                callback.success("off");
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).clearReloadCallback();
                } else {
                    ((BaseWebViewFragment) instance).clearPageShowCallback();
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Calls exactly the same setters as setOnShow on every path, so either method sets the same
     * handler on a given host.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String setPageOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).setResumeCallback(jsCallback);
                // Replies "on" for activities, matching setOnShow.
                callback.success("on");
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).setReloadCallback(jsCallback);
                } else {
                    ((BaseWebViewFragment) instance).setPageShowCallback(jsCallback);
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Calls the same clearers as unsetOnShow on every path, so it also undoes setOnShow.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String unsetPageOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);

        try {
            Object instance = getHostFragment();

            // Activity hosts clear the resume callback and reply "off".
            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).clearResumeCallback();
                callback.success("off");
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).clearReloadCallback();
                } else {
                    ((BaseWebViewFragment) instance).clearPageShowCallback();
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Hide counterpart of setPageOnShow: activities store the callback with setPauseCallback,
     * eMotionFragment with setShowCallback, and other BaseFragments with setPageHideCallback.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String setPageOnHide(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).setPauseCallback(jsCallback);
                callback.success("on");
            } else if (instance instanceof BaseFragment) {
                // For eMotionFragment the hide handler goes to setShowCallback, and
                // unsetPageOnHide clears it with clearShowCallback.
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).setShowCallback(jsCallback);
                } else {
                    ((BaseWebViewFragment) instance).setPageHideCallback(jsCallback);
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Undoes setPageOnHide using the matching clearer for each host type.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String unsetPageOnHide(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).clearPauseCallback();
                // Activity hosts clear the pause callback and reply "off".
                callback.success("off");
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).clearShowCallback();
                } else {
                    ((BaseWebViewFragment) instance).clearPageHideCallback();
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * App-level show handler: activities use setAppShowCallback, eMotionFragment uses
     * setMsgCallback, and other BaseFragments use setAppShowCallback on BaseWebViewFragment.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String setAppOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).setAppShowCallback(jsCallback);
                callback.success("on");
            } else if (instance instanceof BaseFragment) {
                // eMotionFragment routes this callback to its message slot, so unsetAppOnShow must
                // clear it with clearMsgCallback.
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).setMsgCallback(jsCallback);
                } else {
                    ((BaseWebViewFragment) instance).setAppShowCallback(jsCallback);
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Undoes setAppOnShow host by host; the activity path replies "off".
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String unsetAppOnShow(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).clearAppShowCallback();
                callback.success("off");
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).clearMsgCallback();
                } else {
                    ((BaseWebViewFragment) instance).clearAppShowCallback();
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Unlike the other setters, the activity path here calls success() with no "on" string.
     * eMotionFragment and BaseWebViewFragment both expose setAppHideCallback, but each still needs
     * its own cast.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String setAppOnHide(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);
        final JsCallback jsCallback = map.getCallback("callback");

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).setAppHideCallback(jsCallback);
                // No status string here, so the page gets the same reply on activity and fragment
                // hosts.
                callback.success();
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).setAppHideCallback(jsCallback);
                } else {
                    ((BaseWebViewFragment) instance).setAppHideCallback(jsCallback);
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Undoes setAppOnHide; like it, the activity path replies with no "off" string.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String unsetAppOnHide(String data) {
        ReadableHBMap map = (ReadableHBMap) parseParams(data, 0);

        final BaseJsBridge.Callback callback = new Callback(map);

        try {
            Object instance = getHostFragment();

            if (instance == null) {
                ((BaseBaseActivity) getHostActivity()).clearAppHideCallback();
                // Activity hosts clear the app-hide callback without the "off" reply that the
                // other unset methods send.
                callback.success();
            } else if (instance instanceof BaseFragment) {
                if(instance instanceof eMotionFragment) {
                    ((eMotionFragment) instance).clearAppHideCallback();
                } else {
                    ((BaseWebViewFragment) instance).clearAppHideCallback();
                }
                callback.success();
            } else {
                callback.fail();
            }
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }

        return buildResult(null, true);
    }

    /**
     * Starts QbSdk X5 core initialization and ignores its argument. The true result is returned as
     * soon as initialization has been requested, so it does not mean the core is ready; readiness
     * is recorded later in x5Ready.
     */
    @JsPermission(level = 0)
    @JavascriptInterface
    @ExposedMethod
    public String X5Test(String data) {
        HashMap<String, Object> map = new HashMap<>();
        // Both boolean settings are passed to initTbsSettings before initX5Environment is called.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            // Records the reported outcome in the application-wide x5Ready flag; calling X5Test
            // again overwrites it when the next result arrives.
            @Override
            public void onViewInitFinished(boolean isX5) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功
                AppApplication.getInstance().x5Ready = isX5;
            }

            // Core-init completion is ignored; only the view-init result is stored.
            @Override
            public void onCoreInitFinished() {
            }
        };
        // x5内核初始化接口
        QbSdk.initX5Environment(AppApplication.getInstance(), cb);
        return buildResult(null, true);
    }

}
