package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

/**
 * The fixed shifts of one week, asked from the server week by week with the previous and next
 * buttons.
 */
public class FixedShiftAct extends ShiftListAct {

    private static final int DAYS_IN_WEEK = 7;

    /**
     * After each request ShiftManager leaves it at the end of the week shown.
     */
    private final Calendar week = Calendar.getInstance();

    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            shifts = ShiftManager.getPlanShifts().sort();
            update();
        }
    };

    public static boolean show(Activity activity) {
        return show(activity, FixedShiftAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWeek(-DAYS_IN_WEEK);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWeek(DAYS_IN_WEEK);
            }
        });
        requestWeek(0);
    }

    private void requestWeek(int days) {
        week.add(Calendar.DAY_OF_MONTH, days);
        // shifts holds the reply for the week shown, and is empty while the request is pending.
        shifts = new ShiftList();
        update();
        ShiftManager.requestFixedShift(week, updateHandler);
        Calendar start = (Calendar) week.clone();
        start.add(Calendar.DAY_OF_MONTH, 1 - DAYS_IN_WEEK);
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        setCaption(format.format(start.getTime()) + " - " + format.format(week.getTime()));
    }

    @Override
    protected int getContentView() {
        return R.layout.fixed_shift;
    }

    @Override
    protected void onClickItem(int position, View rowView) {
    }
}
