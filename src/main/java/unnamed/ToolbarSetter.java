/*
 * Applies a key/value toolbar configuration to a Toolbar with a title, a left icon, a right text
 * and three right icons, then wires touch colour feedback and click callbacks onto those views.
 * setupToolbar reads colours, labels and icon names from a ReadableHBMap and draws each icon from
 * a named drawable resource or as a glyph in the asset icon font. bindToolbarClicks later reads
 * JsCallback entries from the static currentConfig, so setCurrentConfig must run first. Every
 * click bound through setThrottledClick passes through one shared 2-second throttle. A static
 * url-keyed configMap is filled by putConfig and read by getConfig, and each setupToolbar call
 * with a non-null config ends by dropping that whole map.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Inject the topbar with config
 */
public class ToolbarSetter {

    /**
     * Url-keyed store, created lazily by putConfig and set back to null at the end of each
     * setupToolbar call that gets a config, so a stored config can only be read back between
     * putConfig and the next such setup.
     */
    public static Map<String, ReadableHBMap> configMap;
    /**
     * Source of the click callbacks read by bindToolbarClicks. It is assigned only through
     * setCurrentConfig and is null until then; bindToolbarClicks dereferences it without a check.
     */
    public static ReadableHBMap currentConfig;

    /**
     * Inject the topbar with config
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    public static void setupToolbar(Context context, ReadableHBMap config, Toolbar topBar) {
        // A null config returns before anything is touched, so the toolbar's visibility, its views
        // and configMap all stay as they were.
        if (config == null) {
            return;
        }

        topBar.setVisibility(View.VISIBLE);
        // The background falls back to #F8F8F8 when the key is missing or empty. Every other value
        // goes straight to Color.parseColor, which throws IllegalArgumentException for a string it
        // cannot parse; the same holds for every colour key read in this class.
        topBar.setBackgroundColor(Color.parseColor(config.getString("backgroundColor") != null && !config.getString("backgroundColor").isEmpty() ? config.getString("backgroundColor") : "#F8F8F8"));

        TextView title = topBar.findViewById(R.id.toolBarTitle);
        // A missing title reaches TextView.setText as null, which shows an empty title rather than
        // keeping the old one.
        title.setText(config.getString("title"));
        // The single-argument setTextSize is in sp, so the title, right text and icons all render
        // at 16sp.
        title.setTextSize(16);
        title.setTextColor(Color.parseColor(config.getString("titleColor") != null && !config.getString("titleColor").isEmpty() ? config.getString("titleColor") : "#000000"));


        // Each slot below is looked up by id on every call, and each is either shown and fully
        // restyled or hidden. Values set by an earlier call remain wherever a branch does not
        // overwrite them.
        TextView leftIcon = topBar.findViewById(R.id.topBarLeftIcon);


        // A null "leftIcon" hides the view; a later config with one shows it again.
        if (config.getString("leftIcon") != null) {
            leftIcon.setVisibility(View.VISIBLE);
            // A non-empty leftIconDrawable takes precedence over the leftIcon keyword. In that
            // case the keyword only decides that the view is visible, and its value is never read.
            final String drawableName = config.getString("leftIconDrawable");
            final boolean isUseDrawable = drawableName != null && !drawableName.isEmpty();
            
            if (isUseDrawable) {
                final Context ctx = context;
                final TextView leftIconView = leftIcon;
                final ReadableHBMap leftConfig = config;

                // getIdentifier returns 0 when the package has no drawable with that name. In that
                // case, or when loading yields null, nothing on the view changes and it keeps its
                // earlier text, drawable and typeface.
                int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                if (drawableId != 0) {
                    Drawable drawable = ContextCompat.getDrawable(ctx, drawableId);
                    if (drawable != null) {
                        String iconColorStr = leftConfig.getString("iconColor");
                        int color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other places that load the same resource.
                        DrawableCompat.setTint(drawable.mutate(), color);
                        
                        // 设置左上角图标大小为 20dp x 20dp
                        int iconSize = DensityUtil.dpToPx(20);
                        // setCompoundDrawables uses the bounds already on the drawable, unlike the
                        // WithIntrinsicBounds variant, so the bounds must be set first. The icon
                        // is forced to a 20dp square whatever its intrinsic size.
                        drawable.setBounds(0, 0, iconSize, iconSize);
                        leftIconView.setCompoundDrawables(drawable, null, null, null);
                        // Clearing the text leaves only the drawable visible; otherwise a glyph
                        // from an earlier keyword config would still show beside it.
                        leftIconView.setText("");
                        // 方法 1: 使用 MarginLayoutParams 直接设置 leftMargin 为 0
                        clearLeftMargin(leftIconView);
                    }
                }
            } else {
                // The keyword is known to be non-null here, so the switch cannot throw on it. A
                // keyword that matches no case leaves the text unchanged, but the typeface,
                // margin, size and colour below are still applied.
                switch (config.getString("leftIcon")) {
                    case "back":
                        leftIcon.setText(R.string.ic_chevron_left);
                        break;
                    case "more":
                        leftIcon.setText(R.string.ic_ellipsis_v);
                        break;
                    case "msg":
                        final Context ctx = context;
                        final TextView leftIconView = leftIcon;
                        final ReadableHBMap leftConfig = config;


                        // "msg" first tries the ic_msg_custom drawable. On success the break
                        // leaves the switch at once, skipping the glyph fallback. On failure a
                        // warning is logged and execution drops to the ic_comment glyph.
                        int drawableId = ctx.getResources().getIdentifier("ic_msg_custom", "drawable", ctx.getPackageName());
                        if (drawableId != 0) {
                            Drawable drawable = ContextCompat.getDrawable(ctx, drawableId);
                            if (drawable != null) {
                                int color;
                                // In night mode the tint is forced to #D3D3D3 and iconColor is
                                // ignored. This is the same colour applyDarkTheme and the touch
                                // handlers use, so the icon matches the rest of a dark toolbar.
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColor = leftConfig.getString("iconColor");
                                    color = Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000");
                                }
                                // 确保 drawable 是 mutable 的，以便设置颜色
                                drawable = drawable.mutate();
                                DrawableCompat.setTint(drawable.mutate(), color);

                                // 设置左上角图标大小为 20dp x 20dp
                                int iconSize = DensityUtil.dpToPx(20);
                                drawable.setBounds(0, 0, iconSize, iconSize);
                                leftIconView.setCompoundDrawables(drawable, null, null, null);
                                leftIconView.setText("");
                                // 方法 1: 使用 MarginLayoutParams 直接设置 leftMargin 为 0
                                clearLeftMargin(leftIconView);
                                // This break exits the whole switch, so the iconfont fallback
                                // below it runs only when the drawable could not be loaded.
                                break;
                            } else {
                                Log.w("ToolBarSetter", "msg icon - drawable is null, using iconfont");
                            }
                        } else {
                            Log.w("ToolBarSetter", "msg icon - drawableId is 0, using iconfont");
                        }
                        // 如果 ic_msg_custom 不存在，回退到 iconfont
                        leftIcon.setText(R.string.ic_comment);
                        break;
                    case "forward":
                        leftIcon.setText(R.string.ic_arrow_right);
                        break;
                    case "search":
                        final Context searchCtx = context;
                        final TextView searchLeftIconView = leftIcon;
                        final ReadableHBMap searchLeftConfig = config;

                        // 先尝试加载自定义的 ic_search_custom drawable
                        int searchDrawableId = searchCtx.getResources().getIdentifier("ic_search_custom", "drawable", searchCtx.getPackageName());
                        if (searchDrawableId != 0) {
                            Drawable searchDrawable = ContextCompat.getDrawable(searchCtx, searchDrawableId);
                            if (searchDrawable != null) {
                                // 夜间模式时强制使用 #D3D3D3
                                int color;
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColorStr = searchLeftConfig.getString("iconColor");
                                    color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                                }

                                // 确保 drawable 是 mutable 的，以便设置颜色
                                searchDrawable = searchDrawable.mutate();
                                DrawableCompat.setTint(searchDrawable.mutate(), color);

                                // 设置左上角图标大小为 20dp x 20dp
                                int iconSize = DensityUtil.dpToPx(20);
                                searchDrawable.setBounds(0, 0, iconSize, iconSize);
                                searchLeftIconView.setCompoundDrawables(searchDrawable, null, null, null);
                                searchLeftIconView.setText("");
                                clearLeftMargin(searchLeftIconView);
                                break;
                            }
                        }
                        // 如果 ic_search_custom 不存在，回退到 iconfont
                        leftIcon.setText(R.string.ic_search);
                        break;
                }

                // The icon font is applied after the switch for every keyword, including when a
                // msg or search drawable was installed; the text is empty then, so only later
                // glyph text would use it.
                leftIcon.setTypeface(Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf"));

                // 方法 1: 使用 MarginLayoutParams 直接设置 leftMargin 为 0
                clearLeftMargin(leftIcon);
            }

            // Size and colour apply to the view's text. In the named-drawable path the drawable
            // has already been tinted with iconColor, so the text colour is skipped there.
            leftIcon.setTextSize(16);
            if (!isUseDrawable) {
                leftIcon.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }


            // The touch handler captures this call's config, so pressed and restored colours
            // follow the latest applied config. Setting a new listener replaces the one from any
            // earlier call.
            leftIcon.setOnTouchListener((v, event) -> onLeftIconTouch(leftIcon, config, v, event));
        } else {
            leftIcon.setVisibility(View.GONE);
        }

        TextView rightText = (TextView) topBar.findViewById(R.id.topBarRightText);
        // The right text is never hidden. A missing rightText key only empties it, so the view
        // keeps its place in the layout.
        rightText.setText(config.getString("rightText"));
        rightText.setTextSize(16);
        rightText.setTextColor(Color.parseColor(config.getString("rightTextColor") != null && !config.getString("rightTextColor").isEmpty() ? config.getString("rightTextColor") : "#000000"));

        // This listener only changes colours; the actual click action is bound separately by
        // bindToolbarClicks.
        rightText.setOnTouchListener((v, event) -> onRightTextTouch(rightText, config, v, event));

        TextView rightIcon = topBar.findViewById(R.id.topBarRightIcon);
        // The right icon follows the same keyword or named-drawable scheme as the left icon, but
        // it places the drawable in the right compound slot and clears the right margin instead of
        // the left.
        if (config.getString("rightIcon") != null) {
            // Like the left icon, each right icon is set VISIBLE here, so a later config can
            // show one again after it was hidden.
            rightIcon.setVisibility(View.VISIBLE);
            final TextView rightIconView = rightIcon;
            final ReadableHBMap rightIconConfig = config;

            final String rightIconDrawableName = config.getString("rightIconDrawable");
            final boolean isRightIconUseDrawable = rightIconDrawableName != null && !rightIconDrawableName.isEmpty();

            if (isRightIconUseDrawable) {
                int drawableId = context.getResources().getIdentifier(rightIconDrawableName, "drawable", context.getPackageName());
                if (drawableId != 0) {
                    Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                    if (drawable != null) {
                        String iconColorStr = rightIconConfig.getString("iconColor");
                        int color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                        DrawableCompat.setTint(drawable.mutate(), color);
                        // Unlike the left icon, a named right drawable keeps its intrinsic size
                        // instead of being scaled to 20dp.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        rightIconView.setCompoundDrawables(null, null, drawable, null);
                        rightIconView.setText("");
                        clearRightMargin(rightIconView);
                    }
                }
            } else {
                switch (config.getString("rightIcon")) {
                    case "back":
                        rightIcon.setText(R.string.ic_chevron_left);
                        break;
                    case "more":
                        rightIcon.setText(R.string.ic_ellipsis_v);
                        break;
                    case "msg":
                        // On success the break skips the fallback. If the resource id is 0 or
                        // loading returns null, the ic_comment glyph is set instead, with no log.
                        int drawableId = context.getResources().getIdentifier("ic_msg_custom", "drawable", context.getPackageName());
                        if (drawableId != 0) {
                            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                            if (drawable != null) {
                                int color;
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColor = rightIconConfig.getString("iconColor");
                                    color = Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000");
                                }
                                DrawableCompat.setTint(drawable.mutate(), color);
                                int iconSize = DensityUtil.dpToPx(20);
                                drawable.setBounds(0, 0, iconSize, iconSize);
                                rightIconView.setCompoundDrawables(null, null, drawable, null);
                                rightIconView.setText("");
                                clearRightMargin(rightIconView);
                                break;
                            } else {
                                // Drawable not found: fallback to iconfont
                                rightIcon.setText(R.string.ic_comment);
                            }
                        } else {
                            // Resource not found: fallback to iconfont
                            rightIcon.setText(R.string.ic_comment);
                        }
                        break;
                    case "forward":
                        rightIcon.setText(R.string.ic_arrow_right);
                        break;
                    case "search":
                        int searchDrawableId = context.getResources().getIdentifier("ic_search_custom", "drawable", context.getPackageName());
                        if (searchDrawableId != 0) {
                            Drawable searchDrawable = ContextCompat.getDrawable(context, searchDrawableId);
                            if (searchDrawable != null) {
                                int color;
                                // Night mode overrides iconColor for the built-in search drawable
                                // here, as it does for the left icon.
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColorStr = rightIconConfig.getString("iconColor");
                                    color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                                }
                                DrawableCompat.setTint(searchDrawable.mutate(), color);
                                int iconSize = DensityUtil.dpToPx(20);
                                searchDrawable.setBounds(0, 0, iconSize, iconSize);
                                rightIconView.setCompoundDrawables(null, null, searchDrawable, null);
                                rightIconView.setText("");
                                clearRightMargin(rightIconView);
                                break;
                            } else {
                                // Drawable not found: fallback to iconfont
                                rightIcon.setText(R.string.ic_search);
                            }
                        } else {
                            // Resource not found: fallback to iconfont
                            rightIcon.setText(R.string.ic_search);
                        }
                        break;
                }

                rightIcon.setTypeface(Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf"));
                // The right margin is cleared again after the switch, so the keyword path always
                // ends with a zero right margin, even when a drawable branch already cleared it.
                clearRightMargin(rightIconView);
            }

            rightIcon.setTextSize(16);
            if (!isRightIconUseDrawable) {
                rightIcon.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }


            rightIcon.setOnTouchListener((v, event) -> onRightIconTouch(rightIconView, rightIconConfig, v, event));
        } else {
            rightIcon.setVisibility(View.GONE);
            // Hiding this icon gives the right text a 10dp left padding and zero padding on the
            // other sides. The same assignment repeats for rightIcon_1 and rightIcon_2, so it
            // happens when any of the three is absent. When all three are present the padding is
            // left as it was.
            rightText.setPadding(DensityUtil.dpToPx(10), 0, 0, 0);
        }

        TextView rightIcon_1 = topBar.findViewById(R.id.topBarRightIcon_1);
        // rightIcon_1 reads its own keyword and a rightIcon_1Drawable name but shares the
        // iconColor, iconHoverColor and icon-font settings with the other icons.
        if (config.getString("rightIcon_1") != null) {
            rightIcon_1.setVisibility(View.VISIBLE);
            final TextView rightIcon1View = rightIcon_1;
            final ReadableHBMap rightIcon1Config = config;

            final String rightIcon1DrawableName = config.getString("rightIcon_1Drawable");
            final boolean isRightIcon1UseDrawable = rightIcon1DrawableName != null && !rightIcon1DrawableName.isEmpty();

            if (isRightIcon1UseDrawable) {
                int drawableId = context.getResources().getIdentifier(rightIcon1DrawableName, "drawable", context.getPackageName());
                if (drawableId != 0) {
                    Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                    if (drawable != null) {
                        String iconColorStr = rightIcon1Config.getString("iconColor");
                        int color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                        DrawableCompat.setTint(drawable.mutate(), color);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        rightIcon1View.setCompoundDrawables(null, null, drawable, null);
                        rightIcon1View.setText("");
                        clearRightMargin(rightIcon1View);
                    }
                }
            } else {
                switch (config.getString("rightIcon_1")) {
                    case "back":
                        rightIcon_1.setText(R.string.ic_chevron_left);
                        break;
                    case "more":
                        rightIcon_1.setText(R.string.ic_ellipsis_v);
                        break;
                    case "msg":
                        int drawableId = context.getResources().getIdentifier("ic_msg_custom", "drawable", context.getPackageName());
                        if (drawableId != 0) {
                            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                            // For rightIcon_1, the msg drawable takes iconColor even in night mode
                            // and keeps its intrinsic size, whereas its search drawable uses the
                            // night-mode colour and the 20dp size.
                            if (drawable != null) {
                                String iconColor = rightIcon1Config.getString("iconColor");
                                int color = Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000");
                                DrawableCompat.setTint(drawable.mutate(), color);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                rightIcon1View.setCompoundDrawables(null, null, drawable, null);
                                rightIcon1View.setText("");
                                clearRightMargin(rightIcon1View);
                                break;
                            } else {
                                // Drawable not found: fallback to iconfont
                                rightIcon_1.setText(R.string.ic_comment);
                            }
                        } else {
                            // Resource not found: fallback to iconfont
                            rightIcon_1.setText(R.string.ic_comment);
                        }
                        break;
                    case "forward":
                        rightIcon_1.setText(R.string.ic_arrow_right);
                        break;
                    case "search":
                        int searchDrawableId = context.getResources().getIdentifier("ic_search_custom", "drawable", context.getPackageName());
                        if (searchDrawableId != 0) {
                            Drawable searchDrawable = ContextCompat.getDrawable(context, searchDrawableId);
                            if (searchDrawable != null) {
                                int color;
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColorStr = rightIcon1Config.getString("iconColor");
                                    color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                                }
                                DrawableCompat.setTint(searchDrawable.mutate(), color);
                                int iconSize = DensityUtil.dpToPx(20);
                                searchDrawable.setBounds(0, 0, iconSize, iconSize);
                                rightIcon1View.setCompoundDrawables(null, null, searchDrawable, null);
                                rightIcon1View.setText("");
                                clearRightMargin(rightIcon1View);
                                break;
                            } else {
                                // Drawable not found: fallback to iconfont
                                rightIcon_1.setText(R.string.ic_search);
                            }
                        } else {
                            // Resource not found: fallback to iconfont
                            rightIcon_1.setText(R.string.ic_search);
                        }
                        break;
                }

                rightIcon_1.setTypeface(Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf"));
                clearRightMargin(rightIcon1View);
            }

            rightIcon_1.setTextSize(16);
            if (!isRightIcon1UseDrawable) {
                rightIcon_1.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }


            rightIcon_1.setOnTouchListener((v, event) -> onRightIcon1Touch(rightIcon1View, rightIcon1Config, v, event));
        } else {
            rightIcon_1.setVisibility(View.GONE);
            // The padding set here is the same as in the rightIcon branch, so a second absent icon
            // changes nothing further.
            rightText.setPadding(DensityUtil.dpToPx(10), 0, 0, 0);
        }

        TextView rightIcon_2 = topBar.findViewById(R.id.topBarRightIcon_2);
        // rightIcon_2 mirrors rightIcon_1 step for step, using the rightIcon_2 and
        // rightIcon_2Drawable keys.
        if (config.getString("rightIcon_2") != null) {
            rightIcon_2.setVisibility(View.VISIBLE);
            final TextView rightIcon2View = rightIcon_2;
            final ReadableHBMap rightIcon2Config = config;

            final String rightIcon2DrawableName = config.getString("rightIcon_2Drawable");
            final boolean isRightIcon2UseDrawable = rightIcon2DrawableName != null && !rightIcon2DrawableName.isEmpty();

            if (isRightIcon2UseDrawable) {
                int drawableId = context.getResources().getIdentifier(rightIcon2DrawableName, "drawable", context.getPackageName());
                if (drawableId != 0) {
                    Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                    if (drawable != null) {
                        String iconColorStr = rightIcon2Config.getString("iconColor");
                        int color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                        DrawableCompat.setTint(drawable.mutate(), color);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        rightIcon2View.setCompoundDrawables(null, null, drawable, null);
                        rightIcon2View.setText("");
                        clearRightMargin(rightIcon2View);
                    }
                }
            } else {
                switch (config.getString("rightIcon_2")) {
                    case "back":
                        rightIcon_2.setText(R.string.ic_chevron_left);
                        break;
                    case "more":
                        rightIcon_2.setText(R.string.ic_ellipsis_v);
                        break;
                    case "msg":
                        int drawableId = context.getResources().getIdentifier("ic_msg_custom", "drawable", context.getPackageName());
                        if (drawableId != 0) {
                            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                            if (drawable != null) {
                                // As with rightIcon_1, the msg drawable here has no night-mode
                                // override and keeps its intrinsic bounds.
                                String iconColor = rightIcon2Config.getString("iconColor");
                                int color = Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000");
                                DrawableCompat.setTint(drawable.mutate(), color);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                rightIcon2View.setCompoundDrawables(null, null, drawable, null);
                                rightIcon2View.setText("");
                                clearRightMargin(rightIcon2View);
                                break;
                            } else {
                                rightIcon_2.setText(R.string.ic_comment);
                            }
                        } else {
                            rightIcon_2.setText(R.string.ic_comment);
                        }
                        break;
                    case "forward":
                        rightIcon_2.setText(R.string.ic_arrow_right);
                        break;
                    case "search":
                        int searchDrawableId = context.getResources().getIdentifier("ic_search_custom", "drawable", context.getPackageName());
                        if (searchDrawableId != 0) {
                            Drawable searchDrawable = ContextCompat.getDrawable(context, searchDrawableId);
                            if (searchDrawable != null) {
                                int color;
                                if (AppApplication.getInstance().nightMode) {
                                    color = Color.parseColor("#D3D3D3");
                                } else {
                                    String iconColorStr = rightIcon2Config.getString("iconColor");
                                    color = Color.parseColor(iconColorStr != null && !iconColorStr.isEmpty() ? iconColorStr : "#000000");
                                }
                                DrawableCompat.setTint(searchDrawable.mutate(), color);
                                int iconSize = DensityUtil.dpToPx(20);
                                searchDrawable.setBounds(0, 0, iconSize, iconSize);
                                rightIcon2View.setCompoundDrawables(null, null, searchDrawable, null);
                                rightIcon2View.setText("");
                                clearRightMargin(rightIcon2View);
                                break;
                            } else {
                                rightIcon_2.setText(R.string.ic_search);
                            }
                        } else {
                            rightIcon_2.setText(R.string.ic_search);
                        }
                        break;
                }

                rightIcon_2.setTypeface(Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf"));
                clearRightMargin(rightIcon2View);
            }

            rightIcon_2.setTextSize(16);
            if (!isRightIcon2UseDrawable) {
                rightIcon_2.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }


            rightIcon_2.setOnTouchListener((v, event) -> onRightIcon2Touch(rightIcon2View, rightIcon2Config, v, event));
        } else {
            rightIcon_2.setVisibility(View.GONE);
            rightText.setPadding(DensityUtil.dpToPx(10), 0, 0, 0);
        }

        // Badges are updated from the same config only after every slot's visibility and content
        // have been settled above.
        TopBarBadges.updateAllBadges(context, config, topBar);

        // Dropping the map here discards every config stored through putConfig, not just the one
        // applied. getConfig returns null for every url until putConfig is called again.
        configMap = null;
    }

    /** 统一点击事件，带 2 秒防抖，避免误触 */
    public static long lastClickTime = 0;


