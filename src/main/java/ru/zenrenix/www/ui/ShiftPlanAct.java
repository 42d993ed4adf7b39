package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * The plan of shifts from ShiftManager. A tap on a shift that has to be bought asks and then buys
 * it. A new plan from the server brings this screen forward with the new list.
 */
public class ShiftPlanAct extends ShiftListAct {

    public static boolean show(Activity activity) {
        return showToFront(activity, ShiftPlanAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getString(R.string.frag_buy_shift));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    @Override
    public void update() {
        shifts = ShiftManager.getPlanShifts().sort();
        super.update();
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        final Shift shift = shifts.get(position);
        if (!ShiftManager.isCanBuy() || !shift.isNeedBuy())
            return;
        new DialogMsg(this).showMessageWithOkAndCancel(R.string.s_confirm_selected,
                getString(R.string.s_confirm_buy_shift, "\"" + shift.name + "\""),
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            // The id lets ShiftManager.showBuyResult word the result for this shift.
                            ShiftManager.setPlanShiftBuyingId(shift.shiftID);
                            ShiftManager.buyShiftAndOpenCurrentShiftAct(shift.shiftID);
                        }
                    }
                });
    }
}
