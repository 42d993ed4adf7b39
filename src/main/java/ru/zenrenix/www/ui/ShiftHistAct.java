package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.Logger;

/**
 * The history of shifts from ShiftManager. While in the foreground it refreshes on each history
 * reply.
 */
public class ShiftHistAct extends CommonListAct {

    private ShiftList shifts = new ShiftList();

    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            update();
        }
    };

    public static boolean show(Activity activity) {
        try {
            Intent intent = new Intent(activity, ShiftHistAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getString(R.string.frag_shift_history));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShiftManager.setUpdateHandlerHistAct(updateHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShiftManager.setUpdateHandlerHistAct(null);
    }

    @Override
    public void update() {
        shifts = ShiftManager.getHistList();
        super.update();
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_shift;
    }

    @Override
    protected Object getListItem(int position) {
        return shifts.get(position);
    }

    @Override
    protected int getListCount() {
        return shifts.size();
    }

    @Override
    protected void configureView(int position, View rowView) {
        ShiftPlanAct.configureShiftRow(this, rowView, shifts.get(position));
    }

    @Override
    protected void onClickItem(int position, View rowView) {
    }
}
