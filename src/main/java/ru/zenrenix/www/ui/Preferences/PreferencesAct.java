package ru.zenrenix.www.ui.Preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

/**
 * The settings screen. It writes the keys that ru.zenrenix.www.Preferences reads, into the same
 * default shared preferences: the connection first, then the rest.
 */
public class PreferencesAct extends PreferenceActivity {

    private static final String EXTRA_ONLY_NETWORK = "only_network";

    public static boolean show(Context context) {
        return show(context, false);
    }

    /**
     * onlyNetwork: open just the connection settings (the server addresses and ports).
     */
    public static boolean show(Context context, boolean onlyNetwork) {
        try {
            Intent intent = new Intent(context, PreferencesAct.class);
            intent.putExtra(EXTRA_ONLY_NETWORK, onlyNetwork);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_network);
        if (!getIntent().getBooleanExtra(EXTRA_ONLY_NETWORK, false))
            addPreferencesFromResource(R.xml.preferences);
    }
}
