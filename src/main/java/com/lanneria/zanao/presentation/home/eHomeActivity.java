/*
 * Runs the app's main screen: a bottom RadioGroup of tabs built from TabBarConfig, with one
 * web-view fragment per tab in a shared container, plus a MotionLayout top layer run by
 * eMotionFragment. onCreate calls initTabFragments and then setupTabBar. Every later tab change
 * goes through showFragment, which keeps currentTabId as the record of the visible tab, while
 * onPause and onResume save and restore that tab through the intent's "tabIndex" extra. Public
 * methods let hybrid code reach a tab's fragment by its config key to bind callbacks, menus, top
 * bars and badges. Picked images are split between two HandlerThreads that compress them and
 * report each one through PickCallback.
 */
package com.lanneria.zanao.presentation.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.lanneria.zanao.presentation.eGuideActivity;
import com.lanneria.zanao.presentation.home.fragment.BaseFragment;
import com.lanneria.zanao.presentation.home.fragment.BaseWebViewFragment;
import com.lanneria.zanao.presentation.home.fragment.eEmptyFragment;
import com.lanneria.zanao.presentation.home.fragment.eFeedFragment;
import com.lanneria.zanao.presentation.home.fragment.eHomeFragment;
import com.lanneria.zanao.presentation.home.fragment.eMotionFragment;
import com.google.zxing.client.android.GifSizeFilter;
import com.jauker.widget.BadgeView;
import com.tencent.smtt.sdk.WebView;
import com.brilaria.hybridge.type.WritableHBMap;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.HomeDestroyEvent;
import unnamed.HybridEvent;
import unnamed.ImageUtils;
import unnamed.JsCallback;
import unnamed.AppPathUtils;
import unnamed.ReadableHBMap;
import unnamed.ScreenUtils;
import unnamed.TabBadgeChangedEvent;
import unnamed.TabBarConfig;
import unnamed.TopBarBadges;
import unnamed.DensityUtil;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class eHomeActivity extends BaseActivity implements BaseFragment.Host {

    /**
     * Set to the wall-clock time each time the two compression threads are started in
     * onActivityResult.
     */
    public long startTime;//开始时间
    /**
     * Stored by openMatisse and called from the compression threads, once per image, so it runs
     * off the main thread.
     */
    public PickCallback pickCallback;//选择图片回调接口
    /**
     * Static, so it is shared by every instance: onCreate sets it true and onDestroy sets it
     * false.
     */
    public static boolean isActive; // 是否已创建且未销毁
    public FragmentManager fragmentManager;// 管理器
    /**
     * Its state equal to R.id.motionOn means the top layer is expanded; back handling, onPause,
     * onResume and isMotionShowing all test this state.
     */
    public MotionLayout motionLayout;// 上部分布局 顶栏
    public eMotionFragment motionFragment;// 上部分布局 顶栏 碎片
    /**
     * Always holds the six fixed ids btnTab0 to btnTab5 in order, so index i matches config tab i,
     * RadioGroup child i and convertTabIndex's value i.
     */
    public List<Integer> tabIds;// id 列表 包含底部 按钮
    /**
     * Filled by initTabFragments for the first tabCount ids only; a lookup of any other id gives
     * null, which showFragment and isHomeReady treat as not ready.
     */
    public SparseArray<BaseFragment> fragmentsById; // key：tabid  value：fragment 碎片 碎片 包含 顶栏 + 主布局
    public SparseArray<BadgeView> badgeViews;  // key：底部 tabid  value：提示字样
    /**
     * Maps a tab's configured url to its button id, so onResume can turn a "url" extra into a tab;
     * a duplicate url keeps the last tab.
     */
    public HashMap<String, Integer> tabIdByUrl;
    /**
     * Keyed by the tab's config key. Every value is created as a BaseWebViewFragment, which is why
     * the getters below can cast it.
     */
    public HashMap<String, BaseFragment> fragmentsByKey;
    /**
     * Same keys as fragmentsByKey, mapped to button ids; the badge methods use it to find the
     * BadgeView for a key.
     */
    public HashMap<String, Integer> tabIdByKey;
    public RadioGroup tabGroup;// 底部按钮 组
    public View topBarView; // 顶栏全局 白天黑夜 背景颜色控制
    /**
     * lastClickTime and previousClickTime hold the two most recent tab clicks, so onTabClicked can
     * measure the gap between them.
     */
    public long lastClickTime = 0;  // 本次点击时间
    public long previousClickTime = 0; // 上次点击时间
    /**
     * Written by addTabButton for the first button, then by showFragment on each switch; 0 means
     * no tab yet.
     */
    public int currentTabId;// 当前标签 id
    /**
     * Only onTabClicked writes it, so it holds the last tab clicked by hand and is used to spot a
     * second tap on the same tab.
     */
    public int selectedTabId;//选择 id
    /**
     * The last checked tab. The night-mode code re-colors this button after resetting all tab
     * text.
     */
    public int pendingTabId;// 待办标签 id 
    /**
     * Written by selectTabByIndex before its runnable is posted, and read by that runnable on the
     * UI thread.
     */
    public int defaultTabId;// 按索引选择的目标标签 id

    /**
     * Number of tabs in TabBarConfig. It sizes the loops that add buttons, fragments and badges,
     * and 0 sends the user to the guide.
     */
    public int tabCount; //标签数量
    /**
     * -1 means no back press has been counted yet, so the first press on tab 0 only shows the
     * toast.
     */
    public long lastBackPressTime = -1;
    /**
     * Copied from AppApplication at construction and re-synced each time onConfigurationChanged
     * applies a theme.
     */
    public boolean seenNightModeSwitch = AppApplication.getInstance().nightModeSwitch;  //夜间模式切换标记
    /**
     * -1 never equals a masked uiMode value, so the first onResume with followSystemNight set
     * always applies the theme once.
     */
    public int lastUiMode = -1; // 上次的系统夜间模式
    // 选择图片  原图标志 + 原路径 + 压缩路径
    public boolean isOriginal = false;
    /**
     * Index i of selectedPaths pairs with index i of compressPaths. Both lists are read and
     * written by the two compression threads, so they are only rebuilt in onActivityResult before
     * the threads are started.
     */
    public final ArrayList<String> selectedPaths = new ArrayList<>();
    public final ArrayList<String> compressPaths = new ArrayList<>();
    // 目录
    public String compressDir;


    // 开启 1、3、5 下标图片压缩  子线程
    public Handler oddHandler;
    /**
     * Runs on the odd HandlerThread and handles indices 1, 3, 5 and so on. For 5 picks it
     * processes 1 and 3; for a single pick the loop never runs and the thread quits at once.
     */
    public final Runnable oddRunnable = new Runnable() {
        @Override
        public void run() {
            // compressPaths.set(i, ...) needs compressPaths to be at least as long as
            // selectedPaths; onActivityResult adds one "" placeholder per path to keep that true.
            for (int i = 1; i < selectedPaths.size(); i += 2) {
                String path = selectedPaths.get(i);
                String[] parts = path.split("/");
                String name = parts[parts.length - 1];
                // 压缩后的存储路径
                String[] nameParts = name.split("\\.");
                int partCount = nameParts.length;
                int quality = 100;
                // The output name keeps only the segment just before the last dot. For example,
                // "/sdcard/DCIM/a.b.jpg" gives the name "a.b.jpg" and the parts ["a","b","jpg"].
                // That yields compressDir + millis + "_b.jpeg". A name with no dot keeps its
                // single part.
                String outPath = compressDir + System.currentTimeMillis() + "_" + nameParts[Math.max(partCount - 2, 0)].split("\\.")[0] + ".jpeg";
                // 存储压缩后的路径
                compressPaths.set(i, outPath);
                // First pass with inJustDecodeBounds set: only outWidth and outHeight are filled
                // and no pixels are loaded, so the size check costs little.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedPaths.get(i), options);
                int w = options.outWidth;
                int h = options.outHeight;
                // 如果像素大于400w 就压一半
                if (w * h >= 4000000) {
                    // Example: a 3000x2000 image has 6,000,000 pixels, so it is decoded at
                    // 1500x1000 and saved at quality 50. A 2000x1500 image has 3,000,000 pixels,
                    // so it keeps full size and quality 100.
                    options.inSampleSize = 2;
                    quality = 50;
                }
                // Must be cleared before the second decode, or decodeFile would again return only
                // the bounds and no bitmap.
                options.inJustDecodeBounds = false;

                // The same options object carries inSampleSize into this decode, so the bitmap
                // used for QR scanning and for saving is the downsampled one.
                Bitmap decodeBmp = BitmapFactory.decodeFile(selectedPaths.get(i), options);
                // 二维码识别
                String TwoDBarcodeData = ImageUtils.decodeQrCode(decodeBmp);
                // 压缩为 jpeg
                ImageUtils.saveBitmap(ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(selectedPaths.get(i)), decodeBmp),
                        new File(outPath), quality);
                // One map per image, passed to pickCallback; "uri" is the source path and
                // "compressUri" is the JPEG just written.
                WritableHBMap imgData = new WritableHBMap.Create();
                imgData.putString("uri", selectedPaths.get(i));
                imgData.putString("compressUri", compressPaths.get(i));
                // The name is outPath's file name without ".jpeg", the same timestamp included.
                imgData.putString("name", new File(outPath).getName().replace(".jpeg", ""));   // 压缩图片名
                imgData.putBoolean("isOriginal", isOriginal);    // 是否原图
                imgData.putString("qrResult", TwoDBarcodeData);  // 二维码
                // The two threads finish in no fixed order, so "num", the index in the pick list,
                // is what lets the receiver put results back in order.
                imgData.putInt("num", i);
                // Called on this worker thread, after the file for image i has been saved.
                pickCallback.onImagePicked(imgData);
            }
            // The loop has ended, and quitSafely on this thread's own looper ends the
            // HandlerThread; each pick starts fresh threads in onActivityResult.
            oddHandler.removeCallbacks(this);
            // Looper.myLooper() is the worker's looper here because the runnable runs on the
            // handler thread it was posted to.
            Looper.myLooper().quitSafely();
        }
    };
    public Handler evenHandler; //开启 0、2、4 下标图片压缩
    /**
     * The even half of the split: indices 0, 2, 4 and so on, with the same steps as oddRunnable.
     * For 5 picks it handles 0, 2 and 4, and for a single pick it does all the work.
     */
    public final Runnable evenRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < selectedPaths.size(); i+=2) {
                String path = selectedPaths.get(i);
                String[] parts = path.split("/");
                String name = parts[parts.length - 1];
                // 压缩后的存储路径
                String[] nameParts = name.split("\\.");
                int partCount = nameParts.length;
                int quality = 100;
                // Same naming as in oddRunnable: a millisecond stamp, an underscore, and the name
                // part just before the last dot.
                String outPath = compressDir + System.currentTimeMillis() + "_" + nameParts[Math.max(partCount - 2, 0)].split("\\.")[0] + ".jpeg";
                // 存储压缩后的路径
                compressPaths.set(i, outPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedPaths.get(i), options);
                int w = options.outWidth;
                int h = options.outHeight;
                // 如果像素大于400w 就压一半
                if (w * h >= 4000000) {
                    options.inSampleSize = 2;
                    quality = 50;
                }
                options.inJustDecodeBounds = false;

                Bitmap decodeBmp = BitmapFactory.decodeFile(selectedPaths.get(i), options);
                // 二维码识别
                String TwoDBarcodeData = ImageUtils.decodeQrCode(decodeBmp);
                // 压缩为 jpeg
                ImageUtils.saveBitmap(ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(selectedPaths.get(i)), decodeBmp),
                        new File(outPath), quality);
                WritableHBMap imgData = new WritableHBMap.Create();
                imgData.putString("uri", selectedPaths.get(i));
                imgData.putString("compressUri", compressPaths.get(i));
                imgData.putString("name", new File(outPath).getName().replace(".jpeg", ""));   // 压缩图片名
                imgData.putBoolean("isOriginal", isOriginal);    // 是否原图
                imgData.putString("qrResult", TwoDBarcodeData);  // 二维码
                // Index in selectedPaths, so results from both threads can be matched to their
                // order in the pick.
                imgData.putInt("num", i);
                pickCallback.onImagePicked(imgData);
            }
            // Ends this worker's looper once all even indices are done, so the thread exits.
            evenHandler.removeCallbacks(this);
            Looper.myLooper().quitSafely();
        }
    };

    // 标签 点击 切换碎片 + 设置按钮样式
    private void onTabClicked(int tabId, View checkedView) {
        // A double tap is two clicks on the same tab less than 300 ms apart. Example: clicks at
        // 1000 and 1200 ms give a gap of 200, so the tab gets the refresh event and scrolls to
        // top. Fragment switching is done by the RadioGroup listener set in setupTabBar; this
        // method only tracks clicks and the saved tab index.
        previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        // selectedTabId still holds the previous click's tab here, so the test is true only for a
        // repeat tap on the tab clicked last.
        if (tabId == this.selectedTabId && lastClickTime - previousClickTime < 300) {
            HybridEvent hybridEvent = new HybridEvent("mine-user-refresh", null);
            EventBus.getDefault().post(hybridEvent);
            // fragmentsById has an entry for every button id that was added, so the id of a
            // clicked button always finds its fragment.
            fragmentsById.get(tabId).scrollToTop();
        }
        this.selectedTabId = tabId;
        currentTabId = this.selectedTabId;
        // Stores the tab position in the intent so onResume can restore it; convertTabIndex maps
        // btnTabN to N.
        getIntent().putExtra("tabIndex", convertTabIndex(this.selectedTabId));
        String repairRequest = "tabbar clicked: Id=" + tabId +
                ", tabIndex=" + convertTabIndex(this.selectedTabId);
    }


    // 添加每个 tab 的按钮和图标 基本布局
    public final void addTabButton(String label, int buttonId, int iconResId) {
        //创建 Group 内 RadioButton 参数 宽高和权重
        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // 创建 RadioButton
        RadioButton radioButton = new RadioButton(this);
        // Builds one tab button. Width 0 with weight 1 makes all buttons share the bar's width
        // equally. initTabFragments calls this before setupTabBar, so no check listener is
        // attached yet when the first button is checked here.
        radioButton.setText(label);
        // 设置填充边距间距 + 去除默认圆圈  + 调整字体和颜色
        int dp5 = DensityUtil.dpToPx(5.0f);
        radioButton.setPadding(dp5, dp5, dp5, dp5);
        radioButton.setGravity(Gravity.CENTER);
        // A null button drawable removes the radio circle, leaving the icon and the label.
        radioButton.setButtonDrawable(null);
        radioButton.setTextSize(12);
        radioButton.setTextColor(Color.parseColor("#cccccc"));
        radioButton.setBackground(null);
        radioButton.setId(buttonId);
        // 如果 选项 为第一次加载
        if (pendingFirstSelect) {
            // 设置 这个为选中状态
            radioButton.setChecked(true);
            // 第一次加载 只走一次
            pendingFirstSelect = false;
            // 更新当前选项id
            this.currentTabId = buttonId;
        }
        // 设置图标
        Drawable drawable = getResources().getDrawable(iconResId);
        // The icon goes in the top slot, above the label.
        radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
        //设置点击回调
        radioButton.setOnClickListener(v -> onTabClicked(buttonId, v));
        // 添加单选项按钮 + 参数
        tabGroup.addView(radioButton,radioParams);
    }
    // 刷新 底部标签 小红点
    public final void refreshBadges() {
        // Runs from onStart and on each TabBadgeChangedEvent. The null check covers a call before
        // initTabFragments has built the maps. An Integer badge sets a count through updateBadge,
        // a String sets the text, and any other type or null is skipped.
        if (tabIdByKey == null || badgeViews == null) {
            return;
        }
        for (String key : tabIdByKey.keySet()) {
            Object badge = TopBarBadges.getTab(key);
            if (badge == null) {
                continue;
            }
            Integer tabId = tabIdByKey.get(key);
            if (tabId == null) {
                continue;
            }
            if (badge instanceof Integer) {
                setTabBadgeCount(key, (Integer) badge);
            } else if (badge instanceof String) {
                setTabBadgeText(key, (String) badge);
            }
        }
    }

    // 根据标签索引（数字） 选择碎片 底部标签切换
    public void selectTabByIndex(int tabIndex) {
        // Maps a position to a button id and switches to it on the UI thread. Example: 7 becomes 0
        // and selects btnTab0. A position at or above tabCount but at most 5 picks an id with no
        // fragment, and showFragment then redirects to the guide.
        int checkIndex = tabIndex;
        // Only indices 0 to 5 can be selected here. Larger values become 0, and negative values
        // hit the default, which is also tab 0.
        if(checkIndex > 5){
            checkIndex = 0;
        }
        switch (checkIndex) {
            case 0:
                defaultTabId = R.id.btnTab0;
                break;
            case 1:
                defaultTabId = R.id.btnTab1;
                break;
            case 2:
                defaultTabId = R.id.btnTab2;
                break;
            case 3:
                defaultTabId = R.id.btnTab3;
                break;
            case 4:
                defaultTabId = R.id.btnTab4;
                break;
            case 5:
                defaultTabId = R.id.btnTab5;
                break;
            default:
                defaultTabId = R.id.btnTab0;
                break;
        }
        // Returning here keeps a request for the tab already shown from hiding and re-showing it.
        if (currentTabId == defaultTabId) {
            return;
        }
        // onResume calls this, so posting to the UI thread keeps the fragment transaction and the
        // view updates on the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showFragment(defaultTabId);// 切换碎片
                // RadioButton.toggle only checks an unchecked button, and checking it fires the
                // RadioGroup listener, which colors the tabs again.
                if ((RadioButton) findViewById(defaultTabId) != null) {
                    ((RadioButton) findViewById(defaultTabId)).toggle(); // 切换按钮样式
                    ((RadioButton) findViewById(defaultTabId)).setTextColor(Color.parseColor("#58B79D")); // 字体颜色
                }
            }
        });

    }

    /**
     * Returns -1 until the config is ready and the current tab has a fragment; otherwise its
     * position in tabIds, which matches its position in TabBarConfig.
     */
    public int getCurrentTabIndex() {
        if (!TabBarConfig.isReady() || tabIds == null || fragmentsById == null || currentTabId == 0) {
            return -1;
        }
        BaseFragment currentFragment = fragmentsById.get(currentTabId);
        if (currentFragment == null) {
            return -1;
        }
        return tabIds.indexOf(currentTabId);
    }
    // 获取当前 tab 的 key
    public String getCurrentTabKey() {
        // Uses the tab's position in tabIds as the index into TabBarConfig, since initTabFragments
        // paired tabIds.get(i) with config.getTab(i). Returns null at each step that fails.
        if (!TabBarConfig.isReady() || tabIds == null || fragmentsById == null || currentTabId == 0) {
            return null;
        }
        BaseFragment currentFragment = fragmentsById.get(currentTabId);
        if (currentFragment == null) {
            return null;
        }
        int index = tabIds.indexOf(currentTabId);
        if (index < 0) {
            return null;
        }
        TabBarConfig config = TabBarConfig.getInstance();
        // Guards against a config with fewer tabs than the index, for example after the config has
        // changed since the tabs were built.
        if (index >= config.getTabCount()) {
            return null;
        }
        TabBarConfig.EmptyTabConfig tab = config.getTab(index);
        return tab != null ? tab.getKey() : null;
    }

    /**
     * Same checks and index steps as getCurrentTabKey, returning the tab's type, one of the values
     * initTabFragments switches on, instead of its key.
     */
    public String getCurrentTabType() {
        if (!TabBarConfig.isReady() || tabIds == null || fragmentsById == null || currentTabId == 0) {
            return null;
        }
        BaseFragment currentFragment = fragmentsById.get(currentTabId);
        if (currentFragment == null) {
            return null;
        }
        int index = tabIds.indexOf(currentTabId);
        if (index < 0) {
            return null;
        }
        TabBarConfig config = TabBarConfig.getInstance();
        if (index >= config.getTabCount()) {
            return null;
        }
        TabBarConfig.EmptyTabConfig tab = config.getTab(index);
        return tab != null ? tab.getType() : null;
    }

    /**
     * Returns null for an unknown key. The cast holds because initTabFragments creates every tab
     * fragment as a BaseWebViewFragment.
     */
    public WritableHBMap getFragmentData(String key) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(key);
        return fragment == null ? null : fragment.getParams();
    }
    // 解析 content:// 或 file:// URI 为真实文件路径
    public final String resolveUriPath(Uri uri) {
        // Tries each way in turn and stops at the first one that gives a non-empty path. PathUtils
        // comes first. For content URIs the fallback is the MediaStore "_data" column, then, for
        // media-provider document URIs, a lookup by id. For file URIs it is the URI's path. Any
        // other scheme, or a failure at every step, gives null.
        if (uri == null) return null;
        String path = null;
        // 优先使用 PathUtils 获取真实路径
        try {
            // Errors from PathUtils are ignored so that the fallbacks below still run.
            path = PathUtils.getPath(this, uri);
        } catch (Exception ignored) {
        }
        // PathUtils 失败时尝试 MediaStore 查询
        if (path == null || path.isEmpty()) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] projection = {"_data"};
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int dataIndex = cursor.getColumnIndexOrThrow("_data");
                        path = cursor.getString(dataIndex);
                    }
                } catch (Exception e) {
                    Log.e("eHomeActivity", "Failed to get path from MediaStore", e);
                } finally {
                    // Closed in finally so the cursor is released even when the query or the
                    // column lookup throws.
                    if (cursor != null) cursor.close();
                }
                // 如果 _data 列不存在 尝试 DocumentsContract
                if ((path == null || path.isEmpty()) && DocumentsContract.isDocumentUri(this, uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // Example: a document id "image:42" splits to ["image", "42"], so the row
                        // with _id 42 in external images is queried. Ids of other media types
                        // leave contentUri null and the path stays unresolved.
                        String[] split = docId.split(":");
                        Uri contentUri = null;
                        if ("image".equals(split[0])) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }
                        if (contentUri != null) {
                            String selection = "_id=?";
                            String[] selectionArgs = {split[1]};
                            // Reset so that the finally block below closes only the cursor opened
                            // by this second query.
                            cursor = null;
                            try {
                                cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int colIndex = cursor.getColumnIndexOrThrow("_data");
                                    path = cursor.getString(colIndex);
                                }
                            } catch (Exception e) {
                                Log.e("eHomeActivity", "Failed to get path from DocumentsContract", e);
                            } finally {
                                if (cursor != null) cursor.close();
                            }
                        }
                    }
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        }
        return path;
    }


    /**
     * Returns null when no fragment is registered under the key.
     */
    public WebView getFragmentWebView(String key) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(key);
        return fragment == null ? null : fragment.getWebView();
    }

    // 为每个标签添加小红点
    public final void addBadgeViews() {
        // Adds one empty, equally weighted View per tab to the strip that lies alongside the
        // buttons, and hangs a BadgeView on each so it lines up with its button. The right margin
        // is half a tab's width in dp minus 25. Example: a 360 dp wide screen with 4 tabs gives
        // 360 / 8 - 25 = 20.
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int dpi = ScreenUtils.pxToDp(this, screenWidth);//像素转换
        for (int i = 0; i < tabCount; i++) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            View view = new View(this);
            linearLayout.addView(view, linearParams);
            BadgeView badge = new BadgeView(this);
            // Keyed by button id, the same key updateBadge and setTabBadgeText use.
            badgeViews.append(tabIds.get(i), badge);
            badge.setBadgeMargin(0, 0, (dpi / (tabCount * 2)) - 25, 0);
            badge.setTargetView(view);
            badge.setBackground(12,Color.parseColor("#fd3c30"));
        }
    }

    // 设置小红点数字
    public Boolean setTabBadgeCount(String props, int count) {
        // Returns true when the key belongs to a tab; an unknown key changes nothing and returns
        // false.
        Integer tabId = tabIdByKey.get(props);
        if (tabId != null) {
            updateBadge(tabId, count);
            return true;
        }
        return false;
    }
    /**
     * Sets free text on the key's badge. It does not change visibility, so the badge stays as
     * updateBadge last left it.
     */
    public Boolean setTabBadgeText(String props, String text) {
        Integer tabId = tabIdByKey.get(props);
        if (tabId != null) {
            badgeViews.get(tabId).setText(text);
            badgeViews.get(tabId).setBackground(12,Color.parseColor("#fd3c30"));
            return true;
        }
        return false;
    }
    // 添加 motionFragment
    public final void addMotionFragment() {
        // Adds the top-layer fragment to its own container; setupTabBar calls this before it adds
        // the tab fragments.
        FragmentTransaction motionFragmentTransaction = fragmentManager.beginTransaction();
        motionFragmentTransaction.add(R.id.motion_fragment_container, motionFragment);
        motionFragmentTransaction.commit();
    }

    // 设置监听器 + 添加碎片并隐藏 + 添加小红点
    public final void setupTabBar() {
        // Must run after initTabFragments, which builds the fragments and sets currentTabId
        // through the first addTabButton call. The listener attached here makes each later check
        // change call showFragment.
        addMotionFragment();
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // showFragment reads currentTabId as the tab to hide, so it must run before
                // anything else changes that field.
                showFragment(checkedId); // 显示碎片
                pendingTabId = checkedId;
                int childCount = group.getChildCount();
                // Together with the loop below, this resets every tab label to grey before the
                // checked one is colored "#58B79D".
                RadioButton child0 = (RadioButton)group.getChildAt(0);
                if (child0 != null) {
                    child0.setTextColor(Color.parseColor("#cccccc"));
                }
                for (int i = 1; i < childCount; i++) {
                    RadioButton child = (RadioButton)group.getChildAt(i);
                    if (child != null) {
                        child.setTextColor(Color.parseColor("#cccccc"));
                    }
                }
                RadioButton  currentRadioButton = group.findViewById(checkedId);
                if((RadioButton)currentRadioButton != null){
                    ((RadioButton)currentRadioButton).setTextColor(Color.parseColor("#58B79D"));
                }
            }
        });
        // 添加所有碎片并隐藏 (the checked tab's fragment stays shown)
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < tabCount; i++) {
            // Every tab fragment is added once here, so showFragment later only needs to hide and
            // show them.
            transaction.add(R.id.fragment_container, fragmentsById.get(tabIds.get(i)));
            // Only the button checked in addTabButton keeps its fragment visible at start.
            if (tabIds.get(i) != currentTabId) {
                transaction.hide(fragmentsById.get(tabIds.get(i)));
            }
        }
        transaction.commit();
        // Runs after the fragments are set up, since addBadgeViews reads tabIds and tabCount.
        addBadgeViews();
    }

    // 标签页初始
    public final void initTabFragments() {
        // 创建主页 顶栏 碎片
        motionFragment = eMotionFragment.newInstance(this, 0);
        //第一次加载布局
        pendingFirstSelect = true;
        //配置 id 列表
        tabIds = new ArrayList<>();
        // Builds one button and one fragment per config tab and the maps that link them. Tab i
        // gets button id tabIds.get(i), and the steps below depend on that pairing.
        tabIds.add(R.id.btnTab0);
        tabIds.add(R.id.btnTab1);
        tabIds.add(R.id.btnTab2);
        tabIds.add(R.id.btnTab3);
        tabIds.add(R.id.btnTab4);
        tabIds.add(R.id.btnTab5);
        // 标签页 小红点 badgeviews
        badgeViews = new SparseArray<>();
        // 标签 碎片 id(key) 碎片对象(value)
        fragmentsById = new SparseArray<>();

        tabIdByUrl = new HashMap<>();
        fragmentsByKey = new HashMap<>();
        tabIdByKey = new HashMap<>();
        // A config with more than six tabs has no button id in tabIds for the seventh tab.
        TabBarConfig config = TabBarConfig.getInstance();
        tabGroup = findViewById(R.id.tabGroup);
        // 底部按钮数量
        tabCount = config.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabBarConfig.EmptyTabConfig tab = config.getTab(i);
            int iconResId;
            // "index", "search" and "msg" have their own icons; "mine" and any other value use the
            // center icon.
            switch (tab.getIcon()) {
                case "index":
                    iconResId = R.drawable.ic_tab_home;
                    break;
                case "search":
                    iconResId = R.drawable.ic_tab_category;
                    break;
                case "msg":
                    iconResId = R.drawable.ic_tab_msg;
                    break;
                case "mine":
                default:
                    iconResId = R.drawable.ic_tab_center;
                    break;
            }
            //添加按钮+图标
            addTabButton(tab.getLabel(), tabIds.get(i), iconResId);
            BaseWebViewFragment fragment;
            // 根据 配置的不同碎片类型 添加对应的碎片
            switch (tab.getType()) {
                // 添加碎片 依次是 activity  id  链接 url 加载图片 角色 登录状态 顶栏信息
                case "home":
                    eHomeFragment homeFragment = eHomeFragment.newInstance(this, tabIds.get(i), tab.getLink(), tab.getUrl(),
                            tab.getLoadingImage() , tab.getRole(), tab.getLoginState(), tab.getTopBarInfo());
                    fragment = homeFragment;
                    // A "home" config is cast to HomeTabConfig to read its top-bar data, and a
                    // "feed" config below is cast to FeedTabConfig the same way.
                    homeFragment.setTopBarDataOnly(((TabBarConfig.HomeTabConfig) tab).getTopBarData());
                    break;
                case "feed":
                    eFeedFragment feedFragment = eFeedFragment.newInstance(this, tabIds.get(i), tab.getLink(), tab.getUrl(),
                            tab.getLoadingImage() , tab.getRole(), tab.getLoginState(), tab.getTopBarInfo());
                    fragment = feedFragment;
                    feedFragment.setTopBarConfigOnly(((TabBarConfig.FeedTabConfig) tab).getTopBarData());
                    break;
                // Any type other than "home" or "feed" falls back to an eEmptyFragment.
                case "empty":
                default:
                    fragment = eEmptyFragment.newInstance(this, tabIds.get(i), tab.getLink(), tab.getUrl(),
                            tab.getLoadingImage(),tab.getRole(), tab.getLoginState(), tab.getTopBarInfo());
                    break;
            }
            // 缓存 url/key 与 tabId、碎片的对应关系
            tabIdByUrl.put(tab.getUrl(), tabIds.get(i));
            fragmentsByKey.put(tab.getKey(), fragment);
            fragmentsById.append(tabIds.get(i), fragment);
            tabIdByKey.put(tab.getKey(), tabIds.get(i));
        }
    }

    /**
     * True only once tabs exist and the current button id has a fragment. showFragment, onKeyDown
     * and onResume send the user to the guide when this is false.
     */
    public final boolean isHomeReady() {
        if (tabCount <= 0 || fragmentsById == null) {
            return false;
        }
        return fragmentsById.get(currentTabId) != null;
    }

    /**
     * Set by initTabFragments and cleared by the first addTabButton call, so only one button
     * starts checked.
     */
    public boolean pendingFirstSelect;

    @Override
    public int getLayoutId() {
        return R.layout.eactivity_home;
    }

    // 隐藏上部碎片
    public void hideMotionLayer(){
        // 收缩动画 100ms 完成
        motionLayout.setTransitionDuration(100);
        // Animates to the collapsed state in 100 ms, then resets the top layer's page.
        motionLayout.transitionToStart();
        // 重置页面
        motionFragment.resetPage();
    }

    // 显示上部顶栏
    public void showMotionTopBar(ReadableHBMap options, boolean slideAble, boolean pullAble, boolean isLoadTop, ReadableHBMap callback) {
        // A null options map keeps the current toolbar; a null or empty callback map keeps the
        // current bindings. In either case the layer is expanded and its reload callback is run.
        if (options != null) {
            motionFragment.setToolBarMap(options);
            motionFragment.updateToolbar();
        }
        if (callback != null && !callback.isEmpty()) {
            motionFragment.bindToolbarCallbacks(callback);
        }

        // 扩展动画 100ms 展示
        motionLayout.setTransitionDuration(100);
        motionLayout.transitionToEnd();
        motionFragment.runReloadCallback();
    }

    /**
     * Unlike showMotionTopBar, this always replaces the toolbar map and also passes the pull
     * settings and the URL to the top layer before expanding it.
     */
    public void showMotionUrl(String url, ReadableHBMap options, boolean slideAble, boolean pullAble, boolean isLoadTop, ReadableHBMap callback) {
        motionFragment.setToolBarMap(options);
        if (callback != null && !callback.isEmpty()) {
            motionFragment.bindToolbarCallbacks(callback);
        }
        motionFragment.setPullOptions(slideAble, pullAble, isLoadTop);

        // 设置url
        motionFragment.setUrl(url);

        // 扩展动画 100ms 展示
        motionLayout.setTransitionDuration(100);
        motionLayout.transitionToEnd();
        motionFragment.runReloadCallback();
    }

    public final void openSystemPicker(int count) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13 Photo Picker
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (count > 1) {
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, count);
                }
            } else {
                // Android <13  图库
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                if (count > 1) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }
            startActivityForResult(intent, 406); // 对应 onActivityResult  406
        } catch (Exception e) {
            Log.e("eHomeActivity", "Failed to open system photo picker", e);
            if (pickCallback != null) {
                pickCallback.onError("打开相册失败: " + e.getMessage());
            }
        }
    }

    /**
     * The callback is stored first so that errors and later results can reach it. A count below 1
     * is reported through onError, but the picker still opens with count 1. Results arrive in
     * onActivityResult with request code 405. If Matisse fails to open, the system picker is used
     * with the same count.
     */
    public void openMatisse(PickCallback callback, int count) {

        // 回调
        pickCallback = callback;

        if (count < 1) {
            pickCallback.onError("非法count值");
            count = 1;
        }
        try {
            Matisse.from(this)
                    // 只选择图片
                    .choose(MimeType.ofImage())
                    // 只显示一种媒体类型
                    .showSingleMediaType(true)
                    // 设置 选框皮肤
                    .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                    // 显示选择序号
                    .countable(true)
                    // 限制gif宽高和大小
                    .addFilter(new GifSizeFilter(320, 320, 5 * 1024 * 1024))
                // 设置最大选择数
                    .maxSelectable(count)
                // 开放调用相机
                    .captureStrategy(new CaptureStrategy(true, "com.lanneria.zanao"))
                // 不允许原图选择
                    .originalEnable(false)
                 //原图最大大小
                    .maxOriginalSize(5)
                //指定图片加载器
                    .imageEngine(new GlideEngine())
                // 显示选择序号
                    .countable(true)
                    // 启动
                    .forResult(405);    // 对应 onActivityResult  405
        } catch (Exception e) {
            Log.e("eHomeActivity", "Failed to open Matisse, fallback to system picker", e);
            openSystemPicker(count);
        }
    }

    /**
     * The new task and clear task flags start the guide in a fresh task. finish() runs in finally,
     * so this activity closes even if starting the guide throws.
     */
    public final void redirectToGuide() {
        try {
            Intent intentToGuide = new Intent(eHomeActivity.this, eGuideActivity.class);
            intentToGuide.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentToGuide);
        } catch (Exception e) {
            Log.e("eHomeActivity", "Failed to redirect to eGuideActivity", e);
        } finally {
            finish();
        }
    }

    /**
     * Returns false when no tab has this key; otherwise the named callback is added to that tab's
     * fragment.
     */
    public boolean bindFragmentHandler(String tabKey, String name, JsCallback callback) {
        BaseFragment fragment = fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.addCallback(name, callback);
        return true;
    }

    /**
     * A count of 0 or less hides the badge. 1 to 99 shows the number, and more shows "99+"; for
     * example 150 shows "99+". Each id passed in must have a badge from addBadgeViews.
     */
    @SuppressLint("SetTextI18n")
    public void updateBadge(int buttonId, int count) {
        BadgeView badgeView = badgeViews.get(buttonId);
        if (count <= 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            if (count > 99) {
                badgeView.setText("99+");
            } else {
                badgeView.setBadgeCount(count);
            }
            badgeView.setBackground(12,Color.parseColor("#fd3c30"));
        }
    }

    // 顶栏 按钮
    public int setFragmentMenu(String tabKey, ReadableHBMap menuOptions) {
        // Returns -1 for an unknown key, 1 when a feed or home tab took the menu, and -2 for any
        // other tab type.
        BaseFragment fragment = fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return -1;
        } else if (fragment instanceof eFeedFragment) {
            ((eFeedFragment) fragment).showTopRightMenu(menuOptions);
            return 1;
        } else if (fragment instanceof eHomeFragment) {
            ((eHomeFragment) fragment).createTopRightMenu(menuOptions);
            return 1;
        } else {
            // Only Feed 和 Home 才可以
            return -2;
        }
    }

    /**
     * Only binds while the top layer is expanded; otherwise it returns false and binds nothing.
     */
    public boolean setMotionTopBarCallback(ReadableHBMap callback) {
        if (motionLayout == null || motionLayout.getCurrentState() != R.id.motionOn || motionFragment == null) {
            return false;
        }
        motionFragment.bindToolbarCallbacks(callback);
        return true;
    }

    /**
     * Requires a configured tabKey, since the looked-up fragment is used without a null check.
     */
    public void setNightModeCallback(String tabKey, JsCallback callback) {
        ((BaseWebViewFragment) fragmentsByKey.get(tabKey)).setNightModeCallback(callback);
    }

    /**
     * This and the three show/hide setters below return false for an unknown key and true once the
     * callback is stored on the tab's fragment.
     */
    public boolean setAppHideCallback(String tabKey, JsCallback callback) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.setAppHideCallback(callback);
        return true;
    }

    public boolean setAppShowCallback(String tabKey, JsCallback callback) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.setAppShowCallback(callback);
        return true;
    }

    public boolean setPageHideCallback(String tabKey, JsCallback callback) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.setPageHideCallback(callback);
        return true;
    }

    public boolean setPageShowCallback(String tabKey, JsCallback callback) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.setPageShowCallback(callback);
        return true;
    }

    /**
     * Requires a configured tabKey, since the fragment is used without a null check.
     */
    public void setPullAble(String tabKey, boolean allow) {
        ((BaseWebViewFragment) fragmentsByKey.get(tabKey)).setPullAble(allow);
    }

    /**
     * Requires a configured tabKey; the fragment is used without a null check.
     */
    public void setBeforeRefreshCallback(JsCallback callback, String tabKey) {
        ((BaseWebViewFragment) fragmentsByKey.get(tabKey)).setBeforeRefreshCallback(callback);
    }

    // 绑定顶栏 动作
    public int bindTopBarActions(String tabKey, ReadableHBMap options) {
        // Same return codes as setFragmentMenu: -1 for an unknown key, 1 when the fragment handled
        // the options, -2 when its type has no top-bar actions.
        BaseFragment fragment = fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return -1;
        } else if (fragment instanceof eFeedFragment) {
            ((eFeedFragment) fragment).bindTopBarCallbacks(options);
            return 1;
        } else if (fragment instanceof eHomeFragment) {
            ((eHomeFragment) fragment).bindTopBarActions(options);
            return 1;
        } else if (fragment instanceof eMotionFragment) {
            ((eMotionFragment) fragment).bindToolbarCallbacks(options);
            return 1;
        } else {
            return -2;
        }
    }

    /**
     * Returns -1 for an unknown key, 1 when a feed or home tab took the data, and -2 for any other
     * tab type.
     */
    public int setTopBarData(String tabKey, ReadableHBMap options) {
        BaseFragment fragment = fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return -1;
        } else if (fragment instanceof eFeedFragment) {
            ((eFeedFragment) fragment).setTopBarConfig(options);
            return 1;
        } else if (fragment instanceof eHomeFragment) {
            ((eHomeFragment) fragment).setTopBarData(options);
            return 1;
        } else {
            return -2;
        }
    }

    /**
     * Code 405 is the Matisse result and 406 the system picker's; both rebuild the shared path
     * lists and start compression. Example: 5 picks go to the even thread as 0, 2 and 4 and to the
     * odd thread as 1 and 3. A cancelled pick, or one with nothing selected, starts no threads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 405) {
            if (resultCode == RESULT_OK) {
                List<String> selectPaths = Matisse.obtainPathResult(data);
                // 原图选中状态
                isOriginal = Matisse.obtainOriginalState(data);
                // selectedPaths and compressPaths are shared with the two worker threads. They are
                // rebuilt here, once the previous pick's workers have ended, each path paired with
                // a "" placeholder, before either runnable is posted.
                awaitCompression(evenHandler, oddHandler);
                selectedPaths.clear();
                compressPaths.clear();
                for (int i = 0; i < selectPaths.size(); i++) {
                    selectedPaths.add(selectPaths.get(i).toString());
                    compressPaths.add("");
                }
                if(selectedPaths.size() > 0) {
                    // The folder name ends with a separator so that each thread can append a file
                    // name to it directly.
                    compressDir = AppPathUtils.getCachePath(this) + "compress" + File.separator;
                    // 开始压缩图片 先创建 目录
                    File compressFolder = new File(compressDir);
                    if (!compressFolder.exists()) {
                        compressFolder.mkdirs();
                    }
                    startTime = System.currentTimeMillis();
                    // 启动两个子线程 开启分类压缩
                    HandlerThread evenThread = new HandlerThread("bgThreadEven");
                    evenThread.start();
                    evenHandler = new Handler(evenThread.getLooper());
                    evenHandler.post(evenRunnable);

                    HandlerThread oddThread = new HandlerThread("bgThreadOdd");
                    oddThread.start();
                    oddHandler = new Handler(oddThread.getLooper());
                    oddHandler.post(oddRunnable);
                }
            }
            // 系统图库选图回调
        } else if (requestCode == 406 && resultCode == RESULT_OK && data != null) {
            awaitCompression(evenHandler, oddHandler);
            selectedPaths.clear();
            compressPaths.clear();
            // 优先处理多选 ClipData 回退到单选 data uri
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    String path = resolveUriPath(uri);
                    // URIs that resolve to no path are dropped, so "num" in the results counts
                    // only the resolved images.
                    if (path != null && !path.isEmpty()) {
                        selectedPaths.add(path);
                        compressPaths.add("");
                    }
                }
            } else if (data.getData() != null) {
                String path = resolveUriPath(data.getData());
                if (path != null && !path.isEmpty()) {
                    selectedPaths.add(path);
                    compressPaths.add("");
                }
            }
            if (selectedPaths.size() > 0) {
                compressDir = AppPathUtils.getCachePath(this) + "compress" + File.separator;
                // 开始压缩图片 先创建 目录
                File compressFolder = new File(compressDir);
                if (!compressFolder.exists()) {
                    compressFolder.mkdirs();
                }
                startTime = System.currentTimeMillis();
                // 启动两个子线程 开启分类压缩
                HandlerThread evenThread = new HandlerThread("bgThreadEven");
                evenThread.start();
                evenHandler = new Handler(evenThread.getLooper());
                evenHandler.post(evenRunnable);

                HandlerThread oddThread = new HandlerThread("bgThreadOdd");
                oddThread.start();
                oddHandler = new Handler(oddThread.getLooper());
                oddHandler.post(oddRunnable);
            }
        }
    }

    /**
     * Applies the light or dark theme to the window, the tab bar, every tab fragment and the top
     * layer. UNDEFINED is treated as light. The view work is posted to the main looper, so it runs
     * after this call returns, and onResume also calls this method by hand.
     */
    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The mask keeps only the night bits of uiMode, so other configuration changes do not
        // affect the switch below.
        int currentUiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // seenNightModeSwitch is reset to nightModeSwitch every time this branch runs. The XOR is therefore true
        // only when nightModeSwitch has changed since the last sync. Otherwise the theme follows the
        // system only when followSystemNight is set.
        if (seenNightModeSwitch ^ AppApplication.getInstance().nightModeSwitch ||    // 夜间模式切换过
                AppApplication.getInstance().followSystemNight) {       // 或者 随系统模型
            switch (currentUiMode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    // 在亮模式下做的处理  白天模式
                    AppApplication.getInstance().nightMode = false;
                    seenNightModeSwitch = AppApplication.getInstance().nightModeSwitch;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // 状态栏 导航栏一起变色
                            getWindow().setStatusBarColor(Color.parseColor("#FEFEFE"));
                            getWindow().setNavigationBarColor(Color.parseColor("#FEFEFE"));

                            // This replaces all the system UI flags with the light-status-bar flag
                            // alone, which gives dark status-bar icons on the light color.
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                            TabBarConfig.getInstance();
                            tabGroup.setBackgroundColor(Color.parseColor("#FEFEFE"));
                            topBarView.setBackgroundColor(Color.parseColor("#FEFEFE"));

                            // Index i reaches both config tab i and tab button i, because the
                            // fragments and the buttons were added in tabIds order.
                            for (int i = 0; i < fragmentsById.size(); i++) {
                                BaseFragment fragment = fragmentsById.get(tabIds.get(i));
                                BaseWebViewFragment webViewFragment = (BaseWebViewFragment) fragment;
                                if (webViewFragment.getNightModeCallback() != null) {
                                    webViewFragment.getNightModeCallback().invoke(false);
                                }
                                // Each fragment's night callback gets false before its own colors
                                // are reset, and feed and home tabs then refresh their top bars.
                                webViewFragment.setBackgroundColorHex("#FEFEFE");
                                webViewFragment.setNightMode(false);
                                if (fragment instanceof eFeedFragment) {
                                    eFeedFragment feedFragment = (eFeedFragment) fragment;
                                    feedFragment.refreshTopBarIfAdded();
                                    feedFragment.applyTopBarColors();
                                }
                                if (fragment instanceof eHomeFragment) {
                                    eHomeFragment homeFragment = (eHomeFragment) fragment;
                                    homeFragment.refreshTopBarIfAdded();
                                    homeFragment.applyLightTheme();
                                }

                                if ((RadioButton)tabGroup.getChildAt(i) != null) {
                                    ((RadioButton)tabGroup.getChildAt(i)).setTextColor(Color.parseColor("#cccccc"));
                                }
                            }

                            motionFragment.refreshTopBar();
                            motionFragment.applyLightToolbar();
                            motionFragment.applyBackgroundColor("#FEFEFE");
                            motionFragment.applyNightToPullView(false);
                            if (motionFragment.getNightCallback() != null) {
                                motionFragment.getNightCallback().invoke(false);
                            }
                            // Every label was reset to grey above, so the last checked tab,
                            // pendingTabId, is colored "#58B79D" again.
                            if ((RadioButton)findViewById(pendingTabId)  != null) {
                                ((RadioButton)findViewById(pendingTabId)).setTextColor(Color.parseColor("#58B79D"));
                            }
                        }
                    });
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // 在暗模式下做的处理
                    AppApplication.getInstance().nightMode = true;
                    seenNightModeSwitch = AppApplication.getInstance().nightModeSwitch;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().setStatusBarColor(Color.parseColor("#191919"));
                            getWindow().setNavigationBarColor(Color.parseColor("#191919"));
                            // Clears only the light-status-bar bit and keeps the other flags, so
                            // the status-bar icons turn light on the dark color.
                            getWindow().getDecorView().setSystemUiVisibility(
                                    getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            tabGroup.setBackgroundColor(Color.parseColor("#191919"));
                            topBarView.setBackgroundColor(Color.parseColor("#232323"));

                            for (int i = 0; i < fragmentsById.size(); i++) {
                                BaseFragment fragment = fragmentsById.get(tabIds.get(i));
                                BaseWebViewFragment webViewFragment = (BaseWebViewFragment) fragment;
                                if (webViewFragment.getNightModeCallback() != null) {
                                    webViewFragment.getNightModeCallback().invoke(true);
                                }
                                webViewFragment.setBackgroundColorHex("#191919");
                                webViewFragment.setNightMode(true);
                                if (fragment instanceof eFeedFragment) {
                                    eFeedFragment feedFragment = (eFeedFragment) fragment;
                                    feedFragment.refreshTopBarIfAdded();
                                    feedFragment.applyNightTopBar();
                                }
                                if (fragment instanceof eHomeFragment) {
                                    eHomeFragment homeFragment = (eHomeFragment) fragment;
                                    homeFragment.refreshTopBarIfAdded();
                                    homeFragment.applyDarkTheme();
                                }
                                if ((RadioButton)tabGroup.getChildAt(i) != null) {
                                    ((RadioButton)tabGroup.getChildAt(i)).setTextColor(Color.parseColor("#cccccc"));
                                }
                            }

                            motionFragment.refreshTopBar();
                            motionFragment.applyDarkToolbar();
                            motionFragment.applyBackgroundColor("#191919");
                            motionFragment.applyNightToPullView(true);
                            if (motionFragment.getNightCallback() != null) {
                                motionFragment.getNightCallback().invoke(true);
                            }

                            if ((RadioButton)findViewById(pendingTabId)  != null) {
                                ((RadioButton)findViewById(pendingTabId)).setTextColor(Color.parseColor("#58B79D"));
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * The isFade extra defaults to true and is read before super.onCreate. A config with no tabs
     * sends the user to the guide before setupTabBar runs. Otherwise the theme is set from
     * AppApplication.nightMode: the dark path colors the bars and labels, and the light path only
     * sets the light status bar.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        isFade = intent.getBooleanExtra("isFade", true);
        super.onCreate(savedInstanceState);
        motionLayout = findViewById(R.id.motionLayout);

        isActive = true;
        fragmentManager = getSupportFragmentManager();
        initTabFragments();
        if (tabCount <= 0) {
            Log.w("eHomeActivity", "Tab pages not ready (pageNum<=0). Redirecting to eGuideActivity");
            redirectToGuide();
            return;
        }
        setupTabBar();

        topBarView = findViewById(R.id.fl_center);
        if (AppApplication.getInstance().nightMode) {
            getWindow().setStatusBarColor(Color.parseColor("#191919"));
            getWindow().setNavigationBarColor(Color.parseColor("#191919"));
            topBarView.setBackgroundColor(Color.parseColor("#232323"));
            tabGroup.setBackgroundColor(Color.parseColor("#191919"));
            // 设置所有底部按钮字体颜色
            int childCount = tabGroup.getChildCount();
            RadioButton child0 = (RadioButton)tabGroup.getChildAt(0);
            if (child0 != null) {
                child0.setTextColor(Color.parseColor("#F8F8F8"));
            }
            for (int i = 1; i < childCount; i++) {
                RadioButton child = (RadioButton)tabGroup.getChildAt(i);
                if (child != null) {
                    child.setTextColor(Color.parseColor("#F8F8F8"));
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that code checking isActive sees the screen as gone before teardown
        // goes on.
        isActive = false;
        super.onDestroy();
        // onStart registers this activity, so the check keeps unregister from being called when it
        // was never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Back is handled in three steps: first it collapses the top layer, then it returns to tab 0,
     * and only on tab 0 does it exit. Example: press at 0 ms shows the toast; a press at 3000 ms
     * is within 5000 ms, so the task moves to the back and the event still goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (motionLayout.getCurrentState() == R.id.motionOn) {
                hideMotionLayer();
                return true;
            } else if (currentTabId != R.id.btnTab0) {
                if (!isHomeReady()) {
                    redirectToGuide();
                    return true;
                }
                this.pendingTabId = R.id.btnTab0;
                showFragment(R.id.btnTab0);
                RadioButton firstTabButton = findViewById(R.id.btnTab0);
                if (firstTabButton != null) {
                    firstTabButton.toggle();
                }
                return true;
            } else {
                // lastBackPressTime is set only when the toast is shown, so any press within 5 s
                // of that toast sends the task to the back.
                if (lastBackPressTime == -1 || System.currentTimeMillis() - lastBackPressTime > 5000) {
                    lastBackPressTime = System.currentTimeMillis();

                    Toast toast = Toast.makeText(this, "再按一次返回退出", Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                } else {
                    moveTaskToBack(true);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the new intent so that onResume reads its "url" and "tabIndex" extras in place of the
     * old ones.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Saves the current tab index in the intent for onResume. Unless the top layer is expanded,
     * the visible tab fragment is told its page is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentTabId != 0) {
            getIntent().putExtra("tabIndex", convertTabIndex(currentTabId));
            String vueRequest = "onPause: save tabIndex=" + convertTabIndex(currentTabId) +
                    ", curBtn=" + currentTabId;
        }
        if (motionLayout.getCurrentState() != R.id.motionOn) {
            BaseFragment fragment = fragmentsById != null ? fragmentsById.get(currentTabId) : null;
            if (fragment instanceof BaseWebViewFragment) {
                ((BaseWebViewFragment) fragment).notifyPageHidden();
            }
        }
    }

    /**
     * Restores state in three stages: the theme, if the system night mode changed while paused;
     * the tab named by a one-time "url" extra, or a reload of the current tab; then the "tabIndex"
     * extra. Each stage writes the final index back into the intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppApplication.getInstance().followSystemNight) {
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Applies the theme only when the masked mode differs from the one last seen here, so
            // a resume with no change does no theme work.
            if (lastUiMode != uiMode) {
                lastUiMode = uiMode;
                onConfigurationChanged(getResources().getConfiguration());
            }
        }
        // 顶栏正在显示时 重新刷新顶栏 webview
        if (motionLayout.getCurrentState() == R.id.motionOn) {
            motionFragment.runReloadCallback();
        } else {
            if (!isHomeReady()) {
                Log.w("eHomeActivity", "Home not ready in onResume. Redirecting to eGuideActivity");
                redirectToGuide();
                return;
            }
            Intent intent = getIntent();
            String url = intent.getStringExtra("url");
            // Removed at once so that the url switches tabs on one resume only and not on every
            // later one.
            intent.removeExtra("url");
            // A url that matches a configured tab opens that tab; any other url falls back to tab
            // 0.
            if (url != null) {
                Integer tabId = tabIdByUrl.get(url);
                if (tabId != null) {
                    showFragment(tabId);
                    ((RadioButton)findViewById(tabId)).toggle();
                    pendingTabId = tabId;
                    if ((RadioButton)findViewById(tabId) != null) {
                        ((RadioButton)findViewById(tabId)).setTextColor(Color.parseColor("#58B79D"));
                    }
                } else {
                    pendingTabId = R.id.btnTab0;
                    showFragment(R.id.btnTab0);
                    if ((RadioButton)findViewById(R.id.btnTab0) != null) {
                        ((RadioButton) findViewById(R.id.btnTab0)).toggle();
                        ((RadioButton)findViewById(R.id.btnTab0)).setTextColor(Color.parseColor("#58B79D"));
                    }
                }
            } else {
                // With no url to open, the current tab's web view is initialised again.
                BaseFragment fragment = fragmentsById.get(currentTabId);
                if (fragment instanceof BaseWebViewFragment) {
                    ((BaseWebViewFragment) fragment).initWebView();
                }
            }
        }

        Intent intent = getIntent();
        Object tabIndexObj = null;
        if (intent.getExtras() != null) {
            tabIndexObj = intent.getExtras().get("tabIndex");
        }
        String tabIndexRequest = null;
        // The extra may be an Integer, stored here and in onPause, or a String from an outside
        // caller; both are turned into the same text before parsing.
        if (tabIndexObj instanceof Integer) {
            tabIndexRequest = String.valueOf((Integer) tabIndexObj);
        } else if (tabIndexObj instanceof String) {
            tabIndexRequest = (String) tabIndexObj;
        } else {
            tabIndexRequest = intent.getStringExtra("tabIndex");
        }

        if (tabIndexRequest != null && !tabIndexRequest.isEmpty()) {
            selectTabByIndex(Integer.parseInt(tabIndexRequest));
            intent.putExtra("tabIndex", convertTabIndex(currentTabId));
            String vueRequest = "branch1: tabIndex=" + tabIndexRequest;
        } else {
            // With no saved index, the current tab is kept and its button is checked again if
            // needed. With no current tab, tab 0 is selected.
            if (currentTabId != 0 && fragmentsById != null
                    && fragmentsById.get(currentTabId) != null) {
                String vueRequest = "branch2: keep current tab, curBtn=" + currentTabId;
                RadioButton rb = findViewById(currentTabId);
                if (rb != null && !rb.isChecked()) {
                    rb.setChecked(true);
                    rb.setTextColor(Color.parseColor("#58B79D"));
                }
                intent.putExtra("tabIndex", convertTabIndex(currentTabId));
            } else {
                selectTabByIndex(0);
                intent.putExtra("tabIndex", 0);
            }
        }
    }

    /**
     * Registers for EventBus once per start; the isRegistered check keeps a second onStart from
     * registering twice. In night mode each tab fragment gets the dark background, and then the
     * badges are refreshed from TopBarBadges.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 夜间模式下设置碎片背景色
        for (int i = 0; i < fragmentsById.size(); i++) {
            BaseFragment fragment = fragmentsById.get(tabIds.get(i));
            if (AppApplication.getInstance().nightMode) {
                ((BaseWebViewFragment) fragment).setBackgroundColorHex("#191919");
            }
        }


        refreshBadges();
    }

    /**
     * Hides the fragment of currentTabId and shows the one for buttonId in a single transaction. A
     * fragment that is not yet added is added first. If buttonId equals currentTabId, the same
     * fragment is hidden and shown and still told its page is hidden. A missing target sends the
     * user to the guide and leaves currentTabId as it was.
     */
    @SuppressLint("NonConstantResourceId")
    public void showFragment(int buttonId) {
        if (!isHomeReady()) {
            Log.w("eHomeActivity", "showFragment called while home not ready. Redirecting.");
            redirectToGuide();
            return;
        }
        Fragment oldFragment = (BaseFragment) fragmentsById.get(currentTabId);
        Fragment newFragment = (BaseFragment) fragmentsById.get(buttonId);
        if (newFragment == null) {
            Log.w("eHomeActivity", "Target fragment is null for index: " + buttonId + ". Redirecting.");
            redirectToGuide();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old fragment is told its page is hidden, in the same step as it is hidden.
        if (oldFragment != null && oldFragment.isAdded()) {
            transaction.hide(oldFragment);
            if (oldFragment instanceof BaseWebViewFragment) {
                ((BaseWebViewFragment) oldFragment).notifyPageHidden();
            }
        }
        if (!newFragment.isAdded()) {
            transaction.add(R.id.fragment_container, newFragment);
        }
        transaction.show(newFragment);
        transaction.commit();
        // The new tab's web view is initialised each time the tab is shown.
        if (newFragment instanceof BaseWebViewFragment) {
            ((BaseWebViewFragment) newFragment).initWebView();
        }
        // Updated last, so that the lines above still treat the previous value as the tab being
        // hidden.
        currentTabId = buttonId;
    }

    /**
     * Requires a configured tabKey, since the fragment is used without a null check.
     */
    public void finishRefreshIfPending(String tabKey) {
        ((BaseWebViewFragment) fragmentsByKey.get(tabKey)).finishRefreshIfPending();
    }

    /**
     * Returns false for an unknown key; otherwise the named callback is removed from that tab's
     * fragment.
     */
    public boolean removeFragmentCallback(String tabKey, String name) {
        BaseFragment fragment = fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.removeCallback(name);
        return true;
    }

    /**
     * This and the three clear methods below mirror the setters: false for an unknown key, true
     * once the tab's callback is cleared.
     */
    public boolean clearAppHideCallback(String tabKey) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.clearAppHideCallback();
        return true;
    }

    public boolean clearAppShowCallback(String tabKey) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.clearAppShowCallback();
        return true;
    }

    public boolean clearPageHideCallback(String tabKey) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.clearPageHideCallback();
        return true;
    }

    public boolean clearPageShowCallback(String tabKey) {
        BaseWebViewFragment fragment = (BaseWebViewFragment) fragmentsByKey.get(tabKey);
        if (fragment == null) {
            return false;
        }
        fragment.clearPageShowCallback();
        return true;
    }

    /**
     * Passes straight through to the superclass with no changes.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    // Hybride Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceiveMsg(HomeDestroyEvent homeDestroyEvent) {
        // Delivered on the main thread; it closes this screen, letting any shared-element exit
        // transition run first.
        finishAfterTransition();
    }

    /**
     * Delivered on the main thread, so refreshBadges can touch the badge views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabBarBadgeUpdate(TabBadgeChangedEvent event) {
        refreshBadges();
    }

    /**
     * Safe to call before onCreate has set the layout, since a null motionLayout gives false.
     */
    public boolean isMotionShowing() {
        return motionLayout != null && motionLayout.getCurrentState() == R.id.motionOn;
    }

    /**
     * btnTab1 to btnTab5 map to indices 1 to 5; btnTab0 and any unknown id give 0.
     */
    public int convertTabIndex(int buttonId) {
        // This is the reverse of selectTabByIndex for positions 0 to 5, so an index saved here
        // selects the same tab again in onResume.
        int tabIndex = 0;
        switch (buttonId) {
            case R.id.btnTab1:
                tabIndex = 1;
                break;
            case R.id.btnTab2:
                tabIndex = 2;
                break;
            case R.id.btnTab3:
                tabIndex = 3;
                break;
            case R.id.btnTab4:
                tabIndex = 4;
                break;
            case R.id.btnTab5:
                tabIndex = 5;
                break;
            case R.id.btnTab0:
            default:
                tabIndex = 0;
                break;
        }
        String result = "tabIndexConvert: " + tabIndex;
        return tabIndex;
    }

    /**
     * Implemented by whoever calls openMatisse, which stores it in pickCallback.
     */
    public interface PickCallback {
        /**
         * Called once per compressed image from a compression thread, not the main thread, with
         * keys "uri", "compressUri", "name", "isOriginal", "qrResult" and "num".
         */
        void onImagePicked(WritableHBMap uri);

        /**
         * Called from openMatisse when count is below 1, and from openSystemPicker when the picker
         * cannot be started.
         */
        void onError(String errMsg);
    }
}
