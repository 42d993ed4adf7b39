/*
 * Screen where the driver enters the amount for the current taximeter order and sees it split into
 * cash, cashless, bonus and bank card sums. The entered sum lives in curHandSum and in
 * TaximeterData. Each text change runs update(), which parses the box into both through updateSum,
 * recalculates the parts and refreshes the rows; onPause saves the box and onResume writes it
 * back. A one-second timer redraws the release button while resumed, and a long press on the calc
 * button finishes the trip. Whenever the taximeter or its order is gone, finish() switches
 * MainActivity's navigation away from the order.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.interfaces.FinishActivityListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.SimpleButton;

public class HandSumFragment extends CommonFragment
	implements UpdateListener, FinishActivityListener, View.OnClickListener, View.OnLongClickListener {

	public HandSumFragment() {}

	private EverySecTimer releaseTimer = null;

	/**
	 * The last sum read from the box or from TaximeterData; 0 means none was entered.
	 */
	private float curHandSum = 0;
	private EditText sumEdit;
	private ConstraintLayout layoutBtnInfo = null;
	private SimpleButton btnRelease;
	private ImageView btnOrderInfo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Seeds curHandSum so that onViewCreated can prefill the box.
		if(Core.getTaximeterData() != null)
			curHandSum = Core.getTaximeterData().getCurHandSum();

		if(getView() != null){
			sumEdit = getView().findViewById(R.id.textSumEdit);
			sumEdit.getText().clear();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hand_sum, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		try {

			TaximeterData taximeterData = null;

			if(Core.isTaximeterNotNull())
				taximeterData = Core.getTaximeterData();

			// Without a taximeter the views below are never bound. btnRelease, layoutBtnInfo and
			// releaseTimer stay null, which the later null checks rely on.
			if(taximeterData == null){
				finish();
				return;
			}

			taximeterData.start();

			SimpleButton calcBtn = v.findViewById(R.id.calcBtn);
			calcBtn.setAnimView(v.findViewById(R.id.topmostView));
			calcBtn.setOnLongClickListener(this);
			// The use_coorp resource picks the label: finish when true, calc otherwise. Either
			// way, the action needs a long press.
			calcBtn.setText(getResources().getBoolean(R.bool.use_coorp) ?
					R.string.btn_finish : R.string.btn_calc);

			btnRelease = v.findViewById(R.id.btn_release);
			btnRelease.setAnimView(v.findViewById(R.id.topmostView));
			btnRelease.setOnLongClickListener(HandSumFragment.this);
			btnRelease.setOnClickListener(this);

			setViewVisibility(btnRelease, ServerSettings.isUseDriverRelease());

			sumEdit = v.findViewById(R.id.textSumEdit);
			// Every change, including the setText calls this class makes, reaches update(), which
			// stores the sum and recalculates it.
			sumEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){

				}

				@Override
				public void afterTextChanged(Editable s){
					update();
				}

			});

			if(curHandSum > 0){
				sumEdit.setText(Utils.convertFloatToString(curHandSum));

			}else{
				sumEdit.getText().clear();
			}

			sumEdit.setTextColor(getResources().getColor(Preferences.getSumEditColor()));
			sumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus){
					sumEdit.setHint("");
				}
			});

			layoutBtnInfo = v.findViewById(R.id.layoutBtnInfo);

			btnOrderInfo = v.findViewById(R.id.btn_order_info);
			btnOrderInfo.setOnClickListener(this);

			setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);

			v.findViewById(R.id.btn_map).setOnClickListener(this);
			v.findViewById(R.id.btn_more).setOnClickListener(this);

			setViewVisibility(R.id.btn_more, taximeterData.isVisibleTariffButton());

			// Ticks once a second after onResume starts it; onPause stops it.
			releaseTimer = new EverySecTimer(1000) {
				@Override
				public void onTick(){
					updateBtnRelease();
				}
			};

			// Rewrites the box only when it already holds text, so an empty box stays empty.
			showSum();

		} catch (Exception e){
			Logger.error(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the text from curHandSum, which onPause saved through updateSum(). Without a
		// taximeter when the view was made, no box was bound.
		if(sumEdit != null) {
			if(curHandSum == 0) {
				sumEdit.getText().clear();
			} else {
				sumEdit.setText(Utils.convertFloatToString(curHandSum));
			}
		}

		// Registers this fragment as Core's finish-taximeter listener only while resumed; onPause
		// clears it.
		Core.setFinishTaximeterListener(this);

		if(releaseTimer != null)
			releaseTimer.start();
	}

	@Override
	public void onPause() {

		if(releaseTimer != null)
			releaseTimer.stop();

		Core.setFinishTaximeterListener(null);

		// Saves the box into curHandSum and the taximeter so that onResume can restore it.
		updateSum();

		super.onPause();
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btn_map:
				NavigatorManager.startNavigatorWithOrderRoute(getActivity());
				break;

			case R.id.btn_release:
				Core.showDriverReleaseAct(getContext());
				break;

			case R.id.btn_more:
				openListTariffButton();
				break;

			case R.id.btn_order_info:
				Orders.showCurrentOrderInfo();
				break;
		}
	}

	@Override
	public boolean onLongClick(View v){

		// Without a taximeter, long presses are not consumed.
		if(Core.getTaximeterData() == null)
			return false;

		switch (v.getId()){
			case R.id.btn_release:
				// Core's result doubles as whether the long press was consumed.
				return Core.calcTimeForDriverRelease(getActivity());

			case R.id.calcBtn:
				calc();
				return true;
		}

		return false;
	}

	@Override
	public void update() {

		TaximeterData tm = null;

		if(Core.isTaximeterNotNull())
			tm = Core.getTaximeterData();

		// Leaves the screen when there is no taximeter, no order data, or the order state is None.
		if(tm == null || tm.getOrderData() == null || tm.getOrderState()== Enums.OrderState.None){
			finish();
			return;
		}
		// The typed sum is stored first so the recalculation uses it. For example, typing 150 sets
		// the hand sum to 150, then the cash, cashless, bonus and bank card rows are refilled from
		// the recalculated order data.
		updateSum();

		OrderData orderData = tm.getOrderData();
		tm.orderRecalcSumParts(tm.getCurHandSum());

		setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(orderData.cashSum));
		setTextInTextView(R.id.cashlessAmntText, Utils.amnt2Str(orderData.cashlessSum));
		setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(orderData.bonusSum));
		setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(tm.getBankCardSum()));

		setViewVisibility(R.id.btn_map, Preferences.isUseNavigator());
		setViewVisibility(R.id.btn_order, Orders.getCurrentOrder() != null);
		setViewVisibility(R.id.btn_zello, Preferences.useZello());
		setViewVisibility(R.id.bonusRow, orderData.isCanUseBonus());
		setViewVisibility(R.id.bankcardRow, tm.isVisibleBankCardRow());
		setViewVisibility(R.id.btn_more, tm.isVisibleTariffButton());
		setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);

		updateBtnRelease();
	}

	/**
	 * Runs only after onViewCreated has bound both views. The text turns yellow when orders wait
	 * in the queue and is white otherwise. The button takes round_button_size, or
	 * round_button_free_size while release seconds remain and distribution can be set and is in
	 * use; the margins are zeroed in both cases.
	 */
	private void updateBtnRelease(){

		if(layoutBtnInfo == null || btnRelease == null)
			return;


		int colorBtn = ru.zenrenix.www.R.color.white;
		if(!Orders.getQueueOrderList().isEmpty())
			colorBtn = ru.zenrenix.www.R.color.yellow;


		int size = Math.round(getResources().getDimension(R.dimen.round_button_size));
		ConstraintLayout.LayoutParams lpBtnRelease =
				(ConstraintLayout.LayoutParams) btnRelease.getLayoutParams();
		ConstraintLayout.LayoutParams lpBtnInfo =
				(ConstraintLayout.LayoutParams) layoutBtnInfo.getLayoutParams();
		lpBtnInfo.setMargins(0, 0, 0, 0);

		if(Core.getDriverRelease().getSecondsLeft() > 0 && DistribOrdersParamsStorage.getInstance().isCanSetDistrib() && DistribOrdersParamsStorage.getInstance().isUse()) {
			size = Math.round(getResources().getDimension(R.dimen.round_button_free_size));
			lpBtnRelease.setMargins(0, 0, 0, 0);
			lpBtnInfo.setMargins(0, 0, 0, 0);

		}

		lpBtnRelease.height = size;
		lpBtnRelease.width = size;
		btnRelease.setLayoutParams(lpBtnRelease);

		btnRelease.setTextColor(getResources().getColor(colorBtn));

		btnRelease.setText(Core.getReleaseBtnText());

		layoutBtnInfo.setLayoutParams(lpBtnInfo);

	}

	@Override
	public void finish() {

		// Acts only when the fragment is attached and visible and its host is a MainActivity.
		if(getActivity() != null && isVisible()) {
			if(getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).setNavigationToOrder(false);
		}
	}

	private void openListTariffButton(){

		if(!Core.isTaximeterNotNull())
			return;

		// The changed flag is cleared before the list is read; an empty list opens nothing.
		Core.getTaximeterData().setTariffButtonsChanged(false);
		ArrayList<TMDriverClasses.ListItem> buttons = Core.getTaximeterData().getScriptBtnsList();

		Logger.info("openListTariffButton " + buttons.toString());

		if(buttons.size() > 0) {

			// Each item's own listener passes its button to onClickTariffButton.
			ListAct.show(Core.getString(R.string.taximetr_select_button), R.drawable.ic_more, getActivity(),
					buttons, 1);
		}
	}

	private void updateSum(){

		// Empty or unparsable text is stored as 0. With no box bound there is nothing to store.
		if(sumEdit == null)
			return;
		curHandSum = Utils.str2Float(sumEdit.getText().toString(), 0);
		// Writing into TaximeterData lets update() and calc() read the same value.
		Core.getTaximeterData().setCurHandSum(curHandSum);

	}

	/**
	 * Writes the stored sum into the box without a trailing ".0", for example 150.0 becomes "150";
	 * a zero sum empties it. It leaves the box alone when the box is empty.
	 */
	private void showSum(){


		float handSum = Core.getTaximeterData().getCurHandSum();
		String sum = handSum + "";

		sum = sum.replaceAll("\\.0$", "");
		sum = sum.replaceAll(",0$", "");

		if(sum.equals("0"))
			sum = "";

		if(!sumEdit.getText().toString().isEmpty()) {
			sumEdit.setText(sum);
		}

	}

	private void calc() {

		// Reads the box first so the check below sees what was typed.
		updateSum();

		TaximeterData taximeterData = Core.getTaximeterData();

		// Below the order's minimum, with the restriction on, the sum is reset. With a minimum of
		// 100 and 80 typed, a toast is shown, the sum becomes 0, and showSum turns "0.0" into ""
		// and empties the non-empty box.
		if(taximeterData.getCurHandSum() < taximeterData.getOrderData().minHandSum &&
				taximeterData.getHandSumLessRestrict()) {
			Core.showToast(getString(R.string.min_hand_sum_oper));
			taximeterData.setCurHandSum(0);

			showSum();
			return;
		}

		// With combined orders the trip finishes only once the driver confirms in the dialog.
		if(!taximeterData.getOrderData().combinedOrders.isEmpty()){
			showCombinedOrderWarnDialog(taximeterData);
			return;
		}else{
			// Without combined orders the taximeter is terminated here, then finished, and the
			// order screen is opened. The dialog path runs the same three steps in the same order.
			taximeterData.terminate();
		}



		taximeterData.finishTaximeterWorking();
		MainActivity.order();

	}

	private void showCombinedOrderWarnDialog(final TaximeterData taximeterData){

		// The dialog's result decides whether the combined trip is closed.
		new DialogMsg(getContext()).showMessageWithOkAndCancel(R.string.warning,
				getString(R.string.warning_close_combined_order),
				R.string.btn_ok, new DialogMsg.IDialogQuestionListener() {
					@Override
					public void onResult(boolean ok){
						// Cancel leaves the taximeter running.
						if(ok) {
							taximeterData.terminate();
							taximeterData.finishTaximeterWorking();
							MainActivity.order();
						}
					}
				});

	}
}
