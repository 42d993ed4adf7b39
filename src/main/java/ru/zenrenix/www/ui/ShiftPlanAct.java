package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;

/**
 * The plan of shifts from ShiftManager. A tap on a shift that has to be bought asks and then buys
 * it. A new plan from the server brings this screen forward with the new list.
 */
public class ShiftPlanAct extends CommonListAct {

    private ShiftList shifts = new ShiftList();

    public static boolean show(Activity activity) {
        try {
            Intent intent = new Intent(activity, ShiftPlanAct.class);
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
        configureShiftRow(this, rowView, shifts.get(position));
    }

    /**
     * Binds a row_shift row: the status with its colour and icon, then the shift text.
     */
    static void configureShiftRow(Activity context, View rowView, Shift shift) {
        TextView tv = (TextView) rowView.findViewById(R.id.tv_status);
        tv.setText(shift.getStatusForStart(context));
        tv.setTextColor(shift.getStatusColor(context));
        tv.setCompoundDrawables(shift.getStatusDrawableId(context), null, null, null);
        ((TextView) rowView.findViewById(R.id.tv_text)).setText(shift.getTextForStart(context));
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
