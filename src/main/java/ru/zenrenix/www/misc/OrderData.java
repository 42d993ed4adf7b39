package ru.zenrenix.www.misc;

import android.content.Context;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * The money side of the current order: the sum parts (cash, cashless, bonus), the payment and
 * fiscal state. The taximeter splits its sum into the parts with TaximeterData.orderRecalcSumParts.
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
