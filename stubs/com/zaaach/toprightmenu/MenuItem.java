// Stand-in for TopRightMenu's item (not served here): an icon glyph and a text.
package com.zaaach.toprightmenu;

public class MenuItem {
    final String icon;
    final String text;

    public MenuItem(String icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
