package ru.zenrenix.www.misc;

import android.content.Context;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * The money side of the current order: the sum parts (cash, cashless, bonus), the payment and
 * fiscal state, the bill's rows and waits, as the server sends them. The taximeter splits its sum
 * into the parts with TaximeterData.orderRecalcSumParts.
 */
public class OrderData {

    /**
     * Fiscalisation of the order's check by the dispatch side.
     */
    public static class FiscalStatus {
        private final boolean completed;

        public FiscalStatus(boolean completed) {
            this.completed = completed;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    /**
     * Number of the bill shown to the client; 0 when not assigned.
     */
    public int billNumber;
    public String phone = "";

    public float cashSum;
    public float cashlessSum;
    public float bonusSum;
    /**
     * The smallest hand sum the driver may enter.
     */
    public float minHandSum;

    /**
     * The whole order is paid cashless (company account).
     */
    public boolean cashless;
    /**
     * Bonus money the client may spend on this order.
     */
    public float bonusBalance;
    public boolean canUseBonus;
    public boolean useCostForDriver;

    /**
     * The sum is typed in by the driver instead of counted by the taximeter.
     */
    public boolean handSum;
    /**
     * The driver waits until the client's payment type is known.
     */
    public boolean waitPayType;

    public boolean isCombinedOrders;
    public ArrayList<OrderListItem> combinedOrders = new ArrayList<>();

    public FiscalStatus fiscalStatus;
    /** The fiscal data's text, drawn as the bill's QR code; "" until it comes. */
    public String qrCode = "";

    /** The bill's rows, as the dispatch side itemises the order. */
    public ArrayList<Bill.Row> bill = new ArrayList<>();
    /** The client may pay in the app (closing then asks the driver), paidInApp once he has. */
    public boolean payInApp, paidInApp;
    public boolean useAutoPayment;
    public Enums.AutoPayStatusEnum autoPaymentStatus = Enums.AutoPayStatusEnum.None;
    /** Seconds the bill waits for the client's payment type, before it closes by itself (autoCloseBill), for the fiscal data. */
    public int payTypeWait, autoCloseWait, fiscalWait;

    public String getBillNumber(Context context) {
        return context.getString(R.string.bill_number, billNumber);
    }

    public float getCashlessSum() {
        return cashlessSum;
    }

    public String getCashlessSumForBill() {
        return Utils.amnt2Str(getCashlessSum());
    }

    public boolean isUseCostForDriver() {
        return useCostForDriver;
    }

    public boolean isCanUseBonus() {
        return canUseBonus;
    }

    /**
     * Splits a total into the parts: a cashless order is paid cashless as a whole; otherwise the
     * client's bonus (when allowed) goes first and the rest is cash.
     */
    public void recalcSumParts(float total) {
        float rest = Math.max(total, 0);
        cashlessSum = cashless ? rest : 0;
        rest -= cashlessSum;
        bonusSum = canUseBonus ? Math.min(bonusBalance, rest) : 0;
        rest -= bonusSum;
        cashSum = rest;
    }
}
