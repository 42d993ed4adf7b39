/*
 * Hosts the order screen. One child fragment at a time fills fragment_order_home_container, and a
 * navigation panel offers back, queue, prior and alarm. setFirstFragment picks the child from the
 * taximeter data held by Core, and replaceOrUpdate either updates a visible child with the same
 * tag or swaps in the given one. prevItemIdAlarm remembers the panel item selected before an alarm
 * tap. Back, onResume and setFirstFragment read or reset it. While resumed the fragment registers
 * itself with Orders.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.OrderHomeNavigationPanel;

public class OrderHomeFragment extends CommonFragment {
    /**
     * Negative park ids passed to setParkId mark the prior list (-3) and the queue list (-4).
     */
    private static final int my_prior_code = -3;
    private static final int queue_code = -4;
    /**
     * Each tag names one kind of child, and findFragmentByTag uses it to tell which child is in
     * the container.
     */
    private static final String TAG_MY_ORDER = "FRAGMENT_MY_ORDER";
    private static final String TAG_COMBINED_ORDERS = "FRAGMENT_COMBINED_ORDERS";
    private static final String TAG_ONE_BUTTON = "FRAGMENT_ONE_BUTTON";
    private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_MY_PRIOR";
    private static final String TAG_ORDER_LIST_QUEUE = "FRAGMENT_ORDER_LIST_MY_QUEUE";
    private static final String TAG_TAXIMETER = "FRAGMENT_TAXIMETER";
    private static final String TAG_HAND_SUM_ORDER = "FRAGMENT_HAND_SUM";
    private static final String TAG_BILL = "FRAGMENT_BILL";

    /**
     * orderFragment and combinedOrdersFragment are created on first use and then reused.
     * Taximeter, hand-sum and bill children are built again on each call.
     */
    private OrderFragment orderFragment;
    private CombinedOrdersFragment combinedOrdersFragment;
    private OneButtonFragment oneButtonFragment;
    private OrderListFragment orderListFragmentQueue, orderListFragmentPrior;
    OrderHomeNavigationPanel orderHomeNavPanel;

    /**
     * Holds the nav item selected before an alarm tap, and 0 means nothing is saved. Back restores
     * and clears it, and setFirstFragment resets the panel to BACK without clearing it.
     */
    private int prevItemIdAlarm = 0;

    public OrderHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both list fragments and the one-button fragment are new objects each time the view is
        // created.
        orderListFragmentQueue = new OrderListFragment();
        orderListFragmentQueue.setParkId(queue_code);

        orderListFragmentPrior = new OrderListFragment();
        orderListFragmentPrior.setParkId(my_prior_code);

        oneButtonFragment = new OneButtonFragment();

        orderHomeNavPanel = view.findViewById(R.id.nav_panel);
        orderHomeNavPanel.subject();
        orderHomeNavPanel.setOnClickListener(new OrderHomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickBack() {
                // An item restored from before the alarm stays selected.
                final int prevItem = prevItemIdAlarm;
                // The saved item is read first because backKeyDown clears prevItemIdAlarm when it
                // restores it.
                backKeyDown();
                if (prevItem == 0)
                    orderHomeNavPanel.updateSelectedItem(OrderHomeNavigationPanel.BACK);
            }

            @Override
            public void onClickQueue() {
                queueOrders();
                orderHomeNavPanel.updateSelectedItem(OrderHomeNavigationPanel.QUEUE);
            }

            @Override
            public void onClickPrior() {
                prior();
                orderHomeNavPanel.updateSelectedItem(OrderHomeNavigationPanel.PRIOR);
            }

            @Override
            public void onClickAlarm(boolean isLongTap) {
                // A repeat alarm tap while ALARM is selected keeps the older saved item. Back
                // then returns to the item selected before the first alarm tap. A long tap selects
                // nothing, so it saves nothing.
                if (!isLongTap && orderHomeNavPanel.getSelectedItem() != OrderHomeNavigationPanel.ALARM) {
                    prevItemIdAlarm = orderHomeNavPanel.getSelectedItem();
                }
                Core.alarm();
                // A long tap raises the alarm without selecting ALARM.
                if(!isLongTap) {
                    orderHomeNavPanel.updateSelectedItem(OrderHomeNavigationPanel.ALARM);
                }
            }
        });

        if (super.getActivity() != null) {
            ((MainActivity) super.getActivity()).updateMenuButtons();
        }
        updateAlarmButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detaching and attaching the current child rebuilds its view. An order list that is
        // showing also gets update() so its data refreshes.
        final CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_order_home_container);
        if (fragment != null) {
            myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
            if (OrderListFragment.isShowingOrderList()) {
                fragment.update();
            }
        }
        // A saved alarm item wins over rebuilding the content. The content is left alone while an
        // order list is showing.
        if (prevItemIdAlarm != 0) {
            orderHomeNavPanel.updateSelectedItem(prevItemIdAlarm);
        } else if (!OrderListFragment.isShowingOrderList()) {
            setFirstFragment();
        }

        Orders.setOrderHomeFragment(this);
    }

    @Override
    public void onPause() {
        Logger.info("OHF OnPause()");
        super.onPause();
        Orders.setOrderHomeFragment(null);
    }

    /**
     * Called from outside to refresh the alarm button and choose the content again once the
     * fragment manager and taximeter data exist.
     */
    public void update() {
        updateAlarmButton();
        if (myFragmentManager != null && Core.getTaximeterData() != null) {
            setFirstFragment();
        }
    }

    @Override
    public boolean backKeyDown() {
        final TaximeterData taximeterData = Core.getTaximeterData();

        // Back is tried on this fragment first and then on the current child. Only when neither
        // handles it do the order-specific steps below run, in this order.
        if (!super.backKeyDown() && !backKeyDownCurrentFragment()) {
            //если активен фрагмент короткого заказа, то возвращаемся на длинный
            if (orderFragment != null && orderFragment.isVisible() && taximeterData.getOrderData().isCombinedOrders
                    && !taximeterData.getOrderData().combinedOrders.isEmpty()) {
                combinedOrderList();
                return true;
            }

            // A saved alarm item is restored and cleared before any content change.
            if (prevItemIdAlarm != 0) {
                int prevItem = prevItemIdAlarm;
                prevItemIdAlarm = 0;
                orderHomeNavPanel.updateSelectedItem(prevItem);
                return true;
            }

            if (isExistOrder()) {
                // With an order, back from the queue list, the prior list or the combined list
                // returns to the content chosen by setFirstFragment.
                if (isVisiblePriorOrQueue() || OrderListFragment.isShowingOrderList()) {
                    prevItemIdAlarm = 0;
                    setFirstFragment();
                    return true;
                } else if (combinedOrdersFragment != null && combinedOrdersFragment.isVisible()) {
                    prevItemIdAlarm = 0;
                    setFirstFragment();
                    return true;
                }
            }
            if (isExistOrder()) {
                if (orderFragment != null && orderFragment.isVisible()) {
                    // The order card leads back to the first fragment only in the Inside state. In
                    // any other state back falls through to finish.
                    if (taximeterData.getOrderState() == Enums.OrderState.Inside) {
                        prevItemIdAlarm = 0;
                        setFirstFragment();
                        return true;
                    }
                }
            }
            // Leaves for the home screen, and it returns false when this fragment is not attached
            // or not visible.
            return finish();
        } else {
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected nav item is saved here and reapplied in onActivityCreated, which runs after
        // onViewCreated has set orderHomeNavPanel. getInt gives 0 when the key is missing.
        outState.putInt("orderHomeNavPanel", orderHomeNavPanel.getSelectedItem());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            int selectedItem = savedInstanceState.getInt("orderHomeNavPanel");
            orderHomeNavPanel.updateSelectedItem(selectedItem);
        }
    }

    /**
     * With an order in the Inside or Border state it shows, in order of priority: the bill if
     * terminated, the combined list if not already visible, hand sum, then the taximeter. Any
     * other order state shows the order card. Without an order it shows the border button or the
     * no-order text. The nav panel is then reset to BACK.
     */
    private void setFirstFragment() {
        if (isExistOrder()) {
            final TaximeterData taximeterData = Core.getTaximeterData();

            Logger.info("");
            if (taximeterData.getOrderState().isInside() || taximeterData.getOrderState().isBorder()) {
                if (taximeterData.getState().isTerminated()) {
                    bill();
                } else if (taximeterData.getOrderData().isCombinedOrders && !taximeterData.getOrderData().combinedOrders.isEmpty() &&
                        !(combinedOrdersFragment != null && combinedOrdersFragment.isVisible())) {
                    combinedOrderList();
                } else if (taximeterData.getOrderData().handSum) {
                    handSumOrder();
                } else {
                    Logger.info("taximeter");
                    taximeter();
                }
            } else {
                order();
            }
        } else {
            if (ServerSettings.isUseBorder()) {
                border();
            } else {
                showNotOrderText();
            }
        }
        // After the content is chosen, the alarm button is refreshed and the panel is reset to
        // BACK, which drops any queue or prior selection.
        updateAlarmButton();

        if (orderHomeNavPanel != null) {
            orderHomeNavPanel.updateSelectedItem(OrderHomeNavigationPanel.BACK);
        }

        //Уходим с экрана заказа, если водитель заблокирован или нужен фотоконтроль без заказа.
        if (Core.getDriverBlock() ||
                (PhotoStorage.getInstance().isNeedPlanOrExpress() && !Core.isExistOrder())) {
            // finish only navigates while this fragment is visible. In either case the content
            // chosen above has already been placed.
            finish();
        }
    }

    /**
     * Treats missing taximeter data as no order.
     */
    private boolean isExistOrder() {
        final TaximeterData taximeterData = Core.getTaximeterData();
        return taximeterData != null && taximeterData.isExistOrder();
    }

    /**
     * The taximeter counts as visible when either the taximeter child or the hand-sum child is
     * visible.
     */
    public boolean isTaximeterVisible() {
        final CommonFragment taximeter = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_TAXIMETER);
        final CommonFragment handSum = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_HAND_SUM_ORDER);

        return Core.getTaximeterData() != null && ((taximeter != null && taximeter.isVisible())
                || (handSum != null && handSum.isVisible()));
    }

    private boolean isVisiblePriorOrQueue() {
        return (orderListFragmentQueue != null && orderListFragmentQueue.isVisible()) ||
                (orderListFragmentPrior != null && orderListFragmentPrior.isVisible());
    }

    public boolean finish() {
        if (getActivity() != null && isVisible()) {
            ((MainActivity) getActivity()).setNavigationToHome();
            ((MainActivity) getActivity()).home();
            return true;
        }
        return false;
    }

    /**
     * Replaces only when no queue list is in the manager yet, so a queue list that is already
     * added is left as it is.
     */
    private void queueOrders() {
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_QUEUE);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderListFragmentQueue, TAG_ORDER_LIST_QUEUE);
        }
    }

    private void prior() {
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);
        }
    }

    /**
     * Opens the combined list with orderId 0, CurrentOrder and tab 0.
     */
    public void combinedOrderList() {
        combinedOrderList(0, Enums.OrderViewActEnum.CurrentOrder, 0);
    }

    public void combinedOrderList(int orderId, Enums.OrderViewActEnum type, int orderTabId) {
        if (combinedOrdersFragment == null) {
            combinedOrdersFragment = new CombinedOrdersFragment();
        }

        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_COMBINED_ORDERS);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, combinedOrdersFragment, TAG_COMBINED_ORDERS);
        }
        // setData runs whether or not a replace happened, so an existing combined list also gets
        // the new arguments.
        combinedOrdersFragment.setData(orderId, type, orderTabId);
    }

    public boolean order(int orderId, Enums.OrderViewActEnum type, OrderListItem order) {
        if (orderFragment == null) {
            orderFragment = new OrderFragment();
        }

        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_MY_ORDER);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderFragment, TAG_MY_ORDER);
        }

        orderFragment.setOrderData(orderId, type, order);
        return true;
    }

    public boolean order() {
        CommonFragment commonFragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_MY_ORDER);
        // A visible TAG_MY_ORDER child that is not the cached orderFragment is adopted and reused
        // instead of being replaced.
        if (commonFragment != null && commonFragment.isVisible() && (orderFragment == null || !orderFragment.isVisible())) {
            orderFragment = (OrderFragment) commonFragment;
            orderFragment.setOrderData(-1, Enums.OrderViewActEnum.CurrentOrder, 0);
            return true;
        }
        if (orderFragment == null) {
            orderFragment = new OrderFragment();
        }

        replaceFragment(R.id.fragment_order_home_container, orderFragment, TAG_MY_ORDER);
        orderFragment.setOrderData(-1, Enums.OrderViewActEnum.CurrentOrder, 0);
        return true;
    }

    public void handSumOrder() {
        // The new HandSumFragment is used only when no visible child already has this tag.
        replaceOrUpdate(TAG_HAND_SUM_ORDER, new HandSumFragment());
    }

    private void border() {
        // Sets up the shared one-button child. replaceOrUpdate never updates TAG_ONE_BUTTON in
        // place, so this setup always takes effect through a replace.
        oneButtonFragment.setButton(getString(R.string.menu_border), R.drawable.sel_rounding_button_green, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Core.showSelectBorderType(getActivity());
            }
        });
        replaceOrUpdate(TAG_ONE_BUTTON, oneButtonFragment);
    }

    private void showNotOrderText() {
        Logger.info("MainActivity showNotOrderText");
        oneButtonFragment.setText(getString(R.string.not_order));
        replaceOrUpdate(TAG_ONE_BUTTON, oneButtonFragment);
    }

    public void taximeter() {
        replaceOrUpdate(TAG_TAXIMETER, new TaximeterFragment());
    }

    public void bill() {
        replaceOrUpdate(TAG_BILL, new BillFragment());
    }

    /**
     * A visible child found by tag gets update() and the passed fragment is discarded. For
     * example, a second taximeter() call while the taximeter is visible refreshes the existing
     * one. TAG_ONE_BUTTON is always replaced. Exceptions are logged and not rethrown.
     */
    private void replaceOrUpdate(String tag, CommonFragment fragment) {
        Logger.info("replaceOrUpdate OHF " + tag + " " + fragment + " " + myFragmentManager.getFragments());
        try {
            final CommonFragment commonFragment = (CommonFragment) myFragmentManager.findFragmentByTag(tag);

            if (commonFragment != null && !tag.equals(TAG_ONE_BUTTON) && commonFragment.isVisible()) {
                commonFragment.update();
            } else {
                replaceFragment(R.id.fragment_order_home_container, fragment, tag);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void updateAlarmButton() {
        if (orderHomeNavPanel != null && getView() != null) {
            // The panel gets the topmostView layout for its alarm button.
            final AnimLongClickView animLayout = getView().findViewById(R.id.topmostView);
            orderHomeNavPanel.updateAlarmButton(animLayout);
        }
    }
}
