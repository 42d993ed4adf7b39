/*
 * Builds and posts two kinds of Android notifications: a persistent foreground-service
 * notification and a push notification with sound. Each instance wraps a
 * NotificationCompat.Builder that the private constructor presets with the app name, the default
 * icon, auto-cancel and a content intent that opens the app; the private fluent setters then
 * adjust it. getNotification applies the canDelete and useSound flags after build. showMain keeps
 * one static instance and either re-notifies it or starts the service in the foreground through
 * show(Service), which first creates the low-importance channel on API 26+. showPush builds a
 * fresh instance each time and posts it under the fixed push id.
 */
package ru.zenrenix.www.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.zenrenix.www.R;

public class TMNotification {

    /**
     * Silent channel the builder starts on; createChannel registers it on API 26+ with low
     * importance.
     */
    private static final String CHANNEL_ID = "tmdriver_notify_channel";
    /** The channel of notifications with sound: on API 26 and above the channel, not the notification, sounds. */
    private static final String SOUND_CHANNEL_ID = "tmdriver_sound_channel";
    private static final int NOTIFY_ID_MAIN = 199;              // Главное оповещение данных сервиса
    private static final int NOTIF_ID_PUSH = 384;               // Push-оповещения

    private boolean canDelete; // true - удаляется (setAutoCancel)
    private boolean useSound; // true - со звуком
    /**
     * For the main notification this is the Service itself, and showMain compares it by identity
     * to decide whether to reuse the instance.
     */
    private Context context;
    private NotificationCompat.Builder builder;
    /**
     * Id used by notify, cancel and startForeground; the two static methods only ever pass one of
     * the two constants.
     */
    private int id;

    /**
     * Every instance starts on the silent channel, deletable, titled with the app name and with
     * empty text.
     */
    private TMNotification(Context context, int id) {
        this.context = context;
        this.id = id;

        this.canDelete = true;
        this.builder = new NotificationCompat.Builder(this.context, CHANNEL_ID);
        this.setData(this.context.getString(R.string.app_name), "");
        this.setIcon(R.drawable.icon);
        // getNotification resets auto-cancel from canDelete, so this value only lasts until the
        // build.
        this.setAutoCancel(true);
        this.setPIntent(this.createPendingIntent(this.context));
    }

    private TMNotification setData(String title, String msg) {
        this.builder.setContentTitle(title).setContentText(msg);
        return this;
    }

    private TMNotification setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
        return this;
    }

    private TMNotification setIcon(int icon) {
        this.builder.setSmallIcon(icon);
        return this;
    }

    /**
     * A null intent keeps the intent already set, so showPush with a null pIntent still opens the
     * app through the constructor's launch intent.
     */
    private TMNotification setPIntent(PendingIntent pIntent) {
        if (pIntent != null)
            this.builder.setContentIntent(pIntent);
        return this;
    }

    private void setAutoCancel(boolean autoCancel) {
        this.builder.setAutoCancel(autoCancel);
    }

    /**
     * On API 26+ the builder is moved to the sound channel, which is registered with default
     * importance; if the manager is null, the builder stays on the silent channel and only gets
     * the sound URI.
     */
    private TMNotification setSound() {
        this.useSound = true;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        this.builder.setSound(soundUri);
        NotificationManager nm = getNotificationManager(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(SOUND_CHANNEL_ID, "Driver app messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            this.builder.setChannelId(SOUND_CHANNEL_ID);
        }
        return this;
    }

    /**
     * The flags are patched on the built Notification: FLAG_NO_CLEAR keeps a non-deletable one
     * from being cleared by the user, and defaults is replaced with DEFAULT_SOUND for one with
     * sound.
     */
    private Notification getNotification() {
        this.setAutoCancel(this.canDelete);
        Notification result = this.builder.build();
        if (!this.canDelete) {
            result.flags |= Notification.FLAG_NO_CLEAR;
        }
        if (this.useSound) {
            result.defaults = Notification.DEFAULT_SOUND;
        }
        return result;
    }


    private static NotificationManager getNotificationManager(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Created on the first showMain of each service. Later calls of the same service swap the icon
     * and re-notify under the same id; a service started again calls startForeground with its own.
     */
    private static TMNotification mainNotification;

    /**
     * Reuse needs the very same Service object; a first call or a different service builds a new
     * non-deletable instance and goes through startForeground.
     */
    public static void showMain(Service s, int icon) {
        if (mainNotification != null && mainNotification.context == s) {
            NotificationManager nm = getNotificationManager(mainNotification.context);
            mainNotification.setIcon(icon);
            nm.notify(NOTIFY_ID_MAIN, mainNotification.getNotification());
        } else {
            mainNotification = new TMNotification(s, NOTIFY_ID_MAIN);
            mainNotification.setIcon(icon)
                    .setCanDelete(false).show(s);
        }
    }

    /**
     * Every push uses NOTIF_ID_PUSH, so a new push replaces the previous one instead of adding
     * another.
     */
    public static void showPush(Context context, String title, String msg, PendingIntent pIntent) {
        new TMNotification(context, NOTIF_ID_PUSH)
                .setData(title, msg)
                .setPIntent(pIntent)
                .setSound()
                .setCanDelete(true)
                .show();
    }


    /**
     * The id is cancelled before posting, so any earlier notification under it is removed before
     * the new one goes up.
     */
    private void show() {
        NotificationManager nm = getNotificationManager(this.context);
        if (nm != null) {
            nm.cancel(this.id);
            nm.notify(this.id, this.getNotification());
        }
    }

    /**
     * On API 26+ the channel must exist before startForeground posts on it; PRIORITY_HIGH only
     * matters on older versions, where priority is set per notification.
     */
    private void show(Service s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel(s);
        this.builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        s.startForeground(this.id, this.getNotification());
    }


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every instance gets the same PendingIntent to
     * the launch activity, refreshed in place.
     */
    private PendingIntent createPendingIntent(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        Intent appStartIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return PendingIntent.getActivity(context, 0, appStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Also removes the main foreground notification, not just pushes.
     */
    public static void closeAll(Context context) {
        NotificationManager nm = getNotificationManager(context);
        if (nm != null) {
            nm.cancelAll();
        }
    }


    /**
     * With no manager it logs and stops the service; show(Service) still goes on to call
     * startForeground afterwards.
     */
    private synchronized void createChannel(Service s) {
        NotificationManager mNotificationManager = getNotificationManager(s);
        String name = "Driver app notification";
        int importance = NotificationManager.IMPORTANCE_LOW;

        // Low importance keeps the channel silent; lights are enabled in blue.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            Logger.warning("TMNotification TMService.stopSelf()");
            s.stopSelf();
        }
    }
}
