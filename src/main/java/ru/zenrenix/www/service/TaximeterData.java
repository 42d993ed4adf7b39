package ru.zenrenix.www.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * The taximeter of the driver's current order and the order's payment state. One instance lives
 * in Core (Core.getTaximeterData()).
 *
 * While started, the meter counts the trip time every second and the distance from GPS fixes,
 * and prices the trip by the tariff; in stopping mode the time counts as stop time. The screens
 * get what == 0 on their update handler when the figures change and what == 1 when the state
 * changes.
 *
 * The order itself, its tariff, the tariff script buttons, the route calculation, the fiscal data
 * and the automatic payment come from the dispatch server (a later issue); until then there is
 * no order and those parts keep their defaults.
 */
public class TaximeterData {

    /**
     * Replace the "not paid" button of the bill by a call to the dispatcher.
     */
    public static boolean useReplaceNotPaidByCallDisp = false;

    private static UpdateListener updateBill;

    private static final int TICK_MS = 1000;
    private static final int WHAT_FIGURES = 0;
    private static final int WHAT_STATE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    // --- order ---
    private int orderId = -1;
    private Enums.OrderState orderState = Enums.OrderState.None;
    private OrderData orderData = new OrderData();
    private boolean finish = false;
    private boolean canCallCreatorTaxiPhone = false;
    private final DriverInfo drvInfo = new DriverInfo();

    // --- meter ---
    private TaximeterState state = TaximeterState.None;
    private int tripTimeSec = 0;
    private int stopTimeSec = 0;
    /**
     * km
     */
    private float tripDistance = 0;
    /**
     * km/h
     */
    private float speed = 0;
    private boolean stoppingMode = false;
    private boolean ticking = false;

    // tariff of the order
    private float tariffStartSum = 0;
    private float tariffKmCost = 0;
    private float tariffMinuteCost = 0;
    private float tariffStopMinuteCost = 0;

    private boolean visibilityPausingBtn = true;
    private boolean visibilityStopingBtn = true;

    private float curHandSum = 0;
    private boolean handSumLessRestrict = false;

    private Handler updateTaximeterHandler;
    private Handler updateTariffButtonHandler;

    // tariff script buttons
    private final ArrayList<String> scriptBtnNames = new ArrayList<>();
    private boolean tariffButtonsChanged = false;
    private final String[] moreStrings = {"", "", "", "", "", ""};

    // route calculation at the end of the trip
    private boolean useCalcTMRoute = false;
    private boolean isLastRouteCalculated = false;
    private boolean isLastRouteWaiting = false;
    private int calcTMRouteFinishTimeout = 30;

    // GPS
    private LocationManager locationManager;
    private Location lastLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // --- bill, payment, fiscal data ---
    private final Bill bill = new Bill();
    private float bankCardSum = 0;
    private String qrCode = "";
    private boolean showingPrint = false;
    private boolean printCheckManually = false;
    private boolean orderTerminateByDriver = false;
    private boolean waitingForFiscOperation = false;
    private boolean useAutoPayment = false;
    private Enums.AutoPayStatusEnum autoPaymentStatus = Enums.AutoPayStatusEnum.None;
    private boolean tpOrderWasPaid = false;
    private boolean needShowCloseDialog = false;
    private ResultListener updateTimerListener;
    private UpdateListener updateFiscalInfoListener;

    public TaximeterData() {
    }

    public static void setUpdateBill(UpdateListener listener) {
        updateBill = listener;
    }

    // ------------------------------------------------------------------ order

    public int getOrderId() {
        return orderId;
    }

