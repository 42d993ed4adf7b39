package ru.zenrenix.www.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import org.osmdroid.config.Configuration;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.zenrenix.www.Core;

/**
 * Static helpers: number and date formatting, parsing, files in the app's private storage.
 */
public class Utils {

    /** Money amount with two decimals, e.g. 150 -> "150.00". */
    public static String amnt2Str(float amnt) {
        return String.format(Locale.ENGLISH, "%.2f", amnt);
    }

    /** Up to two decimals without trailing zeros, e.g. 4.5 -> "4.5", 5 -> "5". */
    public static String flt2Str(float value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    /** Same form as flt2Str, readable back by str2Float. */
    public static String convertFloatToString(float value) {
        return flt2Str(value);
    }

    public static float str2Float(String s, float def) {
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return def;
        }
    }

    public static int str2Int(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double RoundSumm(double value, int digits) {
        final double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    /** Badge text: counts above 99 become "99+"; anything that is not a number is returned as is. */
    public static String getBigCounterStr(String counter) {
        try {
            return Integer.parseInt(counter.trim()) > 99 ? "99+" : counter;
        } catch (Exception e) {
            return counter;
        }
    }

    /** "+" when the operation adds to the balance, "-" when it takes from it (type 1 subtracts). */
    public static String getSignStr(int operationType, double sum) {
        final double delta = operationType == 1 ? -sum : sum;
        return delta >= 0 ? "+" : "-";
    }

    /** Seconds as "h:mm:ss", or "mm:ss" under an hour. */
    public static String sec2String(int sec) {
        if (sec < 0) sec = 0;
        final int h = sec / 3600;
        final int m = (sec % 3600) / 60;
        final int s = sec % 60;
        if (h > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
    }

    /** Keeps the digits and a leading "+". */
    public static String getValidNumberPhone(String phone) {
        if (phone == null) return "";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            final char c = phone.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        return sb.toString();
    }

    // ---- time ----

    public static Date unixTime2Date(int unixTime) {
        return new Date(unixTime * 1000L);
    }

    public static int date2UnixTime(Date date) {
        return (int) (date.getTime() / 1000L);
    }

    /** Local midnight of the given day (month from 0) in unix seconds. */
    public static int yearMonthDay2UnitTime(int year, int month, int dayOfMonth) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        return date2UnixTime(c.getTime());
    }

    /** Offset of the device time zone from UTC now, in milliseconds. */
    public static long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static String unixDate2Text(Context context, int unixTime) {
        return DateFormat.getDateFormat(context).format(unixTime2Date(unixTime));
    }

    public static String unixDateTime2Text(Context context, int unixTime) {
        return unixDateTime2Text(context, unixTime2Date(unixTime));
    }

    public static String unixDateTime2Text(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + time2Text(context, date);
    }

    public static String time2Text(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    // ---- files ----

    /** Reads an object saved by saveFileBySerializable from the app's files; null if absent or unreadable. */
    public static Object loadFileBySerializable(String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(Core.getApplication().openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveFileBySerializable(String fileName, Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(Core.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /** Opens this app's page in the store app, or in the browser when there is none. */
    public static void openMarket(Activity activity) {
        final String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException e2) {
                Logger.error(e2);
            }
        }
    }

    /** Drops the osmdroid tile cache (tiles carry labels in the old language). */
    public static void deleteMapTiles() {
        try {
            deleteRecursive(Configuration.getInstance().getOsmdroidTileCache());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void deleteRecursive(File file) {
        if (file == null || !file.exists()) return;
        final File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        file.delete();
    }
}
