package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer whose onTick runs on the main thread every period (1000 ms by default).
 * stop() may be called from inside onTick.
 */
public abstract class EverySecTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodMs;
    private boolean launched = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!launched) return;
            onTick();
            if (launched)
                handler.postDelayed(this, periodMs);
        }
    };

    public EverySecTimer() {
        this(1000);
    }

    public EverySecTimer(int periodMs) {
        this.periodMs = periodMs;
    }

    public abstract void onTick();

    /** First tick after one period. */
    public void start() {
        handler.removeCallbacks(tick);
        launched = true;
        handler.postDelayed(tick, periodMs);
    }

    /** First tick at once (posted to the main thread), then every period. */
    public void startNow() {
        handler.removeCallbacks(tick);
        launched = true;
        handler.post(tick);
    }

    public void stop() {
        launched = false;
        handler.removeCallbacks(tick);
    }

    public boolean isLaunched() {
        return launched;
    }
}
