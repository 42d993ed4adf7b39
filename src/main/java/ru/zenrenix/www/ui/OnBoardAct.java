/*
 * Fills four text views from Core's taximeter data, once in onResume and then on each tick of an
 * EverySecTimer that runs only between onResume and onPause.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.R;
import ru.zenrenix.www.service.TaximeterData;

/**
 * On-board computer: the speed and the figures of the current trip from the taximeter, refreshed
 * every second while the screen is in the foreground.
 */
public class OnBoardAct extends CommonAct {

    private final EverySecTimer timer = new EverySecTimer() {
        @Override
        public void onTick() {
            update();
        }
    };

    public static boolean show(Activity activity) {
        return show(activity, OnBoardAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_board);
        setTitle(R.string.on_board_computer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
        // The first update runs before the timer starts, so values appear at once rather than a
        // second later; onPause stops the timer so no updates run while hidden.
        timer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.stop();
    }

    private void update() {
        // With no taximeter, update returns early and the views keep whatever they last showed.
        if (!Core.isTaximeterNotNull())
            return;
        TaximeterData data = Core.getTaximeterData();
        // Speed and distance go through Core's formatters; trip time and sum already come as
        // strings from the data.
        setTextInTextView(R.id.tx_speed_value, Core.getStringSpeed(data.getSpeed()));
        setTextInTextView(R.id.tx_way_value, Core.getStringDist(data.getTripDistance()));
        setTextInTextView(R.id.tx_way_time_value, data.getTripTimeSecInStr());
        setTextInTextView(R.id.tx_price, data.getSumStr());
    }
}