    /**
     * One timestamp is shared by every throttled view, so a click on any toolbar item blocks
     * clicks on all of them for 2000 ms. For example, clicks at 1000, 2500 and 3000 ms run, are
     * dropped (1500 < 2000), and run (2000 is not < 2000). A dropped click does not move the
     * window. A null action still consumes the window. The first click always runs because
     * lastClickTime starts at 0.
     */
    public static void throttledClick(Runnable action, View ignored) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 2000) {
            return;
        }
        lastClickTime = now;
        if (null != action) {
            action.run();
        }
    }

    /**
     * 绑定点击事件：在已注入配置的 topBar 上统一注册点击（含防抖）
     */
    public static void bindToolbarClicks(Context context, Toolbar topBar) {
        // currentConfig must have been set to a non-null config through setCurrentConfig, or this
        // first lookup throws NullPointerException.
        JsCallback onLeftText = currentConfig.getCallback("onLeftText");
        JsCallback onLeftIcon = currentConfig.getCallback("onLeftIcon");
        JsCallback onRightText = currentConfig.getCallback("onRightText");
        JsCallback onRightIcon = currentConfig.getCallback("onRightIcon");
        JsCallback onRightIcon1 = currentConfig.getCallback("onRightIcon_1");
        JsCallback onRightIcon2 = currentConfig.getCallback("onRightIcon_2");
        JsCallback onRight = currentConfig.getCallback("onRight");
        JsCallback onLeft = currentConfig.getCallback("onLeft");

        // The views are looked up by the same ids setupToolbar uses, so binding works on a toolbar
        // that was already configured, in any order relative to setupToolbar.
        TextView rightIcon = topBar.findViewById(R.id.topBarRightIcon);
        TextView rightText = topBar.findViewById(R.id.topBarRightText);
        TextView rightIcon_1 = topBar.findViewById(R.id.topBarRightIcon_1);
        TextView rightIcon_2 = topBar.findViewById(R.id.topBarRightIcon_2);
        TextView leftIcon = topBar.findViewById(R.id.topBarLeftIcon);

        // Left
        if (onLeft != null) {
            // With both callbacks present, one tap runs onLeftIcon and then onLeft inside a single
            // throttle window.
            if (onLeftIcon != null) {
                setThrottledClick(leftIcon, () -> runLeftIconThenLeft(onLeftIcon, onLeft));
            } else {
                setThrottledClick(leftIcon, () -> invokeLeft(onLeft));
            }
        } else if (onLeftIcon != null) {
            setThrottledClick(leftIcon, () -> invokeLeftIcon(onLeftIcon));
        } else {
            // With no left callback the click listener is removed, so a callback bound for an
            // earlier config cannot still fire.
            leftIcon.setOnClickListener(null);
        }

        // Right
        if (onRight != null) {
            // onRight covers only the right text and the first right icon. It is paired with the
            // slot-specific callback when one exists and used alone otherwise; rightIcon_1 and
            // rightIcon_2 never trigger it.
            if (onRightText != null) {
                setThrottledClick(rightText, () -> runRightTextThenRight(onRightText, onRight));
            } else {
                setThrottledClick(rightText, () -> invokeRight(onRight));
            }
            if (onRightIcon != null) {
                setThrottledClick(rightIcon, () -> runRightIconThenRight(onRightIcon, onRight));
            } else {
                // With onRight but no onRightIcon, tapping the right icon still runs onRight.
                setThrottledClick(rightIcon, () -> invokeRightIconFallback(onRight));
            }
        } else {
            if(null != onRightText){
                setThrottledClick(rightText, () -> invokeRightText(onRightText));
            }else{
                rightText.setOnClickListener(null);
            }
            if(null != onRightIcon){
                setThrottledClick(rightIcon, () -> invokeRightIcon(onRightIcon));
            }else{
                rightIcon.setOnClickListener(null);
            }
        }

        // The extra right icons have no onRight fallback: each runs only its own callback or has
        // its listener cleared.
        if (null != onRightIcon1) {
            setThrottledClick(rightIcon_1, () -> invokeRightIcon1(onRightIcon1));
        } else {
            rightIcon_1.setOnClickListener(null);
        }

        if (null != onRightIcon2) {
            setThrottledClick(rightIcon_2, () -> invokeRightIcon2(onRightIcon2));
        } else {
            rightIcon_2.setOnClickListener(null);
        }
    }



    /**
     * 应用浅色模式主题：背景白、图标/文字黑
     */
    public static void applyLightTheme(Toolbar topBar) {
        // This theme null-checks the toolbar and every view, so it is a no-op for a missing
        // toolbar and skips any missing slot.
        if (topBar == null) return;
        int lightThemeColor = Color.parseColor("#000000");

        // The light theme uses a #FEFEFE background, not the #F8F8F8 default used by setupToolbar.
        topBar.setBackgroundColor(Color.parseColor("#FEFEFE"));

        TextView leftIcon = topBar.findViewById(R.id.topBarLeftIcon);
        if (leftIcon != null) {
            leftIcon.setTextColor(lightThemeColor);
            // Compound drawables are tinted too, so icons installed from drawables turn black
            // along with glyph text. The right text and title have no tint step.
            tintCompoundDrawables(leftIcon, lightThemeColor);
        }

        TextView rightText = topBar.findViewById(R.id.topBarRightText);
        if (rightText != null) {
            rightText.setTextColor(lightThemeColor);
        }

        TextView rightIcon1 = topBar.findViewById(R.id.topBarRightIcon_1);
        if (rightIcon1 != null) {
            rightIcon1.setTextColor(lightThemeColor);
            tintCompoundDrawables(rightIcon1, lightThemeColor);
        }

        TextView rightIcon2 = topBar.findViewById(R.id.topBarRightIcon_2);
        if (rightIcon2 != null) {
            rightIcon2.setTextColor(lightThemeColor);
            tintCompoundDrawables(rightIcon2, lightThemeColor);
        }

        TextView rightIcon = topBar.findViewById(R.id.topBarRightIcon);
        if (rightIcon != null) {
            rightIcon.setTextColor(lightThemeColor);
            tintCompoundDrawables(rightIcon, lightThemeColor);
        }

        TextView title = topBar.findViewById(R.id.toolBarTitle);
        if (title != null) {
            title.setTextColor(lightThemeColor);
        }
    }

    /**
     * 应用深色模式主题：背景黑、图标/文字白
     */
    public static void applyDarkTheme(Toolbar topBar) {
        // Unlike applyLightTheme, this needs a non-null toolbar with all five views present, and
        // it changes text colours only. Tints already on compound drawables stay as setupToolbar
        // left them.
        int darkThemeColor = Color.parseColor("#D3D3D3");

        topBar.setBackgroundColor(Color.parseColor("#191919"));

        TextView leftIcon = topBar.findViewById(R.id.topBarLeftIcon);
        leftIcon.setTextColor(darkThemeColor);

        TextView rightText = topBar.findViewById(R.id.topBarRightText);
        rightText.setTextColor(darkThemeColor);

        TextView rightIcon1 = topBar.findViewById(R.id.topBarRightIcon_1);
        rightIcon1.setTextColor(darkThemeColor);

        TextView rightIcon2 = topBar.findViewById(R.id.topBarRightIcon_2);
        rightIcon2.setTextColor(darkThemeColor);

        TextView rightIcon = topBar.findViewById(R.id.topBarRightIcon);
        rightIcon.setTextColor(darkThemeColor);

        TextView title = topBar.findViewById(R.id.toolBarTitle);
        title.setTextColor(darkThemeColor);
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    public static void setTitle(Context context, String title, Toolbar topBar) {
        // A null or empty title is ignored so the current title stays, whereas setupToolbar writes
        // whatever title its config holds.
        if(null == title || title.isEmpty()){
            return;
        }
        TextView titleView = topBar.findViewById(R.id.toolBarTitle);
        titleView.setText(title);
    }
    /**
     * 为文字着色所有 compound drawables（包含 left / top / right / bottom）
     */
    public static void tintCompoundDrawables(TextView tv, int color) {
        // getCompoundDrawables returns four slots in left, top, right, bottom order; empty slots
        // are null and skipped.
        Drawable[] drawables = tv.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d != null) {
                // Each drawable is mutated before tinting so the colour does not spread to other
                // users of the same drawable resource.
                DrawableCompat.setTint(d.mutate(), color);
            }
        }
    }

    /**
     * 方法 1: 清除左图标的左边距
     * 使用 MarginLayoutParams 直接设置 leftMargin 为 0
     */
    public static void clearLeftMargin(TextView textView) {
        if (textView == null) return;
        // The cast requires the view's layout params to be MarginLayoutParams; any other type
        // throws ClassCastException, and null params are skipped.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        if (marginParams != null) {
            marginParams.leftMargin = 0;
            // Writing the field alone does not update the layout, so the params are set back to
            // have the view lay out again with the new margin.
            textView.setLayoutParams(marginParams);
        }
    }

    /**
     * 清除右图标的右边距
     * 使用 MarginLayoutParams 直接设置 rightMargin 为 0
     */
    public static void clearRightMargin(TextView textView) {
        if (textView == null) return;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        if (marginParams != null) {
            // Same rule as clearLeftMargin: MarginLayoutParams are required, null params are
            // skipped, and the params are set back so the zero right margin takes effect.
            marginParams.rightMargin = 0;
            textView.setLayoutParams(marginParams);
        }
    }




    /**
     * ACTION_DOWN switches to the hover colour, default #dddddd. Every other action, including
     * MOVE, UP and CANCEL, restores the normal colour: #D3D3D3 in night mode, otherwise iconColor
     * or black. Returning false lets the view's own touch handling run, so the click listener from
     * bindToolbarClicks still fires.
     */
    public static boolean onLeftIconTouch(TextView leftIcon, ReadableHBMap config, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            leftIcon.setTextColor(Color.parseColor(config.getString("iconHoverColor") != null && !config.getString("iconHoverColor").isEmpty() ? config.getString("iconHoverColor") : "#dddddd"));
        } else {
            // 恢复点击效果
            if (AppApplication.getInstance().nightMode) {
                leftIcon.setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                leftIcon.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }
        }
        return false; // keep the touch event handling
    }

    /**
     * Same press feedback as the icons but driven by rightTextHoverColor and rightTextColor. The
     * restored colour matches what setupToolbar set outside night mode.
     */
    public static boolean onRightTextTouch(TextView rightText, ReadableHBMap config, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightText.setTextColor(Color.parseColor(config.getString("rightTextHoverColor") != null && !config.getString("rightTextHoverColor").isEmpty() ? config.getString("rightTextHoverColor") : "#dddddd"));
        } else {
            // 恢复点击效果
            if (AppApplication.getInstance().nightMode) {
                rightText.setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                rightText.setTextColor(Color.parseColor(config.getString("rightTextColor") != null && !config.getString("rightTextColor").isEmpty() ? config.getString("rightTextColor") : "#000000"));
            }
        }
        return false; // keep the touch event handling
    }

    /**
     * Shared pattern for the first right icon, using iconHoverColor and iconColor from the
     * captured config.
     */
    public static boolean onRightIconTouch(TextView rightIcon, ReadableHBMap config, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightIcon.setTextColor(Color.parseColor(config.getString("iconHoverColor") != null && !config.getString("iconHoverColor").isEmpty() ? config.getString("iconHoverColor") : "#dddddd"));
        } else {
            // 恢复点击效果
            if (AppApplication.getInstance().nightMode) {
                rightIcon.setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                rightIcon.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }
        }
        return false; // keep the touch event handling
    }

    /**
     * Same press feedback for rightIcon_1, using the same shared iconHoverColor and iconColor
     * keys.
     */
    public static boolean onRightIcon1Touch(TextView rightIcon_1, ReadableHBMap config, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightIcon_1.setTextColor(Color.parseColor(config.getString("iconHoverColor") != null && !config.getString("iconHoverColor").isEmpty() ? config.getString("iconHoverColor") : "#dddddd"));
        } else {
            // 恢复点击效果
            if (AppApplication.getInstance().nightMode) {
                rightIcon_1.setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                rightIcon_1.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }
        }
        return false; // keep the touch event handling
    }

    /**
     * Same press feedback for rightIcon_2; all three right icons and the left icon take their
     * colours from the same pair of keys.
     */
    public static boolean onRightIcon2Touch(TextView rightIcon_2, ReadableHBMap config, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightIcon_2.setTextColor(Color.parseColor(config.getString("iconHoverColor") != null && !config.getString("iconHoverColor").isEmpty() ? config.getString("iconHoverColor") : "#dddddd"));
        } else {
            // 恢复点击效果
            if (AppApplication.getInstance().nightMode) {
                rightIcon_2.setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                rightIcon_2.setTextColor(Color.parseColor(config.getString("iconColor") != null && !config.getString("iconColor").isEmpty() ? config.getString("iconColor") : "#000000"));
            }
        }
        return false; // keep the touch event handling
    }


    /**
     * Each invoke method just calls its callback and does no null check. bindToolbarClicks only
     * binds them with callbacks it has checked for null.
     */
    public static void invokeRight(JsCallback callback) {
        callback.call();
    }

    /**
     * Used for the right icon when only onRight is configured.
     */
    public static void invokeRightIconFallback(JsCallback callback) {
        callback.call();
    }

    public static void invokeRightText(JsCallback callback) {
        callback.call();
    }

    public static void invokeRightIcon(JsCallback callback) {
        callback.call();
    }

    public static void invokeRightIcon1(JsCallback callback) {
        callback.call();
    }

    public static void invokeRightIcon2(JsCallback callback) {
        callback.call();
    }


    public static void invokeLeft(JsCallback callback) {
        callback.call();
    }

    public static void invokeLeftIcon(JsCallback callback) {
        callback.call();
    }


    /**
     * A null view is ignored. Otherwise any existing click listener is replaced, so re-binding
     * never stacks listeners.
     */
    public static void setThrottledClick(View view, Runnable action) {
        if (view == null) return;
        view.setOnClickListener(v -> throttledClick(action, v));
    }

    /**
     * 设置当前要注入的配置对象
     */
    public static void setCurrentConfig(ReadableHBMap config) {
        // Must be called before bindToolbarClicks; a later call has no effect on listeners that
        // are already bound, since those captured their callbacks when bound.
        currentConfig = config;
    }

    /**
     * Stores a config under the given url
     */
    public static void putConfig(String url, ReadableHBMap config){
        // The map is created on first use and again after setupToolbar has dropped it.
        if(configMap == null){
            configMap = new HashMap<>();
        }
        // A null config is ignored, so an existing entry for that url is kept rather than removed.
        // A repeated url overwrites the earlier config.
        if (config != null) {
            configMap.put(url, config);
        }
    }

    public static ReadableHBMap getConfig(String url){
        // Returns null both when nothing was stored for the url and when the map has been dropped
        // by setupToolbar.
        return configMap == null ? null : configMap.get(url);
    }

    /**
     * The slot callback runs before the general one. If it throws, the general callback does not
     * run.
     */
    public static void runRightTextThenRight(JsCallback invokeRightTextCallback, JsCallback invokeRightCallback) {
        ToolbarSetter.invokeRightText(invokeRightTextCallback);
        ToolbarSetter.invokeRight(invokeRightCallback);
    }

    /**
     * Right-icon pairing: the icon's own callback runs before onRight.
     */
    public static void runRightIconThenRight(JsCallback invokeRightIconCallback, JsCallback invokeRightCallback) {
        ToolbarSetter.invokeRightIcon(invokeRightIconCallback);
        ToolbarSetter.invokeRight(invokeRightCallback);
    }

    /**
     * Left pairing: the icon's own callback runs before onLeft.
     */
    public static void runLeftIconThenLeft(JsCallback invokeLeftIconCallback, JsCallback invokeLeftCallback) {
        ToolbarSetter.invokeLeftIcon(invokeLeftIconCallback);
        ToolbarSetter.invokeLeft(invokeLeftCallback);
    }

    /** Keeps the toolbar below the status bar. */
    public static void applyToolbarMargin(Toolbar topBar) {
        // The margin changes only when the toolbar's parent gives it MarginLayoutParams; otherwise
        // the method does nothing.
        if (topBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // status_bar_height is looked up as a platform dimen. If the lookup returns 0, the top
            // margin becomes 0 instead of failing.
            int id = topBar.getResources().getIdentifier("status_bar_height", "dimen", "android");
            ((ViewGroup.MarginLayoutParams) topBar.getLayoutParams()).topMargin =
                    id > 0 ? topBar.getResources().getDimensionPixelSize(id) : 0;
            // The margin field is written directly on the params object, so requestLayout is
            // needed for the new top margin to take effect.
            topBar.requestLayout();
        }
    }
}
