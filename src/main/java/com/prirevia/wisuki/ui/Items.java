package com.prirevia.wisuki.ui;

/**
 * A navigation drawer row: an icon glyph of the fontello font and a title.
 */
public class Items {

    private final String icon;
    private final String title;

    public Items(String icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
