package ru.zenrenix.www;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (Preferences key "lang"; "default" = the system's).
 */
public class LocaleManager {
    private static final String DEFAULT = "default";

    /** Returns a context whose resources use the chosen language; used in attachBaseContext. */
    public static Context setLocale(Context context) {
        final String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferences.KEY_LANG, DEFAULT);
        if (lang == null || lang.isEmpty() || DEFAULT.equals(lang))
            return context;
        final Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        final Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static Locale getLocale(Resources res) {
        final Configuration config = res.getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }
}
