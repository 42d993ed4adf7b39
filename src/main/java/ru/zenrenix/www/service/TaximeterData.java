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
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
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
 * While started, the meter counts the trip time by the clock and the distance from GPS fixes,
 * and prices the trip by the tariff; in stopping mode the time counts as stop time. The screens
 * get what == 0 on their update handler when the figures change and what == 1 when the state
 * changes. save() keeps the meter in a file, so that a restarted app goes on with it.
 *
 * The order itself, its state, its money side and the terms of its meter (tariff, buttons, tariff
 * script, route calculation) come from the dispatch server (setOrder), and so do the bill's rows, the
 * payment's state and the seconds of the bill's waits (OrderData); the fiscal data comes with
 * setFiscalInfo. terminateOrder sends the order's result to the server; completeOrder leaves the
 * data ready for the next order.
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
    private static final String METER_FILE = "taximeter";

    /**
     * What the server sends with the order for its meter: the tariff (start sum, per km, per
     * minute, per stopped minute), the buttons offered, the tariff script's buttons and extra lines,
     * and whether the server calculates the route's sum at the end.
     */
    public static class Terms {
        float startSum, kmCost, minuteCost, stopMinuteCost;
        boolean visibilityPausingBtn = true, visibilityStopingBtn = true, handSumLessRestrict, useCalcTMRoute,
                canCallCreatorTaxiPhone;
        int calcTMRouteFinishTimeout = 30;
        String[] tariffButtons = {};
        String[] moreStrings = {"", "", "", "", "", ""};
    }

    /**
     * The meter of one order, as save() keeps it for the next start of the app.
     */
    private static class Meter implements Serializable {
        int orderId = -1;
        TaximeterState state = TaximeterState.None;
        long tripMs, stopMs;
        /**
         * km
         */
        float distance;
        boolean stoppingMode;
        float handSum;
        /**
         * The route's sum the server calculated; -1 until then.
         */
        float routeSum = -1;
        /**
         * Wall clock of the save: a started meter counts the time the app was not running.
         */
        long savedAt;
    }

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
    private final DriverInfo drvInfo = new DriverInfo();
    private Terms terms = new Terms();

    // --- meter ---
    private Meter meter = new Meter();
    /**
     * SystemClock.elapsedRealtime() up to which the time is counted into the meter.
     */
    private long mark;
    /**
     * km/h
     */
    private float speed = 0;
    private boolean ticking = false;

    private Handler updateTaximeterHandler;
    private Handler updateTariffButtonHandler;

    private boolean tariffButtonsChanged = false;

    // route calculation at the end of the trip
    private boolean isLastRouteCalculated = false;
    private boolean isLastRouteWaiting = false;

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
    private boolean showingPrint = false;
    private boolean printCheckManually = false;
    private boolean orderTerminateByDriver = false;
    private boolean waitingForFiscOperation = false;
    /** The bill's countdowns by their code (1 pay type, 2 auto-close, 3 fiscal data): seconds left, -1 when none runs. */
    private final int[] countdowns = {-1, -1, -1, -1};
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            onCountdownTick();
        }
    };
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

    /**
     * The server's word on the current order. Another order takes the meter save() kept for it (the
     * app was restarted) or starts a fresh one; another state of the same order keeps the meter.
     * Inside and Border make the meter ready, Waiting makes it wait for the client, None (the order
     * is gone) clears it.
     */
    public void setOrder(int id, Enums.OrderState newState, OrderData data, Terms newTerms) {
        if (id != meter.orderId || newState.isNone()) {
            stopTicking();
            stopLocation();
            final Object saved = Utils.loadFileBySerializable(METER_FILE);
            meter = saved instanceof Meter && ((Meter) saved).orderId == id && !newState.isNone() ? (Meter) saved : new Meter();
            meter.orderId = newState.isNone() ? -1 : id;
            // a started meter counts the time the app was not running
            mark = SystemClock.elapsedRealtime() - Math.max(0, System.currentTimeMillis() - meter.savedAt);
            finish = false;
            clearBill();
        }
        orderId = meter.orderId;
        orderState = newState;
        orderData = data;
        bill.getRows().clear();
        bill.getRows().addAll(data.bill);
        if (!data.waitPayType) endCountdown(1);
        tariffButtonsChanged |= !Arrays.equals(terms.tariffButtons, newTerms.tariffButtons);
        terms = newTerms;
        if ((newState.isInside() || newState.isBorder()) && (meter.state.isNone() || meter.state.isWaiting()))
            meter.state = TaximeterState.Inited;
        else if (newState == Enums.OrderState.Waiting && meter.state.isNone())
            meter.state = TaximeterState.Waiting;
        if (meter.state.isStarted()) {
            startTicking();
            startLocation();
        }
        save();
        notifyState();
        notifyFigures();
        if (updateTariffButtonHandler != null)
            updateTariffButtonHandler.sendEmptyMessage(0);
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
        return terms.canCallCreatorTaxiPhone;
    }

    // ------------------------------------------------------------------ meter

    public TaximeterState getState() {
        return meter.state;
    }

    /**
     * Starts or resumes counting. A running or terminated meter is left as it is.
     */
    public void start() {
        if (meter.state.isStarted() || meter.state.isTerminated())
            return;
        account();
        meter.state = TaximeterState.Started;
        startTicking();
        startLocation();
        notifyState();
    }

    /**
     * Pauses counting.
     */
    public void stop() {
        if (!meter.state.isStarted())
            return;
        account();
        meter.state = TaximeterState.Stoped;
        stopTicking();
        stopLocation();
        speed = 0;
        notifyState();
    }

    /**
     * Ends the trip: the sum is final and the bill comes next.
     */
    public void terminate() {
        account();
        stopTicking();
        stopLocation();
        speed = 0;
        meter.stoppingMode = false;
        meter.state = TaximeterState.Terminated;
        notifyState();
        if (orderData.waitPayType) startCountdown(1, orderData.payTypeWait);
        if (ServerSettings.isAutoCloseBill() && needShowCloseDialog()) startCountdown(2, orderData.autoCloseWait);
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
     * Keeps the meter of the order in a file, for the next start of the app.
     */
    public void save() {
        if (!isExistOrder())
            return;
        account();
        meter.savedAt = System.currentTimeMillis();
        Utils.saveFileBySerializable(METER_FILE, meter);
    }

    public boolean getStoppingMode() {
        return meter.stoppingMode;
    }

    /**
     * Toggles stopping mode: while it is on, the running time is billed as stop time.
     */
    public void startOrEndStoppingMode() {
        account();
        meter.stoppingMode = !meter.stoppingMode;
        notifyState();
    }

    public boolean getVisibilityPausingBtn() {
        return terms.visibilityPausingBtn;
    }

    public boolean getVisibilityStopingBtn() {
        return terms.visibilityStopingBtn;
    }

    public String getSumStr() {
        return Utils.amnt2Str(getTotalSum());
    }

    public String getTripTimeSecInStr() {
        account();
        return Utils.sec2String((int) (meter.tripMs / 1000));
    }

    public float getTripDistance() {
        return meter.distance;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The meter's state in words.
     */
    public String getCaption() {
        switch (meter.state) {
            case Inited:
                return Core.getString(R.string.taximeter_caption_ready);
            case Started:
                return Core.getString(meter.stoppingMode ? R.string.taximeter_caption_stopping : R.string.taximeter_caption_trip);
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
        if (index < 0 || index >= terms.moreStrings.length)
            return "";
        return terms.moreStrings[index];
    }

    // ------------------------------------------------------------------ tariff script buttons

    public boolean isVisibleTariffButton() {
        return terms.tariffButtons.length > 0;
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
        for (int i = 0; i < terms.tariffButtons.length; i++) {
            final int index = i;
            list.add(new TMDriverClasses.ListItem(terms.tariffButtons[i], 0, true, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickTariffButton(index);
                }
            }));
        }
        return list;
    }

    /**
     * The tariff script runs on the dispatch side: the server answers with the order's new terms.
     */
    public void onClickTariffButton(int index) {
        Network.getInstance().sendTariffButton(orderId, index);
    }

    public void setUpdateTaximeterHandler(Handler handler) {
        updateTaximeterHandler = handler;
    }

    public void setUpdateTarriffButton(Handler handler) {
        updateTariffButtonHandler = handler;
    }

    // ------------------------------------------------------------------ route calculation

    public boolean getUseCalcTMRoute() {
        return terms.useCalcTMRoute;
    }

    /**
     * Asks the server for the sum of the trip's route; false when the request is not made. The
     * answer comes to setRouteSum.
     */
    public boolean calcRouteInTM(boolean isLast) {
        if (!terms.useCalcTMRoute)
            return false;
        account();
        Network.getInstance().sendCalcRoute(orderId, meter.distance, (int) (meter.tripMs / 1000), (int) (meter.stopMs / 1000));
        return true;
    }

    /**
     * The server's sum of the order's route: it is the trip's sum from now on.
     */
    public void setRouteSum(int id, float sum) {
        if (id != orderId)
            return;
        meter.routeSum = sum;
        setIsLastRouteCalculated(true);
        save();
        notifyFigures();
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
        return terms.calcTMRouteFinishTimeout;
    }

    // ------------------------------------------------------------------ hand sum and sum parts

    public float getCurHandSum() {
        return meter.handSum;
    }

    public void setCurHandSum(float sum) {
        meter.handSum = sum;
    }

    /**
     * Whether a hand sum below the order's minimum is refused.
     */
    public boolean getHandSumLessRestrict() {
        return terms.handSumLessRestrict;
    }

    /**
     * Splits the order's sum (hand sum or meter sum) into its cash, cashless and bonus parts.
     */
    public void orderRecalcSumParts() {
        orderRecalcSumParts(getTotalSum());
    }

    /** The bank card pays a part of the cash, to the kopeck. */
    public void orderRecalcSumParts(float sum) {
        orderData.recalcSumParts(sum);
        orderData.cashSum = Math.max(0, Math.round((orderData.cashSum - bankCardSum) * 100) / 100f);
    }

    public float getBankCardSum() {
        return bankCardSum;
    }

    /** The client paid the order's cash part by card (the card reader's answer): the bill is refreshed. */
    public void setBankCardSum(float sum) {
        bankCardSum = sum;
        notifyBill();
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
        return orderData.qrCode;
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
        return orderData.useAutoPayment;
    }

    public Enums.AutoPayStatusEnum getAutoPaymentStatus() {
        return orderData.autoPaymentStatus;
    }

    /**
     * Whether the client has paid the order in the app.
     */
    public boolean tpOrderWasPaid() {
        return orderData.paidInApp;
    }

    /**
     * True while the client may still be paying in the app, so closing needs the driver's
     * confirmation.
     */
    public boolean needShowCloseDialog() {
        return orderData.payInApp && !orderData.paidInApp;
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
     * The server's fiscal data of the paid order, its QR code's text: the fiscal wait ends. Fiscal
     * data counts only with its text, from which the bill draws the QR code.
     */
    public void setFiscalInfo(int id, String qrCode) {
        if (id != orderId || qrCode.isEmpty())
            return;
        orderData.qrCode = qrCode;
        orderData.fiscalStatus = new OrderData.FiscalStatus(true);
        endCountdown(3);
        if (updateFiscalInfoListener != null)
            updateFiscalInfoListener.update();
        notifyBill();
    }

    public void stopTimerGetFiscalInfo() {
        countdowns[3] = -1;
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
     * Ends the order as paid (good) or not paid: the server gets its result. With the print act in
     * use a good end first shows the print buttons (waiting for the fiscal data unless the driver has
     * his own fiscal box) and the order closes with closeOrder.
     */
    public void terminateOrder(boolean good) {
        Logger.info("terminateOrder " + orderId + " good " + good + " byDriver " + orderTerminateByDriver);
        if (!isExistOrder())
            return;
        orderRecalcSumParts();
        Network.getInstance().sendCloseOrder(orderId, good, orderTerminateByDriver, getTotalSum(), orderData, bankCardSum,
                orderData.handSum ? meter.handSum : 0, (int) (meter.tripMs / 1000), meter.distance);
        endCountdown(1);
        countdowns[2] = -1;
        if (good && ServerSettings.usePrintAct()) {
            showingPrint = true;
            if (!ServerSettings.hasOwnFiscalBox() && !isFiscalOperationSuccessful() && orderData.fiscalWait > 0) {
                waitingForFiscOperation = true;
                startCountdown(3, orderData.fiscalWait);
            }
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
     * told; the saved meter and the bill's state are cleared for the next order.
     */
    private void completeOrder(boolean good) {
        if (!isExistOrder())
            return;
        stopTicking();
        stopLocation();
        speed = 0;
        meter.state = TaximeterState.Terminated;
        orderState = Enums.OrderState.None;
        orderId = -1;
        clearBill();
        Core.getApplication().deleteFile(METER_FILE);
        finish = true;
        notifyState();
        notifyBill();
        Core.updateMainActivity();
    }

    // ------------------------------------------------------------------ internals

    private void clearBill() {
        bankCardSum = 0;
        showingPrint = false;
        waitingForFiscOperation = false;
        orderTerminateByDriver = false;
        Arrays.fill(countdowns, -1);
        handler.removeCallbacks(countdownTick);
    }

    /** A countdown of the bill from the server's seconds: the bill gets the seconds left each second, then -1. */
    private void startCountdown(int code, int seconds) {
        if (seconds <= 0)
            return;
        countdowns[code] = seconds;
        handler.removeCallbacks(countdownTick);
        handler.post(countdownTick);
    }

    private void endCountdown(int code) {
        if (countdowns[code] < 0)
            return;
        countdowns[code] = -1;
        if (code == 3)
            waitingForFiscOperation = false;
        if (updateTimerListener != null)
            updateTimerListener.onResult(code, -1);
    }

    /** Auto-close closes the order as paid when its time is up. */
    private void onCountdownTick() {
        boolean running = false;
        for (int code = 1; code < countdowns.length; code++) {
            if (countdowns[code] < 0)
                continue;
            if (countdowns[code] == 0 && code == 2) {
                countdowns[code] = -1;
                terminateOrder(true);
            } else if (countdowns[code] == 0) {
                endCountdown(code);
            } else {
                if (updateTimerListener != null)
                    updateTimerListener.onResult(code, countdowns[code]);
                countdowns[code]--;
                running = true;
            }
        }
        if (running)
            handler.postDelayed(countdownTick, TICK_MS);
    }

    private float getTotalSum() {
        if (orderData.handSum)
            return meter.handSum;
        if (meter.routeSum >= 0)
            return meter.routeSum;
        account();
        float movingMin = (meter.tripMs - meter.stopMs) / 60000f;
        float stopMin = meter.stopMs / 60000f;
        return terms.startSum + terms.kmCost * meter.distance + terms.minuteCost * movingMin
                + terms.stopMinuteCost * stopMin;
    }

    /**
     * Counts the time since the last count into the trip, and into the stop time while stopping.
     */
    private void account() {
        final long now = SystemClock.elapsedRealtime();
        if (meter.state.isStarted()) {
            meter.tripMs += now - mark;
            if (meter.stoppingMode)
                meter.stopMs += now - mark;
        }
        mark = now;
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
        if (!meter.state.isStarted())
            return;
        if (lastLocation != null)
            meter.distance += lastLocation.distanceTo(location) / 1000f;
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
