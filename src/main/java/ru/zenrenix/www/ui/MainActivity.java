/*
 * Runs the main screen: a bottom navigation panel switches screens by swapping CommonFragment
 * instances into one container, each under a fixed string tag. Much of the state is static: the
 * fragment manager, the order-home fragment, the current fragment, the activity reference and the
 * needSelectOrderHome flag. Static entry points such as order(), distribs() and myShift() can
 * therefore be called from elsewhere, but they rely on onCreate or onResume having set
 * mainFragmentManager first. After creation, replaceFragment commits every tag-based swap and
 * records currentFragment, which the back key consults first. Core calls update() to keep panel
 * selection, enabling and blinking in step with order and shift state.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.fragments.AddNewCardFragment;
import ru.zenrenix.www.ui.fragments.ChatsFragment;
import ru.zenrenix.www.ui.fragments.CollectionsFragment;
import ru.zenrenix.www.ui.fragments.CombinedOrdersFragment;
import ru.zenrenix.www.ui.fragments.CommonFragment;
import ru.zenrenix.www.ui.fragments.HomeFragment;
import ru.zenrenix.www.ui.fragments.MenuFragment;
import ru.zenrenix.www.ui.fragments.MyShiftFragment;
import ru.zenrenix.www.ui.fragments.NewPurseFragment;
import ru.zenrenix.www.ui.fragments.OrderFragment;
import ru.zenrenix.www.ui.fragments.OrderHomeFragment;
import ru.zenrenix.www.ui.fragments.OrderListFragment;
import ru.zenrenix.www.ui.fragments.ParkOrdersFragment;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MainNavigationPanel;
import ru.zenrenix.www.view.StateView;

public class MainActivity extends AppCompatActivity implements UpdateListener {

    /**
     * Each screen is found by its tag alone, since isShowFragment and replaceFragment look
     * fragments up by tag, so each screen needs its own distinct tag.
     */
    private static final String TAG_ORDER = "FRAGMENT_MAIN_ORDER";
    public static final String TAG_ORDER_HOME = "FRAGMENT_ORDER_HOME";
    private static final String TAG_DISTRIBS = "FRAGMENT_DISTRIBS";
    private static final String TAG_MY_SHIFT = "FRAGMENT_MY_SHIFT";
    private static final String TAG_ADD_CARD = "FRAGMENT_ADD_CARD";

    public static final String TAG_CAR_RESERVATION = "FRAGMENT_CAR_RESERVATION";

    private static final String TAG_HOME = "FRAGMENT_HOME";
    private static final String TAG_COMBINED_ORDER = "FRAGMENT_COMBINED_ORDER";
    private static final String TAG_FILTERS = "FRAGMENT_FILTERS";
    private static final String TAG_PURSE = "FRAGMENT_PURSE";
    private static final String TAG_MENU = "FRAGMENT_MENU";
    private static final String TAG_CHATS = "FRAGMENT_CHATS";
    private static final String TAG_ORDER_LIST = "FRAGMENT_ORDER_LIST";
    private static final String TAG_PARK_ORDER_LIST = "FRAGMENT_PARK_ORDER_LIST";
    /**
     * Holds the last fragment passed through replaceFragment and gets the first chance at the back
     * key. The initial add in onCreate does not set it, and because it is static it keeps its
     * value across activity re-creation.
     */
    private static CommonFragment currentFragment;

    private StateView stateView;
    MainNavigationPanel navigationPanel;

    MenuFragment menuFragment;
    HomeFragment homeFragment;
    ChatsFragment chatsFragment;

    /**
     * Set at the end of onCreate and used by closeActivity and myShift, which have no instance of
     * their own.
     */
    static Activity thisActivity;

    /**
     * Reassigned in onCreate and onResume. Several static helpers dereference it without a check,
     * so isUseFragmentManager lets callers test it first.
     */
    static FragmentManager mainFragmentManager;
    static OrderHomeFragment orderHomeFragment;
    /**
     * Pending request to mark the orders tab. update() or setNavigationToOrderIfNeed consumes it,
     * and home() clears it.
     */
    static boolean needSelectOrderHome;

    private int theme;
    /**
     * Event time of the last Enter press, compared against a later volume-up press in onKeyDown.
     */
    private long keyDownEnterEventTime = 0;
    /**
     * Theme and language are captured at creation so that onResume can detect changes made on
     * other screens.
     */
    private String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so that the layout inflates with it.
        applyThemeSettings();

        // requestWindowFeature only takes effect before content is set, so it must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        updateKeepScreenOn();
        getCurrentPreferences();

        stateView = findViewById(R.id.state);
        navigationPanel = findViewById(R.id.nav_panel);
        navigationPanel.subject();
        navigationPanel.setOnClickListener(new MainNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickOrders() {
                order();
            }

            @Override
            public void onClickHome() {
                home();
            }

            @Override
            public void onClickMessages() {
                chats();
            }

            @Override
            public void onClickMore() {
                more();
            }
        });

        mainFragmentManager = getSupportFragmentManager();

        // Fresh fragment instances are created on every creation, which also overwrites the static
        // orderHomeFragment from any earlier instance.
        menuFragment = new MenuFragment();
        homeFragment = new HomeFragment();
        chatsFragment = new ChatsFragment();
        orderHomeFragment = new OrderHomeFragment();

        // When state is restored, the fragment manager restores the earlier fragments itself, so
        // adding one again here would stack a duplicate in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = mainFragmentManager.beginTransaction();

            // An order screen is shown only when taximeter data exists, its order state is not
            // none and the driver is available. The tab is selected directly here, so the pending
            // flag is cleared. Otherwise the home screen is shown.
            if (Core.getTaximeterData() != null && !Core.getTaximeterData().getOrderState().isNone() && Core.driverIsAvailable()) {
                needSelectOrderHome = false;
                transaction.add(R.id.fragment_container, orderHomeFragment, TAG_ORDER_HOME);
                transaction.commit();
                navigationPanel.updateSelectedItem(MainNavigationPanel.MY_ORDERS);
                Core.showNextInQueueOrder(this);
            } else {
                transaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
                transaction.commit();
                navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
            }
        }

        thisActivity = this;
    }

    public static boolean isUseFragmentManager() {
        return mainFragmentManager != null;
    }

    public static void setSelectOrderHome(Boolean selectOrderHome) {
        needSelectOrderHome = selectOrderHome;
    }

    public static void closeActivity() {
        if (thisActivity != null)
            thisActivity.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When Core no longer holds a main activity, the whole app process is killed rather than
        // left running.
        if (Core.getMainActivity() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before onCreate so that every resource lookup uses the locale
        // chosen in preferences.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateKeepScreenOn();
        // A re-created instance brings a new fragment manager, so the static reference is
        // refreshed.
        mainFragmentManager = getSupportFragmentManager();
        Core.setActivityOnFirstPlane(this);
        stateView.subscribe();
        // This may finish and restart the activity when the theme or language preference changed.
        checkNeedReCreateAct();
        Core.setUpdateMainActivityListener(this);
        // An order shown through Orders while the activity was away makes the order tab the one to
        // select when resuming.
        if (Core.getTaximeterData() != null && !needSelectOrderHome && Orders.isShowingOrder())
            needSelectOrderHome = true;
        setNavigationToOrderIfNeed();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this tells Core that this activity is no longer in the foreground.
        Core.setActivityOnFirstPlane(null);
        stateView.unSubscribe();
    }

    @Override
    public void update() {
        // A pending order-tab request takes the place of the normal button refresh, and it is
        // cleared once applied.
        if (needSelectOrderHome) {
            setNavigationToOrder(true);
            needSelectOrderHome = false;
        }
        else updateMenuButtons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed whenever backKeyDown returns true, so the activity closes only when
        // that returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) return backKeyDown();

        //вызов меню
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return more();

        // The camera key raises the alarm and never reaches the default handling.
        if(keyCode == KeyEvent.KEYCODE_CAMERA) {
            return Core.alarm();
        }

        // Enter followed by volume up within a second raises the alarm
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            keyDownEnterEventTime = event.getEventTime();
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Example: Enter at 10000 ms and volume up at 10800 ms gives 800, which is within
            // 1000, so the alarm fires. Volume up at 11200 ms falls through to the default
            // handling.
            if (event.getEventTime() - keyDownEnterEventTime <= 1000) {
                return Core.alarm();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkNeedReCreateAct() {
        // The "default" fallback matches the snapshot taken the same way, so an unset language
        // never counts as a change.
        boolean isLangChanged = !Preferences.getString("lang", "default").equals(lang);
        if (Preferences.getTheme() != theme || isLangChanged) {
            // The restart picks up the new theme and locale. Cached map tiles are deleted only on
            // a language change, not on a theme change.
            reCreateActivity();
            applyThemeSettings();
            if (isLangChanged)
                Utils.deleteMapTiles();
        }
    }

    private void updateKeepScreenOn() {
        // The flag is cleared first so that switching the preference off also removes a flag added
        // earlier.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Preferences.getNoScreenTimeout())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyThemeSettings() {
        setTheme(Preferences.getTheme());
        getDelegate().setLocalNightMode(Preferences.getThemeMode());
    }

    protected void reCreateActivity() {
        Logger.info("reCreateActivity ");
        // The restart carries over the current extras, and the activity finishes before it
        // launches the copy of itself.
        Intent i = new Intent(getBaseContext(), this.getClass());
        Bundle b = getIntent().getExtras();
        if (b != null)
            i.putExtras(b);
        finish();
        startActivity(i);
    }

    /**
     * Builds a launcher intent with NEW_TASK and CLEAR_TOP to bring MainActivity forward. It
     * optionally fires it as a PendingIntent as well, then starts it directly in any case.
     * Core.getMainActivity() supplies the context, so it must be non-null. A cancelled
     * PendingIntent is only printed, and false is returned only when no activity resolves.
     */
    public static boolean show(boolean needSendPendingIntent)
    {
        try {
            Intent intent = new Intent(Core.getMainActivity(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (needSendPendingIntent) {
                PendingIntent pi = PendingIntent.getActivity(Core.getMainActivity(), 0, intent, 0);
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            Core.getMainActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    public void setNavigationToOrderIfNeed() {
        // This dereferences taximeter data without a check, so that data must exist when the flag
        // is set. The finally block clears the flag even if selection throws, so a failed attempt
        // is not repeated on every resume.
        if (needSelectOrderHome && !Core.getTaximeterData().getOrderState().isNone())
            try {
                setNavigationToOrder(true);
            } finally {
                needSelectOrderHome = false;
            }
    }

    private void getCurrentPreferences() {
        theme = Preferences.getTheme();
        lang = Preferences.getString("lang", "default");
    }

    private boolean backKeyDown() {
        Logger.info("MainActivity backKeyDown");
        // Back is handled in order: the current fragment, then the visible order home screen, then
        // a return to home, the current order or the menu.
        if (backKeyDownCurrentFragment())
            return true;

        if (orderHomeFragment != null && orderHomeFragment.isVisible())
            return orderHomeFragment.backKeyDown();

        // None of the home or More sub-screens is shown, which covers chats or the menu, so back
        // goes to home.
        if (!isShowFragment(TAG_HOME) && !isShowFragment(TAG_PURSE) && !isShowFragment(TAG_MY_SHIFT) &&
            !isShowFragment(TAG_ADD_CARD) && !isShowFragment(TAG_FILTERS) && !isShowFragment(TAG_DISTRIBS) &&
            !isShowFragment(TAG_CAR_RESERVATION)) {
            navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
            return home();
        }

        // Reaching here means one of the seven listed screens is shown. If none of the six
        // sub-screens is, home is shown: back then opens the current order when there is one, and
        // it is consumed either way, so back never closes the activity from home.
        if (!isShowFragment(TAG_PURSE)
                && !isShowFragment(TAG_MY_SHIFT)
                && !isShowFragment(TAG_ADD_CARD)
                && !isShowFragment(TAG_FILTERS)
                && !isShowFragment(TAG_DISTRIBS)
                && !isShowFragment(TAG_CAR_RESERVATION)) {
            if (!Core.getTaximeterData().getOrderState().isNone())
            {
                navigationPanel.updateSelectedItem(MainNavigationPanel.MY_ORDERS);
                Core.showCurrentOrder();
            }
            return true;
        }
        // One of the More sub-screens is shown, so back returns to the menu.
        navigationPanel.updateSelectedItem(MainNavigationPanel.MORE);
        return more();
    }

    protected boolean backKeyDownCurrentFragment() {
        return currentFragment != null && currentFragment.backKeyDown();
    }

    public void setNavigationToHome(){
        navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
    }

    public void setNavigationToOrder(boolean selectOrderHome){
        // True only highlights the orders tab. False actually opens the order home screen through
        // order(), which may do nothing if the driver is unavailable.
        if(selectOrderHome)
            navigationPanel.updateSelectedItem(MainNavigationPanel.MY_ORDERS);
        else order();
    }


    public void updateMenuButtons() {
        // Photo control blocks the orders tab only when no order exists.
        boolean isPhotoControlNeeded = PhotoStorage.getInstance().isNeedPlanOrExpress();
        boolean isPhotoController = isPhotoControlNeeded && !Core.isExistOrder();

        // The enabled state is changed only when no order exists. With an active order the tab
        // keeps whatever state it had.
        if(!Core.isExistOrder())
            navigationPanel.setEnabled(MainNavigationPanel.MY_ORDERS, !Core.getDriverBlock() &&
                                          !isPhotoController &&
                                          Core.driverIsAvailable() &&
                                          ShiftManager.getOnShift());

        // The tab follows the first tag found, checked in this order. Other screens leave the
        // selection unchanged.
        if(isShowFragment(TAG_ORDER_HOME)) navigationPanel.updateSelectedItem(MainNavigationPanel.MY_ORDERS);
        else if(isShowFragment(TAG_CHATS)) navigationPanel.updateSelectedItem(MainNavigationPanel.MESSAGES);
        else if(isShowFragment(TAG_HOME)) navigationPanel.updateSelectedItem(MainNavigationPanel.HOME);
        else if(isShowFragment(TAG_MENU)) navigationPanel.updateSelectedItem(MainNavigationPanel.MORE);

        // The orders tab blinks while an order exists but its screen is not shown.
        navigationPanel.blinkOrder(Core.getTaximeterData().isExistOrder() &&
                                   !isShowFragment(TAG_ORDER_HOME));

        // The driver is forced back home when blocked, or when off shift with no order while the
        // order screen is still shown.
        if((!Core.isExistOrder() && !ShiftManager.getOnShift() && isShowFragment(TAG_ORDER_HOME)) ||
                Core.getDriverBlock())
            home();
    }

    public  boolean home() {
        Logger.info("home");
        if (!isShowFragment(TAG_HOME))
            replaceFragment(homeFragment, TAG_HOME);
        // Leaving for home drops any pending request to select the orders tab.
        needSelectOrderHome = false;
        return true;
    }

    public boolean more() {
        if (!isShowFragment(TAG_MENU))
            replaceFragment(menuFragment, TAG_MENU);
        return true;
    }

    public void addCard() {
        if(!isShowFragment(TAG_ADD_CARD))
            replaceFragment(new AddNewCardFragment(), TAG_ADD_CARD);
    }

    public boolean purse() {
        if (!isShowFragment(TAG_PURSE))
            replaceFragment(new NewPurseFragment(), TAG_PURSE);
        return true;
    }

    private void chats() {
        if (!isShowFragment(TAG_CHATS))
            replaceFragment(chatsFragment, TAG_CHATS);
    }

    /**
     * Nothing happens and false is returned unless the driver is available and Core has a main
     * activity. An existing order home screen is updated in place.
     */
    public static boolean order() {
        Logger.info("MainActivity.class order");
        if (Core.driverIsAvailable() && !Core.mainActivityIsNull()) {
            replaceOrUpdate(TAG_ORDER_HOME, orderHomeFragment);
            return true;
        }
        return false;
    }

    public static boolean order(int orderId,  Enums.OrderViewActEnum orderViewActEnum, int orderTabId) {
        return order(orderId, orderViewActEnum, orderTabId, null);
    }

    public static boolean order(int orderId, Enums.OrderViewActEnum orderViewActEnum, int orderTabId, CommonFragment.BackKeyListener backKeyListener) {
        // If a fragment under TAG_ORDER exists but is not an OrderFragment, no data is set, yet
        // true is still returned.
        CommonFragment fragmentOrder = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER);
        OrderFragment orderFragment = null;
        if (fragmentOrder == null) {
            orderFragment = new OrderFragment();
            replaceFragment(orderFragment, TAG_ORDER);
        } else if (fragmentOrder instanceof OrderFragment) {
            orderFragment = (OrderFragment) fragmentOrder;
        }
        if (orderFragment != null) {
            orderFragment.setOrderData(orderId, orderViewActEnum, orderTabId);
            orderFragment.setBackKeyListener(backKeyListener);
        }
        return true;
    }

    public static boolean order(final int orderId, final Enums.OrderViewActEnum orderViewActEnum, final OrderListItem orderListItem, CommonFragment.BackKeyListener backKeyListener) {
        // A fresh fragment is built, but if an order screen is already shown, that one takes the
        // data and the fresh one is dropped.
        OrderFragment orderFragment = new OrderFragment();
        if (!isShowFragment(TAG_ORDER))
            replaceFragment(orderFragment, TAG_ORDER);
        else // the order screen already shown takes the order
            orderFragment = (OrderFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER);
        orderFragment.setOrderData(orderId, orderViewActEnum, orderListItem);
        orderFragment.setBackKeyListener(backKeyListener);
        return true;
    }

    public static void combinedOrderList(final int orderId, final Enums.OrderViewActEnum orderViewActEnum, final int orderTabId) {
        CombinedOrdersFragment combinedOrdersFragment = new CombinedOrdersFragment();
        if (!isShowFragment(TAG_COMBINED_ORDER))
            replaceFragment(combinedOrdersFragment, TAG_COMBINED_ORDER);
        else // the list already shown takes the data
            combinedOrdersFragment = (CombinedOrdersFragment) mainFragmentManager.findFragmentByTag(TAG_COMBINED_ORDER);

        combinedOrdersFragment.setData(orderId, orderViewActEnum, orderTabId);

        // Back from the combined list reopens the order screen with the same id, mode and tab.
        combinedOrdersFragment.setBackKeyListener(new CommonFragment.BackKeyListener() {
            @Override
            public boolean backKeyDown() {
                MainActivity.order(orderId,  orderViewActEnum, orderTabId);
                return true;
            }
        });
    }

    public boolean orderList(int tab) {
        Logger.info("orderList " + tab);
        CommonFragment fragment = (CommonFragment) mainFragmentManager.findFragmentByTag(TAG_ORDER_LIST);

        // A positive tab is treated as a parking id, stored statically in ParkOrdersFragment
        // before the screen is opened. Zero or below opens the general list, which is created if
        // absent or else re-pointed and updated in place.
        if (tab > 0) {
            ParkOrdersFragment.Companion.setSelectedParkingId(tab);
            replaceFragment(new ParkOrdersFragment(), TAG_PARK_ORDER_LIST);
        } else if (fragment == null) {
            OrderListFragment newFragment = new OrderListFragment();
            newFragment.setParkId(tab);

            replaceFragment(newFragment, TAG_ORDER_LIST);
        } else if (fragment instanceof OrderListFragment) {
            ((OrderListFragment)fragment).setParkId(tab);
            fragment.update();
        }

        return true;
    }

    public static boolean isShowingMenu() {
        return isShowFragment(TAG_MENU);
    }

    public static void distribs() {
        replaceOrUpdate(TAG_DISTRIBS, new CollectionsFragment.DistribsFragment());
    }

    public static void filters() {
        replaceOrUpdate(TAG_FILTERS, new CollectionsFragment.FiltersFragment());
    }

    public static void myShift() {
        // With fixed shifts the shift screen is a separate activity started from the static
        // activity reference. Otherwise it is a fragment.
        if (ServerSettings.isUseFixedShifts())
            FixedShiftAct.show(thisActivity);
        else replaceOrUpdate(TAG_MY_SHIFT, new MyShiftFragment());
    }
    /**
     * Does nothing when Core has no main activity. When a fragment already exists under the tag,
     * the passed instance is dropped and the existing one gets update() instead.
     */
    private static void replaceOrUpdate(String tag, CommonFragment fragment) {
        if (Core.mainActivityIsNull())
            return;

        CommonFragment myFragment = (CommonFragment) mainFragmentManager.findFragmentByTag(tag);

        if (myFragment == null)
            replaceFragment(fragment, tag);
        else
            myFragment.update();
    }

    public static boolean isShowFragment(String tag) {
        // Only checks that a fragment with this tag is held by the manager, and it requires
        // mainFragmentManager to be set.
        return (mainFragmentManager.findFragmentByTag(tag) != null);
    }

    private static void replaceFragment(CommonFragment fragment, String tag) {
        FragmentTransaction transaction = mainFragmentManager.beginTransaction();

        // An existing instance under the tag is reused, so its state survives and the argument is
        // ignored.
        CommonFragment existing  = (CommonFragment) mainFragmentManager.findFragmentByTag(tag);

        if (existing != null)
            fragment = existing;

        transaction.replace(R.id.fragment_container, fragment, tag);

        // Allowing state loss keeps calls made after the state is saved from throwing, at the cost
        // of the swap possibly being lost on restore.
        transaction.commitAllowingStateLoss();

        // Recorded at once, even though the transaction runs later, so back handling sees the new
        // fragment immediately.
        currentFragment = fragment;

    }
}
