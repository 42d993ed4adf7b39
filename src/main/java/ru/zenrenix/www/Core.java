package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.www.Network.BorderOrder;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Network.NetworkAddressSettings;
import ru.zenrenix.www.Network.NetworkConnectSettings;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleStorage;
import ru.zenrenix.www.interfaces.FinishActivityListener;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.AvailableCarAct;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.BankCardAct;

/**
 * Static hub of the running app: the screens in use, the session state, the listeners that
 * screens register for refreshes, and the start and end of the app.
 */
public class Core {

    /** Unread personal messages, for the menu badge. */
    public static final BehaviorSubject<Integer> messageSizeSubject = BehaviorSubject.createDefault(0);
    /** true: the parking list or the driver's parking changed. */
    public static final Subject<Boolean> updateParkingSubject = PublishSubject.create();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Activity mainActivity;
    private static Activity activityOnFirstPlane;
    private static Bundle mainActBundle;
    private static TaximeterData taximeterData;

    private static boolean closedApp = false;
    private static boolean authPassed = false;
    private static boolean storagesInitialized = false;

    // Session state; the dispatch-server exchange fills it in.
    private static boolean successAuth = false;
    private static boolean driverAvailable = false;
    private static boolean driverBlock = false;
    /** When the dispatcher's block ends, in the device's clock. */
    private static long driverBlockEndMillis = 0;
    private static double driverBalanceSum = 0;
    private static String dispPhone = "";
    /** Server time minus device time, in milliseconds. */
    private static long serverTimeDelta = 0;
    private static final ArrayList<ParkingItem> parkingList = new ArrayList<>();
    private static final DriverRelease driverRelease = new DriverRelease();
    /** The server's street-order types, by name. */
    private static final ArrayList<String> borderTypes = new ArrayList<>();

    private static UpdateListener updateBalanceListener;
    private static UpdateListener updateParkListener;
    private static UpdateValueListener updateHomeListener;
    private static UpdateListener updateMainActivityListener;
    private static FinishActivityListener finishTaximeterListener;
    private static Activity ordersListAct;

    /** Countdown until the driver may release himself from the current order. */
    public static class DriverRelease {
        /** SystemClock.elapsedRealtime() when the countdown ends. */
        private long end = 0;

        public int getSecondsLeft() {
            return (int) Math.max(0, (end - SystemClock.elapsedRealtime() + 999) / 1000);
        }

