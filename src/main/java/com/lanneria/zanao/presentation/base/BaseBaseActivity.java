/*
 * Base activity that forwards lifecycle and app-visibility moments to optional JsCallback hooks.
 * onResume and onPause call their hooks after the platform step. AppShowEvent and AppHideEvent
 * arrive through EventBus on the main thread. Registration happens in onStart and is undone only
 * in onDestroy, so events also reach a stopped activity. Each hook has a setter that replaces it
 * and a clear method that nulls it, after which that moment is ignored.
 */
package com.lanneria.zanao.presentation.base;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppHideEvent;
import unnamed.AppShowEvent;
import unnamed.JsCallback;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

/**
 * <p>回调或者用于消息接受通信的父类  采用接口回调的形式处理回调在不同阶段的变化<br>
 */
public class BaseBaseActivity extends AppCompatActivity {
    /**
     * Each hook starts null, and every call site checks for null, so an unset hook is simply
     * skipped.
     */
    public JsCallback resumeCallback = null;
    public JsCallback pauseCallback = null;
    public JsCallback appShowCallback = null;
    public JsCallback appHideCallback = null;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pauseCallback != null) {
            pauseCallback.call();
        }
    }

    /**
     * This runs on the main thread. The overloads for AppShowEvent and AppHideEvent pick the
     * callback by event type, and the event itself is not passed on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppShowEvent event) {
        if (appShowCallback != null) {
            appShowCallback.call();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeCallback != null) {
            resumeCallback.call();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity comes back to the foreground, so the isRegistered
        // check keeps it from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppHideEvent event) {
        if (appHideCallback != null) {
            appHideCallback.call();
        }
    }

    /**
     * Each setter replaces the previous hook, so only one callback is kept per moment.
     */
    public void setAppHideCallback(JsCallback callback) {
        this.appHideCallback = callback;
    }
    public void setAppShowCallback(JsCallback callback) {
        this.appShowCallback = callback;
    }


    public void setPauseCallback(JsCallback callback) {
        this.pauseCallback = callback;
    }


    public void setResumeCallback(JsCallback callback) {
        this.resumeCallback = callback;
    }


    public void clearAppHideCallback() {
        this.appHideCallback = null;
    }


    public void clearAppShowCallback() {
        this.appShowCallback = null;
    }


    public void clearPauseCallback() {
        this.pauseCallback = null;
    }


    public void clearResumeCallback() {
        this.resumeCallback = null;
    }


}
