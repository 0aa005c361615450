/*
 * A process-wide singleton that holds an ordered list of tab configs plus a bottom bar height and
 * color. Access to the tab list is synchronized on the instance; the two bottom bar fields are
 * not. EmptyTabConfig is filled through setters and read through getters whose names differ from
 * the fields they return. HomeTabConfig adds a top bar map, and FeedTabConfig adds nothing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tabs the entry page sets (Interface.setTab); eHomeActivity builds its tab bar from them.
 */
public class TabBarConfig {
    private static final TabBarConfig INSTANCE = new TabBarConfig();
    /**
     * Insertion order is tab order, and getTab(index) follows it.
     */
    private final List<EmptyTabConfig> tabs = new ArrayList<>();
    private int bottomTabHeight;
    private String bottomTabBackgroundColor;

    public static TabBarConfig getInstance() {
        return INSTANCE;
    }

    /** True once the entry page has set the tabs. */
    public static boolean isReady() {
        // A count of 0 means not ready, so clear() makes this false again.
        return INSTANCE.getTabCount() > 0;
    }

    /**
     * clear leaves the bottom bar height and color as they were set.
     */
    public synchronized void clear() {
        tabs.clear();
    }

    public synchronized void addTab(EmptyTabConfig tab) {
        tabs.add(tab);
    }

    public synchronized int getTabCount() {
        return tabs.size();
    }

    public synchronized EmptyTabConfig getTab(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getTabCount()-1. The count and the get
        // each take the lock separately.
        return tabs.get(index);
    }

    /**
     * Written without the lock, unlike the tab list.
     */
    public void setBottomTabHeight(int height) {
        bottomTabHeight = height;
    }

    public void setBottomTabBackgroundColor(String color) {
        bottomTabBackgroundColor = color;
    }

    /** A tab showing a web page; "empty" tabs have no top bar. */
    public static class EmptyTabConfig {
        /**
         * Each field stays null, 0 or false until its setter runs; only getIcon turns null into
         * "".
         */
        private String pageType;
        private String pageName;
        private String text;
        private String color;
        private String pagePath;
        private String icon;
        private int topBarHeight;
        private boolean isNative;
        private boolean scrollRefresh;
        private boolean scrollBarVisible;
        private boolean pullAble;
        private boolean customRefreshBgImg;

        public void setPageType(String pageType) {
            this.pageType = pageType;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }

        public void setTopBarHeight(int topBarHeight) {
            this.topBarHeight = topBarHeight;
        }

        public void setScrollRefresh(boolean scrollRefresh) {
            this.scrollRefresh = scrollRefresh;
        }

        public void setScrollBarVisible(boolean scrollBarVisible) {
            this.scrollBarVisible = scrollBarVisible;
        }

        public void setPullAble(boolean pullAble) {
            this.pullAble = pullAble;
        }

        public void setCustomRefreshBgImg(boolean customRefreshBgImg) {
            this.customRefreshBgImg = customRefreshBgImg;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setNative(boolean isNative) {
            this.isNative = isNative;
        }

        public void setPagePath(String pagePath) {
            this.pagePath = pagePath;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getKey() {
            // Returns pageName, as set by setPageName.
            return pageName;
        }

        public String getType() {
            // Returns pageType, as set by setPageType.
            return pageType;
        }

        public String getIcon() {
            // A null icon comes back as "", so callers need no null check.
            return icon == null ? "" : icon;
        }

        public String getLabel() {
            // Returns text, as set by setText.
            return text;
        }

        public String getUrl() {
            // Returns pagePath, as set by setPagePath.
            return pagePath;
        }

        /** Whether the page is under the web root. */
        public boolean getLink() {
            return isNative;
        }

        /** Whether pulling down refreshes the page. */
        public boolean getLoadingImage() {
            return scrollRefresh;
        }

        /** Whether the pull-to-refresh header shows the custom background image. */
        public boolean getRole() {
            return customRefreshBgImg;
        }

        public boolean getLoginState() {
            // Returns pullAble, as set by setPullAble.
            return pullAble;
        }

        /** Whether the page's scroll bar shows. */
        public boolean getTopBarInfo() {
            return scrollBarVisible;
        }
    }

    /** A tab with a top bar. */
    public static class HomeTabConfig extends EmptyTabConfig {
        /**
         * The bridge map of the top bar as it was passed in; null until setTopBar runs.
         */
        private ReadableHBMap topBar;

        public void setTopBar(ReadableHBMap topBar) {
            this.topBar = topBar;
        }

        public ReadableHBMap getTopBarData() {
            return topBar;
        }
    }

    /**
     * Adds nothing to HomeTabConfig; only its type differs.
     */
    public static class FeedTabConfig extends HomeTabConfig {
    }
}