    public Enums.OrderState getOrderState() {
        return orderState;
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public boolean isExistOrder() {
        return !orderState.isNone();
    }

    public boolean isBorder() {
        return orderState.isBorder();
    }

    /**
     * True once the order has been closed; the bill then leaves.
     */
    public boolean isFinish() {
        return finish;
    }

    public DriverInfo getDrvInfo() {
        return drvInfo;
    }

    /**
     * Whether the driver may call the taxi service that created the order.
     */
    public boolean isCanCallCreatorTaxiPhone() {
        return canCallCreatorTaxiPhone;
    }

    // ------------------------------------------------------------------ meter

    public TaximeterState getState() {
        return state;
    }

    /**
     * Starts or resumes counting. A running or terminated meter is left as it is.
     */
    public void start() {
        if (state.isStarted() || state.isTerminated())
            return;
        state = TaximeterState.Started;
        startTicking();
        startLocation();
        notifyState();
    }

    /**
     * Pauses counting.
     */
    public void stop() {
        if (!state.isStarted())
            return;
        state = TaximeterState.Stoped;
        stopTicking();
        stopLocation();
        speed = 0;
        notifyState();
    }

    /**
     * Ends the trip: the sum is final and the bill comes next.
     */
    public void terminate() {
        stopTicking();
        stopLocation();
        speed = 0;
        stoppingMode = false;
        state = TaximeterState.Terminated;
        notifyState();
    }

    /**
     * Releases what the meter holds (timer, GPS) once the trip has ended.
     */
    public void finishTaximeterWorking() {
        stopTicking();
        stopLocation();
        save();
        notifyBill();
    }

    /**
     * The meter is kept with the order on the dispatch side (a later issue); nothing is written
     * locally.
     */
    public void save() {
        Logger.info("TaximeterData save " + state + " " + tripTimeSec + "s " + tripDistance + "km");
    }

    public boolean getStoppingMode() {
        return stoppingMode;
    }

    /**
     * Toggles stopping mode: while it is on, the running time is billed as stop time.
     */
    public void startOrEndStoppingMode() {
        stoppingMode = !stoppingMode;
        notifyState();
    }

    public boolean getVisibilityPausingBtn() {
        return visibilityPausingBtn;
    }

    public boolean getVisibilityStopingBtn() {
        return visibilityStopingBtn;
    }

    public String getSumStr() {
        return Utils.amnt2Str(getTotalSum());
    }

    public String getTripTimeSecInStr() {
        return Utils.sec2String(tripTimeSec);
    }

    public float getTripDistance() {
        return tripDistance;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The meter's state in words.
     */
    public String getCaption() {
        switch (state) {
            case Inited:
                return Core.getString(R.string.taximeter_caption_ready);
            case Started:
                return Core.getString(stoppingMode ? R.string.taximeter_caption_stopping : R.string.taximeter_caption_trip);
            case Stoped:
                return Core.getString(R.string.taximeter_caption_paused);
            case Waiting:
                return Core.getString(R.string.taximeter_caption_waiting);
            case Terminated:
                return Core.getString(R.string.taximeter_caption_finished);
            default:
                return "";
        }
    }

    /**
     * Extra lines 0..5 of the tariff script; "" hides a line.
     */
    public String getMoreString(int index) {
        if (index < 0 || index >= moreStrings.length)
            return "";
        return moreStrings[index];
    }

    // ------------------------------------------------------------------ tariff script buttons

    public boolean isVisibleTariffButton() {
        return !scriptBtnNames.isEmpty();
    }

    public boolean getTariffButtonsChanged() {
        return tariffButtonsChanged;
    }

    public void setTariffButtonsChanged(boolean changed) {
        tariffButtonsChanged = changed;
    }

    /**
     * The tariff script buttons as list items; a tap runs onClickTariffButton with the index.
     */
    public ArrayList<TMDriverClasses.ListItem> getScriptBtnsList() {
        ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
        for (int i = 0; i < scriptBtnNames.size(); i++) {
            final int index = i;
            list.add(new TMDriverClasses.ListItem(scriptBtnNames.get(i), 0, true, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTariffButton(index);
                }
            }));
        }
        return list;
    }

    /**
     * The tariff script runs on the dispatch side (a later issue).
     */
    public void onClickTariffButton(int index) {
        Logger.info("onClickTariffButton " + index);
    }

    public void setUpdateTaximeterHandler(Handler handler) {
        updateTaximeterHandler = handler;
    }

