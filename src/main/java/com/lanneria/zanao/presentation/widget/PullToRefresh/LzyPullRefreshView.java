/*
 * Wraps a PTFWebView below a pull header and lets the user drag the content past its top or bottom
 * edge. onInterceptTouchEvent takes over a gesture only once the web view cannot scroll further in
 * the drag direction and the finger has moved past the touch slop; onTouchEvent then scrolls this
 * layout by the drag distance through handleMove. Lifting the finger enters DONE, which animates
 * back either to 0 or, after a downward pull past headerHeight with pullToRefresh on, to
 * -headerHeight and into REFRESHING; completeRefresh then animates back to 0 and resets. setup or
 * the constructor taking a web view must run before any touch, as they build the header and add
 * the web view.
 */
package com.lanneria.zanao.presentation.widget.PullToRefresh;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;

import unnamed.BitmapUtil;
import unnamed.DensityUtil;
import unnamed.ScreenUtils;

/**
 * 下拉刷新
 *
 */
@SuppressLint("ViewConstructor")
public class LzyPullRefreshView extends LinearLayout {
    // control variables
    public boolean swipeFirstKey = false;
    public boolean pullable = true;

    /**
     * Current step of the refresh cycle: 1 is the idle state handled by resetHeader, the others
     * are the constants below.
     */
    public int state = 1;

    private final static int RELEASE_To_REFRESH = 2;
    private final static int PULL_To_REFRESH = 3;
    private final static int REFRESHING = 4;
    private final static int DONE = 5;

    public boolean dragging = false;

    /**
     * Used only when pullToRefresh is off, to scale the drag distance in handleMove.
     */
    private static final int RATIO = 5000;
    /**
     * Pull distance in pixels past which lifting the finger starts a refresh; initView replaces
     * this default with 64dp, or 128dp when a background image is shown.
     */
    public int headerHeight = 100;

    // UI elements
    public Context context;
    public ImageView arrowImage;
    public ImageView headerImage;
    public AnimationDrawable loadingAnimation;
    public ValueAnimator scrollAnimator;
    public RefreshListener refreshListener;
    /**
     * startY is where the current pull began and lastY the latest finger position; handleMove
     * scrolls by their difference.
     */
    public int lastY, startY, touchSlop;
    public PTFWebView webView;
    /**
     * False while the return animation runs and while loading; then every event is intercepted and
     * onTouchEvent declines it, so the web view gets no touches.
     */
    public boolean scrollEnabled = true;
    public boolean pullToRefresh;
    public boolean hasBackground;

    public LzyPullRefreshView(Context context) {
        super(context);
    }

    public LzyPullRefreshView(Context context, PTFWebView webView, boolean needPullToRefresh, boolean hasBackground) {
        super(context, null, 0);
        this.webView = webView;
        this.context = context;
        this.pullToRefresh = needPullToRefresh;
        this.hasBackground = hasBackground;
        initView();
    }

