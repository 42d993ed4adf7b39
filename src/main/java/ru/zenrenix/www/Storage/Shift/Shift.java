/*
 * Holds one work shift of the driver and turns it into text, status words, colors and icons for
 * the shift screens. getNameAndPeriod builds the two-style text the display methods share: the
 * name, then the period when startTime is set. The start dialog adds a cost line when the shift
 * must be bought at a nonzero price. The three status methods check their cases in the same order:
 * working first, then to buy, else available.
 */
package ru.zenrenix.www.Storage.Shift;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.utils.Utils;

/**
 * A work shift of the driver
 */
public class Shift implements Serializable {
    private static final long serialVersionUID = 1L;

    public int shiftID;
    public String name;
    public float cost;
    /** Unix time of the start and the end, seconds; 0 = no fixed period */
    public int startTime;
    public int finishTime;
    /** The driver works on this shift now */
    private boolean work;
    /** The shift must be bought before it starts */
    private boolean needBuy;

    public Shift(int shiftID, String name, float cost, int startTime, int finishTime, boolean work, boolean needBuy) {
        this.shiftID = shiftID;
        this.name = name;
        this.cost = cost;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.work = work;
        this.needBuy = needBuy;
    }

    public boolean isWork() {
        return work;
    }

    public boolean isNeedBuy() {
        return needBuy;
    }

    /**
     * A needBuy shift that costs 0 counts as available, not to buy, in every status method and in
     * the start text.
     */
    private boolean isToBuy() {
        return needBuy && cost != 0;
    }

    /** "dd.MM HH:mm - dd.MM HH:mm", or "" without a fixed period */
    private String getPeriod() {
        // With startTime 0 nothing shows, even when finishTime is set. With startTime set and
        // finishTime 0, only the start shows, with no dash.
        if (startTime == 0) return "";
        // SimpleDateFormat is not thread-safe, so a new instance per call keeps no shared state.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        // Seconds are widened to long before the multiply by 1000. An int product would overflow
        // for any current time, e.g. 1700000000 * 1000.
        String period = format.format(new Date(startTime * 1000L));
        if (finishTime != 0) period += " - " + format.format(new Date(finishTime * 1000L));
        return period;
    }

    private String getCostText(Context context) {
        // Formats the cost with Utils.amnt2Str, adds the currency name from ServerSettings, and
        // puts the result into s_shift_cost.
        return context.getString(R.string.s_shift_cost, Utils.amnt2Str(cost) + " " + ServerSettings.getCurrencyName());
    }

    private TwoTypesText getNameAndPeriod(Context context) {
        TwoTypesText text = new TwoTypesText(context);
        text.addSecond(name);
        String period = getPeriod();
        // A shift without a fixed period shows its name alone.
        if (!period.isEmpty()) text.addFirstWithOneCarryInStart(period);
        return text;
    }

    /** The current shift on the shift screen */
    public Spannable getTextForCurrentShift(Context context) {
        return getNameAndPeriod(context).getSpannable();
    }

    /** The current shift in the profile */
    public Spannable getTextForProfile(Context context) {
        // Gives the same text as getTextForCurrentShift.
        return getNameAndPeriod(context).getSpannable();
    }

    /** A row of the start dialog */
    public Spannable getTextForStart(Activity activity) {
        TwoTypesText text = getNameAndPeriod(activity);
        // The cost goes after the period, and only for a shift that is still to buy at a nonzero
        // cost.
        if (isToBuy()) text.addFirstWithOneCarryInStart(getCostText(activity));
        return text.getSpannable();
    }

    public String getStatusForStart(Activity activity) {
        // Working takes precedence, so a shift that is both worked and needBuy reports as working.
        // The color and icon methods use the same order.
        if (work) return activity.getString(R.string.s_shift_status_work);
        if (isToBuy()) return activity.getString(R.string.s_shift_status_buy);
        return activity.getString(R.string.s_shift_status_available);
    }

    public int getStatusColor(Activity activity) {
        int color = work ? R.color.green_main : (isToBuy() ? R.color.red_main : R.color.yellow);
        return ContextCompat.getColor(activity, color);
    }

    /** The status icon with its bounds set, for TextView.setCompoundDrawables */
    public Drawable getStatusDrawable(Activity activity) {
        int id = work ? R.drawable.shift_status_work : (isToBuy() ? R.drawable.shift_status_buy : R.drawable.shift_status_available);
        // getDrawable may return null, and the null is passed on to the caller unchanged.
        Drawable drawable = ContextCompat.getDrawable(activity, id);
        // setCompoundDrawables uses the drawable's bounds as they are, so without these bounds the
        // icon would have zero size.
        if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
