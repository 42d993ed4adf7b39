/*
 * Shows ShiftManager's history list through ShiftListAct and offers to sell back a tapped shift.
 * Every update re-reads the list; a Handler registered with ShiftManager only while resumed
 * triggers update when a message is posted to it, and onNewIntent refreshes the list when the
 * screen is brought forward.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * The history of shifts from ShiftManager. While in the foreground it refreshes on each history
 * reply.
 */
public class ShiftHistAct extends ShiftListAct {

    /**
     * Built with the default constructor on the thread that creates the activity, so update runs
     * on that thread's looper whichever thread sends; the message content is not read.
     */
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            update();
        }
    };

    public static boolean show(Activity activity) {
        return showToFront(activity, ShiftHistAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getString(R.string.frag_shift_history));
    }

    /** A new history, after a shift is sold, brings the open screen forward. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and cleared in onPause, so ShiftManager reaches this screen only
        // while it is in front.
        ShiftManager.setUpdateHandlerHistAct(updateHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShiftManager.setUpdateHandlerHistAct(null);
    }

    @Override
    public void update() {
        // shifts is replaced before super.update so the base list counts and binds the new
        // history.
        shifts = ShiftManager.getHistList();
        super.update();
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        final Shift shift = shifts.get(position);
        new DialogMsg(this).showMessageWithOkAndCancel(R.string.s_confirm_selected,
                getString(R.string.s_confirm_return_shift, "\"" + shift.name + "\""),
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean ok) {
                        // Only OK sells; the shift was captured at tap time, so the id stays that
                        // of the tapped row even if the list changes while the dialog is open.
                        if (ok) ShiftManager.sellShift(shift.shiftID);
                    }
                });
    }
}
