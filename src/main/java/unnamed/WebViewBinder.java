/*
 * Connects page JavaScript to Java module methods through prompt dialogs. inject evaluates a
 * script that defines the bridge global, whose call function turns each call into a prompt
 * message. A prompt handler forwards that message to handlePrompt (or handleJsPrompt), which
 * parses the JSON array, dispatches it via call and confirms the prompt with the returned value.
 * call looks up the module class in ModuleRegistry and checks the method's level against the web
 * view's container level. Module instances are created on first use and cached in this binder's
 * map, each holding a back reference to the binder. inject has to run in a loaded page before page
 * calls can reach handlePrompt.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import com.brilaria.hybridge.view.HBBaseWebView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The JS bridge of one web view. The injected script defines the bridge global (ModuleRegistry's
 * name, "HB"); HB.call(module, method, params) sends prompt("hb:" + JSON [module, method, params]),
 * each function in params sent as {"__cb": id} and kept as HB[id]. The method's returned value is
 * the prompt's result; a JsCallback answers by loading javascript:HB[id](...).
 */
public class WebViewBinder {
    /**
     * bridgeScript writes this prefix and handlePrompt strips it, so both sides depend on the same
     * constant.
     */
    public static final String PROMPT_PREFIX = "hb:";

    public final HBBaseWebView mWebView;
    public final Fragment fragment;
    /**
     * Holds one instance per module class, created on its first call and reused afterwards, so
     * module state lives as long as this binder.
     */
    private final Map<Class<?>, HybridModule> modules = new HashMap<>();

    private WebViewBinder(HBBaseWebView webView, Fragment fragment) {
        this.mWebView = webView;
        this.fragment = fragment;
    }

    /**
     * With no fragment, getType reports "activity" and getHostActivity falls back to the web
     * view's context.
     */
    public static WebViewBinder bind(HBBaseWebView webView) {
        return new WebViewBinder(webView, null);
    }

    public static WebViewBinder bind(HBBaseWebView webView, Fragment fragment) {
        return new WebViewBinder(webView, fragment);
    }

    /**
     * Same as bind.
     */
    public static WebViewBinder create(HBBaseWebView webView) {
        return bind(webView);
    }

    public static WebViewBinder create(HBBaseWebView webView, Fragment fragment) {
        return bind(webView, fragment);
    }

    public WebViewBinder getWebContainer() {
        return this;
    }

    public String getBridgeName() {
        return ModuleRegistry.getInstance().getName();
    }

    public String getType() {
        return fragment == null ? "activity" : "fragment";
    }

    /**
     * Prefers the attached fragment's activity. Otherwise it unwraps ContextWrapper base contexts
     * until it reaches an Activity; if the chain ends at a non-wrapper, that context is cast as it
     * is.
     */
    public Activity getHostActivity() {
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity();
        }
        Context context = mWebView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** Runs a bridge message; any other prompt is left to the default handler (false). */
    public boolean handlePrompt(WebView view, String message, JsPromptResult result) {
        // A null or non-bridge prompt returns false, so the default dialog handling runs.
        if (message == null || !message.startsWith(PROMPT_PREFIX)) {
            return false;
        }
        // value stays null when parsing or the call fails, so the prompt is still confirmed with
        // "" and the page's synchronous prompt returns instead of waiting.
        Object value = null;
        try {
            // Example: "hb:[\"Storage\",\"getStorageSync\",{\"key\":\"k\"}]" gives module Storage,
            // method getStorageSync and params {"key":"k"}.
            JSONArray call = new JSONArray(message.substring(PROMPT_PREFIX.length()));
            // A missing or non-object third element becomes an empty object, so call never
            // receives null params.
            JSONObject params = call.optJSONObject(2);
            value = call(call.getString(0), call.getString(1), params == null ? new JSONObject() : params);
        } catch (JSONException | ReflectiveOperationException e) {
            // For an InvocationTargetException, the log gets the exception thrown inside the
            // module method rather than the reflection wrapper.
            HyLog.error("bridge call failed: " + message, e instanceof InvocationTargetException ? e.getCause() : e);
        }
        // A String result is sent as it is and any other non-null value as JSON. The script tries
        // JSON.parse and falls back to the raw text, so "v" reaches the page as "v" and a JSON
        // true as true.
        result.confirm(value == null ? "" : value instanceof String ? (String) value : JsonConverter.toJson(value));
        return true;
    }

    public boolean handleJsPrompt(WebView view, String message, JsPromptResult result) {
        return handlePrompt(view, message, result);
    }

