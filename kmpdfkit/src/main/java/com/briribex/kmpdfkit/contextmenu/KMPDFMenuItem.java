package com.briribex.kmpdfkit.contextmenu;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A context (bubble) menu supplied by the host: the menu resource to show and one callback per
 * menu position.
 */
public class KMPDFMenuItem {

    /**
     * What the menu acts on, handed to the callback.
     */
    public enum AnnotType {
        NULL, HIGH_LIGHT, UNDER_LINE, STRIKE_OUT, INK
    }

    /**
     * Runs the action of one menu item.
     */
    public interface MenuCallback {
        /**
         * @param view      the view the menu acts on; the built-in menus pass null.
         * @param annotType what the menu acts on.
         * @return true if the click was handled.
         */
        boolean excute(View view, AnnotType annotType);
    }

    /**
     * Menu resource id; a menu is only shown when it is greater than 0.
     */
    public int menu_resId;

    /**
     * Callback i runs when the item at position i is clicked.
     */
    public List<MenuCallback> menuCallbacks = new ArrayList<MenuCallback>();
}
