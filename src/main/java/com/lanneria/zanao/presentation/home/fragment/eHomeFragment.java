/*
 * Drives a web page screen inside a fragment: it builds a pull-to-refresh web view, loads a URL
 * taken from its arguments, and draws a native toolbar whose contents, colours and click actions
 * come from a ReadableHBMap given to setTopBarData. Setup runs in a fixed order. onCreate reads
 * the arguments into url and the refresh flags, onCreateView inflates the layout and stores
 * toolbar and container, and initWebView then places the web view inside container. The toolbar is
 * redrawn from topBarData by refreshTopBar and refreshTopBarItems, while bindTopBarActions and
 * createTopRightMenu attach JsCallback handlers to the same views. Background threads sleep for
 * fixed delays and then post view changes to the UI thread, using hasErrorOccur and the visibility
 * of the loading and placeholder views to decide whether to show the retry view.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.tencent.smtt.sdk.WebSettings;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.BadgeUpdateEvent;
import unnamed.BridgeArray;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;
import unnamed.WebViewBinder;
import unnamed.DensityUtil;
import unnamed.TopBarBadges;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ToolbarSetter;

public class eHomeFragment extends BaseWebViewFragment {

    /**
     * Times in milliseconds of the two most recent toolbar taps. onToolbarDoubleTap shifts
     * lastClickTime into previousClickTime before reading the clock, so their difference is the
     * gap between the latest two taps.
     */
    public long previousClickTime = 0L;
    public long lastClickTime = 0L;

    /**
     * Set in onCreateView. Most top-bar methods use it without a null check, so they may not run
     * before the view is created.
     */
    public Toolbar toolbar;
    /**
     * Top-bar description. Keys such as leftText, leftIcon, rightIcon, rightIcon_1, rightIcon_2,
     * rightText, backgroundColor, iconColor, iconHoverColor, rightTextColor and
     * rightTextHoverColor are read from it. Null hides the toolbar. The touch listeners read it on
     * every event, so it must stay non-null while they are attached.
     */
    public ReadableHBMap topBarData;
    /**
     * Callbacks for the drop-down menu, in the same order as the menu items built in
     * createTopRightMenu; each call there replaces it with a new list.
     */
    public List<JsCallback> menuCallbacks;

    /**
     * Icon colour from createTopRightMenu. When non-empty it wins over iconColor for the main
     * right icon in both themes and for the menu icon's released state. setTopBarData clears it to
     * an empty string.
     */
    public String iconColorOverride;

    /**
     * Retry button handler: clears the error state, hides the placeholder and error views, then
     * hands the reload to ReloadTask on a background thread so its 1 s delay does not block the UI
     * thread.
     */
    private void onRetryClick(View v) {
        hasErrorOccur = false;
        pageShowCallback = null;
        placeholderView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        new Thread(new ReloadTask(this)).start();
        hasAlert = false;
    }

    /**
     * Treats two toolbar clicks less than 300 ms apart as a double tap and scrolls the page to the
     * top. Example: taps at 1000 and 1250 ms give 250, so the page scrolls. The first tap compares
     * the clock against 0 and does not scroll.
     */
    private void onToolbarDoubleTap(View v) {
        previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        long duration = lastClickTime - previousClickTime;
        if (duration < 300) {
            scrollToTop();
        }
    }

    /**
     * Press feedback for the drop-down menu icon. ACTION_DOWN paints iconHoverColor or #6a6a6a.
     * Any other action, including move, up and cancel, restores the released colour, which by day
     * is iconColorOverride or black. Color.parseColor throws on a string it cannot parse, so
     * colour values must take a form such as #RRGGBB.
     */
    private boolean onMenuIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((iconColorOverride != null && !iconColorOverride.isEmpty()) ? iconColorOverride : "#000000"));
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles it and its click
        // listener still fires.
        return false;
    }

    /**
     * Runs the specific callback first and then the shared onRight one, both without arguments;
     * bindTopBarActions uses it for the right text.
     */
    public static void runBothCallbacksA(JsCallback c1, JsCallback c2, View v) { c1.invoke(); c2.invoke(); }

    /**
     * Same order as runBothCallbacksA; used for the right icon and its background.
     */
    public static void runBothCallbacksB(JsCallback c1, JsCallback c2, View v) { c1.invoke(); c2.invoke(); }

    /**
     * Like onMenuIconTouch, but it recolours the passed left text view rather than the touched
     * view, because the listener sits on the left container. The released colours are fixed:
     * #E5E5E5 at night and #373737 by day, the same values refreshTopBarItems uses.
     */
    private boolean onLeftTextTouch(TextView leftTextView, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            leftTextView.setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                leftTextView.setTextColor(Color.parseColor("#E5E5E5"));
            } else {
                leftTextView.setTextColor(Color.parseColor("#373737"));
            }
        }
        return false;
    }

    /**
     * Touch feedback for the left text when it shows an icon. A press gives the hover colour; any
     * other action gives the night grey or the page iconColor, black when that is unset.
     */
    private boolean onLeftIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Same colour rule as onLeftIconTouch, applied to the first extra right icon.
     */
    private boolean onRightIcon1Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Same colour rule, applied to the second extra right icon.
     */
    private boolean onRightIcon2Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Right-text variant. Its pressed colour comes from rightTextHoverColor and its released day
     * colour from rightTextColor, each falling back the same way as the icon colours.
     */
    private boolean onRightTextTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("rightTextHoverColor") != null && !topBarData.getString("rightTextHoverColor").isEmpty()) ? topBarData.getString("rightTextHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("rightTextColor") != null && !topBarData.getString("rightTextColor").isEmpty()) ? topBarData.getString("rightTextColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Main right icon variant; its released day colour is iconColor or black. createTopRightMenu
     * swaps this listener for onMenuIconTouch on the same view.
     */
    private boolean onRightIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconHoverColor") != null && !topBarData.getString("iconHoverColor").isEmpty()) ? topBarData.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    // 使用静态方法创建实例
    public static eHomeFragment newInstance(BaseFragment.Host host, int i, boolean isNative, String content, boolean isPullToRefresh, boolean isCustomRefresh, boolean isPullAble, boolean scrollBarEnable) {
        eHomeFragment fragment = new eHomeFragment(host, i); // 创建 eHomeFragment 实例
        Bundle args = new Bundle();
        // These argument keys are the ones onCreate and initWebView read back; renaming one on
        // only one side makes the reader fall back to its default.
        args.putBoolean("is_native", isNative);
        args.putBoolean("is_pull_to_refresh", isPullToRefresh);
        args.putBoolean("is_customRefreshBgImg", isCustomRefresh);
        args.putString("url", content); // 用 content 参数作为 URL
        args.putBoolean("isPullAble", isPullAble);
        args.putBoolean("scrollBarEnable", scrollBarEnable);
        fragment.setArguments(args); // 将参数传给 fragment
        return fragment; // 返回 eHomeFragment 实例
    }

    /**
     * Passes the host and its id to the base class; newInstance uses this form.
     */
    public eHomeFragment(BaseFragment.Host host, int hostId) {
        super(host, hostId); // 调用父类构造函数
    }

    /**
     * Empty constructor used when the framework re-creates the fragment. The arguments Bundle is
     * restored at that point, but this constructor passes no host to the base class.
     */
    public eHomeFragment() {
    }

    /**
     * Wires JsCallbacks from data to the toolbar views. When onLeft or onRight is present, it runs
     * after the more specific callback and neither gets arguments. Without it, the specific
     * callback runs alone and receives the clicked view. A view whose callbacks are all missing
     * gets a null click listener, which removes a listener set by an earlier call. Null data
     * leaves every listener as it was.
     */
    public void bindTopBarActions(ReadableHBMap data) {
        if (data != null) {
            data.getCallback("onLeftText");
            JsCallback onLeftIcon = data.getCallback("onLeftIcon");
            JsCallback onRightText = data.getCallback("onRightText");
            JsCallback onRightIcon = data.getCallback("onRightIcon");
            JsCallback onRightIcon1 = data.getCallback("onRightIcon_1");
            JsCallback onRightIcon2 = data.getCallback("onRightIcon_2");
            JsCallback onRight = data.getCallback("onRight");
            JsCallback onLeft = data.getCallback("onLeft");
            // These views are used without a null check, so the toolbar layout must contain them;
            // only left_bg and right_bg may be absent.
            TextView rightIconView = toolbar.findViewById(R.id.right_custom_icon);
            TextView rightTextView = toolbar.findViewById(R.id.right_text);
            TextView rightIcon1View = toolbar.findViewById(R.id.right_custom_icon_1);
            TextView rightIcon2View = toolbar.findViewById(R.id.right_custom_icon_2);
            View rightBg = toolbar.findViewById(R.id.right_bg);
            View leftContainer = toolbar.findViewById(R.id.left_container);
            View leftBg = toolbar.findViewById(R.id.left_bg);

            // leftContainer and leftBg share one listener, so a tap on either runs the same
            // callbacks, with onLeftIcon before onLeft.
            if (onLeft != null) {
                View.OnClickListener listener;
                if (onLeftIcon != null) {
                    listener = vv -> runLeftCallbacks(onLeftIcon, onLeft, vv);
                } else {
                    listener = vv -> runLeftCallback(onLeft, vv);
                }
                leftContainer.setOnClickListener(listener);
                if (leftBg != null) leftBg.setOnClickListener(listener);
            } else {
                View.OnClickListener listener = null;
                // Without onLeft, the left callback receives the clicked view.
                if (onLeftIcon != null) listener = v -> runLeftTextCallback(onLeftIcon, v);
                leftContainer.setOnClickListener(listener);
                if (leftBg != null) leftBg.setOnClickListener(listener);
            }

            if (onRight != null) {
                if (onRightText != null) {
                    // Right text gets its own callback followed by onRight, or onRight alone.
                    rightTextView.setOnClickListener(v -> runBothCallbacksA(onRightText, onRight, v));
                } else {
                    rightTextView.setOnClickListener(v -> runRightCallback(onRight, v));
                }
                if (onRightIcon != null) {
                    // One listener object serves the icon and its background, so both run
                    // onRightIcon and then onRight.
                    View.OnClickListener listener = v -> runBothCallbacksB(onRightIcon, onRight, v);
                    rightIconView.setOnClickListener(listener);
                    if (rightBg != null) rightBg.setOnClickListener(listener);
                } else {
                    View.OnClickListener listener = v -> runClickCallback(onRight, v);
                    rightIconView.setOnClickListener(listener);
                    if (rightBg != null) rightBg.setOnClickListener(listener);
                }
            } else {
                // Without onRight, each right view invokes only its own callback and passes the
                // clicked view.
                if (onRightText != null) {
                    rightTextView.setOnClickListener(v -> runTextCallback(onRightText, v));
                } else {
                    rightTextView.setOnClickListener(null);
                }
                if (onRightIcon != null) {
                    rightIconView.setOnClickListener(v -> runRightTextCallback(onRightIcon, v));
                    // The icon and its background use two helpers with the same body, so each
                    // passes its own view to onRightIcon.
                    if (rightBg != null) rightBg.setOnClickListener(v -> runRightIconCallback(onRightIcon, v));
                } else {
                    rightIconView.setOnClickListener(null);
                    if (rightBg != null) rightBg.setOnClickListener(null);
                }
            }

            // The extra right icons ignore onRight and run only their own callback, passing the
            // view.
            if (onRightIcon1 != null) rightIcon1View.setOnClickListener(v -> runRightIcon1Callback(onRightIcon1, v));
            else rightIcon1View.setOnClickListener(null);

            if (onRightIcon2 != null) rightIcon2View.setOnClickListener(v -> runRightIcon2Callback(onRightIcon2, v));
            else rightIcon2View.setOnClickListener(null);
        }
    }

    /**
     * Repaints the toolbar in day colours. It reads topBarData, so that must be non-null. The main
     * right icon uses iconColorOverride, then iconColor, then black; the two extra icons skip the
     * override.
     */
    public void applyLightTheme() {
        String bgColor = topBarData.getString("backgroundColor");
        // An unset colour or #F8F8F8 in any letter case becomes white, as in refreshTopBar. For
        // example, "#f8f8f8" paints #FFFFFF.
        if (bgColor == null || bgColor.isEmpty() || "#F8F8F8".equalsIgnoreCase(bgColor)) bgColor = "#FFFFFF";
        toolbar.setBackgroundColor(Color.parseColor(bgColor));
        View leftBg = toolbar.findViewById(R.id.left_bg);
        View rightBg = toolbar.findViewById(R.id.right_bg);
        applyRoundedBackground(leftBg, false);
        applyRoundedBackground(rightBg, false);

        // 左侧文字颜色
        TextView leftTextView = toolbar.findViewById(R.id.leftText);
        leftTextView.setTextColor(Color.parseColor("#373737"));

        // 右侧文字按钮
        TextView rightTextView = toolbar.findViewById(R.id.right_text);
        // Right text uses rightTextColor or black, whatever the icon colours are.
        rightTextView.setTextColor(Color.parseColor((topBarData.getString("rightTextColor") != null && !topBarData.getString("rightTextColor").isEmpty()) ? topBarData.getString("rightTextColor") : "#000000"));

        // 右侧图标
        TextView rightIconView = toolbar.findViewById(R.id.right_custom_icon);
        if (iconColorOverride != null && !iconColorOverride.isEmpty()) {
            rightIconView.setTextColor(Color.parseColor(iconColorOverride));
        } else {
            rightIconView.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
        }

        // 其他右侧图标
        TextView rightIcon1View = toolbar.findViewById(R.id.right_custom_icon_1);
        rightIcon1View.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));

        TextView rightIcon2View = toolbar.findViewById(R.id.right_custom_icon_2);
        rightIcon2View.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));

        // 小红点恢复正常
        TextView badge = toolbar.findViewById(R.id.edu_icon_badge);
        // The badge is recoloured only while it is visible; a hidden badge keeps its colour until
        // refreshTopBarItems shows it again and sets one.
        if (badge != null && badge.getVisibility() == View.VISIBLE) badge.setTextColor(Color.parseColor("#373737"));
    }

    /**
     * Night repaint with fixed colours. The one exception is the main right icon, which still
     * honours iconColorOverride and then iconColor before falling back to #D3D3D3. refreshTopBar
     * calls it after refreshTopBarItems, so these colours replace the day ones set there. Unlike
     * applyLightTheme, it does not read backgroundColor.
     */
    @SuppressLint("ResourceAsColor")
    public void applyDarkTheme() {
        toolbar.setBackgroundColor(Color.parseColor("#191919"));

        View leftBg = toolbar.findViewById(R.id.left_bg);
        View rightBg = toolbar.findViewById(R.id.right_bg);
        applyRoundedBackground(leftBg, true);
        applyRoundedBackground(rightBg, true);

        // 左侧文字
        TextView leftTextView = toolbar.findViewById(R.id.leftText);
        leftTextView.setTextColor(Color.parseColor("#E5E5E5"));

        // 右侧文字
        TextView rightTextView = toolbar.findViewById(R.id.right_text);
        rightTextView.setTextColor(Color.parseColor("#D3D3D3"));

        // 右侧图标
        TextView rightIconView = toolbar.findViewById(R.id.right_custom_icon);
        if (iconColorOverride != null && !iconColorOverride.isEmpty()) {
            rightIconView.setTextColor(Color.parseColor(iconColorOverride));
        } else {
            rightIconView.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#D3D3D3"));
        }
        TextView rightIcon1View = toolbar.findViewById(R.id.right_custom_icon_1);
        rightIcon1View.setTextColor(Color.parseColor("#D3D3D3"));

        TextView rightIcon2View = toolbar.findViewById(R.id.right_custom_icon_2);
        rightIcon2View.setTextColor(Color.parseColor("#D3D3D3"));

        // 小红点
        TextView badge = toolbar.findViewById(R.id.edu_icon_badge);
        if (badge != null && badge.getVisibility() == View.VISIBLE) badge.setTextColor(Color.parseColor("#E5E5E5"));
    }

    /**
     * Replaces the top-bar description and redraws it at once. It uses toolbar, so call it only
     * after onCreateView.
     */
    public void setTopBarData(ReadableHBMap data) {
        this.topBarData = data;
        // Clears a menu colour left by createTopRightMenu so the new data's iconColor applies.
        this.iconColorOverride = "";
        this.refreshTopBar();
    }

    /**
     * Redraws the whole toolbar. It shows or hides it, sets its background, rebuilds the items,
     * applies night colours when needed and refreshes badges. params receives the map under
     * "topBar" when the map has content, and null when topBarData is null. An empty map hides the
     * toolbar and leaves params unchanged.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    public final void refreshTopBar() {
        if (topBarData == null) {
            params.put("topBar", null);
            toolbar.setVisibility(View.GONE);
            return;
        }

        if (!topBarData.isEmpty()) {
            params.put("topBar", topBarData);
            toolbar.setVisibility(View.VISIBLE);

            String bgColor = topBarData.getString("backgroundColor");
            if (bgColor == null || bgColor.isEmpty() || "#F8F8F8".equalsIgnoreCase(bgColor)) bgColor = "#FFFFFF";
            toolbar.setBackgroundColor(Color.parseColor(bgColor));

            // Items are built before the night repaint because they set colours that
            // applyDarkTheme must overwrite at night.
            refreshTopBarItems();

            if (AppApplication.getInstance().nightMode) applyDarkTheme();

            // Badges are updated last, after refreshTopBarItems has reset the search badge for
            // this redraw.
            TopBarBadges.updateAllBadges(requireContext(), topBarData, toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds each toolbar slot from topBarData in turn: the left area, two extra right icons, the
     * right text, the main right icon, and finally the rounded button backgrounds. A slot whose
     * key is missing is hidden. The icon names more, forward, back, search and msg are handled.
     * search and msg prefer a drawable found by name and fall back to an iconfont glyph when it is
     * missing. Any other name leaves the slot's earlier text and drawables in place. topBarData
     * must be non-null.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void refreshTopBarItems() {

        ////////////////////////左//////////////////////////
        View leftContainer = toolbar.findViewById(R.id.left_container);
        View leftBg = toolbar.findViewById(R.id.left_bg);
        TextView leftTextView = toolbar.findViewById(R.id.leftText);
        String leftText = topBarData.getString("leftText");

        // A non-blank leftText wins over leftIcon. A text of only spaces counts as absent and
        // falls through to the icon branch.
        if (leftText != null && !leftText.trim().isEmpty()) {
            leftContainer.setVisibility(View.VISIBLE);
            if (leftBg != null) {
                leftBg.setVisibility(View.VISIBLE);
            }

            ImageView leftIcon1View = toolbar.findViewById(R.id.leftIcon1);
            ImageView leftIcon2View = toolbar.findViewById(R.id.leftIcon2);
            // Same day and night colours that onLeftTextTouch restores on release.
            final int leftTextActiveColor = AppApplication.getInstance().nightMode ? Color.parseColor("#E5E5E5") : Color.parseColor("#373737");

            int icon1Size = DensityUtil.dpToPx(14);
            // getIdentifier returns 0 when no drawable has that name, leaving the icon null. The
            // ImageView is still sized and shown, just empty.
            int leftIcon1Resource = requireContext().getResources().getIdentifier("ic_schoollocation_custom", "drawable", requireContext().getPackageName());
            Drawable leftIcon1Drawable = null;
            if (leftIcon1Resource != 0) {
                leftIcon1Drawable = ContextCompat.getDrawable(requireContext(), leftIcon1Resource);
                if (leftIcon1Drawable != null) {
                    // mutate() gives this drawable its own state, so the tint does not reach other
                    // drawables loaded from the same resource.
                    leftIcon1Drawable = leftIcon1Drawable.mutate();
                    DrawableCompat.setTint(leftIcon1Drawable, Color.parseColor("#939393"));
                    leftIcon1Drawable.setBounds(0, 0, icon1Size, icon1Size);
                }
            }

            int icon2Size = DensityUtil.dpToPx(10);
            int leftIcon2Resource = requireContext().getResources().getIdentifier("ic_schoolchange_custom", "drawable", requireContext().getPackageName());
            Drawable leftIcon2Drawable = null;
            if (leftIcon2Resource != 0) {
                leftIcon2Drawable = ContextCompat.getDrawable(requireContext(), leftIcon2Resource);
                if (leftIcon2Drawable != null) {
                    leftIcon2Drawable = leftIcon2Drawable.mutate();
                    DrawableCompat.setTint(leftIcon2Drawable, Color.parseColor("#939393"));
                    leftIcon2Drawable.setBounds(0, 0, icon2Size, icon2Size);
                }
            }

            // Width and height match the drawable bounds: 14 dp for the first icon and 10 dp for
            // the second.
            leftIcon1View.setImageDrawable(leftIcon1Drawable);
            leftIcon1View.setLayoutParams(new LinearLayout.LayoutParams(icon1Size, icon1Size));
            leftIcon1View.setVisibility(View.VISIBLE);

            leftIcon2View.setImageDrawable(leftIcon2Drawable);
            leftIcon2View.setLayoutParams(new LinearLayout.LayoutParams(icon2Size, icon2Size));
            leftIcon2View.setVisibility(View.VISIBLE);

            leftTextView.setText(leftText);
            leftTextView.setTextSize(13);
            // Resets the typeface, which the icon branch may have switched to the iconfont on an
            // earlier refresh.
            leftTextView.setTypeface(Typeface.DEFAULT);
            leftTextView.setTextColor(leftTextActiveColor);
            leftTextView.setVisibility(View.VISIBLE);
            // The text may use the screen width minus 132 dp, but never less than 60 dp. Example:
            // on a screen 1080 px wide, with 132 dp as 396 px and 60 dp as 180 px, max(684, 180)
            // gives 684 px.
            int schoolWidth = requireContext().getResources().getDisplayMetrics().widthPixels;
            int leftTextRightOffset = DensityUtil.dpToPx(132);
            int leftTextMinWidth = DensityUtil.dpToPx(60);
            int leftTextMaxWidth = Math.max(schoolWidth - leftTextRightOffset, leftTextMinWidth);
            leftTextView.setMaxWidth(leftTextMaxWidth);

            // The touch listener sits on the container, and the text view is passed in, so
            // pressing anywhere in the container recolours the text.
            leftContainer.setOnTouchListener((touchedView, event) -> onLeftTextTouch(leftTextView, touchedView, event));
        } else {
            String leftIcon = topBarData.getString("leftIcon");
            // Any non-null leftIcon shows the slot, even an unknown name. The slot is hidden only
            // when leftIcon is null and leftText is blank.
            if (leftIcon != null) {
                leftContainer.setVisibility(View.VISIBLE);
                if (leftBg != null) {
                    leftBg.setVisibility(View.VISIBLE);
                }
                // The two left icons belong to the leftText layout and are hidden here.
                toolbar.findViewById(R.id.leftIcon1).setVisibility(View.GONE);
                toolbar.findViewById(R.id.leftIcon2).setVisibility(View.GONE);
                leftTextView.setVisibility(View.VISIBLE);
                switch(leftIcon) {
                    case "more":
                        leftTextView.setText(R.string.font_more);
                        break;
                    case "forward":
                        leftTextView.setText(R.string.font_forward);
                        break;
                    case "back":
                        leftTextView.setText(R.string.font_back);
                        break;
                    case "search":

                        // The search drawable is tinted a fixed grey, sized 13 dp square and
                        // placed left of the text. The text is emptied so no glyph shows beside
                        // it.
                        int searchIconRes = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());

                        if (searchIconRes != 0) {
                            Drawable searchIconDrawable = ContextCompat.getDrawable(requireContext(), searchIconRes);

                            if (searchIconDrawable != null) {
                                int searchTintColor = Color.parseColor("#939393");
                                searchIconDrawable = searchIconDrawable.mutate();
                                DrawableCompat.setTint(searchIconDrawable, searchTintColor);

                                int iconSize = DensityUtil.dpToPx(13);
                                searchIconDrawable.setBounds(0, 0, iconSize, iconSize);

                                leftTextView.setCompoundDrawables(searchIconDrawable, null, null, null);
                                leftTextView.setText("");
                            } else {
                                leftTextView.setText(R.string.font_search);
                            }
                        } else {
                            leftTextView.setText(R.string.font_search);
                        }
                        break;

                    case "msg":

                        int iconRes = requireContext().getResources().getIdentifier(
                                "ic_msg_custom",
                                "drawable",
                                requireContext().getPackageName()
                        );

                        if (iconRes != 0) {
                            Drawable iconDrawable = ContextCompat.getDrawable(requireContext(), iconRes);

                            if (iconDrawable != null) {
                                // msg is tinted with iconColor, black when unset, and sized 20 dp.
                                String leftColorStr = topBarData.getString("iconColor");
                                int leftTintColor = Color.parseColor(
                                        (leftColorStr == null || leftColorStr.isEmpty()) ? "#000000" : leftColorStr
                                );

                                DrawableCompat.setTint(iconDrawable, leftTintColor);

                                int iconSize = DensityUtil.dpToPx(20);
                                iconDrawable.setBounds(0, 0, iconSize, iconSize);

                                leftTextView.setCompoundDrawables(iconDrawable, null, null, null);

                                leftTextView.setText("");
                            } else {
                                leftTextView.setText(R.string.font_msg);
                            }
                        } else {
                            leftTextView.setText(R.string.font_msg);
                        }

                        break;
                }
                // Only a glyph string needs the iconfont and iconColor. When a drawable is shown,
                // the text is empty and both steps are skipped.
                if (leftTextView.getText().length() > 0){
                    // Typeface.createFromAsset loads the font file again on every refresh; the
                    // path is relative to the assets folder.
                    Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                    leftTextView.setTypeface(iconfont);
                    leftTextView.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
                }
                // Here the listener is on the text view itself, unlike the leftText branch, where
                // it sits on the container.
                leftTextView.setOnTouchListener((touchedView, event) -> onLeftIconTouch(touchedView, event));
                ToolbarSetter.clearLeftMargin(leftTextView);
            } else {
                leftContainer.setVisibility(View.GONE);
                if (leftBg != null) {
                    leftBg.setVisibility(View.GONE);
                }
            }
        }
        ////////////////////////左//////////////////////////

        ////////////////////////右1//////////////////////////
        TextView rightIcon1View = toolbar.findViewById(R.id.right_custom_icon_1);
        String rightIcon_1 = topBarData.getString("rightIcon_1");
        // Null hides the first extra icon; any other value shows it.
        if (rightIcon_1 != null) {
            rightIcon1View.setVisibility(View.VISIBLE);
            switch(rightIcon_1) {
                case "more":
                    rightIcon1View.setText(R.string.font_more);
                    break;
                case "forward":
                    rightIcon1View.setText(R.string.font_forward);
                    break;
                case "back":
                    rightIcon1View.setText(R.string.font_back);
                    break;
                case "search":

                    int searchIconRes = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());

                    if (searchIconRes != 0) {
                        Drawable searchIconDrawable = ContextCompat.getDrawable(requireContext(), searchIconRes);

                        if (searchIconDrawable != null) {
                            int searchTintColor = Color.parseColor("#939393");
                            searchIconDrawable = searchIconDrawable.mutate();
                            DrawableCompat.setTint(searchIconDrawable, searchTintColor);

                            int iconSize = DensityUtil.dpToPx(13);
                            searchIconDrawable.setBounds(0, 0, iconSize, iconSize);

                            // In the extra icon slots, the search drawable goes on the right side
                            // of the text.
                            rightIcon1View.setCompoundDrawables(null, null, searchIconDrawable, null);

                            rightIcon1View.setText("");
                        } else {
                            rightIcon1View.setText(R.string.font_search);
                        }
                    } else {
                        rightIcon1View.setText(R.string.font_search);
                    }
                    break;

                case "msg":
                    int iconRes = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );

                    if (iconRes != 0) {
                        Drawable iconDrawable = ContextCompat.getDrawable(requireContext(), iconRes);

                        if (iconDrawable != null) {
                            String leftColorStr = topBarData.getString("iconColor");
                            int leftTintColor = Color.parseColor(
                                    (leftColorStr == null || leftColorStr.isEmpty()) ? "#000000" : leftColorStr
                            );

                            DrawableCompat.setTint(iconDrawable, leftTintColor);

                            int iconSize = DensityUtil.dpToPx(20);
                            iconDrawable.setBounds(0, 0, iconSize, iconSize);

                            rightIcon1View.setCompoundDrawables(null, null, iconDrawable, null);

                            rightIcon1View.setText("");
                        } else {
                            rightIcon1View.setText(R.string.font_msg);
                        }
                    } else {
                        rightIcon1View.setText(R.string.font_msg);
                    }

                    break;
            }
            // The iconfont is applied only for a glyph, but the colour below is set in every case.
            if (rightIcon1View.getText().length() > 0){
                Typeface iconfontleft = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                rightIcon1View.setTypeface(iconfontleft);
            }
            // Text colour is set whether or not a glyph shows; it does not change the tint of a
            // drawable.
            rightIcon1View.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            rightIcon1View.setOnTouchListener((touchedView, event) -> onRightIcon1Touch(touchedView, event));
            ToolbarSetter.clearRightMargin(rightIcon1View);
        } else {
            rightIcon1View.setVisibility(View.GONE);
        }
        ////////////////////////右1//////////////////////////

        ////////////////////////右2//////////////////////////
        TextView rightIcon2View = toolbar.findViewById(R.id.right_custom_icon_2);
        String rightIcon_2 = topBarData.getString("rightIcon_2");
        if (rightIcon_2 != null) {
            rightIcon2View.setVisibility(View.VISIBLE);
            switch(rightIcon_2) {
                case "more":
                    rightIcon2View.setText(R.string.font_more);
                    break;
                case "forward":
                    rightIcon2View.setText(R.string.font_forward);
                    break;
                case "back":
                    rightIcon2View.setText(R.string.font_back);
                    break;
                case "search":

                    int searchIconRes = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());

                    if (searchIconRes != 0) {
                        Drawable searchIconDrawable = ContextCompat.getDrawable(requireContext(), searchIconRes);

                        if (searchIconDrawable != null) {
                            int searchTintColor = Color.parseColor("#939393");
                            searchIconDrawable = searchIconDrawable.mutate();
                            DrawableCompat.setTint(searchIconDrawable, searchTintColor);

                            int iconSize = DensityUtil.dpToPx(13);
                            searchIconDrawable.setBounds(0, 0, iconSize, iconSize);

                            rightIcon2View.setCompoundDrawables(null, null, searchIconDrawable, null);

                            rightIcon2View.setText("");
                        } else {
                            rightIcon2View.setText(R.string.font_search);
                        }
                    } else {
                        rightIcon2View.setText(R.string.font_search);
                    }
                    break;

                case "msg":
                    int iconRes = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );

                    if (iconRes != 0) {
                        Drawable iconDrawable = ContextCompat.getDrawable(requireContext(), iconRes);

                        if (iconDrawable != null) {
                            String leftColorStr = topBarData.getString("iconColor");
                            int leftTintColor = Color.parseColor(
                                    (leftColorStr == null || leftColorStr.isEmpty()) ? "#000000" : leftColorStr
                            );

                            DrawableCompat.setTint(iconDrawable, leftTintColor);

                            int iconSize = DensityUtil.dpToPx(20);
                            iconDrawable.setBounds(0, 0, iconSize, iconSize);

                            rightIcon2View.setCompoundDrawables(null, null, iconDrawable, null);

                            rightIcon2View.setText("");
                        } else {
                            rightIcon2View.setText(R.string.font_msg);
                        }
                    } else {
                        rightIcon2View.setText(R.string.font_msg);
                    }

                    break;
            }
            // For the second extra icon, the colour is set, like the typeface, only when a glyph
            // is shown.
            if (rightIcon2View.getText().length() > 0){
                Typeface iconfontleft = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                rightIcon2View.setTypeface(iconfontleft);
                rightIcon2View.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            }
            rightIcon2View.setOnTouchListener((touchedView, event) -> onRightIcon2Touch(touchedView, event));
            ToolbarSetter.clearRightMargin(rightIcon2View);
        } else {
            rightIcon2View.setVisibility(View.GONE);
        }
        ////////////////////////右2//////////////////////////

        ////////////////////////右文字//////////////////////////
        TextView rightTextView = toolbar.findViewById(R.id.right_text);
        // Any non-null rightText shows the view, an empty string included, at 16 sp.
        if (topBarData.getString("rightText") != null) {
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(topBarData.getString("rightText"));
            rightTextView.setTextSize(16);
            rightTextView.setTextColor(Color.parseColor((topBarData.getString("rightTextColor") != null && !topBarData.getString("rightTextColor").isEmpty()) ? topBarData.getString("rightTextColor") : "#000000"));
            rightTextView.setOnTouchListener((touchedView, event) -> onRightTextTouch(touchedView, event));
        } else {
            rightTextView.setVisibility(View.GONE);
        }
        ////////////////////////右文字//////////////////////////

        ////////////////////////右//////////////////////////
        TextView rightIconView = toolbar.findViewById(R.id.right_custom_icon);
        TextView badge = toolbar.findViewById(R.id.edu_icon_badge);
        View rightBg = toolbar.findViewById(R.id.right_bg);

        String rightIcon = topBarData.getString("rightIcon");

        if (rightIcon != null) {
            rightIconView.setVisibility(View.VISIBLE);
            // rightBg is shown here without a null check, so a rightIcon requires right_bg to be
            // in the layout.
            rightBg.setVisibility(View.VISIBLE);

            // 默认隐藏徽章
            if (badge != null) {
                // The badge starts hidden on every redraw; only the search case shows it.
                badge.setVisibility(View.GONE);
            }

            // ====== 主图标逻辑 + 搜索徽章逻辑 ======
            switch (rightIcon) {
                case "search":
                    // ========== 处理徽章显示（这块写在 search 里） ==========
                    if (badge != null) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setTextSize(12);

                        // Badge colour follows the night flag, using the same values
                        // applyLightTheme and applyDarkTheme give it.
                        int badgeColor = AppApplication.getInstance().nightMode
                                ? Color.parseColor("#E5E5E5")
                                : Color.parseColor("#373737");

                        badge.setTextColor(badgeColor);
                    }

                    // ========== 处理搜索图标 ==========
                    int searchIconRes = requireContext().getResources().getIdentifier(
                            "ic_search_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );

                    if (searchIconRes != 0) {
                        Drawable searchIconDrawable = ContextCompat.getDrawable(requireContext(), searchIconRes);

                        if (searchIconDrawable != null) {
                            int searchTintColor = Color.parseColor("#939393");
                            searchIconDrawable = searchIconDrawable.mutate();
                            DrawableCompat.setTint(searchIconDrawable, searchTintColor);

                            int iconSize = DensityUtil.dpToPx(13);
                            searchIconDrawable.setBounds(0, 0, iconSize, iconSize);

                            // The main icon places the search drawable left of its text, but
                            // places msg on the right.
                            rightIconView.setCompoundDrawables(searchIconDrawable, null, null, null);
                            rightIconView.setText("");
                        } else {
                            rightIconView.setText(R.string.font_search);
                        }
                    } else {
                        rightIconView.setText(R.string.font_search);
                    }

                    break;

                case "more":
                    rightIconView.setText(R.string.font_more);
                    break;

                case "forward":
                    rightIconView.setText(R.string.font_forward);
                    break;

                case "back":
                    rightIconView.setText(R.string.font_back);
                    break;

                case "msg":

                    // msg 主图标（自定义图标）
                    int iconRes = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );

                    if (iconRes != 0) {
                        Drawable iconDrawable = ContextCompat.getDrawable(requireContext(), iconRes);

                        if (iconDrawable != null) {
                            String leftColorStr = topBarData.getString("iconColor");
                            int leftTintColor = Color.parseColor(
                                    (leftColorStr == null || leftColorStr.isEmpty()) ? "#000000" : leftColorStr
                            );

                            DrawableCompat.setTint(iconDrawable, leftTintColor);

                            int iconSize = DensityUtil.dpToPx(20);
                            iconDrawable.setBounds(0, 0, iconSize, iconSize);

                            rightIconView.setCompoundDrawables(null, null, iconDrawable, null);

                            rightIconView.setText("");
                        } else {
                            rightIconView.setText(R.string.font_msg);
                        }
                    } else {
                        rightIconView.setText(R.string.font_msg);
                    }

                    break;
            }

            // ========== iconfont 重新设置 typeface ==========
            if (rightIconView.getText().length() > 0){
                String fontPath = "iconfont/iconfont.ttf";
                Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), fontPath);
                rightIconView.setTypeface(iconfont);
            }

            // Sets the right text size again alongside the icon; it is already 16 sp whenever
            // rightText is set.
            rightTextView.setTextSize(16);

            // The colour comes from iconColor alone. The override is honoured only by
            // applyLightTheme, applyDarkTheme and createTopRightMenu.
            rightIconView.setTextColor(Color.parseColor((topBarData.getString("iconColor") != null && !topBarData.getString("iconColor").isEmpty()) ? topBarData.getString("iconColor") : "#000000"));
            rightIconView.setOnTouchListener((touchedView, event) -> onRightIconTouch(touchedView, event));
            ToolbarSetter.clearRightMargin(rightIconView);

        } else {
            rightIconView.setVisibility(View.GONE);
            if (rightBg != null) {
                rightBg.setVisibility(View.GONE);
            }
            // Without a main icon, the right text gets 10 dp of left padding, and that padding
            // stays on the view for later redraws.
            rightTextView.setPadding(DensityUtil.dpToPx(10), 0, 0, 0);
        }

        // ========== 按钮背景 ==========
        boolean night = AppApplication.getInstance().nightMode;
        applyRoundedBackground(leftBg, night);
        applyRoundedBackground(toolbar.findViewById(R.id.right_bg), night);
    }

    /**
     * Gives a button background a 12 dp rounded rectangle, #232323 at night or #F7F7F7 by day. A
     * null view, as from a layout without that background, is skipped.
     */
    public final void applyRoundedBackground(View bg, boolean isDarkMode) {
        if (bg == null) return;

        // A new drawable is made per call, so the left and right backgrounds never share one
        // instance.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        float radiusPx = DensityUtil.dpToPx(12);
        gd.setCornerRadius(radiusPx);
        String bgColor;
        if (isDarkMode) {
            bgColor = "#232323";
        } else {
            bgColor = "#F7F7F7";
        }
        gd.setColor(Color.parseColor(bgColor));

        bg.setBackground(gd);
    }
    /**
     * Returns the existing web view, or creates an eHomeWebView once. The create flag does not
     * change the result. The cast requires that webView was built here, so getWebView must not be
     * the one that creates it first.
     */
    public eHomeWebView getOrCreateWebView(boolean create) {
        if (webView == null) {
            // The anonymous subclass reads topOffset on each call, so later changes reach the view
            // without rebuilding it.
            webView = new eHomeWebView(context) {
                @Override
                public int getTopOffset() {
                    return topOffset;
                }
            };
        }
        return (eHomeWebView) webView;
    }
    /**
     * Same lazy creation, but as a plain PTFWebView; it returns whichever view was created first.
     */
    @Override
    public PTFWebView getWebView() {
        if (this.webView == null) {
            this.webView = new PTFWebView(this.context) {
                @Override
                public int getTopOffset() {
                    return eHomeFragment.this.topOffset;
                }
            };
        }
        return this.webView;
    }

    /**
     * Animates the page from its current scroll offset back to 0 over 300 ms. When the X5
     * extension object is present, that object is scrolled; otherwise the plain view is. webView
     * must already exist. Example: starting from 1200 px, the animator feeds values falling to 0,
     * and each one is passed to scrollTo.
     */
    @Override
    public void scrollToTop() {
        if (this.webView.getX5WebViewExtension() != null) {
            ValueAnimator scrollAnimator = ValueAnimator.ofInt(this.webView.getX5WebViewExtension().getScrollY(), 0);
            scrollAnimator.setDuration(300L);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = ((Integer) animation.getAnimatedValue()).intValue();
                    eHomeFragment.this.webView.getX5WebViewExtension().scrollTo(0, animatedValue);
                }
            });
            scrollAnimator.start();
            return;
        }
        ValueAnimator scrollAnimator2 = ValueAnimator.ofInt(this.webView.getView().getScrollY(), 0);
        scrollAnimator2.setDuration(300L);
        scrollAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = ((Integer) animation.getAnimatedValue()).intValue();
                eHomeFragment.this.webView.getView().scrollTo(0, animatedValue);
            }
        });
        scrollAnimator2.start();
    }
    /**
     * Builds the web view once, only when webView is null and context is set. It binds the JS
     * bridge, applies the night background and scroll bar settings, tags the user agent, wraps the
     * view in a pull-to-refresh view inside container, and starts loading url. container, set in
     * onCreateView, and the arguments must both exist. super.initWebView runs on every call, even
     * when nothing is built.
     */
    @Override
    public void initWebView() {
        if (this.webView == null && this.context != null) {
            this.webView = getOrCreateWebView(true);
            if (this.jsBridge == null) {
                // jsBridge is bound only once, to this fragment and the new view.
                this.jsBridge = WebViewBinder.bind((eHomeWebView) this.webView, this);
            }
            if (AppApplication.getInstance().nightMode) {
                this.webView.setBackgroundColor(Color.parseColor("#191919"));
            }
            // With the X5 extension, the scroll bar follows scrollBarEnable both ways. On the
            // plain view it is only ever turned off, never on.
            if (this.webView.getX5WebViewExtension() != null) {
                this.webView.getX5WebViewExtension().setVerticalScrollBarEnabled(this.scrollBarEnable);
            } else if (!this.scrollBarEnable) {
                try {
                    this.webView.getView().setVerticalScrollBarEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (this.webView.getX5WebViewExtension() != null && this.scrollBarEnable) {
                this.webView.getX5WebViewExtension().setVerticalTrackDrawable(null);
            }
            WebSettings webSettings = this.webView.getSettings();
            // The suffix number packs two flags: 1 for following the system night setting, plus 2
            // for night mode. So 0 means neither, 1 follow only, 2 night only and 3 both. Example:
            // both on gives " __HB__NightMode-3".
            int roleNumber = AppApplication.getInstance().followSystemNight ? 1 : 0;
            if (AppApplication.getInstance().nightMode) {
                roleNumber += 2;
            }
            // Here the suffix is appended to whatever agent string already exists; onLoading
            // strips an old suffix first.
            webSettings.setUserAgentString(this.webView.getSettings().getUserAgentString() + " __HB__NightMode-" + roleNumber);
            webSettings.setJavaScriptEnabled(true);
            this.webView.setWebChromeClient(this.chromeClient);
            this.webView.setWebViewClient(this.webViewClient);
            // 4 is View.INVISIBLE: the view is hidden but still takes part in layout.
            this.webView.setVisibility(4);
            // The pull view wraps webView, so the pull view, not the web view, is what gets added
            // to container.
            this.pullRefreshView = new LzyPullRefreshView(this.context, this.webView, this.isPullToRefresh, this.isCustomRefreshBg);
            // isPullAble defaults to true when the argument is absent. getArguments() must not be
            // null here.
            setPullAble(getArguments().getBoolean("isPullAble", true));
            this.pullRefreshView.setPullToRefresh(this.isPullToRefresh);
            // -1 by -1 is MATCH_PARENT in both directions.
            LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(-1, -1);
            this.pullRefreshView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            this.container.addView(this.pullRefreshView, webViewLayoutParams);
            this.pullRefreshView.setOnRefreshListener(new LzyPullRefreshView.RefreshListener() {
                @Override
                public void onReset() {
                }

                // Marks a new pull as unfinished; the delayed completion in
                // runRefreshDelayCompleteOnUiThread checks this flag.
                @Override
                public void onReady() {
                    eHomeFragment.this.refreshEnd = false;
                }

                // Runs on its own thread. It waits 500 ms, then completes the refresh on the UI
                // thread if the activity is still attached.
                private void runRefreshDelayCompleteOnUiThread() {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Setting refreshEnd back to true makes the completion happen once per pull,
                    // even if several of these threads are waiting.
                    if (!eHomeFragment.this.refreshEnd) {
                        if (eHomeFragment.this.getActivity() != null) {
                            eHomeFragment.this.requireActivity().runOnUiThread(eHomeFragment.this.pullRefreshView::completeRefresh);
                        }
                        eHomeFragment.this.refreshEnd = true;
                    }
                }

                // Completion used after a plain reload. It waits 500 ms and completes without
                // checking refreshEnd, skipping only when the fragment has no activity.
                private void runCompleteRefreshOnUiThread() {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Activity activity = eHomeFragment.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(eHomeFragment.this.pullRefreshView::completeRefresh);
                    }
                }

                // Called when a pull triggers a refresh. It re-tags the user agent with the
                // current night flags, then either lets the page refresh itself through
                // beforeRefreshCallback or reloads the web view.
                @Override
                public void onLoading() {
                    // 初始化WebView
                    eHomeFragment.this.webView = getOrCreateWebView(true);
                    // 加 NightMode flag
                    WebSettings webSettings2 = eHomeFragment.this.webView.getSettings();
                    int roleNumber2 = AppApplication.getInstance().followSystemNight ? 1 : 0;
                    if (AppApplication.getInstance().nightMode) {
                        roleNumber2 += 2;
                    }
                    // Splitting on the marker drops any earlier suffix before the new one is
                    // added, so repeated refreshes keep a single tag. Example: with both flags on,
                    // "UA __HB__NightMode-1" becomes "UA" and then "UA __HB__NightMode-3".
                    webSettings2.setUserAgentString(eHomeFragment.this.webView.getSettings().getUserAgentString().split(" __HB__NightMode-")[0] + " __HB__NightMode-" + roleNumber2);
                    // 加载URL
                    JsCallback jsCallback = eHomeFragment.this.beforeRefreshCallback;
                    // If the page registered a beforeRefreshCallback, the page does its own
                    // refreshing. The spinner is closed after 500 ms only if refreshEnd is still
                    // false, which onReady set at the start of this pull.
                    if (jsCallback != null){
                        jsCallback.invoke();
                        new Thread(() -> runRefreshDelayCompleteOnUiThread()).start();
                    }else {
                        eHomeFragment.this.webView.reload();
                        // pageShowCallback is cleared on reload, as in onRetryClick.
                        eHomeFragment.this.pageShowCallback = null;
                        // 刷新结束
                        new Thread(() -> runCompleteRefreshOnUiThread()).start();
                    }
                }

                @Override
                public void onRelease() {
                }

                @Override
                public void onRefreshFinished() {
                }
            });
            // Long clicks go to onWebViewLongClick, which returns false.
            this.webView.setOnLongClickListener(v -> onWebViewLongClick(v));
            // Loads with an empty header map; url was set in onCreate.
            this.webView.loadUrl(this.url, new HashMap<>());
        }
        super.initWebView();
    }

    /**
     * Returning false leaves the long click unconsumed, so the web view's own long-press handling
     * still runs.
     */
    public static boolean onWebViewLongClick(View v) {
        return false;
    }
    /**
     * Reads the creation arguments. For a native page, the path is stored in params and url is
     * built as webRootUrl followed by the path, so a root ending in a slash plus the path
     * page/index gives the root followed by page/index. Otherwise the url argument is used
     * directly. Without arguments, none of these fields are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.isNative = getArguments().getBoolean("is_native", false);
            if (this.isNative) {
                this.nativePath = getArguments().getString("url");
                this.params.putString("url", this.nativePath);
                this.url = AppApplication.getInstance().webRootUrl + this.nativePath;
            } else {
                this.url = getArguments().getString("url");
                this.params.putString("url", this.url);
            }
            this.isPullToRefresh = getArguments().getBoolean("is_pull_to_refresh", false);
            this.isCustomRefreshBg = getArguments().getBoolean("is_customRefreshBgImg", false);
            this.scrollBarEnable = getArguments().getBoolean("scrollBarEnable", false);
            // Mirrors the refresh flags into params under different key names.
            this.params.putBoolean("scrollRefresh", this.isPullToRefresh);
            this.params.putBoolean("isCustomRefreshBgImg", this.isCustomRefreshBg);
        }
    }
    /**
     * Inflates the layout, stores the loading, placeholder, error and retry views, the toolbar and
     * the container, and returns the root view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @RequiresApi(api = 29)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        this.loadingView = rootView.findViewById(R.id.loading_view);
        this.placeholderView = rootView.findViewById(R.id.placeholder_page);
        this.errorView = rootView.findViewById(R.id.reload);
        this.retryButton = (ImageView) rootView.findViewById(R.id.reload_btn);
        this.retryButton.setOnClickListener(v -> onRetryClick(v));
        // A page loaded from a URL shows the loading view and starts a 2 s watchdog; a native page
        // hides both views at once.
        if (!this.isNative) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // After 2 s, if no error was flagged and loading is still showing with no
                        // placeholder, the retry view appears. context is cast to Activity to
                        // reach the UI thread.
                        Thread.sleep(2000L);
                        if (!eHomeFragment.this.hasErrorOccur) {
                            ((Activity) eHomeFragment.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (eHomeFragment.this.placeholderView.getVisibility() == View.GONE && eHomeFragment.this.loadingView.getVisibility() == View.VISIBLE) {
                                        eHomeFragment.this.errorView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            this.loadingView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
        }
        this.placeholderView.setVisibility(View.GONE);
        // toolbar must be assigned before refreshTopBar, which uses it. With no topBarData yet,
        // that call hides the toolbar and puts null under "topBar" in params.
        this.toolbar = rootView.findViewById(R.id.toolbar);
        // Every toolbar click feeds the double-tap check.
        this.toolbar.setOnClickListener(view -> onToolbarDoubleTap(view));
        this.toolbar.setVisibility(View.GONE);
        refreshTopBar();
        this.container = (FrameLayout) rootView.findViewById(R.id.container);
        // The container is emptied so initWebView can add the pull view as its only child.
        this.container.removeAllViews();
        if (AppApplication.getInstance().nightMode) {
            this.container.setBackgroundColor(Color.parseColor("#191919"));
        } else {
            this.container.setBackgroundColor(Color.parseColor("#F8F8F8"));
        }
        return rootView;
    }

    /**
     * EventBus handler on the main thread. It refreshes badges only, and only while the toolbar
     * exists, the fragment has a context and topBarData has content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopBarIconBadgeUpdate(BadgeUpdateEvent event) {
        if (getContext() != null && toolbar != null) {
            if (topBarData != null && !topBarData.isEmpty()) {
                TopBarBadges.updateAllBadges(getContext(), topBarData, toolbar);
            }
        }
    }

    /**
     * Redraws items and badges from topBarData only when every guard holds, so a call before the
     * view exists does nothing. It does not change toolbar visibility, background colour or night
     * colours.
     */
    public void refreshTopBarIfAdded() {
        if (topBarData != null && !topBarData.isEmpty() && toolbar != null && getContext() != null && isAdded()) {
            refreshTopBarItems();
            TopBarBadges.updateAllBadges(requireContext(), topBarData, toolbar);
        }
    }

    /**
     * Turns the main right icon into a drop-down menu button.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public void createTopRightMenu(ReadableHBMap params) {
        String menuIcon = params.getString("menuIcon");
        // Stored so that later theme calls and touch feedback keep this colour until setTopBarData
        // clears it.
        iconColorOverride = params.getString("iconColor");
        // actions must be non-null, and each element must be a ReadableHBMap, because the loop
        // casts it.
        BridgeArray actions = params.getArray("actions");
        menuCallbacks = new ArrayList<>();
        TextView rightIcon = toolbar.findViewById(R.id.right_custom_icon);
        toolbar.findViewById(R.id.right_text).setVisibility(View.GONE);
        rightIcon.setVisibility(View.VISIBLE);
        // Replaces the icon's earlier touch listener with the menu version.
        rightIcon.setOnTouchListener((testTextView, event) -> onMenuIconTouch(testTextView, event));
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        rightIcon.setTypeface(iconfont);
        // An empty or missing menuIcon falls back to a fixed iconfont glyph.
        rightIcon.setText((menuIcon == null || menuIcon.isEmpty()) ? "\uE66C" : menuIcon);
        rightIcon.setTextSize(16);
        if (AppApplication.getInstance().nightMode) {
            rightIcon.setTextColor(Color.parseColor("#D3D3D3"));
        } else {
            rightIcon.setTextColor(Color.parseColor((iconColorOverride != null && !iconColorOverride.isEmpty()) ? iconColorOverride : "#000000"));
        }
        // context must be an Activity for this cast.
        TopRightMenu topRightMenu = new TopRightMenu((Activity) context);
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        for (int i = 0; i < actions.size(); i += 1) {
            menuItems.add(new MenuItem(((ReadableHBMap) actions.get(i)).getString("icon"), ((ReadableHBMap) actions.get(i)).getString("text")));
            // Callbacks are stored in the same order as the menu items, so a clicked position maps
            // straight to its callback. An action without "callback" leaves a null entry there,
            // and tapping it does nothing.
            menuCallbacks.add(((ReadableHBMap) actions.get(i)).getCallback("callback"));
        }
        topRightMenu.addMenuList(menuItems);
        // Each click reapplies the same settings and shows the menu anchored to the icon, shifted
        // by the given x offset.
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topRightMenu
                    .setWidth(450)
                    .showIcon(true)
                    .dimBackground(false)
                    .needAnimationStyle(true)
                    .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                    .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(int position) {
                            // position matches menuCallbacks because both lists were filled in the
                            // same loop. The field is read at click time.
                            if (menuCallbacks.get(position) != null) {
                                menuCallbacks.get(position).invoke();
                            }
                        }
                    })
                    .showAsDropDown(rightIcon, -400, 0);
            }
        });
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Click helpers. The View-typed ones call invoke() with no arguments; the Object-typed ones
     * pass the clicked view to invoke(v).
     */
    public static void runClickCallback(JsCallback callback, View v) { callback.invoke(); }

    public static void runTextCallback(JsCallback callback, Object v) { callback.invoke(v); }

    public static void runRightTextCallback(JsCallback callback, Object v) { callback.invoke(v); }

    public static void runRightIconCallback(JsCallback callback, Object v) { callback.invoke(v); }

    public static void runRightIcon1Callback(JsCallback callback, Object v) { callback.invoke(v); }

    public static void runRightIcon2Callback(JsCallback callback, Object v) { callback.invoke(v); }

    /**
     * Runs callback and then callback2, in that order. bindTopBarActions passes onLeftIcon first
     * and onLeft second.
     */
    public static void runLeftCallbacks(JsCallback callback, JsCallback callback2, View v) { callback.invoke(); callback2.invoke(); }

    public static void runLeftCallback(JsCallback callback, View v) { callback.invoke(); }

    public static void runLeftTextCallback(JsCallback callback, Object v) { callback.invoke(v); }

    public static void runRightCallback(JsCallback callback, View v) { callback.invoke(); }

    /**
     * Stores new data without redrawing; refreshTopBarIfAdded or refreshTopBar draws it later.
     * Unlike setTopBarData, this keeps iconColorOverride.
     */
    public void setTopBarDataOnly(ReadableHBMap data) {
        this.topBarData = data;
    }

    /**
     * Retry sequence run on a background thread. It waits 1 s, reloads url on the UI thread, then
     * waits 2 s more and hands off to RefreshBarTask unless an error was flagged or the activity
     * is gone.
     */
    static class ReloadTask implements Runnable {
        private final eHomeFragment homeFragment;

        ReloadTask(eHomeFragment fragment) {
            homeFragment = fragment;
        }

        /**
         * Runs on the UI thread, posted from run, and uses the fragment's current webView and url.
         */
        private void loadHomeUrl() {
            homeFragment.webView.loadUrl(homeFragment.url, new HashMap());
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000L);

                // getActivity() is checked before posting because the fragment can be detached
                // during the sleep.
                if (homeFragment.getActivity() != null) {
                    homeFragment.getActivity().runOnUiThread(this::loadHomeUrl);
                }

                // The reload gets the first load's 2 s before it counts as stalled.
                Thread.sleep(2000L);
                if (!homeFragment.hasErrorOccur && homeFragment.getActivity() != null) {
                    homeFragment.getActivity().runOnUiThread(new RefreshBarTask(this));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * UI-thread check after a retry. It shows the retry view when the placeholder is hidden and
     * loading is still visible, the same test as the watchdog in onCreateView.
     */
    static class RefreshBarTask implements Runnable {
        private final ReloadTask reloadTask;

        RefreshBarTask(ReloadTask task) {
            reloadTask = task;
        }

        @Override
        public void run() {
            if (reloadTask.homeFragment.placeholderView.getVisibility() == View.GONE &&
                    reloadTask.homeFragment.loadingView.getVisibility() == View.VISIBLE) {
                reloadTask.homeFragment.errorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
