package ru.zenrenix.www.misc;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * The driver and the crew's car as the dispatch server knows them. The car and crew fields are
 * shared (static); the driver's own data lives in the instance held by TaximeterData.
 */
public class DriverInfo {
    public static String carGosnumber = "";
    public static String carMark = "";
    public static String carColor = "";
    public static String crewCode = "";
    /**
     * The driver's referral code, "" when none.
     */
    public static String refCode = "";

    private static UpdateValueListener updateDriverInfoListener;

    public String drvName = "";
    /**
     * The driver's accounts at payment terminals.
     */
    public ArrayList<String> termAccounts = new ArrayList<>();

    public static void setUpdateDriverInfoListener(UpdateValueListener listener) {
        updateDriverInfoListener = listener;
    }

    /**
     * Tells the listener (the profile screen) that the data changed.
     */
    private static void notifyChanged() {
        if (updateDriverInfoListener != null)
            updateDriverInfoListener.update(null);
    }

    /**
     * The server's data of the driver and the crew's car.
     */
    public static void update(String name, String gosnumber, String mark, String color, String crew, String referralCode) {
        Core.getTaximeterData().getDrvInfo().drvName = name;
        carGosnumber = gosnumber;
        carMark = mark;
        carColor = color;
        crewCode = crew;
        refCode = referralCode;
        notifyChanged();
    }

    /**
     * Forgets the crew's car, e.g. after the car is released.
     */
    public static void clear() {
        carGosnumber = "";
        carMark = "";
        carColor = "";
        crewCode = "";
        notifyChanged();
    }

    public String getDrvName() {
        return drvName;
    }

    /**
     * The car line of the profile panel: "mark, colour"; empty when unknown.
     */
    public SpannableStringBuilder getInfoForPanel(Activity activity) {
        SpannableStringBuilder sb = new SpannableStringBuilder(carMark);
        if (!TextUtils.isEmpty(carColor)) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(carColor);
        }
        return sb;
    }

    /**
     * The terminal accounts one per line.
     */
    public CharSequence getTermAccountsDecorated() {
        return TextUtils.join("\n", termAccounts);
    }
}
