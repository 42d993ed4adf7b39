package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

/**
 * Base of the simple screens: applies the language, the theme and the night mode from
 * Preferences, and holds the view helpers the screens share.
 */
public class CommonAct extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        getDelegate().setLocalNightMode(Preferences.getThemeMode());
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts the screen of the given class. Returns false when it can't be started.
     */
    public static boolean show(Context context, Class<?> actClass) {
        return start(context, new Intent(context, actClass));
    }

    /**
     * Like show, but an open screen of the class is brought forward (REORDER_TO_FRONT) rather than
     * started again.
     */
    public static boolean showToFront(Context context, Class<?> actClass) {
        Intent intent = new Intent(context, actClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return start(context, intent);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }

    protected void setViewVisibility(int viewId, boolean isVisible) {
        setViewVisibility(findViewById(viewId), isVisible);
    }

    protected void setViewVisibility(View view, boolean isVisible) {
        if (view != null)
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected void setTextInTextView(int viewId, int textId) {
        setTextInTextView(viewId, getString(textId));
    }

    protected void setTextInTextView(int viewId, CharSequence text) {
        View view = findViewById(viewId);
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }
}