    public LzyPullRefreshView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public LzyPullRefreshView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(Context context, PTFWebView webView, boolean needPullToRefresh, boolean hasBackground) {
        this.webView = webView;
        this.context = context;
        this.pullToRefresh = needPullToRefresh;
        this.hasBackground = hasBackground;
        initView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True when the web view is at its top and cannot scroll further up.
     */
    public final boolean canPullDown() {
        return !webView.canScrollVertically(-1);
    }

    public PTFWebView getWebView() {
        return webView;
    }

    public final boolean canPullUp() {
        return !webView.canScrollVertically(1);
    }

    public interface RefreshListener {
        void onRefreshFinished();

        void onRelease();

        void onLoading();

        void onReset();

        void onReady();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void resetHeader() {
        if (refreshListener != null) {
            refreshListener.onReset();
        }

        scrollEnabled = true;
        dragging = false;
        if (pullToRefresh) {
            arrowImage.setVisibility(INVISIBLE);
        }

        if (loadingAnimation != null) loadingAnimation.stop();
        if (pullToRefresh) {
            Resources res = context.getResources();
            Drawable headerIcon = AppApplication.getInstance().nightMode
                    ? res.getDrawable(R.drawable.ic_arrow_night)
                    : res.getDrawable(R.drawable.ic_arrow_bright);
            arrowImage.setImageDrawable(headerIcon);

            // Cleared so the next startLoading builds and starts a fresh loading animation.
            loadingAnimation = null;
        }
    }

    @SuppressLint({"ResourceAsColor", "InflateParams", "UseCompatLoadingForDrawables"})
    public final void initView() {
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        View header = LayoutInflater.from(context).inflate(R.layout.custom_pull_to_refresh, null);
        arrowImage = header.findViewById(R.id.lzy_pull_head_arrow_image);
        arrowImage.setVisibility(INVISIBLE);
        headerImage = header.findViewById(R.id.lzy_pull_header_image);
        if (AppApplication.getInstance().nightMode) {
            headerImage.setAlpha(0.5f);
            Drawable headerIcon = this.context.getResources().getDrawable(R.drawable.ic_arrow_night);
            arrowImage.setImageDrawable(headerIcon);
        }
        // A background image is shown only when a path is configured and this instance asked for
        // one; the casts to Activity below mean the view must be built with an Activity context in
        // that case.
        if (!AppApplication.getInstance().refreshBgPath.isEmpty() && hasBackground) {
            Bitmap b = BitmapUtil.loadBitmap(AppApplication.getInstance().refreshBgPath);
            if (b != null) {
                // The bitmap is scaled to the screen width keeping its aspect ratio, e.g. a
                // 1080x540 image on a 1440-pixel screen gets a height of 540*1440/1080 = 720.
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                        ScreenUtils.getScreenWidth((Activity) this.getContext()),
                        b.getHeight() * ScreenUtils.getScreenWidth((Activity) this.getContext()) /
                                b.getWidth());
                imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                headerImage.setLayoutParams(imageParams);
                headerImage.setImageBitmap(b);
                headerHeight = DensityUtil.dpToPx(128.0F);
                arrowImage.setTranslationY(-headerHeight / 4);
            } else {
                headerHeight = DensityUtil.dpToPx(64.0F);
            }
        } else {
            headerHeight = DensityUtil.dpToPx(64.0F);
        }

        // The header is 500dp tall and the negative top padding set below hides it above the
        // visible area, so scrolling to a negative y reveals its bottom part.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(500.0F)));

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Removing first keeps the web view from being added twice when it is already a child of
        // this layout.
        removeView(webView);
        addView(webView, lp);
        setPadding(0, -DensityUtil.dpToPx(500.0F), 0, DensityUtil.dpToPx(0.0F));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setState(1);
    }

    /**
     * Runs the entry action of the new state before storing it, so finishRefresh still sees the
     * previous state and can tell whether the pull passed the threshold.
     */
    private void setState(int state) {
        switch (state) {
            case RELEASE_To_REFRESH:
                onReleaseRefresh();
                break;
            case REFRESHING:
                startLoading();
                break;
            case DONE:
                finishRefresh();
                break;
            case PULL_To_REFRESH:
                showReadyState();
                break;
            case 1: // NONE
                resetHeader();
        }
        this.state = state;
    }

    public final void onReleaseRefresh() {
        if (this.refreshListener != null) this.refreshListener.onRelease();
        this.dragging = true;
    }

    public final void finishRefresh() {
        if (this.refreshListener != null) this.refreshListener.onRefreshFinished();
        this.dragging = false;

        this.scrollEnabled = false;
        // PULL_To_REFRESH here means the finger was lifted after a downward pull past
        // headerHeight: the header stays open and reaching -headerHeight triggers REFRESHING; any
        // other state scrolls back to 0 and resets.
        if (state == PULL_To_REFRESH) {
            animateTo(getScrollY(), -this.headerHeight);
        } else {
            animateTo(getScrollY(), 0);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void showReadyState() {
        if (this.refreshListener != null) this.refreshListener.onReady();

        if (pullToRefresh) arrowImage.setVisibility(VISIBLE);
    }


    public final void startLoading() {
        if (this.refreshListener != null) this.refreshListener.onLoading();

        // Guarded so repeated REFRESHING entries do not restart the animation; resetHeader clears
        // it again. The drawable must be an animation list for the cast to succeed.
        if (this.loadingAnimation == null) {
            Resources res = context.getResources();
            Drawable loadingDrawable = AppApplication.getInstance().nightMode
                    ? res.getDrawable(R.drawable.popreply_loading_night)
                    : res.getDrawable(R.drawable.popreply_loading_bright);
            arrowImage.setImageDrawable(loadingDrawable);
            loadingAnimation = (AnimationDrawable) arrowImage.getDrawable();
            if (loadingAnimation != null) loadingAnimation.start();
        }
        this.scrollEnabled = false;
    }


    /**
     * Called on each animation frame; only the frame that lands exactly on the target changes
     * state, into REFRESHING for a nonzero target or idle for 0.
     */
    private void animateScroll(final int endValue, ValueAnimator animation) {
        scrollTo(0, (Integer) animation.getAnimatedValue());
        if (getScrollY() == endValue) {
            if (endValue != 0) {
                setState(REFRESHING);
            } else {
                setState(1);
            }
        }
    }

    public final void animateTo(int from, final int to) {
        // Stopping the previous animator keeps its update listener from firing a state change for
        // a target that is no longer wanted.
        if (this.scrollAnimator != null && this.scrollAnimator.isRunning()) {
            this.scrollAnimator.cancel();

            if (this.scrollAnimator.isRunning()) this.scrollAnimator.end();
            this.scrollAnimator = null;
        }

        this.scrollAnimator = ValueAnimator.ofInt(from, to);
        this.scrollAnimator.addUpdateListener(animation -> animateScroll(to, animation));
        this.scrollAnimator.setDuration(300);
        this.scrollAnimator.start();
    }

    public final void handleMove() {
        // Positive when the finger moved up from startY (a pull at the bottom), negative when it
        // moved down (a pull at the top).
        int offset = startY - lastY;
        // Since < binds tighter than ^, this snaps back to 0 when the drag direction does not
        // match the edge the web view is at: at the top only negative offsets scroll, otherwise
        // only non-negative ones.
        if (canPullDown() ^ offset < 0) {
            scrollTo(0, 0);
        } else {
            // onTouchEvent sets RELEASE_To_REFRESH just before each call, so every downward move
            // past headerHeight re-enters PULL_To_REFRESH and a move back below it stays in
            // RELEASE_To_REFRESH.
            if (Math.abs(offset) > headerHeight && state == RELEASE_To_REFRESH && (offset < 0) && pullToRefresh)
                setState(PULL_To_REFRESH);

            if (pullToRefresh) {
                scrollTo(0, offset);
            } else {
                // Scales the distance by (RATIO + offset) / RATIO: an offset of -1000 scrolls to
                // -800, one of 1000 to 1200.
                scrollTo(0, offset * (RATIO + offset) / RATIO);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (!scrollEnabled) return true;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragging = false;
            return false;
        }
        if (dragging && action == MotionEvent.ACTION_MOVE) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts at either edge resets the header and records its start
                // point.
                if (canPullDown() || canPullUp()) {
                    setState(1);
                    startY = (int) event.getY();
                    lastY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pullable) return false;
                if (swipeFirstKey) return false;
                if (!canPullDown() && !canPullUp()) {
                    // The web view still scrolls, so a pull starts where it reaches an edge.
                    startY = lastY = (int) event.getY();
                }
                // Sign opposite to handleMove: positive means the finger moved down.
                int offset = (int) (event.getY() - lastY);
                if (Math.abs(offset) > touchSlop) {
                    // Dragging begins only when the movement exceeds touchSlop and heads away from
                    // the edge the web view is at: down at the top, up at the bottom.
                    if (offset > 1 && canPullDown()) {
                        lastY = (int) event.getY();
                        dragging = true;
                    }
                }
                if (Math.abs(offset) > touchSlop) {
                    if (offset < 1 && canPullUp()) {
                        lastY = (int) event.getY();
                        dragging = true;
                    }
                }
                break;
        }
        return this.dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (!scrollEnabled) return false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (canPullDown() || canPullUp()) {
                    setState(1);
                    startY = (int) event.getY();
                    lastY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    lastY = (int) event.getY();
                    // Every move re-enters RELEASE_To_REFRESH, which calls onRelease again, before
                    // handleMove may move on to PULL_To_REFRESH.
                    setState(RELEASE_To_REFRESH);
                    handleMove();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                // Lifting the finger passes through DONE, which picks the return target from the
                // state left by the last move.
                setState(DONE);
                break;
        }
        return true;
    }

    /**
     * Matches the night-mode look that initView applies: half-transparent header image and night
     * arrow, or the bright ones.
     */
    public void setNight(Boolean selected) {
        if (selected) {
            headerImage.setAlpha(0.5f);
            Drawable headerIcon = context.getResources().getDrawable(R.drawable.ic_arrow_night);
            arrowImage.setImageDrawable(headerIcon);
        } else {
            headerImage.setAlpha(1.0f);
            Drawable headerIcon = context.getResources().getDrawable(R.drawable.ic_arrow_bright);
            arrowImage.setImageDrawable(headerIcon);
        }
    }

    /**
     * Ends a refresh: with state REFRESHING, DONE animates back to 0, which resets the header and
     * re-enables touches.
     */
    public void completeRefresh() {
        setState(DONE);
    }

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setPullAble(Boolean pullable) {
        this.pullable = pullable;
    }

    public void setSwipeFirstKey(boolean swiping) {
        this.swipeFirstKey = swiping;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
        if (pullToRefresh)
            findViewById(R.id.lzy_pull_head_arrow_image).setVisibility(VISIBLE);
        else
            findViewById(R.id.lzy_pull_head_arrow_image).setVisibility(GONE);

    }
}
