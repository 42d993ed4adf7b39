/*
 * Lists the orders combined into the current trip and opens the one tapped. Each update() copies
 * combinedOrders from the taximeter's order data into a new list and shows the no-data label when
 * that list is empty. It then binds an adapter that puts each order's source address, as seen in
 * the Inside state, on the first line and its destination on the second. The click listener
 * indexes the same list that was given to the adapter, so a tapped position maps to its order.
 * Both onViewCreated and setData end in update().
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;

/**
 * The orders combined into the current trip, one row each (from, to). A tap opens the order's
 * card; back from the card returns here.
 */
public class CombinedOrdersFragment extends CommonFragment {

    /**
     * Public and empty because the framework re-creates fragments through this constructor.
     */
    public CombinedOrdersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_combined_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    /**
     * The parameters name the order screen the list was opened from; the list itself is always
     * the current trip's combined orders.
     */
    public void setData(int orderId, Enums.OrderViewActEnum orderViewActEnum, int orderTabId) {
        update();
    }

    @Override
    public void update() {
        // setData may run before the view exists or after the fragment is detached; then nothing
        // is drawn, and onViewCreated redraws once a view is there.
        if (getActivity() == null || getView() == null)
            return;

        // A new list on every call; the click listener below captures it, so taps resolve against
        // the orders of the latest update.
        final ArrayList<OrderListItem> orders = new ArrayList<>();
        // Either the taximeter data or its order data may be absent; the list then stays empty and
        // only the no-data label shows.
        if (Core.getTaximeterData() != null && Core.getTaximeterData().getOrderData() != null)
            orders.addAll(Core.getTaximeterData().getOrderData().combinedOrders);

        setViewVisibility(R.id.tv_no_data, orders.isEmpty());

        ListView listView = getView().findViewById(R.id.lv_combined_orders);
        // simple_list_item_2 has two text lines; passing text1 as the field id lets super.getView
        // inflate or recycle the row before both texts are overwritten.
        listView.setAdapter(new ArrayAdapter<OrderListItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, orders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                OrderListItem order = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(order.getSourceAddress(Enums.OrderState.Inside));
                ((TextView) row.findViewById(android.R.id.text2)).setText(order.destAddress);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showOrder(orders.get(position));
            }
        });
    }

    /**
     * Inside the orders tab the card replaces this list there; otherwise it opens on its own.
     */
    private void showOrder(OrderListItem order) {
        // The card opens inside the order home fragment only when that fragment exists under its
        // tag and is visible.
        Fragment orderHome = getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_ORDER_HOME);
        if (orderHome instanceof OrderHomeFragment && orderHome.isVisible())
            ((OrderHomeFragment) orderHome).order(order.id, Enums.OrderViewActEnum.ListOrder, order);
        else
            MainActivity.order(order.id, Enums.OrderViewActEnum.ListOrder, order, null);
    }
}