    public void setUpdateTarriffButton(Handler handler) {
        updateTariffButtonHandler = handler;
    }

    // ------------------------------------------------------------------ route calculation

    public boolean getUseCalcTMRoute() {
        return useCalcTMRoute;
    }

    /**
     * Asks for the trip's route to be calculated; false when the request is not made. The route
     * is calculated on the dispatch side (a later issue).
     */
    public boolean calcRouteInTM(boolean isLast) {
        return false;
    }

    public boolean IsNotLastRouteCalculated() {
        return isLastRouteWaiting && !isLastRouteCalculated;
    }

    public void setIsLastRouteCalculated(boolean calculated) {
        isLastRouteCalculated = calculated;
    }

    public void setIsLastRouteWaiting(boolean waiting) {
        isLastRouteWaiting = waiting;
    }

    /**
     * Seconds to wait for the route calculation.
     */
    public int getCalcTMRouteFinishTimeout() {
        return calcTMRouteFinishTimeout;
    }

    // ------------------------------------------------------------------ hand sum and sum parts

    public float getCurHandSum() {
        return curHandSum;
    }

    public void setCurHandSum(float sum) {
        curHandSum = sum;
    }

    /**
     * Whether a hand sum below the order's minimum is refused.
     */
    public boolean getHandSumLessRestrict() {
        return handSumLessRestrict;
    }

    /**
     * Splits the order's sum (hand sum or meter sum) into its cash, cashless and bonus parts.
     */
    public void orderRecalcSumParts() {
        orderData.recalcSumParts(getTotalSum());
    }

    public void orderRecalcSumParts(float sum) {
        orderData.recalcSumParts(sum);
    }

    public float getBankCardSum() {
        return bankCardSum;
    }

    // ------------------------------------------------------------------ bill

    public Bill getBill() {
        return bill;
    }

    public boolean isVisibleCashRow() {
        return !orderData.cashless;
    }

    public boolean isVisibleBonusRow() {
        return orderData.isCanUseBonus();
    }

    public boolean isVisibleBankCardRow() {
        return getBankCardSum() > 0;
    }

    public boolean isVisibleCashlessButton() {
        return Preferences.useMPosReader() && !orderData.isUseCostForDriver();
    }

    /**
     * The cash part can be paid by card only while there is one.
     */
    public boolean isEnableCashlessButton() {
        return orderData.cashSum > 0;
    }

    /**
     * The check to print: bill number, bill rows and the total, one per line.
     */
    public String createCheck() {
        StringBuilder sb = new StringBuilder();
        sb.append(Core.getString(R.string.bill_number, orderData.billNumber)).append('\n');
        for (Bill.Row row : bill.getRows()) {
            sb.append(row.name).append(": ").append(row.value).append('\n');
        }
        sb.append(Core.getString(R.string.s_stat_text_summ)).append(": ").append(getSumStr());
        return sb.toString();
    }

    public String getQrCode() {
        return qrCode;
    }

    public boolean getShowingPrint() {
        return showingPrint;
    }

    public boolean getPrintCheckManually() {
        return printCheckManually;
    }

    public void setPrintCheckManuallyChecked(boolean checked) {
        printCheckManually = checked;
    }

    // ------------------------------------------------------------------ payment and fiscal data

    public boolean isUseAutoPayment() {
        return useAutoPayment;
    }

    public Enums.AutoPayStatusEnum getAutoPaymentStatus() {
        return autoPaymentStatus;
    }

    /**
     * Whether the client has paid the order in the app.
     */
    public boolean tpOrderWasPaid() {
        return tpOrderWasPaid;
    }

    /**
     * True while the client may still be paying in the app, so closing needs the driver's
     * confirmation.
     */
    public boolean needShowCloseDialog() {
        return needShowCloseDialog;
    }

    public boolean needWaitingForFiscalInfo() {
        return waitingForFiscOperation && !isFiscalOperationSuccessful();
    }

    public boolean waitingFiscalDataIsOver() {
        return !waitingForFiscOperation;
    }

