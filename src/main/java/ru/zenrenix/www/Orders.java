package ru.zenrenix.www;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.fragments.OrderHomeFragment;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.OrderHistInfoView;

/**
 * The order lists the driver sees and the driver's current order.
 *
 * A list is kept per "park": a parking id (> 0) or one of the general lists FREE, PRIOR, MY_PRIOR
 * and QUEUE. A list screen registers its handler with startRequestOrder; when the list of its park
 * changes, the handler gets a message whose what is the park id. The list sizes are published on
 * the *SizeSubject observables for the navigation badges.
 *
 * The lists arrive from the dispatch server while they are asked for (startRequestOrder to
 * stopRequestOrder), the driver's queue also on each change; the current order comes from the
 * dispatch server too (setCurrentOrder).
 */
public class Orders {
    public static final int FREE = -1;
    public static final int PRIOR = -2;
    public static final int MY_PRIOR = -3;
    public static final int QUEUE = -4;

    private static final BehaviorSubject<Integer> myOrdersSize = BehaviorSubject.createDefault(0);
    private static final BehaviorSubject<Integer> freeSize = BehaviorSubject.createDefault(0);
    private static final BehaviorSubject<Integer> priorsSize = BehaviorSubject.createDefault(0);
    private static final BehaviorSubject<Integer> queuesSize = BehaviorSubject.createDefault(0);
    private static final BehaviorSubject<Integer> myPriorsSize = BehaviorSubject.createDefault(0);

    /**
     * List sizes for the badges; each gives its current size on subscribe (0 at first).
     * myOrders counts the driver's own lists: queue and pre-orders.
     */
    public static final Observable<Integer> myOrdersSizeSubject = myOrdersSize;
    public static final Observable<Integer> freeSizeSubject = freeSize;
    public static final Observable<Integer> priorsSizeSubject = priorsSize;
    public static final Observable<Integer> queuesSizeSubject = queuesSize;
    public static final Observable<Integer> myPriorsSizeSubject = myPriorsSize;

    private static final SparseArray<ArrayList<OrderListItem>> orderLists = new SparseArray<>();
    private static final SparseArray<Handler> parkHandlers = new SparseArray<>();

    private static Order currentOrder = null;
    private static OrderHomeFragment orderHomeFragment = null;
    /** The screen that asked for the order history, until it arrives. */
    private static Activity historyActivity = null;
    /** The last order the driver may rate, 0 for none. */
    private static int lastOrderToRate = 0;

    // ------------------------------------------------------------------ lists

    /**
     * The orders of a park; empty when none have arrived.
     */
    public static ArrayList<OrderListItem> getOrderList(int parkId) {
        ArrayList<OrderListItem> list = orderLists.get(parkId);
        return list != null ? list : new ArrayList<OrderListItem>();
    }

    /**
     * Takes a new list for a park: the badges are updated and the park's list screen is told.
     */
    public static void setOrderList(int parkId, ArrayList<OrderListItem> list) {
        orderLists.put(parkId, list != null ? list : new ArrayList<OrderListItem>());
        int size = getOrderList(parkId).size();
        switch (parkId) {
            case FREE:
                freeSize.onNext(size);
                break;
            case PRIOR:
                priorsSize.onNext(size);
                break;
            case MY_PRIOR:
                myPriorsSize.onNext(size);
                break;
            case QUEUE:
                queuesSize.onNext(size);
                break;
        }
        if (parkId == MY_PRIOR || parkId == QUEUE)
            myOrdersSize.onNext(getOrderList(MY_PRIOR).size() + getOrderList(QUEUE).size());

        Handler handler = parkHandlers.get(parkId);
        if (handler != null)
            handler.sendEmptyMessage(parkId);
    }

    /**
     * The orders queued for the driver after the current one.
     */
    public static List<OrderListItem> getQueueOrderList() {
        return getOrderList(QUEUE);
    }

    /**
     * Registers the list screen of a park and asks the dispatch server for the park's orders; the
     * server sends the list again on each change until stopRequestOrder.
     */
    public static void startRequestOrder(int parkId, Handler handler) {
        parkHandlers.put(parkId, handler);
        Logger.info("startRequestOrder " + parkId);
        Network.getInstance().sendOrderListReq(parkId);
    }

    /**
     * Stops asking for the park's orders.
     */
    public static void stopRequestOrder(int parkId) {
        Logger.info("stopRequestOrder " + parkId);
        Network.getInstance().sendOrderListStop(parkId);
    }

    public static void deletParkOrdersHandler(int parkId) {
        parkHandlers.remove(parkId);
    }

    /**
     * A loading indicator is worth showing while the park's list has not arrived yet.
     */
    public static boolean isNeedShowLoadingDialog(int parkId) {
        return orderLists.get(parkId) == null;
    }

