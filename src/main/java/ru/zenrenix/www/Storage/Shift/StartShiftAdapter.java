/*
 * Feeds the shift selection spinner from the list in the order returned by sort(), drawing each
 * row's status text, color and icon and the shift text from the Shift itself.
 */
package ru.zenrenix.www.Storage.Shift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.zenrenix.www.R;

class StartShiftAdapter extends BaseAdapter {
	private ShiftList shifts;
	private Activity activity;

	StartShiftAdapter(Activity activity, ShiftList shifts) {
		this.shifts = shifts.sort();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return shifts.size();
	}

	@Override
	public Shift getItem(int position) {
		return shifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the shift's own id, so it stays with the shift whatever its position in the
		// sorted list.
		return shifts.get(position).shiftID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused; a new one is inflated without a parent.
			convertView = activity.getLayoutInflater().inflate(R.layout.row_shift, null);
		}
		Shift shift = getItem(position);
		if (shift != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.tv_status);
			tv.setText(shift.getStatusForStart(activity));
			tv.setTextColor(shift.getStatusColor(activity));
			// setCompoundDrawables draws the icon only if the returned drawable already has bounds
			// set.
			tv.setCompoundDrawables(shift.getStatusDrawable(activity), null, null, null);
			tv = (TextView) convertView.findViewById(R.id.tv_text);
			tv.setText(shift.getTextForStart(activity));
		}

		return convertView;
	}
}
