package ru.zenrenix.www.ui;

import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;

/**
 * A list of shifts in row_shift rows: the status with its colour and icon, then the shift text.
 * Subclasses fill shifts from ShiftManager and call update().
 */
public abstract class ShiftListAct extends CommonListAct {

    protected ShiftList shifts = new ShiftList();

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
        Shift shift = shifts.get(position);
        TextView tv = (TextView) rowView.findViewById(R.id.tv_status);
        tv.setText(shift.getStatusForStart(this));
        tv.setTextColor(shift.getStatusColor(this));
        tv.setCompoundDrawables(shift.getStatusDrawable(this), null, null, null);
        ((TextView) rowView.findViewById(R.id.tv_text)).setText(shift.getTextForStart(this));
    }
}
