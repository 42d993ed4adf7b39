package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.MapActivity;
import ru.zenrenix.www.utils.Logger;

/**
 * Opens the map (ui.MapActivity), with a route or without.
 */
public class NavigatorManager {

    /**
     * Told when the map could not be opened.
     */
    public interface OnMapListener {
        void onCancel();
    }

    private static OnMapListener onMapListener;

    public static void setOnMapListener(OnMapListener listener) {
        onMapListener = listener;
    }

    /**
     * Opens the map. routePoints may be null (no route); isOrderRoute tells that the route is the
     * current order's, whose state is orderState.
     */
    public static void startNavigator(Activity activity, RoutePoints routePoints, boolean isOrderRoute,
                                      Enums.OrderState orderState) {
        Logger.info("startNavigator order route " + isOrderRoute + " " + orderState);
        try {
            MapActivity.show(activity, routePoints);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            if (onMapListener != null)
                onMapListener.onCancel();
        }
    }

    /**
     * Opens the map with the route of the current order (a plain map when it has none).
     */
    public static void startNavigatorWithOrderRoute(Activity activity) {
        Order order = Orders.getCurrentOrder();
        RoutePoints route = order != null && !order.getRoutePoints().isEmpty() ? order.getRoutePoints() : null;
        Enums.OrderState state = Core.isTaximeterNotNull() ? Core.getTaximeterData().getOrderState()
                : Enums.OrderState.None;
        startNavigator(activity, route, true, state);
    }
}
