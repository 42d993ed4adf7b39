/*
 * Reads and writes the app's settings in the default shared preferences, through one lookup helper
 * and typed getters that each return a built-in default when a key is absent or unreadable.
 * Numeric settings are stored as text and parsed on every read, so a bad value falls back to its
 * default instead of failing. Look getters hand back resource ids for callers to resolve, and the
 * sign-in values (login, password hash, car id) are the only keys this class writes.
 */
package ru.zenrenix.www;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * User settings, kept in the default shared preferences of the application. The KEY_* names are
 * the keys the settings screen writes.
 */
public class Preferences {
    public static final String KEY_LANG = "lang";
    public static final String KEY_NIGHT_MODE = "night_mode";
    public static final String KEY_NO_SCREEN_TIMEOUT = "no_screen_timeout";
    public static final String KEY_USE_NAVIGATOR = "use_navigator";
    public static final String KEY_USE_OBD = "use_obd";
    public static final String KEY_USE_ZELLO = "use_zello";
    public static final String KEY_USE_MPOS_READER = "use_mpos_reader";
    public static final String KEY_SERVER_ADDRESS_1 = "server_address_1";
    public static final String KEY_SERVER_PORT_1 = "server_port_1";
    public static final String KEY_SERVER_ADDRESS_2 = "server_address_2";
    public static final String KEY_SERVER_PORT_2 = "server_port_2";
    public static final String KEY_MINUTE_FOR_RECONNECT = "minute_for_reconnect";
    public static final String KEY_PAYGATE_URL = "paygate_url";
    public static final String KEY_CANDIDATE_SERVER_URL = "candidate_server_url";
    public static final String KEY_PORT_PARK_ROWS = "port_park_rows";
    public static final String KEY_PORT_PARK_COLS = "port_park_cols";
    public static final String KEY_LAND_PARK_ROWS = "land_park_rows";
    public static final String KEY_LAND_PARK_COLS = "land_park_cols";
    public static final String KEY_AUTO_BEGIN_END_SHIFT = "auto_begin_end_shift";
    public static final String KEY_USE_AUTO_DELETE_MESSAGE = "use_auto_delete_message";
    public static final String KEY_AUTO_DELETE_MESSAGE_TIME = "auto_delete_message_time";
    public static final String KEY_EDIT_DRIVER_ID = "edit_driver_id_before_start";
    public static final String KEY_EDIT_CAR_ID = "edit_car_id_before_start";
    public static final String KEY_USE_DRIVER_CANDIDATE = "use_driver_candidate";
    public static final String KEY_SHOW_DRIVER_CANDIDATE_AUTH = "show_driver_candidate_auth";
    public static final String KEY_GEOCODER_URL = "geocoder_url";
    public static final String KEY_USE_PRINTER = "use_printer";
    public static final String KEY_PRINTER_ADDRESS = "printer_address";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    private static final String KEY_CAR_ID = "car_id";

