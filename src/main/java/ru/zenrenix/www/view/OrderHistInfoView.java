/*
 * Fills an order-info view for an order from the history list, reading its fields from an
 * OrderListItem. setOrder stores the order and hands it to the base view with the Inside state.
 * The addInfo override then adds the warning, detail, payment breakdown and phone rows, each one
 * only when the order has the value and, for several rows, only when ServerSettings allows it for
 * the current state.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class OrderHistInfoView extends OrderInfoView {
    /**
     * addInfo reads this field, so it is assigned before the base-class setOrder call.
     */
    protected OrderListItem order;

    public OrderHistInfoView(Context context) {
        super(context);
    }

    public OrderHistInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderHistInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOrder(Activity activity, OrderListItem order) {
        setActivity(activity);
        this.order = order;
        // The base view receives the Inside state, and the visibility checks in addInfo pass the
        // inherited state field to ServerSettings.
        setOrder(order, Enums.OrderState.Inside, false);
    }

    @Override
    protected void addInfo() {
        // An order with system state 3 is listed with the discontinued warning before any other
        // row.
        if (order.systemState == 3)
            addWarning(R.string.order_str_discontinued);

        if (!Utils.isEmpty(order.orderParamName))
            addOrderInfo(R.string.order_str_services, order.orderParamName);

        if (!Utils.isEmpty(order.customer) && ServerSettings.isVisibleCustomer(state, isCars))
            addOrderInfo(R.string.order_str_customer, order.customer);

        if (order.finishTime > 0)
            addOrderInfo(R.string.order_str_finish_time, order.getFinishTimeStr());

        if (order.orderBundleTypeId > 0)
            addSpecialType();

        if (!Utils.isEmpty(order.counterName) && Orders.isClientNameVisible(state, order.clientGroupId, isCars))
            addOrderInfo(order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person, order.counterName);

        if (order.cashless && ServerSettings.isVisiblePaymentType(state, isCars))
            addOrderInfo(R.string.payment_type, activity.getString(R.string.order_str_cashless));

        if (!Utils.isEmpty(order.counterTariff) && ServerSettings.isVisibleTariff(state, isCars))
            addOrderInfo(R.string.order_str_tariff, order.counterTariff);

        if (!Utils.isEmpty(order.comments) && ServerSettings.isVisibleComment(state, isCars))
            addOrderInfo(R.string.order_str_comment, order.comments);

        // Only a positive amount is shown; zero or negative amounts add no row.
        if (order.amount > 0)
            addOrderInfo(R.string.s_stat_text_summ, Utils.amnt2Str(order.amount));

        // The payment breakdown appears only when the order tracks balance change. Cash is always
        // listed then, even at zero, while cashless, bonus and bank-card parts appear only when
        // above zero.
        if (order.useBalanceChange) {
            addOrderInfo(R.string.s_cash, Utils.amnt2Str(order.cashSum));
            if (order.cashlessSum > 0)
                addOrderInfo(R.string.s_cashless, Utils.amnt2Str(order.cashlessSum));
            if (order.bonusSum > 0)
                addOrderInfo(R.string.s_bonus, Utils.amnt2Str(order.bonusSum));
            if (order.bankCardSum > 0)
                addOrderInfo(R.string.s_bank_card, Utils.amnt2Str(order.bankCardSum));
            if (order.useBalanceChange) {
                // A negative balance change is shown in red and zero or positive in green; for
                // example -50 becomes a red row.
                if (order.balanceChangeSum < 0)
                    addRedValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
                else
                    addGreenValueText(R.string.s_balance_change, Utils.amnt2Str(order.balanceChangeSum));
            }
        }

        // If both flags are set, the country type wins over hourly.
        if ((order.isCountry || order.isHourly) && ServerSettings.isVisibleOrderType(state, isCars))
            addOrderInfo(R.string.order_str_type,
                    activity.getString(order.isCountry ? R.string.order_str_country : R.string.order_str_hourly)
            );

        if (!Utils.isEmpty(order.clientPhone) && ServerSettings.isVisiblePhone(state, isCars, true))
            addOrderInfo(R.string.order_str_phone, order.clientPhone);
    }
}