    /**
     * Calls an exposed method of a registered module when its level is not above the page's.
     * It gets the params as a map, or as JSON text when it takes a String.
     */
    public Object call(String moduleName, String methodName, JSONObject params) throws ReflectiveOperationException {
        // An unregistered module yields a null class and is handled like a missing method, giving
        // an empty prompt result.
        Class<? extends HybridModule> moduleClass = ModuleRegistry.getInstance().getModule(moduleName);
        Method method = moduleClass == null ? null : findExposed(moduleClass, methodName);
        if (method == null) {
            HyLog.debug("no exposed method " + moduleName + "." + methodName);
            return null;
        }
        // An unannotated method has level 0 and so runs on any page whose level is at least 0. A
        // method of level 5 on a level-0 page returns null without running.
        if (levelOf(method) > mWebView.getContainerLevel()) {
            HyLog.debug(moduleName + "." + methodName + " is above the page's level");
            return null;
        }
        // The binder is set before the module is cached, so it is in place from the module's first
        // invocation.
        HybridModule module = modules.get(moduleClass);
        if (module == null) {
            module = moduleClass.getDeclaredConstructor().newInstance();
            module.binder = this;
            modules.put(moduleClass, module);
        }
        // findExposed returns only methods with at most one parameter, so args is either empty or
        // holds just the converted params.
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        if (types.length == 1) {
            // A String parameter receives the raw JSON text. Any other type receives
            // JsonConverter.fromJson's result, and this binder is passed to the converter as well.
            args[0] = types[0] == String.class ? params.toString() : JsonConverter.fromJson(params, this);
        }
        return method.invoke(module, args);
    }

    /**
     * Searches public methods, inherited ones included. A match needs the name, at most one
     * parameter and one of the two exposure annotations.
     */
    private static Method findExposed(Class<?> moduleClass, String name) {
        for (Method method : moduleClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() <= 1
                    && (method.isAnnotationPresent(ExposedMethod.class) || method.isAnnotationPresent(BridgeMethod.class))) {
                return method;
            }
        }
        return null;
    }

    /**
     * Takes the level from the first recognised annotation in getAnnotations order; with none of
     * them present, the level is 0.
     */
    private static int levelOf(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation instanceof BridgeLevel) return ((BridgeLevel) annotation).level();
            if (annotation instanceof Permission) return ((Permission) annotation).level();
            if (annotation instanceof AccessLevel) return ((AccessLevel) annotation).level();
            if (annotation instanceof JsPermission) return ((JsPermission) annotation).level();
            if (annotation instanceof PermissionLevel) return ((PermissionLevel) annotation).level();
        }
        return 0;
    }

    /**
     * Returns early when the global already has call, so repeated injections keep the id counter
     * and the stored functions. enc walks params recursively and replaces each function with
     * {CALLBACK_KEY: 'cbN'}, storing it as b['cbN'] with ids starting at cb1. Example: a first
     * HB.call('Event','on',{name:'n',callback:f}) prompts with
     * ["Event","on",{"name":"n","callback":{"__cb":"cb1"}}].
     */
    private String bridgeScript() {
        return "(function(n){if(window[n]&&window[n].call)return;var id=0,b=window[n]={};"
                + "function enc(v){if(typeof v=='function'){var k='cb'+(++id);b[k]=v;return {" + JsonConverter.CALLBACK_KEY + ":k}}"
                + "if(v&&typeof v=='object'){var o=Array.isArray(v)?[]:{};for(var i in v)o[i]=enc(v[i]);return o}return v}"
                + "b.call=function(m,f,p){var r=prompt('" + PROMPT_PREFIX + "'+JSON.stringify([m,f,enc(p||{})]));"
                + "try{return JSON.parse(r)}catch(e){return r}}})('" + getBridgeName() + "');";
    }

    /** Puts the bridge global into the loaded page, then runs ready. */
    public void inject(WebView view, Runnable ready) {
        // post queues ready on the view's thread instead of running it inline.
        view.evaluateJavascript(bridgeScript(), null);
        if (ready != null) {
            view.post(ready);
        }
    }

    /**
     * Same as inject.
     */
    public void injectBridge(WebView view, Runnable ready) {
        inject(view, ready);
    }

    /**
     * Same as inject.
     */
    public void onPageLoaded(WebView view, Runnable ready) {
        inject(view, ready);
    }

    /**
     * Same as inject.
     */
    public void runWhenReady(WebView view, Runnable ready) {
        inject(view, ready);
    }

    /** Runs a script in the page. */
    public void injectJs(String script) {
        // Runs on the bound mWebView, not on a passed view, and ignores the result.
        mWebView.evaluateJavascript(script, null);
    }

    public void injectScript(String script) {
        injectJs(script);
    }
}
