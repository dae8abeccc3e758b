package com.briribex.kmpdfkit.contextmenu;

import android.view.MenuItem;

/**
 * One entry of an option menu.
 */
public class OptionMenu {
    public final MenuItem menuItem;

    public OptionMenu(MenuItem menuItem) {
        this.menuItem = menuItem;
    }
}
