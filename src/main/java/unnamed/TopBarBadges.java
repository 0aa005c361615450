/*
 * Keeps badge counts and tab values in one static concurrent map and draws count badges on toolbar
 * icons. Top bar counts use a topbar: prefix, with names reduced to one of four icon keys; tab
 * values use a tab: prefix, with names as given. updateAllBadges reads the icon name for each of
 * four toolbar slots from the config, then shows, updates or hides a BadgeView cached on that
 * slot's view.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lanneria.zanao.app.AppApplication;
import com.jauker.widget.BadgeView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopBarBadges {
    /**
     * Canonical icon names; normalizeKey returns one of these or null.
     */
    public static final String[] ICON_KEYS = new String[]{"back", "more", "forward", "msg"};
    public static final Map<String, Object> store = new ConcurrentHashMap();

    public static String normalizeKey(String str) {
        if (str != null && !str.isEmpty()) {
            // Case and surrounding spaces are ignored, so " MSG " becomes "msg". A blank string
            // trims to empty, matches nothing and gives null.
            String lower = str.trim().toLowerCase();
            // accept the misspelled alias
            if ("forword".equals(lower)) {
                return "forward";
            }
            for (String str2 : ICON_KEYS) {
                if (str2.equals(lower)) {
                    return str2;
                }
            }
        }
        return null;
    }

    public static boolean isValidKey(String str) {
        return normalizeKey(str) != null;
    }

    public static void setTopbarCount(Context context, String str, int i) {
        String normalizeKey = normalizeKey(str);
        // Unknown icon names are dropped silently, so nothing is stored for them.
        if (normalizeKey == null) {
            return;
        }
        Map<String, Object> map = store;
        map.put("topbar:" + normalizeKey, Integer.valueOf(i));
    }

    public static int getBadgeCount(String str) {
        String normalizeKey = normalizeKey(str);
        if (normalizeKey == null) {
            return 0;
        }
        Object obj = store.get("topbar:" + normalizeKey);
        // Missing entries and non-Integer values both read as zero.
        if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        return 0;
    }

    public static GradientDrawable createBadgeBackground(Context context) {
        int i;
        // The outline color depends on night mode. Fill color, the 12dp corner radius and the
        // rectangle shape stay the same in both modes.
        if (AppApplication.getInstance().nightMode) {
            i = -16777216;
        } else {
            i = -1;
        }
        int dpToPx = DensityUtil.dpToPx(1.0f);
        float dpToPx2 = (float) DensityUtil.dpToPx(12.0f);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius(dpToPx2);
        gradientDrawable.setColor(-181200);
        gradientDrawable.setStroke(dpToPx, i);
        return gradientDrawable;
    }

    public static BadgeView getOrCreateBadge(Context context, View view, String str) {
        // the badge is cached on the target view as a tag
        Object tag = view.getTag(2131337216);
        // Margin, background and visibility set on a cached badge carry over to the next update.
        if (tag instanceof BadgeView) {
            return (BadgeView) tag;
        }
        BadgeView badgeView = new BadgeView(context);
        badgeView.setTargetView(view);
        badgeView.setBadgeMargin(0, 0, 0, 0);
        view.setTag(2131337216, badgeView);
        return badgeView;
    }

    public static void updateAllBadges(Context context, ReadableHBMap config, Toolbar toolbar) {
        if (context != null && config != null) {
            if (toolbar != null) {
                updateBadge(context, config, toolbar, "leftIcon", 2131362146);
                updateBadge(context, config, toolbar, "rightIcon", 2131362320);
                updateBadge(context, config, toolbar, "rightIcon_1", 2131362321);
                updateBadge(context, config, toolbar, "rightIcon_2", 2131362322);
            }
        }
    }

    public static void updateBadge(Context context, ReadableHBMap config, Toolbar toolbar, String str, int i) {
        // The config names which icon a slot shows. An absent, empty or unknown name, a missing
        // view, or a view that is not VISIBLE leaves any existing badge untouched.
        String string = config.getString(str);
        if (string != null) {
            if (!string.isEmpty()) {
                string = normalizeKey(string);
                if (string != null) {
                    View findViewById = toolbar.findViewById(i);
                    if (findViewById != null) {
                        if (findViewById.getVisibility() == 0) {
                            int badgeCount = getBadgeCount(string);
                            BadgeView orCreateBadge = getOrCreateBadge(context, findViewById, string);
                            // Zero or negative counts hide the badge with GONE.
                            if (badgeCount <= 0) {
                                orCreateBadge.setVisibility(8);
                                return;
                            }
                            orCreateBadge.setVisibility(0);
                            orCreateBadge.setBackground(createBadgeBackground(context));
                            // The msg icon gets a 2dp right margin; other icons keep whatever
                            // margin their badge already has.
                            if ("msg".equals(string)) {
                                orCreateBadge.setBadgeMargin(0, 0, DensityUtil.dpToPx(2.0f), 0);
                            }
                            // Counts over 99 show as text, so 150 displays "99+", while 1 to 99
                            // display the number.
                            if (badgeCount > 99) {
                                orCreateBadge.setText("99+");
                            } else {
                                orCreateBadge.setBadgeCount(badgeCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tab names are used as given, without trimming or case folding, so "Home" and "home" are
     * separate entries.
     */
    public static void setTabCount(String str, int i) {
        if (str == null || str.isEmpty()) {
            return;
        }
        Map<String, Object> map = store;
        // Shares the tab: key with setTabLabel, so a count replaces a label for the same tab and
        // the reverse.
        map.put("tab:" + str, Integer.valueOf(i));
    }

    public static Object getTab(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        // Returns an Integer, a String or null, depending on which setter wrote last.
        return store.get("tab:" + str);
    }

    public static void setTabLabel(String str, String str2) {
        if (str == null || str.isEmpty()) {
            return;
        }
        Map<String, Object> map = store;
        // ConcurrentHashMap rejects null values, so a null label is stored as an empty string.
        map.put("tab:" + str, str2 == null ? "" : str2);
    }
}