    public OrderData.FiscalStatus getFiscalStatus() {
        return orderData.fiscalStatus;
    }

    public boolean isFiscalOperationSuccessful() {
        return orderData.fiscalStatus != null && orderData.fiscalStatus.isCompleted();
    }

    public void setWaitingForFiscOperation(boolean waiting) {
        waitingForFiscOperation = waiting;
    }

    /**
     * The fiscal data is asked from the dispatch side (a later issue); no timer runs here.
     */
    public void stopTimerGetFiscalInfo() {
    }

    /**
     * Countdowns of the bill: 1 pay-type wait, 2 auto-close, 3 fiscal wait, each with the seconds
     * left as an Integer.
     */
    public void setUpdateTimerListener(ResultListener listener) {
        updateTimerListener = listener;
    }

    public void setUpdateFiscalInfoListener(UpdateListener listener) {
        updateFiscalInfoListener = listener;
    }

    public void setOrderTerminateByDriver(boolean byDriver) {
        orderTerminateByDriver = byDriver;
    }

    /**
     * Ends the order as paid (good) or not paid. With the print act in use a good end first shows
     * the print buttons and the order closes with closeOrder.
     */
    public void terminateOrder(boolean good) {
        Logger.info("terminateOrder " + orderId + " good " + good + " byDriver " + orderTerminateByDriver);
        if (good && ServerSettings.usePrintAct()) {
            showingPrint = true;
            notifyBill();
        } else {
            completeOrder(good);
        }
    }

    public void sendOrder(boolean good, boolean border) {
        Logger.info("sendOrder " + orderId + " good " + good + " border " + border);
        completeOrder(good);
    }

    public void closeOrder(boolean good) {
        Logger.info("closeOrder " + orderId + " good " + good);
        completeOrder(good);
    }

    /**
     * Closes the current order: the meter stays terminated, the order is gone and the screens are
     * told. The result goes to the dispatch server with the order (a later issue).
     */
    private void completeOrder(boolean good) {
        if (!isExistOrder())
            return;
        stopTicking();
        stopLocation();
        speed = 0;
        state = TaximeterState.Terminated;
        orderState = Enums.OrderState.None;
        orderId = -1;
        showingPrint = false;
        waitingForFiscOperation = false;
        orderTerminateByDriver = false;
        finish = true;
        notifyState();
        notifyBill();
        Core.updateMainActivity();
    }

    // ------------------------------------------------------------------ internals

    private float getTotalSum() {
        if (orderData.handSum)
            return curHandSum;
        float movingMin = (tripTimeSec - stopTimeSec) / 60f;
        float stopMin = stopTimeSec / 60f;
        return tariffStartSum + tariffKmCost * tripDistance + tariffMinuteCost * movingMin
                + tariffStopMinuteCost * stopMin;
    }

    private void startTicking() {
        if (ticking)
            return;
        ticking = true;
        handler.postDelayed(tick, TICK_MS);
    }

    private void stopTicking() {
        ticking = false;
        handler.removeCallbacks(tick);
    }

    private void onTick() {
        if (!ticking)
            return;
        tripTimeSec++;
        if (stoppingMode)
            stopTimeSec++;
        notifyFigures();
        handler.postDelayed(tick, TICK_MS);
    }

    private void startLocation() {
        Context context = Core.getApplication();
        if (context == null || locationManager != null)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return;
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TICK_MS, 0, locationListener,
                    Looper.getMainLooper());
            locationManager = manager;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.error(e);
        }
    }

    private void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        lastLocation = null;
    }

    private void onLocation(Location location) {
        if (!state.isStarted())
            return;
        if (lastLocation != null)
            tripDistance += lastLocation.distanceTo(location) / 1000f;
        lastLocation = location;
        speed = location.hasSpeed() ? location.getSpeed() * 3.6f : 0;
        notifyFigures();
    }

    private void notifyFigures() {
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(WHAT_FIGURES);
    }

    private void notifyState() {
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(WHAT_STATE);
    }

    private void notifyBill() {
        if (updateBill != null)
            updateBill.update();
    }
}
