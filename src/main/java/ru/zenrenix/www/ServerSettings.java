/*
 * Holds process-wide server settings in static fields whose initial values apply until update
 * runs. update maps each key of the server's JSON object onto the field of the same name by
 * reflection and converts the value with Gson to that field's type. A key with no such field, or a
 * value that cannot become the field's type, is logged and skipped, and that field keeps its
 * value. The visibility getters combine a setting with the order's state and the isCars flag, so a
 * hidden detail still shows on orders that are past acceptance or belong to the crew.
 */
package ru.zenrenix.www;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Logger;

/**
 * Settings the dispatch server sends after authorization. Until they arrive the defaults below
 * apply.
 */
public class ServerSettings {
    /**
     * Each field name is also the JSON key update matches, so renaming a field changes which
     * server key sets it.
     */
    private static boolean accessAlarmButton = true;
    private static boolean useLongPressAlarm = true;
    private static boolean useOrdersHistory = true;
    private static boolean visibleShift = true;
    private static boolean canReplenishBalanceOnline = false;
    private static boolean canRecvOrderBankCardOnlinePayment = false;
    /**
     * Stays "" until the server sends a currency name.
     */
    private static String currencyName = "";
    private static boolean sortedByDistance = false;
    private static boolean visibleCustomer = true;
    private static boolean visibleTariff = true;
    private static boolean visibleComment = true;
    private static boolean visiblePaymentType = true;
    private static boolean visibleOrderType = true;
    private static boolean visiblePhone = true;
    private static boolean visibleDest = true;
    /** The house of the pickup address, before the order is the driver's. */
    private static boolean visibleSourceHouse = true;
    /** Client groups whose clients' names are never shown. */
    private static int[] hiddenNameClientGroups = new int[0];
    private static boolean dontShowParks = false;
    private static boolean canStartShift = true;
    private static boolean canFinishShift = true;
    private static boolean useFixedShifts = false;
    private static boolean useRegisterPark = true;
    private static boolean useBorder = false;
    private static boolean useDriverRelease = false;
    private static boolean driverMessages = true;
    private static boolean allDriversMessages = true;
    private static boolean replaceNotPaidByCallDisp = false;
    private static boolean autoCloseBill = false;
    private static boolean showBill = true;
    private static boolean ownFiscalBox = false;
    private static boolean autoPrintCheck = false;
    private static boolean usePrintAct = false;
    private static boolean usePrintCheckManually = false;
    /** Hours between the server's time zone and UTC. */
    private static int serverTimeOffset = 0;

    public static boolean isAccessAlarmButton() { return accessAlarmButton; }

    public static boolean isUseLongPressAlarm() { return useLongPressAlarm; }

    public static boolean isUseOrdersHistory() { return useOrdersHistory; }

    public static boolean isVisibleShift() { return visibleShift; }

    public static boolean isCanReplenishBalanceOnline() { return canReplenishBalanceOnline; }

    public static boolean isCanRecvOrderBankCardOnlinePayment() { return canRecvOrderBankCardOnlinePayment; }

    public static String getCurrencyName() { return currencyName; }

    public static boolean isSortedByDistance() { return sortedByDistance; }

    /**
     * The visible* settings say what the driver sees of an order that is not his yet (before it is
     * accepted, and not the crew's own: isCars); the driver's own order shows everything.
     */
    private static boolean isVisible(boolean setting, Enums.OrderState state, boolean isCars) {
        // The setting can only hide a detail: visibleDest false, with a state whose
        // isBeforeAccepted is true and isCars false, gives false; with isCars true, or a state
        // whose isBeforeAccepted is false, it gives true.
        return setting || isCars || !state.isBeforeAccepted();
    }

    public static boolean isVisibleCustomer(Enums.OrderState state, boolean isCars) { return isVisible(visibleCustomer, state, isCars); }

    public static boolean isVisibleTariff(Enums.OrderState state, boolean isCars) { return isVisible(visibleTariff, state, isCars); }

    public static boolean isVisibleComment(Enums.OrderState state, boolean isCars) { return isVisible(visibleComment, state, isCars); }

    public static boolean isVisiblePaymentType(Enums.OrderState state, boolean isCars) { return isVisible(visiblePaymentType, state, isCars); }

    public static boolean isVisibleOrderType(Enums.OrderState state, boolean isCars) { return isVisible(visibleOrderType, state, isCars); }

    /** In the history the setting alone decides. */
    public static boolean isVisiblePhone(Enums.OrderState state, boolean isCars, boolean isHistory) {
        // In the history the order state and isCars are ignored: with visiblePhone false the phone
        // stays hidden even on the driver's own past order.
        return isHistory ? visiblePhone : isVisible(visiblePhone, state, isCars);
    }

    public static boolean isVisibleDest(Enums.OrderState state, boolean isCars) { return isVisible(visibleDest, state, isCars); }

    public static boolean isVisibleSourceHouse(Enums.OrderState state, boolean isCars) { return isVisible(visibleSourceHouse, state, isCars); }

    /**
     * Linear scan; with the default empty array every group id gives false.
     */
    public static boolean isHiddenNameClientGroup(int clientGroupId) {
        for (int id : hiddenNameClientGroups)
            if (id == clientGroupId) return true;
        return false;
    }

    public static boolean isDontShowParks() { return dontShowParks; }

    public static boolean isCanStartShift() { return canStartShift; }

    public static boolean isCanFinishShift() { return canFinishShift; }

    public static boolean isUseFixedShifts() { return useFixedShifts; }

    public static boolean isUseRegisterPark() { return useRegisterPark; }

    public static boolean isUseBorder() { return useBorder; }

    public static boolean isUseDriverRelease() { return useDriverRelease; }

    public static boolean isDriverMessages() { return driverMessages; }

    public static boolean isAllDriversMessages() { return allDriversMessages; }

    public static boolean isReplaceNotPaidByCallDisp() { return replaceNotPaidByCallDisp; }

    public static boolean isAutoCloseBill() { return autoCloseBill; }

    public static boolean isShowBill() { return showBill; }

    public static boolean hasOwnFiscalBox() { return ownFiscalBox; }

    public static boolean autoPrintCheck() { return autoPrintCheck; }

    public static boolean usePrintAct() { return usePrintAct; }

    public static boolean usePrintCheckManually() { return usePrintCheckManually; }

    public static int getServerTimeOffset() { return serverTimeOffset; }

    /** Takes the values the server sent: each key names one of the fields above. */
    public static void update(JsonObject settings) {
        final Gson gson = new Gson();
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            try {
                // Throws NoSuchFieldException for a key with no field of that name; the catch
                // below logs it and moves on to the next key.
                final Field field = ServerSettings.class.getDeclaredField(e.getKey());
                // Needed because every field is private.
                field.setAccessible(true);
                // The fields are static, so the target object is null. A JSON null becomes null,
                // which a primitive field rejects with IllegalArgumentException; an array such as
                // [3, 7] becomes the int[] of hiddenNameClientGroups.
                field.set(null, gson.fromJson(e.getValue(), field.getType()));
            } catch (Exception ex) {
                // The catch is inside the loop, so one bad key does not stop the remaining keys
                // from being applied.
                Logger.info("server setting " + e.getKey() + ": " + ex);
            }
        }
    }
}
