package ru.zenrenix.www.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.TMNotification;

/**
 * Long-lived foreground service that keeps the driver's session alive while the screens are
 * closed. Core starts and stops it.
 */
public class TMService extends Service {
    private static TMService instance;

    public static TMService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TMNotification.showMain(this, R.drawable.icon);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TMNotification.showMain(this, R.drawable.icon);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
