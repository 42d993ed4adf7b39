/*
 * Shows the shift screen. It has start and stop buttons, buttons to buy a shift and view shift
 * history, and a text showing the current shift. The fragment is the click listener for all four
 * buttons and passes each click to ShiftManager. While resumed it registers itself with
 * ShiftManager as the target whose update() refreshes the buttons and text, and onPause clears
 * that registration.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

public class MyShiftFragment extends CommonFragment {

    public MyShiftFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_shift, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment itself handles all four clicks in onClick.
        view.findViewById(R.id.btn_start_shift).setOnClickListener(this);
        view.findViewById(R.id.btn_stop_shift).setOnClickListener(this);
        view.findViewById(R.id.btn_shift_buy).setOnClickListener(this);
        view.findViewById(R.id.btn_shift_hist).setOnClickListener(this);

        // Buy and history visibility is set only here, once per view creation. update() does not
        // change it.
        setViewVisibility(R.id.btn_shift_buy, ShiftManager.isCanBuy());
        setViewVisibility(R.id.btn_shift_hist, ShiftManager.isVisibleHist());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Start and stop disable their button, and it stays disabled until update() enables
            // both buttons again.
            case R.id.btn_start_shift:
                ShiftManager.startOrSelectShift();
                view.setEnabled(false);
                break;
            case R.id.btn_stop_shift:
                ShiftManager.offShift();
                view.setEnabled(false);
                break;
            case R.id.btn_shift_buy:
                ShiftManager.requestShiftBuy();
                break;
            case R.id.btn_shift_hist:
                ShiftManager.requestShiftHist();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment the target ShiftManager refreshes. onPause sets it back to null.
        ShiftManager.setUpdateCurrentShiftAct(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ShiftManager.setUpdateCurrentShiftAct(null);
    }

    @Override
    public void update() {
        setViewVisibility(R.id.btn_start_shift, ShiftManager.isVisibleStartFinish() && !ShiftManager.getOnShift());
        setViewEnabled(R.id.btn_start_shift, true);
        setViewVisibility(R.id.btn_stop_shift, ShiftManager.isVisibleStartFinish() && ShiftManager.getOnShift());
        setViewEnabled(R.id.btn_stop_shift, true);
        setTextInTextView(R.id.tv_text, ShiftManager.getCurrentShiftText(getActivity()));
    }
}
