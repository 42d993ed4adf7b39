/*
 * Shows a list whose contents come entirely from subclass callbacks, through the inner adapter.
 * onCreate sets the subclass layout, binds the ListView to the adapter and routes taps to
 * onClickItem. Each onResume calls update, which makes the list ask getListCount and configureView
 * again, so items changed elsewhere appear on return.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * A screen around one ListView (R.id.linearLayout) with an optional caption (R.id.tv_caption).
 * Subclasses give the layouts, the items and how a row is bound and tapped.
 */
public abstract class CommonListAct extends CommonAct implements UpdateListener {

    private ListView listView;
    private final ListAdapter adapter = new ListAdapter();

    protected abstract int getContentView();

    protected abstract int getRowLayoutResource();

    protected abstract Object getListItem(int position);

    protected abstract int getListCount();

    protected abstract void configureView(int position, View rowView);

    protected abstract void onClickItem(int position, View rowView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // The layout from getContentView must hold a ListView with this id, or setAdapter below
        // throws.
        listView = (ListView) findViewById(R.id.linearLayout);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at or past the current count are ignored: with 3 items, position 3 does
                // nothing.
                if (position < getListCount())
                    onClickItem(position, view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up changes made while another screen was in front.
        update();
    }

    /**
     * Rebinds the list to the current items.
     */
    @Override
    public void update() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the caption in R.id.tv_caption, or as the window title when the layout has none.
     */
    public void setCaption(String caption) {
        TextView tvCaption = (TextView) findViewById(R.id.tv_caption);
        if (tvCaption != null)
            tvCaption.setText(caption);
        else
            setTitle(caption);
    }

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getListCount();
        }

        @Override
        public Object getItem(int position) {
            return getListItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when items are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused rather than inflated again.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(getRowLayoutResource(), parent, false);
            // Runs for new and recycled rows alike, so configureView must set every field, or a
            // reused row keeps old values.
            configureView(position, convertView);
            return convertView;
        }
    }
}
