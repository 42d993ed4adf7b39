/*
 * Lazily created singleton that plays the default notification sound once for an event. Any
 * exception is logged, not thrown.
 */
package ru.zenrenix.www.media;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.utils.Logger;

/**
 * Plays the sounds of app events; for now the system notification sound.
 */
public class SoundWrapper {
    private static SoundWrapper instance;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SoundWrapper getInstance() {
        if (instance == null) instance = new SoundWrapper();
        return instance;
    }

    public void playEvent(SoundEvents event) {
        try {
            final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone ringtone = RingtoneManager.getRingtone(Core.getApplication(), uri);
            // getRingtone may return null, and then nothing plays.
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
