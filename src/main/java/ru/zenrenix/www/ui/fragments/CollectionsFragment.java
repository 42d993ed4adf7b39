/*
 * Shared frame for menu screens with one radio list: a subclass gives the caption, where the
 * ListItems come from and how to register for changes. While resumed the fragment is the storage's
 * UpdateListener and redraws on each update; on pause it unregisters. update rebuilds the whole
 * adapter from a fresh copy of the items, and a tap on a radio button runs that item's listener
 * and rebuilds again.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * A screen opened from the menu with one choice list: the order distributions or the order
 * filters, as the storages hold them. A tap runs the item's own action and redraws the list.
 */
public abstract class CollectionsFragment extends CommonFragment {

    /**
     * String resource id shown as the caption.
     */
    protected abstract int getTitle();

    /**
     * Read anew on every update; the result is copied into a list, so an empty collection shows
     * the no-data text.
     */
    protected abstract Collection<TMDriverClasses.ListItem> getListItems(Activity activity);

    /** Registers with the storage for its new lists (null: none). */
    protected abstract void setUpdateListener(UpdateListener listener);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTextInTextView(R.id.tv_caption, getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the first update so a change arriving after it is not missed; this
        // update also catches changes made while paused.
        setUpdateListener(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so the storage stops calling into a fragment that is not in front.
        setUpdateListener(null);
    }

    @Override
    public void update() {
        // Storage calls may arrive when the fragment is detached or its view is gone; update then
        // does nothing.
        if (getActivity() == null || getView() == null)
            return;

        ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>(getListItems(getActivity()));
        setViewVisibility(R.id.tv_no_data, list.isEmpty());

        ListView listView = getView().findViewById(R.id.lv_collections);
        listView.setAdapter(new ArrayAdapter<TMDriverClasses.ListItem>(getActivity(), R.layout.row_radio, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each view's visibility, text, check state, icon and
                // listener are set again on every bind.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_radio, parent, false);
                final TMDriverClasses.ListItem item = getItem(position);

                RadioButton radioButton = row.findViewById(R.id.radioButton);
                ImageView icon = row.findViewById(R.id.icon);
                TextView textView = row.findViewById(R.id.tv_text);

                // As in the menu's list: enabled items can be chosen, the others are captions.
                radioButton.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                icon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                // A caption shows only the plain text; a choice shows the radio button and icon
                // and hides the text.
                textView.setVisibility(item.enabled ? View.GONE : View.VISIBLE);

                radioButton.setText(item.name);
                radioButton.setChecked(item.checked);
                icon.setImageResource(item.icon);
                textView.setText(item.name);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.listener.onClick(v);
                        // Redrawing after the listener shows the new checked state, because the
                        // adapter is rebuilt from items read again from the storage.
                        update();
                    }
                });
                return row;
            }
        });
    }

    /**
     * My distributions (menu row "my_distribs").
     */
    public static class DistribsFragment extends CollectionsFragment {
        @Override
        protected int getTitle() {
            return R.string.my_distribs;
        }

        @Override
        protected Collection<TMDriverClasses.ListItem> getListItems(Activity activity) {
            // Each concrete screen takes its items and its listener slot from the same storage
            // singleton.
            return DistribOrdersParamsStorage.getInstance().getListItems(activity);
        }

        @Override
        protected void setUpdateListener(UpdateListener listener) {
            DistribOrdersParamsStorage.getInstance().setUpdateListener(listener);
        }
    }

    /**
     * My order filters (menu row "my_filters").
     */
    public static class FiltersFragment extends CollectionsFragment {
        @Override
        protected int getTitle() {
            return R.string.my_filters;
        }

        @Override
        protected Collection<TMDriverClasses.ListItem> getListItems(Activity activity) {
            return OrderFilterStorage.getInstance().getListItems(activity);
        }

        @Override
        protected void setUpdateListener(UpdateListener listener) {
            OrderFilterStorage.getInstance().setUpdateListener(listener);
        }
    }
}
