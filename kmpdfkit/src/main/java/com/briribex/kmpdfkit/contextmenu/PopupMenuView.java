package com.briribex.kmpdfkit.contextmenu;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.briribex.kmpdfkit.textselector.view.TextSelectView;

/**
 * Bubble menu: the items of a menu resource shown as a row of text options in a popup window
 * above its anchor. A click that the listener handles closes the menu.
 */
public class PopupMenuView extends PopupWindow {

    private final OptionMenuView optionMenuView;
    private OptionMenuView.OnOptionMenuClickListener onMenuClickListener;

    public PopupMenuView(Context context, int menuResId, MenuBuilder menu) {
        super(context);
        new MenuInflater(context).inflate(menuResId, menu);
        optionMenuView = new OptionMenuView(context, menu);
        optionMenuView.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                boolean handled = onMenuClickListener != null && onMenuClickListener.onOptionMenuClick(position, menu);
                if (handled) {
                    dismiss();
                }
                return handled;
            }
        });
        setContentView(optionMenuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1).
     */
    public void setOrientation(int orientation) {
        optionMenuView.setOrientation(orientation);
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        onMenuClickListener = listener;
    }

    /**
     * Shows the menu centred above the anchor, or below it when there is no room above. For a
     * TextSelectView the selection bounds are used instead of the whole view.
     */
    public void show(View anchor) {
        RectF area;
        if (anchor instanceof TextSelectView) {
            area = ((TextSelectView) anchor).getSelectViewRectF();
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            area = new RectF(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        }
        optionMenuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = Math.max(0, (int) area.centerX() - optionMenuView.getMeasuredWidth() / 2);
        int y = (int) area.top - optionMenuView.getMeasuredHeight();
        if (y < 0) {
            y = (int) area.bottom;
        }
        if (isShowing()) {
            update(x, y, -1, -1);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }
}