        /** The server's seconds until the driver is free. */
        public void setSecondsLeft(int seconds) {
            end = SystemClock.elapsedRealtime() + seconds * 1000L;
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    // ---------------- application and screens ----------------

    public static TMApplication getApplication() {
        return TMApplication.getInstance();
    }

    public static String getString(int resId) {
        return getApplication().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return getApplication().getString(resId, args);
    }

    /** The launcher screen (MainAct), used as the long-lived activity context; null once the app closes. */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public static boolean mainActivityIsNull() {
        return mainActivity == null;
    }

    /** The resumed main screen, or null while it is paused. */
    public static Activity getActivityOnFirstPlane() {
        return activityOnFirstPlane;
    }

    public static void setActivityOnFirstPlane(Activity activity) {
        activityOnFirstPlane = activity;
    }

    public static void setMainActBundle(Bundle bundle) {
        mainActBundle = bundle;
    }

    public static void setOrdersListAct(Activity activity) {
        ordersListAct = activity;
    }

    public static void showToast(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /** yOffset: distance from the bottom edge, 0 for the default place. */
    public static void showToastLong(final int resId, final int yOffset) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(getApplication(), resId, Toast.LENGTH_LONG);
                if (yOffset != 0)
                    toast.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, yOffset);
                toast.show();
            }
        });
    }

    /** Shown when a personal message arrives while the app is in the background. */
    public static void showToastNewMessage(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public static void showMessage(String text) {
        showMessage(text, 0, null);
    }

    /** Message screen; seconds: closes by itself after that many seconds (0 = on a tap). */
    public static void showMessage(final String text, final int seconds, final IOnClickListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final Context context = activityOnFirstPlane != null ? activityOnFirstPlane
                        : mainActivity != null ? mainActivity : getApplication();
                MessageAct.show(context, text, seconds, listener);
            }
        });
    }

    public static void openUri(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }

    public static void setDispPhone(String phone) {
        dispPhone = phone;
    }

    public static boolean isNotEmptyDispPhone() {
        return !TextUtils.isEmpty(dispPhone);
    }

    /** Opens the dialer with the dispatcher's phone. */
    public static void makeDispCall() {
        if (mainActivity instanceof MainAct)
            ((MainAct) mainActivity).call(dispPhone);
    }

    /** Trip distance in km, e.g. "12.5". */
    public static String getStringDist(double km) {
        return String.format(Locale.ENGLISH, "%.1f", km);
    }

    /** Speed in km/h, whole. */
    public static String getStringSpeed(double kmh) {
        return String.valueOf(Math.round(kmh));
    }

    // ---------------- start and end ----------------

    /**
     * Starts the session (re-entrant): the service, the taximeter data and the storages, then the
     * authorization screen until it has been passed, and then the connection to the dispatch
     * server with what it took. MainAct brings the main screen forward once the service runs.
     */
    public static void startService(Activity activity, Bundle bundle) {
        if (bundle != null) mainActBundle = bundle;
        closedApp = false;
        final Context app = getApplication();
        if (TMService.getInstance() == null)
            app.startService(new Intent(app, TMService.class));
        if (taximeterData == null) taximeterData = new TaximeterData();
        if (!storagesInitialized) {
            storagesInitialized = true;
            BankCardStorage.getInstance().init();
            AccountsStorage.INSTANCE.init();
            PriorityStorage.INSTANCE.load();
            // Their first use subscribes them to the server's cars and reservation.
            AvailableCarStorage.INSTANCE.getAvailCarsObserver();
            ReservationCarStorage.INSTANCE.init();
        }
        if (AuthorizationAct.getTryAuth()) {
            authPassed = true;
            // The driver's stored chats: the badge shows their unread count from the start.
            DrvMessages.getMessageChains();
            sendUnreadMessageSize();
            Network.getInstance().connect(new NetworkConnectSettings(
                    new NetworkAddressSettings(Preferences.getServerAddress1(), Preferences.getServerPort1()),
                    new NetworkAddressSettings(Preferences.getServerAddress2(), Preferences.getServerPort2()),
                    Utils.str2Int(Preferences.getLogin(), 0), Preferences.getPasswordHash(),
                    Utils.str2Int(Preferences.getCarId(), 0), Preferences.getMinuteForReconnect()));
        } else if (showAuthAct()) {
            AuthorizationAct.show(activity);
        }
    }

    /** True until the authorization screen has been passed in this run. */
    public static boolean showAuthAct() {
        return !authPassed;
    }

    public static TMService getTMService() {
        return TMService.getInstance();
    }

    public static boolean isClosedApp() {
        return closedApp;
    }

    /** Ends the app: service, notifications and screens. code: 0 by the user, 100 on a refusal. */
    public static void closeApplication(int code) {
        Logger.info("closeApplication " + code);
        closedApp = true;
        authPassed = false;
        Network.getInstance().disconnect();
        AccountsStorage.INSTANCE.clearData();
        PriorityStorage.INSTANCE.clearData();
        // Signing out clears the driver's chats.
        DrvMessages.deleteAllMessageChain();
        OrderBundleStorage.INSTANCE.clearData();
        AttributesStorage.getInstance().clearAttributes();
        // The meter is kept for the next start, as when the process ends.
        if (taximeterData != null) taximeterData.save();
        taximeterData = null;
        final Context app = getApplication();
        app.stopService(new Intent(app, TMService.class));
        TMNotification.closeAll(app);
        final Activity main = mainActivity;
        // MainActivity ends the process in onDestroy when the main activity is already null.
        mainActivity = null;
        MainActivity.closeActivity();
        if (main != null) main.finish();
    }

    public static void exit(Activity activity) {
        closeApplication(0);
    }

    // ---------------- session ----------------

    public static boolean getSuccessAuth() {
        return successAuth;
    }

    public static boolean getDriverBlock() {
        return driverBlock;
    }

    public static int getDriverBlockRemainderSec() {
        return (int) Math.max(0, (driverBlockEndMillis - System.currentTimeMillis() + 999) / 1000);
    }

    /** Signed in, and the server lets the driver work. */
    public static boolean driverIsAvailable() {
        return successAuth && driverAvailable;
    }

    /**
     * The server's answer to the sign-in. A refusal ends the connection and offers the sign-in
     * screen again.
     */
    public static void onAuthResult(boolean ok, String reason) {
        successAuth = ok;
        if (!ok) {
            authPassed = false;
            Network.getInstance().disconnect();
            showToast("car".equals(reason) ? R.string.auth_refused_car
                    : "login".equals(reason) ? R.string.auth_refused_login : R.string.auth_refused_password);
            final Activity activity = activityOnFirstPlane != null ? activityOnFirstPlane : mainActivity;
            if (activity != null) AuthorizationAct.show(activity);
        }
        updateMainActivity();
        // The payment gateway's settings for the driver signed in
        if (ok) PayGateAPI.load();
        // The cached order bundle types, before the server's version of them arrives
        if (ok) OrderBundleStorage.INSTANCE.init();
    }

    /** The session ends with the connection; the next connection signs in again. */
    public static void onConnectionLost() {
        successAuth = false;
        updateMainActivity();
    }

    public static void setServerCurrentTimeMillis(long serverMillis) {
        serverTimeDelta = serverMillis - System.currentTimeMillis();
    }

    public static void setDriverState(boolean block, int blockRemainderSec, boolean available) {
        driverBlock = block;
        driverBlockEndMillis = System.currentTimeMillis() + blockRemainderSec * 1000L;
        driverAvailable = available;
        updateMainActivity();
        updateHomeAndParking(false);
    }

    public static long getServerCurrentTimeMillis() {
        return System.currentTimeMillis() + serverTimeDelta;
    }

    public static Date getServerCurrentTime() {
        return new Date(getServerCurrentTimeMillis());
    }

    /** SOS: sent to the dispatcher with the driver's last known position; returns true when handled. */
    public static boolean alarm() {
        if (!ServerSettings.isAccessAlarmButton()) return false;
        Location at = null;
        final LocationManager manager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            try {
                if (at == null) at = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.error(e);
            }
        Network.getInstance().sendAlarm(at == null ? 0 : at.getLatitude(), at == null ? 0 : at.getLongitude());
        return true;
    }

    public static double getDriverBalanceSum() {
        return driverBalanceSum;
    }

    /** The new balance goes to the registered balance listener. */
    public static void setDriverBalanceSum(double sum) {
        driverBalanceSum = sum;
        if (updateBalanceListener != null) runOnMain(new Runnable() {
            @Override
            public void run() {
                if (updateBalanceListener != null) updateBalanceListener.update();
            }
        });
    }

    /** The listener is called at once and on every balance change. */
    public static void setUpdateBalanceListener(UpdateListener listener) {
        updateBalanceListener = listener;
        if (listener != null) listener.update();
    }

    public static boolean isCanPutBalanceOnline() {
        return ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse();
    }

    public static boolean isCanPutBalance() {
        return isCanPutBalanceOnline();
    }

    /** Ways to top up the balance: online, through the driver's bank cards. */
    public static void showPaymentList(Activity activity) {
        if (isCanPutBalanceOnline())
            BankCardAct.show(activity);
    }

    /** Called when the list of available cars arrives before a shift starts. */
    public static void processStartShift() {
        final Activity activity = activityOnFirstPlane != null ? activityOnFirstPlane : mainActivity;
        if (AvailableCarStorage.INSTANCE.needShowCarList() && activity != null)
            AvailableCarAct.show(activity);
        else
            Network.getInstance().startOrSelectShift();
    }

    // ---------------- order and taximeter ----------------

    public static TaximeterData getTaximeterData() {
        if (taximeterData == null) taximeterData = new TaximeterData();
        return taximeterData;
    }

    public static boolean isTaximeterNotNull() {
        return taximeterData != null;
    }

    public static boolean isExistOrder() {
        return taximeterData != null && taximeterData.isExistOrder();
    }

    public static void setFinishTaximeterListener(FinishActivityListener listener) {
        finishTaximeterListener = listener;
    }

    /** The order has ended from outside: the screen that registered the listener leaves. */
    public static void finishTaximeter() {
        if (finishTaximeterListener != null) finishTaximeterListener.finish();
    }

    /** Opens the order screen on the current order. */
    public static void showCurrentOrder() {
        MainActivity.order();
    }

    /**
     * Once there is no current order, the card of the next order in the driver's queue, if any; after
     * the screens have taken the end of the order.
     */
    public static void showNextInQueueOrder(Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isExistOrder() && !Orders.getQueueOrderList().isEmpty())
                    Orders.showOrder(Orders.QUEUE, Orders.getQueueOrderList().get(0));
            }
        });
    }

    public static void setBorderTypes(ArrayList<String> types) {
        borderTypes.clear();
        borderTypes.addAll(types);
    }

    /** Offers the server's street-order types; the one chosen is sent, and the server answers with the order. */
    public static void showSelectBorderType(Activity activity) {
        ListAct.show(getString(R.string.menu_border), activity, new ArrayList<>(borderTypes), new ListAct.IStringResultListener() {
            @Override
            public void onResult(String result) {
                Network.getInstance().sendBorderOrder(new BorderOrder(borderTypes.indexOf(result), UUID.randomUUID().toString()));
            }
        });
    }

    public static DriverRelease getDriverRelease() {
        return driverRelease;
    }

    /** The countdown while it runs, otherwise "free". */
    public static String getReleaseBtnText() {
        return driverRelease.getSecondsLeft() > 0 ? Utils.sec2String(driverRelease.getSecondsLeft()) : getString(R.string.s_free);
    }

    /** Long press on "release": asks for the release time; true when the press was used. */
    public static boolean calcTimeForDriverRelease(Activity activity) {
        showDriverReleaseAct(activity);
        return true;
    }

    /** Asks the server when the driver is free of the current order; the button counts the seconds down. */
    public static void showDriverReleaseAct(Context context) {
        if (isExistOrder()) Network.getInstance().sendDriverReleaseReq(taximeterData.getOrderId());
    }

    // ---------------- parkings and refreshes ----------------

    public static ArrayList<ParkingItem> getParkingList() {
        return parkingList;
    }

    /** The server's parkings; the parking grid is redrawn. */
    public static void setParkingList(ArrayList<ParkingItem> list) {
        parkingList.clear();
        parkingList.addAll(list);
        updateParkingSubject.onNext(true);
    }

    /** The parking the server has the driver registered on (-1: none); then its subscribers and the grid are told. */
    public static void setCurrentParkingId(int parkingId) {
        Network.getInstance().regParkingSubject.onNext(parkingId);
        updateParkingSubject.onNext(true);
    }

    /** The parking the driver is registered on, -1 for none. */
    public static int getCurrentParkingId() {
        final Integer id = Network.getInstance().regParkingSubject.getValue();
        return id == null ? -1 : id;
    }

    public static void setUpdateParkListener(UpdateListener listener) {
        updateParkListener = listener;
    }

    public static void setUpdateHomeListener(UpdateValueListener listener) {
        updateHomeListener = listener;
    }

    public static void updateHomeAndParking(final boolean value) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (updateHomeListener != null) updateHomeListener.update(value);
                if (updateParkListener != null) updateParkListener.update();
            }
        });
    }

    public static void setUpdateMainActivityListener(UpdateListener listener) {
        updateMainActivityListener = listener;
    }

    public static void updateMainActivity() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (updateMainActivityListener != null) updateMainActivityListener.update();
            }
        });
    }

    /** Sends the current count of unread messages to messageSizeSubject. */
    public static void sendUnreadMessageSize() {
        messageSizeSubject.onNext(DrvMessages.getUnreadMessageCount());
    }
}