    /**
     * Looked up again on every call from the application Core returns, with no cached copy, so
     * each getter sees the latest value the settings screen or the setters stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Core.getApplication());
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a non-boolean value; unlike
     * getInt, this path does not catch it.
     */
    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /** Numbers typed in the settings screen are stored as text. */
    private static int getInt(String key, int def) {
        try {
            // Trims before parsing, so " 12 " gives 12. Text such as "" or "abc" throws
            // NumberFormatException, and a key stored as a non-String throws ClassCastException;
            // both fall back to def, e.g. a blank rows field gives 5.
            return Integer.parseInt(prefs().getString(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * def comes back only when the key is absent; a stored value is returned as it is, with no
     * trimming or check.
     */
    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    // ---- look: resource ids ----

    /**
     * AppCompat theme with an action bar; screens that need none hide it themselves. Night mode has
     * its own id, so that screens comparing it recreate on a switch.
     */
    public static int getTheme() {
        // Night mode and getThemeMode read the same key, so the theme resource and the AppCompat
        // night setting always agree.
        return getBoolean(KEY_NIGHT_MODE, false) ? R.style.AppTheme_Night : R.style.AppTheme;
    }

    public static int getThemeMode() {
        return getBoolean(KEY_NIGHT_MODE, false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * This and the following look getters return resource ids, not pixel sizes or colour values;
     * callers resolve them through their Resources.
     */
    public static int getMenuNavTextSize() {
        return R.dimen.menu_nav_text_size;
    }

    public static int getMenuItemTextSize() {
        return R.dimen.menu_item_text_size;
    }

    public static int getMenuItemTextDescriptionSize() {
        return R.dimen.menu_item_text_description_size;
    }

    public static int getSingleDescriptionTextSize() {
        return R.dimen.single_description_text_size;
    }

    public static int getOrderAddressTextSize() {
        return R.dimen.order_address_text_size;
    }

    public static int getOrderDescriptionTextSize() {
        return R.dimen.order_description_text_size;
    }

    public static int getPanelBackgroundColor() {
        return R.color.panel_background;
    }

    public static int getMenuNavActiveButtonColor() {
        return R.color.menu_nav_active;
    }

    public static int getMenuNavInactiveButtonColor() {
        return R.color.menu_nav_inactive;
    }

    public static int getDisabledButtonBackgroundColor() {
        return R.color.menu_nav_disabled;
    }

    public static int getMenuItemIconColor() {
        return R.color.menu_item_icon;
    }

    public static int getItemButtonBackgroundColor() {
        return R.color.item_button;
    }

    public static int getPriceColor() {
        return R.color.price;
    }

    public static int getSumEditColor() {
        return R.color.sum_edit;
    }

    // ---- behaviour ----

    public static boolean getNoScreenTimeout() {
        return getBoolean(KEY_NO_SCREEN_TIMEOUT, false);
    }

    public static boolean isUseNavigator() {
        // Unlike the other feature switches, the navigator is on until the driver turns it off.
        return getBoolean(KEY_USE_NAVIGATOR, true);
    }

    public static boolean isUseOBD() {
        return getBoolean(KEY_USE_OBD, false);
    }

    public static boolean useZello() {
        return getBoolean(KEY_USE_ZELLO, false);
    }

    public static boolean useMPosReader() {
        return getBoolean(KEY_USE_MPOS_READER, false);
    }

    /** The check is printed on the receipt printer (printer.PrinterManager) at getPrinterAddress(). */
    public static boolean isUsePrinter() {
        return getBoolean(KEY_USE_PRINTER, false);
    }

    /** host:port of the receipt printer. */
    public static String getPrinterAddress() {
        return getString(KEY_PRINTER_ADDRESS, "");
    }

    public static int getPortParkRows() {
        // Park grid sizes default to 5 rows by 2 columns in portrait and 3 by 4 in landscape; any
        // unparsable entry falls back to these.
        return getInt(KEY_PORT_PARK_ROWS, 5);
    }

    public static int getPortParkCols() {
        return getInt(KEY_PORT_PARK_COLS, 2);
    }

    public static int getLandParkRows() {
        return getInt(KEY_LAND_PARK_ROWS, 3);
    }

    public static int getLandParkCols() {
        return getInt(KEY_LAND_PARK_COLS, 4);
    }

    public static boolean getAutoBeginEndShift() {
        return getBoolean(KEY_AUTO_BEGIN_END_SHIFT, false);
    }

    public static boolean isUseAutoDeleteMessageTime() {
        return getBoolean(KEY_USE_AUTO_DELETE_MESSAGE, false);
    }

    /** Age in hours after which messages are deleted. */
    public static int getAutoDeleteMessageTime() {
        // Read only as a number of hours; whether it is applied depends on
        // isUseAutoDeleteMessageTime.
        return getInt(KEY_AUTO_DELETE_MESSAGE_TIME, 24);
    }

    // ---- connection ----

    public static String getServerAddress1() {
        return getString(KEY_SERVER_ADDRESS_1, "");
    }

    public static int getServerPort1() {
        // Port 0 is the unset default; isEmptyNetworkPreference treats any port of 0 or below as
        // not filled in.
        return getInt(KEY_SERVER_PORT_1, 0);
    }

    public static String getServerAddress2() {
        return getString(KEY_SERVER_ADDRESS_2, "");
    }

    public static int getServerPort2() {
        // Same rule as the first server: absent or unparsable text gives 0.
        return getInt(KEY_SERVER_PORT_2, 0);
    }

    /** Minutes on the second server before the first is tried again (0 = stay). */
    public static int getMinuteForReconnect() {
        // Default is 10 minutes when the entry is absent or not a number.
        return getInt(KEY_MINUTE_FOR_RECONNECT, 10);
    }

    /** Base URL of the new-driver service (Retrofit.TMApiService), "" = its built-in address. */
    public static String getCandidateServerUrl() {
        return getString(KEY_CANDIDATE_SERVER_URL, "");
    }

    /** True while the main server is not filled in. */
    public static boolean isEmptyNetworkPreference() {
        // Example: address "host" with port text "abc" parses to 0, so this returns true and the
        // main server counts as not configured.
        return TextUtils.isEmpty(getServerAddress1()) || getServerPort1() <= 0;
    }

    /** Address of the payment gateway PayGate, ending with "/" (e.g. http://host:port/); "" = none. */
    public static String getPayGateUrl() {
        // PayGateAPI resolves its relative paths against this value, so a missing trailing slash
        // makes the last path segment get replaced.
        return getString(KEY_PAYGATE_URL, "");
    }

    /** Base URL of the geocoder (utils.HTTPSender) */
    public static String getGeocoderUrl() {
        return getString(KEY_GEOCODER_URL, "https://geocode-maps.yandex.ru/1.x/");
    }

    // ---- authorization ----

    public static String getLogin() {
        return getString(KEY_LOGIN, "");
    }

    public static void setLogin(String login) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getLogin right after sees the new value.
        prefs().edit().putString(KEY_LOGIN, login).apply();
    }

    /**
     * Stores the password as its hash. isHash: the value is already a hash in decimal form (the
     * candidate's stored password).
     */
    public static void setPassword(String password, boolean isHash) {
        // Only the int hash is kept, never the text; getPasswordHash returns it for comparison.
        int hash;
        if (isHash) {
            try {
                // Example: isHash with " 12345 " stores 12345; with "abc" the parse fails and the
                // hash of the text "abc" is stored instead.
                hash = Integer.parseInt(password.trim());
            } catch (Exception e) {
                hash = password.hashCode();
            }
        } else hash = password.hashCode();
        prefs().edit().putInt(KEY_PASSWORD_HASH, hash).apply();
    }

    /** 0 when no password is stored. */
    public static int getPasswordHash() {
        // 0 doubles as "nothing stored", so callers cannot tell that apart from a password whose
        // hash is 0.
        return prefs().getInt(KEY_PASSWORD_HASH, 0);
    }

    /** "0" means no car. */
    public static String getCarId() {
        // Stored as text, so a caller wanting a number must parse it; "0" is also what an unset
        // key returns.
        return getString(KEY_CAR_ID, "0");
    }

    public static void setCarId(String carId) {
        prefs().edit().putString(KEY_CAR_ID, carId).apply();
    }

    public static boolean getEditDriverIdBeforeStart() {
        // Driver id editing before start is on by default, car id editing off.
        return getBoolean(KEY_EDIT_DRIVER_ID, true);
    }

    public static boolean getEditCarIdBeforeStart() {
        return getBoolean(KEY_EDIT_CAR_ID, false);
    }

    public static boolean useDriverCandidate() {
        return getBoolean(KEY_USE_DRIVER_CANDIDATE, false);
    }

    /** The authorization screen offers the candidate registration (only in candidate mode). */
    public static boolean showDriverCandidateAuth() {
        // Both switches must be on; since candidate mode defaults to off, the registration offer
        // stays hidden on a fresh install even though its own flag defaults to true.
        return useDriverCandidate() && getBoolean(KEY_SHOW_DRIVER_CANDIDATE_AUTH, true);
    }
}
