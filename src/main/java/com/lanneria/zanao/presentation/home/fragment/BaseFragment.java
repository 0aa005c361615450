/*
 * Base for the home fragments: it keeps a map of named script callbacks, an optional host and an
 * int type, and stores the context from onAttach. It registers with the default EventBus in
 * onStart and unregisters in onStop, so subclass subscriber methods get events only while the
 * fragment is started.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import unnamed.JsCallback;

public abstract class BaseFragment extends Fragment {
    /**
     * Holds one callback per name; adding a second callback under the same name replaces the
     * first.
     */
    public final HashMap<String, JsCallback> callbacks=new HashMap<>();
    public Host host;
    public int type;
    public BaseFragment(Host host,int type){this.host=host;this.type=type;}
    public BaseFragment(){}
    public Context context;
    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }
    public interface Host {
    }
    public void scrollToTop(){};
    public void addCallback(String name, JsCallback callback){
        callbacks.put(name,callback);
    }

    public void removeCallback(String name){
        callbacks.remove(name);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
