package com.briribex.kmpdfkit.contextmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briribex.kmpdfkit.globaldata.Config;

/**
 * A row of text options, one per visible menu item. Each option is inflated from
 * Config.contextMenuResId, whose root must be a TextView.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        /**
         * @param position the item's position in the menu.
         * @return true if the click was handled.
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private OnOptionMenuClickListener onOptionMenuClickListener;

    public OptionMenuView(Context context, Menu menu) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < menu.size(); i++) {
            final int position = i;
            final OptionMenu optionMenu = new OptionMenu(menu.getItem(i));
            if (!optionMenu.menuItem.isVisible()) {
                continue;
            }
            TextView item = (TextView) inflater.inflate(Config.contextMenuResId, this, false);
            item.setText(optionMenu.menuItem.getTitle());
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOptionMenuClickListener != null) {
                        onOptionMenuClickListener.onOptionMenuClick(position, optionMenu);
                    }
                }
            });
            addView(item);
        }
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        onOptionMenuClickListener = listener;
    }
}
