/*
 * Checks the tabbed home screen built from a tab list. openHome starts the entry activity, sends
 * setTab with TABS and then switchTab through the bridge, and launches eHomeActivity from the
 * intent the entry activity started, with an optional "tabIndex" extra. Tests then read
 * fragmentsByKey (keyed by pageName), currentTabId, the tab RadioGroup and badgeViews to follow
 * selection, back-key handling, error retry, badges and popup menus. The main looper is idled
 * after clicks so fragment changes are applied before anything is asserted.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilaria.hybridge.view.HBBaseWebView;
import com.lanneria.zanao.presentation.eGuideActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.lanneria.zanao.presentation.home.fragment.BaseWebViewFragment;
import com.lanneria.zanao.presentation.home.fragment.eEmptyFragment;
import com.lanneria.zanao.presentation.home.fragment.eFeedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.lanneria.zanao.presentation.LBYActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final String TABS = "{\"list\":["
            + "{\"pageType\":\"home\",\"pageName\":\"home\",\"text\":\"首页\",\"icon\":\"index\",\"pagePath\":\"/index.html?tab=home\",\"topBar\":{\"title\":\"首页\"}},"
            + "{\"pageType\":\"feed\",\"pageName\":\"feed\",\"text\":\"动态\",\"icon\":\"search\",\"pagePath\":\"/index.html?tab=feed\",\"topBar\":{\"title\":\"动态\"}},"
            + "{\"pageType\":\"web\",\"pageName\":\"mine\",\"text\":\"我的\",\"icon\":\"mine\",\"pagePath\":\"/index.html?tab=mine\"},"
            + "{\"pageType\":\"web\",\"pageName\":\"four\",\"text\":\"四\",\"icon\":\"mine\",\"pagePath\":\"/index.html?tab=four\"},"
            + "{\"pageType\":\"web\",\"pageName\":\"five\",\"text\":\"五\",\"icon\":\"mine\",\"pagePath\":\"/index.html?tab=five\"}]}";

    static eHomeActivity openHome() {
        return openHome("{}", null);
    }

    /**
     * switchTab is sent exactly as given, and a null tabIndex leaves the intent without the extra,
     * so either route to a tab can be tested alone.
     */
    static eHomeActivity openHome(String switchTab, Integer tabIndex) {
        eGuideActivity guide = Robolectric.buildActivity(eGuideActivity.class).setup().get();
        Pages.prompt(guide.webView, "Interface", "setTab", TABS);
        Pages.prompt(guide.webView, "Interface", "switchTab", switchTab);
        // The intent the entry activity started after switchTab is the one home is launched with,
        // so whatever switchTab put on it reaches home.
        Intent home = shadowOf(guide).getNextStartedActivity();
        if (tabIndex != null) {
            home.putExtra("tabIndex", tabIndex);
        }
        eHomeActivity activity = Robolectric.buildActivity(eHomeActivity.class, home).setup().get();
        // Idling lets home's posted fragment work finish before callers look at its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Looks the web view up by the tab's pageName, e.g. "feed" for the second tab.
     */
    static String url(eHomeActivity home, String tab) {
        return home.getFragmentWebView(tab).getUrl();
    }

    @Test
    public void entryPageOpensHomeWithItsTabs() {
        eHomeActivity home = openHome();
        RadioGroup tabs = home.findViewById(R.id.tabGroup);
        // One radio button per entry in TABS, five in all.
        assertEquals(5, tabs.getChildCount());
        assertEquals("动态", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertEquals("file:///android_asset/prod/index.html?tab=home", url(home, "home"));
        assertShown(home, "home");
        // Tabs 1 and 2 are clicked before their urls are read below, so their fragments exist by
        // then.
        home.findViewById(R.id.btnTab1).performClick();
        home.findViewById(R.id.btnTab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/prod/index.html?tab=feed", url(home, "feed"));
        assertEquals("file:///android_asset/prod/index.html?tab=mine", url(home, "mine"));
        // Pages are picked by pageType: "feed" gets eFeedFragment while the web tab "mine" gets
        // eEmptyFragment.
        assertTrue(home.fragmentsByKey.get("feed") instanceof eFeedFragment);
        // With no title colour, the feed's title is drawn dark on its light bar.
        TextView feedTitle = home.fragmentsByKey.get("feed").getView().findViewById(R.id.tvTitle);
        assertEquals("动态", feedTitle.getText().toString());
        assertEquals(Color.BLACK, feedTitle.getCurrentTextColor());
        assertTrue(home.fragmentsByKey.get("mine") instanceof eEmptyFragment);
    }

    /**
     * Checks both that the fragment is not hidden and that its view is actually on screen, since a
     * fragment can be unhidden inside a container that is itself invisible.
     */
    static void assertShown(eHomeActivity home, String tab) {
        assertFalse(home.fragmentsByKey.get(tab).isHidden());
        assertTrue(home.fragmentsByKey.get(tab).getView().isShown());
    }

    @Test
    public void switchTabWithATabsUrlOrATabIndexOpensHomeOnThatTab() {
        // A url equal to the feed tab's pagePath selects the second button, btnTab1, and hides
        // home.
        eHomeActivity home = openHome("{\"url\":\"/index.html?tab=feed\"}", null);
        assertEquals(R.id.btnTab1, home.currentTabId);
        assertShown(home, "feed");
        assertTrue(home.fragmentsByKey.get("home").isHidden());

        // A tabIndex of 2 selects btnTab2, the third tab "mine"; index 4 below reaches the last
        // tab, "five".
        home = openHome("{}", 2);
        assertEquals(R.id.btnTab2, home.currentTabId);
        assertShown(home, "mine");
        assertTrue(home.fragmentsByKey.get("home").isHidden());

        home = openHome("{}", 4);
        assertEquals(R.id.btnTab4, home.currentTabId);
        assertShown(home, "five");
    }

    @Test
    public void tabClickSwitchesThePageAndBackReturnsToTheFirstTab() {
        eHomeActivity home = openHome();
        home.findViewById(R.id.btnTab1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.btnTab1, home.currentTabId);
        assertTrue(home.fragmentsByKey.get("home").isHidden());
        assertFalse(home.fragmentsByKey.get("feed").isHidden());

        // From a tab other than the first, back returns to btnTab0 and checks its button rather
        // than leaving.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.btnTab0, home.currentTabId);
        assertTrue(((RadioButton) home.findViewById(R.id.btnTab0)).isChecked());
        // On the first tab, back only shows the exit toast; the activity stays open until a second
        // press.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void retryHidesTheErrorScreenOnEveryKindOfTab() {
        eHomeActivity home = openHome();
        home.findViewById(R.id.btnTab1).performClick();
        home.findViewById(R.id.btnTab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home, feed and a web tab use different fragment classes, yet each is a
        // BaseWebViewFragment, and its retry button must hide the error view.
        for (String tab : new String[]{"home", "feed", "mine"}) {
            BaseWebViewFragment page = (BaseWebViewFragment) home.fragmentsByKey.get(tab);
            page.errorView.setVisibility(View.VISIBLE);
            page.retryButton.performClick();
            assertEquals(tab, View.GONE, page.errorView.getVisibility());
        }
    }

    @Test
    public void tabBadgeShowsItsCount() {
        eHomeActivity home = openHome();
        // The call comes from the home tab's web view but names "feed", so the badge lands on
        // feed's button btnTab1, and num 5 is shown as the text "5".
        Pages.prompt((HBBaseWebView) home.getFragmentWebView("home"), "Interface", "setTabBarBadge",
                "{\"pageName\":\"feed\",\"num\":5}");
        TextView badge = home.badgeViews.get(R.id.btnTab1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
    }

    /**
     * MENU is left open so callers can close it with "}" or add a pageName first. Row 0 carries
     * callback cb9, and row 1 has none.
     */
    static final String MENU = "{\"actions\":[{\"text\":\"a\",\"callback\":{\"__cb\":\"cb9\"}},{\"text\":\"b\"}]";

    /**
     * The click opens a popup whose content is a LinearLayout with one child per action, so row
     * indexes match the order of "actions".
     */
    static void tapMenu(View button, int row) {
        button.performClick();
        LinearLayout rows = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        rows.getChildAt(row).performClick();
    }

    @Test
    public void aMenuItemWithoutACallbackDoesNothingOnAPageOrATab() throws Exception {
        LBYActivity page = PageTest.page();
        Pages.prompt(page.webView, "Interface", "setMenu", MENU + "}");
        // Row 1 has no callback and must do nothing; row 0 then shows the menu still works by
        // answering cb9.
        tapMenu(page.findViewById(R.id.test_side), 1);
        tapMenu(page.findViewById(R.id.test_side), 0);
        Pages.awaitCallback(page.webView, "cb9");

        eHomeActivity home = openHome();
        home.findViewById(R.id.btnTab1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HBBaseWebView view = (HBBaseWebView) home.getFragmentWebView("home");
        // Both menus are sent from the home tab's web view, and pageName routes each to its tab:
        // feed shows it on tvRight, home on right_custom_icon.
        Pages.prompt(view, "Interface", "setMenu", MENU + ",\"pageName\":\"feed\"}");
        Pages.prompt(view, "Interface", "setMenu", MENU + ",\"pageName\":\"home\"}");
        shadowOf(Looper.getMainLooper()).idle();
        tapMenu(home.fragmentsByKey.get("feed").getView().findViewById(R.id.tvRight), 1);
        // Tapping the callback-less row on each tab must not throw; the test has no assertion
        // beyond that.
        tapMenu(home.fragmentsByKey.get("home").getView().findViewById(R.id.right_custom_icon), 1);
    }
}
