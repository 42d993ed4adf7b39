package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Pick-one list: either plain strings answered through IStringResultListener, or ListItems whose
 * own listener runs on a tap. The screen closes after a pick. The list and the listener are kept
 * in static fields, so the last show call wins.
 */
public class ListAct extends CommonListAct {

    public interface IStringResultListener {
        void onResult(String result);
    }

    private static String title;
    private static int icon;
    private static ArrayList<String> strings;
    private static ArrayList<TMDriverClasses.ListItem> items;
    private static IStringResultListener stringResultListener;
    private static int listId;
    /**
     * The open list, if any.
     */
    private static ListAct current;

    /**
     * A list of strings; the tapped string goes to the listener.
     */
    public static boolean show(String title, Activity activity, ArrayList<String> list,
                               IStringResultListener listener) {
        ListAct.title = title;
        ListAct.icon = 0;
        ListAct.strings = list;
        ListAct.items = null;
        ListAct.stringResultListener = listener;
        ListAct.listId = 0;
        return showToFront(activity, ListAct.class);
    }

    /**
     * A list of items with their own listeners. listId tells isShowed which list is on screen.
     */
    public static boolean show(String title, int icon, Activity activity,
                               ArrayList<TMDriverClasses.ListItem> list, int listId) {
        ListAct.title = title;
        ListAct.icon = icon;
        ListAct.strings = null;
        ListAct.items = list;
        ListAct.stringResultListener = null;
        ListAct.listId = listId;
        return showToFront(activity, ListAct.class);
    }

    /**
     * True while the list with this id is open and not closing.
     */
    public static boolean isShowed(int listId) {
        return current != null && !current.isFinishing() && ListAct.listId == listId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        if (strings == null && items == null) {
            finish();
            return;
        }
        showCaption();
    }

    /**
     * An open list is brought forward by show and shows the new items.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCaption();
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this)
            current = null;
    }

    private void showCaption() {
        setCaption(title);
        ((TextView) findViewById(R.id.tv_caption)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_list_item;
    }

    @Override
    protected Object getListItem(int position) {
        return items != null ? items.get(position) : strings.get(position);
    }

    @Override
    protected int getListCount() {
        if (items != null)
            return items.size();
        return strings != null ? strings.size() : 0;
    }

    @Override
    protected void configureView(int position, View rowView) {
        // Rows are reused across both kinds of list, so every field is set on each bind.
        CheckedTextView text = (CheckedTextView) rowView.findViewById(R.id.text);
        if (items != null) {
            TMDriverClasses.ListItem item = items.get(position);
            text.setText(item.name);
            text.setEnabled(item.enabled);
            if (item.enabled)
                text.setCheckMarkDrawable(android.R.drawable.btn_radio);
            else
                text.setCheckMarkDrawable(null);
            text.setChecked(item.checked);
            text.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        } else {
            text.setText(strings.get(position));
            text.setEnabled(true);
            text.setCheckMarkDrawable(null);
            text.setChecked(false);
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        if (items != null) {
            TMDriverClasses.ListItem item = items.get(position);
            // Disabled items are captions, not choices.
            if (!item.enabled)
                return;
            item.listener.onClick(rowView);
        } else if (stringResultListener != null) {
            stringResultListener.onResult(strings.get(position));
        }
        finish();
    }
}
