package ru.zenrenix.www.misc;

import android.view.View;

/**
 * Small value classes shared by the driver screens.
 */
public class TMDriverClasses {

    /**
     * One row of a choice list (ListAct, the distribution and filter lists). An enabled item is a
     * choice whose listener runs on a tap; a disabled one is a caption.
     */
    public static class ListItem {
        public String name;
        public int icon;
        public boolean enabled;
        public boolean checked;
        public View.OnClickListener listener;

        public ListItem(String name, int icon, boolean enabled, boolean checked, View.OnClickListener listener) {
            this.name = name;
            this.icon = icon;
            this.enabled = enabled;
            this.checked = checked;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
