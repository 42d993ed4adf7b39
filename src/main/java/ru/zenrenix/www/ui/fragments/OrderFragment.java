package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.view.OrderInfoView;

/**
 * The card of one order: the driver's current order, or an order picked from a list. The data
 * may be set before the view exists; the card is drawn when it does.
 */
public class OrderFragment extends CommonFragment {
    private int orderId;
    private Enums.OrderViewActEnum orderViewActEnum = Enums.OrderViewActEnum.CurrentOrder;
    /**
     * The list the order was picked from (a park id or one of the Orders list codes).
     */
    private int orderTabId;
    /**
     * The order given with the data; null when it is looked up by id.
     */
    private OrderListItem orderListItem;

    public OrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    public void setOrderData(int orderId, Enums.OrderViewActEnum orderViewActEnum, int orderTabId) {
        this.orderId = orderId;
        this.orderViewActEnum = orderViewActEnum;
        this.orderTabId = orderTabId;
        this.orderListItem = null;
        update();
    }

    public void setOrderData(int orderId, Enums.OrderViewActEnum orderViewActEnum, OrderListItem orderListItem) {
        this.orderId = orderId;
        this.orderViewActEnum = orderViewActEnum;
        this.orderListItem = orderListItem;
        update();
    }

    @Override
    public void update() {
        if (getActivity() == null || getView() == null)
            return;

        Order order = findOrder();
        FrameLayout container = getView().findViewById(R.id.orderInfoContainer);
        container.removeAllViews();
        setViewVisibility(R.id.tv_no_data, order == null);
        if (order == null)
            return;

        // The current order is shown in the taximeter's state; an order of a list is not the
        // driver's yet.
        Enums.OrderState state = Enums.OrderState.None;
        if (orderViewActEnum == Enums.OrderViewActEnum.CurrentOrder && Core.getTaximeterData() != null)
            state = Core.getTaximeterData().getOrderState();

        OrderInfoView infoView = new OrderInfoView(getActivity());
        infoView.setActivity(getActivity());
        infoView.setOrder(order, state, false);
        container.addView(infoView);
    }

    private Order findOrder() {
        if (orderListItem != null)
            return orderListItem;
        if (orderViewActEnum == Enums.OrderViewActEnum.CurrentOrder)
            return Orders.getCurrentOrder();
        for (OrderListItem item : Orders.getOrderList(orderTabId))
            if (item.id == orderId)
                return item;
        return null;
    }
}
