/*
 * Adapter over a copy of the order list for one park id, taken in the constructor and again in
 * each notifyDataSetChanged. Rows reuse recycled views; each of the five text fields is filled or
 * hidden per order, and each row's click shows that order for this park.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.utils.Utils;

/**
 * Rows of one order list (a parking or a general list, see Orders). The rows are read from Orders
 * on creation and on every notifyDataSetChanged. A tap opens the order.
 */
public class OrderListAdapter extends BaseAdapter {
    private final int parkId;
    private final Activity activity;
    private ArrayList<OrderListItem> orders;

    public OrderListAdapter(int parkId, Activity activity) {
        this.parkId = parkId;
        this.activity = activity;
        // A copy of the shared list, so its size and positions stay fixed between refreshes.
        this.orders = new ArrayList<>(Orders.getOrderList(parkId));
    }

    public int getParkId() {
        return parkId;
    }

    @Override
    public void notifyDataSetChanged() {
        // The copy is refreshed before the super call, because that call makes the list re-read
        // getCount and getView.
        orders = new ArrayList<>(Orders.getOrderList(parkId));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public OrderListItem getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The order id serves as the row id.
        return orders.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.row_order_list, parent, false);
        final OrderListItem order = getItem(position);

        setText(view, R.id.tv_time, order.getSourceTimeStr());
        // A distance or amount of zero or less gives empty text, which setText turns into GONE.
        // For example, amount 0 hides the sum; otherwise the sum reads as the amount followed by
        // the currency name.
        setText(view, R.id.tv_dist, order.distFromCrew > 0 ? order.getDistFromCrewText() : "");
        setText(view, R.id.tv_sum, order.amount > 0
                ? Utils.amnt2Str(order.amount) + " " + ServerSettings.getCurrencyName() : "");
        setText(view, R.id.tv_source, order.getSourceAddress(Enums.OrderState.None));
        setText(view, R.id.tv_dest, order.isVisibleDest(Enums.OrderState.None, false) ? order.destAddress : "");

        // Set on every bind, because a recycled view still holds the listener of the order it
        // showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Orders.showOrder(parkId, order);
            }
        });
        return view;
    }

    /**
     * Empty text hides the field.
     */
    private static void setText(View row, int id, String text) {
        TextView tv = (TextView) row.findViewById(id);
        tv.setText(text);
        // Visibility is set both ways, since a recycled row may have had this field hidden.
        tv.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
