/*
 * Base activity that inflates each subclass's layout, colours the system bars by theme, fills in
 * toolbars, opens WeChat for payment and picks enter and exit transitions. The transition choice
 * is shared state: isFade is set by startActivityWithFade or setFade, and finishWithAnimation
 * reads it when slide is false. Runtime permissions report through one PermissionCallback. A
 * denied request with code 101 opens a rationale dialog, whose settings button comes back through
 * onActivityResult with code 101. There the remembered permissions are checked again and the
 * callback gets onGranted or onDenied.
 */
package com.lanneria.zanao.presentation.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lanneria.zanao.R;

import unnamed.ReadableHBMap;
import unnamed.ToolbarSetter;
import unnamed.WeChatApi;
import unnamed.WxPayHost;

/**
 * <p>Description 所有Activity的基类  含有一些基础方法<br>
 */
public abstract class BaseActivity extends BaseBaseActivity implements WxPayHost {
    /**
     * startActivityWithFade and setFade write this and finishWithAnimation reads it, so this
     * activity later closes in the same style it used to open another.
     */
    public boolean isFade = false;

    /**
     * 微信支付：打开微信，支付在微信中完成（未安装微信时不打开）
     */
    @Override
    public void startPay() {
        WeChatApi.create(this, "WECHAT_APP_ID_PLACEHOLDER");
        WeChatApi.getApi().openWXApp();
    }
    /**
     * 按主题设置状态栏、导航栏颜色及状态栏图标样式
     *
     * @param isDarkTheme
     * @param statusBar
     */
    public void applyStatusBarTheme(boolean isDarkTheme, @Nullable View statusBar) {

        // The light-status-bar flag exists only from API 23, so older devices get only the bar
        // colours below. Dark clears just that bit and keeps the other visibility flags. Light
        // replaces every flag with that single bit, so any other flag on the decor view is
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isDarkTheme) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        int color =  0;
        if (isDarkTheme) {
            color = 0xFF191919;
        } else {
            color = 0xFFFEFEFE;
        }
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        // The optional status-bar view uses #191919 when dark, which matches the bars, but #F8F8F8
        // when light, a little greyer than the bars' 0xFFFEFEFE.
        if (statusBar != null) {
            statusBar.setBackgroundColor(Color.parseColor(isDarkTheme ? "#191919" : "#F8F8F8"));
        }
    }

    /**
     * 根据传递的toolbar的参数进行初始化显示内容
     *
     * @param toolbar
     * @param param
     * @param setMargin
     */
    public void setupToolbar(Context context, @Nullable androidx.appcompat.widget.Toolbar toolbar, @Nullable ReadableHBMap param, boolean setMargin) {
        // 如果toolbar为空或者参数为空
        if (toolbar == null || param == null || param.isEmpty()) {
            return;
        }
        ToolbarSetter.setupToolbar(context, param, toolbar);
        if (setMargin) {
            ToolbarSetter.applyToolbarMargin(toolbar);
        }
    }

    /**
     * 结束当前Activity，slide为true时使用plumb动画，否则isFade为true时使用fade动画
     *
     * @param slide
     */
    public void finishWithAnimation(boolean slide) {
        // super.finish() is bound to the parent's finish, so a subclass override such as
        // BaseWebActivity's is bypassed and only this method picks the animation. When slide and
        // isFade are both false, no transition is overridden and the system default runs.
        super.finish();
        if (slide) {
            overridePendingTransition(R.anim.plumb_in, R.anim.plumb_out);
        } else if (isFade) {
            overridePendingTransition(R.anim.fade_in_742, R.anim.fade_out_742);
        }
    }

    /**
     * 启动Activity，isFade为true时采用fade_in,fade_out动画，否则采用plumb动画
     * @param intent
     * @param isFade
     */
    public void startActivityWithFade(Intent intent, Boolean isFade) {
        // Stored before launching so that a later finishWithAnimation(false) fades too. The
        // Boolean is unboxed, so it must not be null. When it is false the plumb pair is used,
        // whereas finishWithAnimation leaves the default transition.
        this.isFade = isFade;
        startActivity(intent);
        if (isFade){
            overridePendingTransition(R.anim.fade_in_742, R.anim.fade_out_742);
        }else {
            overridePendingTransition(R.anim.plumb_in, R.anim.plumb_out);
        }
    }

    /**
     * 获取当前页面的toolbar
     *
     * @return
     */
    public Toolbar getToolbar() {
        // Returning null here makes initToolbar do nothing unless a subclass overrides this.
        return null;
    }

    /**
     * 获取布局文件
     *
     * @return
     */
    public abstract int getLayoutId();

    @Override
    @SuppressLint({"WrongConstant", "ResourceAsColor"})
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is abstract, so each subclass's layout is already inflated when its own code
        // runs after super.onCreate. View lookups such as BaseWebActivity's container depend on
        // this.
        setContentView(getLayoutId());
    }

    /**
     * 初始化toolbar
     */
    public void initToolbar() {
        // Nothing in this class calls initToolbar, so click binding happens only when a subclass
        // invokes it and getToolbar returns a toolbar.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            ToolbarSetter.bindToolbarClicks(this,toolbar);
        }
    }
    /**
     * 设置是否执行完成activity之间的跳转时，动画是fade类型的，默认值是false
     * @param isFade
     */
    public void setFade(boolean isFade) {
        this.isFade = isFade;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used when the app-details settings screen opened from
        // showPermissionRationale returns; a permission still not granted there is a denial.
        switch (requestCode) {
            case 101: {
                try {
                    if (permissionCallback != null) {
                        // Each remembered permission is checked in turn. The first one still
                        // missing throws, and the catch turns that into onDenied. The initial
                        // empty array goes straight to onGranted, and with no callback set the
                        // result is ignored.
                        for (String permission : rationalePermissions) {
                            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                                throw new SecurityException(permission);
                            }
                        }
                        permissionCallback.onGranted();
                    }
                } catch (Exception e) {
                    if (permissionCallback != null) {
                        permissionCallback.onDenied("用户未授权");
                    }

                }
                break;
            }
            case 102: {
                // Code 102 reports the notification setting: enabled leads to onGranted and
                // disabled to onDenied, with the same reason text as the other denials.
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    permissionCallback.onGranted();
                } else {
                    permissionCallback.onDenied("用户未授权");
                }
            }
        }

    }
    /**
     * Stores the permissions so the check in onActivityResult uses the same list. Each known
     * permission adds a title label and a message sentence, and unknown ones add nothing. For
     * example, {CAMERA, READ_EXTERNAL_STORAGE} gives the title 相机-存储-权限使用说明, with the two
     * sentences joined without a separator.
     */
    public void showPermissionRationale(String[] permissions) {
        rationalePermissions = permissions;
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    title.append("相机-");
                    message.append("您还没有开启相机权限，开启后即可拍照或录像");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    title.append("存储-");
                    message.append("为了您能在发帖等功能中选择并发送图片，我们需要访问您的相册");
                    break;
                case Manifest.permission.CALL_PHONE:
                    title.append("电话-");
                    message.append("为了能正常使用该功能，请前往系统“应用设置-管理”中允许该权限");
                default:
                    break;
            }
        }
        title.append("权限使用说明");
        // Back presses and outside taps cannot cancel the dialog, so one of its two buttons
        // decides what happens next.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing closes the dialog and tells the caller of the denial.
                        dialog.dismiss();
                        if (permissionCallback != null) {
                            permissionCallback.onDenied("用户未授权");
                        }
                    }
                })
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings. Request code 101
                        // routes the return to onActivityResult, which checks the remembered
                        // permissions again.
                        Intent settings = new Intent();
                        settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        settings.setData(uri);
                        startActivityForResult(settings, 101);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 101 is handled. One denied entry shows the rationale for every permission in
        // the request, not just the denied ones: {GRANTED, DENIED} shows the dialog. An empty
        // array leaves hasDenied false and reports onGranted.
        switch (requestCode) {
            case 101: {
                boolean hasDenied = false;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasDenied = true;
                        break;
                    }
                }
                if (hasDenied) {
                    showPermissionRationale(permissions);
                } else {
                    if (permissionCallback != null) {
                        permissionCallback.onGranted();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Every denial in this class passes the same reason text to onDenied.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied(String reason);
    }

    /** A new image pick waits for the previous pick's compression threads to end before it reuses their lists. */
    public static void awaitCompression(Handler... workers) {
        // Joins each worker's looper thread in turn, so the caller blocks until all of them have
        // ended. Null workers are skipped. An interrupt stops waiting for the rest and only prints
        // the trace.
        try {
            for (Handler worker : workers) {
                if (worker != null) {
                    worker.getLooper().getThread().join();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier callback. One field serves the permission-result, settings-return and
     * dialog paths alike.
     */
    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    public PermissionCallback permissionCallback;

    /** The permissions the rationale dialog last asked for. */
    private String[] rationalePermissions = new String[0];

}
