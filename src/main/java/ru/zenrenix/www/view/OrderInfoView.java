/*
 * Builds an order card as a vertical stack of children. setOrder stores the order, its state and
 * the vehicle flag, clears the card, adds the address block (its route button starts navigation
 * over the order's route points), then calls addInfo to append text rows. Each row is a TextView
 * made by addRow from a "Label: value" text built in makeRowText. The protected add helpers let
 * subclasses add plain, red, green or warning rows. The activity must be set first, since every
 * view, string and colour is built from it.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * Order card: the address block (AddressOrderItem) and below it one text row per order term.
 * Subclasses choose the rows in addInfo(). setActivity must be called before setOrder.
 */
public class OrderInfoView extends LinearLayout {
    /**
     * Source of every view, string and colour the card makes; only set through setActivity.
     */
    protected Activity activity;
    /**
     * state and isCars are kept from the last setOrder so that addInfo, and subclass overrides,
     * can ask the server settings which terms are visible.
     */
    protected Enums.OrderState state;
    protected boolean isCars;
    private Order shownOrder;

    public OrderInfoView(Context context) {
        super(context);
        // Vertical, so the rows stack below the address block in the order they are added.
        setOrientation(VERTICAL);
    }

    public OrderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public OrderInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Rebuilds the card for the order in the given state.
     */
    public void setOrder(final Order order, Enums.OrderState state, boolean isCars) {
        this.shownOrder = order;
        this.state = state;
        this.isCars = isCars;

        // Without this, a second setOrder would stack a second card under the first.
        removeAllViews();

        AddressOrderItem addressItem = new AddressOrderItem(activity);
        // No call from a card; the route button opens the order's route on the map.
        addressItem.setCallButtonOnClickListener(false, null);
        addressItem.setNavButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the captured parameters, not the fields; each setOrder builds a new address
                // item, so the listener belongs to the order shown.
                NavigatorManager.startNavigator(activity, order.getRoutePoints(), false, state);
            }
        });
        addressItem.update(order, state, isCars);
        addView(addressItem.getView());

        // Last, so the rows always come after the address block; subclasses replace addInfo to
        // pick their own rows.
        addInfo();
    }

    /**
     * Adds the rows below the address block: the terms an order of a list carries, each as the
     * server's settings let the driver see it in this state.
     */
    protected void addInfo() {
        // Only an OrderListItem carries these terms; any other Order gets the address block alone.
        if (!(shownOrder instanceof OrderListItem))
            return;
        OrderListItem order = (OrderListItem) shownOrder;
        if (!Utils.isEmpty(order.orderParamName))
            addOrderInfo(R.string.order_str_services, order.orderParamName);
        // An id of 0 or less means no bundle type; addSpecialType still adds nothing when the id
        // has no known name.
        if (order.orderBundleTypeId > 0)
            addSpecialType();
        if (!Utils.isEmpty(order.customer) && ServerSettings.isVisibleCustomer(state, isCars))
            addOrderInfo(R.string.order_str_customer, order.customer);
        // The label tells a legal person from a private one, from isJurPerson.
        if (!Utils.isEmpty(order.counterName) && Orders.isClientNameVisible(state, order.clientGroupId, isCars))
            addOrderInfo(order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person, order.counterName);
        if (order.cashless && ServerSettings.isVisiblePaymentType(state, isCars))
            addOrderInfo(R.string.payment_type, activity.getString(R.string.order_str_cashless));
        if (!Utils.isEmpty(order.counterTariff) && ServerSettings.isVisibleTariff(state, isCars))
            addOrderInfo(R.string.order_str_tariff, order.counterTariff);
        if (!Utils.isEmpty(order.comments) && ServerSettings.isVisibleComment(state, isCars))
            addOrderInfo(R.string.order_str_comment, order.comments);
        // Rows appear in the order of these checks: an order with services, a comment and an
        // amount shows services, then comment, then the amount.
        if (order.amount > 0)
            addOrderInfo(R.string.s_stat_text_summ, Utils.amnt2Str(order.amount));
        if ((order.isCountry || order.isHourly) && ServerSettings.isVisibleOrderType(state, isCars))
            addOrderInfo(R.string.order_str_type,
                    activity.getString(order.isCountry ? R.string.order_str_country : R.string.order_str_hourly));
        if (!Utils.isEmpty(order.clientPhone) && ServerSettings.isVisiblePhone(state, isCars, false))
            addOrderInfo(R.string.order_str_phone, order.clientPhone);
    }

    protected void addWarning(int strId) {
        // Unlike a data row, the whole text is bold and red, with no label.
        SpannableStringBuilder text = new SpannableStringBuilder(activity.getString(strId));
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.c_red_text)), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addRow(text);
    }

    protected void addOrderInfo(int labelId, String value) {
        addRow(makeRowText(labelId, value, 0));
    }

    /**
     * The order's bundle type by name, when the type list is known.
     */
    protected void addSpecialType() {
        if (!(shownOrder instanceof OrderListItem))
            return;
        String name = OrderBundleStorage.INSTANCE.getNameById(((OrderListItem) shownOrder).orderBundleTypeId);
        if (name != null)
            addOrderInfo(R.string.order_str_special_type, name);
    }

    protected void addRedValueText(int labelId, String value) {
        addRow(makeRowText(labelId, value, R.color.c_red_text));
    }

    protected void addGreenValueText(int labelId, String value) {
        addRow(makeRowText(labelId, value, R.color.c_green_price));
    }

    /**
     * "Label: value", the value in bold and, when colorId is not 0, in that colour.
     */
    private CharSequence makeRowText(int labelId, String value, int colorId) {
        SpannableStringBuilder text = new SpannableStringBuilder(activity.getString(labelId));
        text.append(": ");
        // start marks where the value begins, so the label and ": " stay plain: for label "Tariff"
        // and value "Standard", "Tariff: " is 8 characters long and the spans cover 8 to 16.
        int start = text.length();
        text.append(value);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A colorId of 0 leaves the value in the row's default text colour, as addOrderInfo
        // passes.
        if (colorId != 0)
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, colorId)), start, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private void addRow(CharSequence text) {
        TextView row = new TextView(activity);
        // The size is a dimension resource picked by the preferences; getDimension already returns
        // pixels, hence COMPLEX_UNIT_PX.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(Preferences.getOrderDescriptionTextSize()));
        // 4 dp in pixels, cut down to an int: at a density of 1.5 that is 6 px, at 2.0 it is 8 px.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        // Full width, so a long value wraps inside the card.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