    /**
     * Opens an order of a list: inside the orders tab for the driver's own lists (queue, my
     * pre-orders), otherwise as its own screen.
     */
    public static void showOrder(int parkId, OrderListItem order) {
        if ((parkId == QUEUE || parkId == MY_PRIOR) && orderHomeFragment != null) {
            orderHomeFragment.order(order.id, Enums.OrderViewActEnum.ListOrder, order);
        } else {
            MainActivity.order(order.id, Enums.OrderViewActEnum.ListOrder, order, null);
        }
    }

    // ------------------------------------------------------------------ current order

    /**
     * The driver's current order, null when there is none.
     */
    public static Order getCurrentOrder() {
        return Core.isExistOrder() ? currentOrder : null;
    }

    /**
     * The server's word on the driver's current order: the order, its state, its money side and
     * the terms of its meter. The orders tab comes up and follows it; when the order is gone (None),
     * a hand-sum screen leaves and the next order of the driver's queue is shown.
     */
    public static void setCurrentOrder(int orderId, Enums.OrderState state, OrderListItem order, OrderData data,
                                       TaximeterData.Terms terms) {
        final boolean ended = Core.isExistOrder() && state.isNone();
        currentOrder = order;
        Core.getTaximeterData().setOrder(orderId, state, data, terms);
        MainActivity.setSelectOrderHome(!state.isNone());
        Core.updateMainActivity();
        Core.showCurrentOrder();
        if (ended) {
            Core.finishTaximeter();
            Core.showNextInQueueOrder(Core.getActivityOnFirstPlane());
        }
    }

    /**
     * Whether the current order is on screen: there is one and the orders tab is up.
     */
    public static boolean isShowingOrder() {
        return getCurrentOrder() != null && MainActivity.isUseFragmentManager()
                && MainActivity.isShowFragment(MainActivity.TAG_ORDER_HOME);
    }

    /**
     * Shows the card of the current order in the orders tab.
     */
    public static void showCurrentOrderInfo() {
        if (currentOrder == null)
            return;
        if (orderHomeFragment != null) {
            orderHomeFragment.order();
        } else {
            MainActivity.order(-1, Enums.OrderViewActEnum.CurrentOrder, 0);
        }
    }

    public static void setOrderHomeFragment(OrderHomeFragment fragment) {
        orderHomeFragment = fragment;
    }

    /**
     * Whether the client's name may be shown on an order card in this state: as the customer is,
     * and never for a client of a group whose names the server hides.
     */
    public static boolean isClientNameVisible(Enums.OrderState state, int clientGroupId, boolean isCars) {
        return ServerSettings.isVisibleCustomer(state, isCars) && !ServerSettings.isHiddenNameClientGroup(clientGroupId);
    }

    // ------------------------------------------------------------------ history and rating

    /**
     * Asks the dispatch server for the orders the driver closed today; they are shown as a list
     * over this activity when they arrive.
     */
    public static void sendOrdersHistoryReqToday(Activity activity) {
        historyActivity = activity;
        Network.getInstance().sendOrdersHistReq(0);
    }

    /**
     * The closed orders of the day asked for, shown as a list whose rows open the order's card.
     */
    public static void setOrdersHistory(ArrayList<OrderListItem> orders) {
        final Activity activity = historyActivity;
        historyActivity = null;
        if (activity == null)
            return;
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();
        for (final OrderListItem order : orders)
            items.add(new TMDriverClasses.ListItem(order.getFinishTimeStr() + "\n" + order.sourceAddress + ": "
                    + Utils.amnt2Str(order.amount), 0, true, false, v -> showOrderHistInfo(activity, order)));
        ListAct.show(activity.getString(R.string.menu_orders_hist), R.drawable.ic_order_history, activity, items, 0);
    }

    private static void showOrderHistInfo(Activity activity, OrderListItem order) {
        OrderHistInfoView card = new OrderHistInfoView(activity);
        card.setOrder(activity, order);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(card);
        new AlertDialog.Builder(activity).setView(scroll).setPositiveButton(R.string.btn_ok, null).show();
    }

    /**
     * The dispatch server names the last order the driver may rate, 0 for none.
     */
    public static void setLastOrderToRate(int orderId) {
        lastOrderToRate = orderId;
    }

    public static boolean isCanSetRatingForLastOrder() {
        return lastOrderToRate > 0;
    }

    /**
     * Asks for a rating of the last order, 1 to 5, and sends it; the order is no longer to rate.
     */
    public static void showSetRatingActivity(Activity activity) {
        final int orderId = lastOrderToRate;
        ListAct.show(activity.getString(R.string.set_rating), activity, new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5")),
                rating -> {
                    lastOrderToRate = 0;
                    Network.getInstance().sendSetRating(orderId, Integer.parseInt(rating));
                });
    }
}
