/*
 * Keeps the driver's shift state in static fields and links shift requests to the network layer
 * and received data to the screens. Request methods such as requestPlanShiftsByDate,
 * requestShiftHist and requestFixedShift store a Handler and send a request. setPlanShifts and
 * setHistList store a received list and post an empty message to that Handler. setOnShift is the
 * central state change: it refreshes the screens, notifies the registered listeners and, while on
 * shift, asks for the current shift. Starting goes directly or through a selection dialog, and a
 * shift that needs buying is bought first, with showBuyResult then starting it through
 * needStartBuyShift.
 */
package ru.zenrenix.www.Storage.Shift;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;
import ru.zenrenix.www.utils.DialogMsg;

public class ShiftManager {
	private static Shift currentShift;
	private static ShiftList planShifts = new ShiftList();
	/**
	 * A no-argument Handler binds to the looper of the thread that initializes this class;
	 * installed by requestShiftBuy so the plan reply opens the plan screen, but only while a main
	 * activity exists.
	 */
	private static  Handler openPlanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Core.getMainActivity() != null) ShiftPlanAct.show(Core.getMainActivity());
		}
	};
	/**
	 * Installed by requestShiftHist so each history list passed to setHistList opens the history
	 * screen.
	 */
	private static  Handler openHistHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ShiftHistAct.show(Core.getMainActivity());
		}
	};
	//экран после того, как вернулся с сервера ответ на запрос ShiftHist
	private static Handler shiftsHistHandler;
	//экран после того, как вернулся с сервера ответ на запрос ShiftPlan
	private static Handler shiftsPlanHandler;
	/**
	 * Changed only through setOnShift, which also pushes the new value to both value listeners.
	 */
	private static boolean onShift = false;
	private static UpdateListener updateCurrentShiftAct;

	/**
	 * Set by buyAndStartShift so showBuyResult starts the bought shift; cleared after every buy
	 * result.
	 */
	private static boolean needStartBuyShift = false;
	/**
	 * Looked up in planShifts by showBuyResult to choose the success text, and reset to 0 once
	 * that message is handled.
	 */
	private static int planShiftBuyingId = 0;
	private static ShiftList histList = new ShiftList();

	private static UpdateValueListener updateCurrentShiftListener = null;
	private static UpdateValueListener onShiftListener = null;
	
	
	
	public ShiftManager() {		
		
	}		
	/**
	 * Pushes the current flag at once so a new listener starts in sync; null unregisters.
	 */
	public static void setUpdateCurrentShiftListener(UpdateValueListener listener){
		updateCurrentShiftListener = listener;		
		if(listener != null) listener.update(onShift);
	}
	
	public static void setPlanShifts(ShiftList list) {
		planShifts = list;

		// A pending request Handler takes priority and is cleared so it fires once; with none
		// pending and no fixed shifts, the plan screen opens after a delay.
		if(shiftsPlanHandler != null){
			shiftsPlanHandler.sendEmptyMessage(0);
			shiftsPlanHandler = null;
		} else if(!ServerSettings.isUseFixedShifts()) {
			sendHandlerForShowPlan();
		}
	}

	/**
	 * Closes the plan loading dialog and opens the plan screen one second later, on the calling
	 * thread's looper.
	 */
	private static void sendHandlerForShowPlan() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
				if (Core.getMainActivity() != null) ShiftPlanAct.show(Core.getMainActivity());
			}
		};
		handler.sendEmptyMessageDelayed(0, 1_000);
	}

	public static ShiftList getPlanShifts() {
		// Never returns null: a list cleared by setPlanShifts(null) is replaced by an empty one.
		if (planShifts == null) {
			planShifts = new ShiftList();
		}
		return planShifts;
	}
	public static void setHistList(ShiftList list) {
		histList = list;		
		// Unlike setPlanShifts, the Handler is kept, so every later history list fires it again.
		if(shiftsHistHandler != null) shiftsHistHandler.sendEmptyMessage(0);
	}
	public static ShiftList getHistList() {
		if (histList == null) {
			histList = new ShiftList();
		}
		return histList;
	}
	public static void setUpdateCurrentShiftAct(UpdateListener listener) {
		updateCurrentShiftAct = listener;
		updateShiftAct();
	}
	public static void setOnShiftListener(UpdateValueListener listener){
		onShiftListener = listener;
		if(listener != null) listener.update(onShift);
	}
	public static void setUpdateHandlerHistAct(Handler handler){
		shiftsHistHandler = handler;		
	}
	public static void setOnShift(boolean onshift) {
		// The main activity is refreshed only when the flag flips, while the shift screen, parking
		// data and listeners are updated on every call, even with an unchanged value.
		boolean isUpdateActivity = onShift != onshift;
		
		onShift = onshift;
		
		if (isUpdateActivity) Core.updateMainActivity();
		
		updateShiftAct();
		
		Core.updateParkingSubject.onNext(true);
		Core.updateHomeAndParking(false);
		
		// Each call with true sends a new current-shift request.
		if(onShift) requestCurrentShift();
		
		if (updateCurrentShiftListener != null){ updateCurrentShiftListener.update(onshift); }
		if (onShiftListener != null){ onShiftListener.update(onshift); }
	}
	public static boolean getOnShift() {
		return onShift;
	}
	public static void setCurrentShift(Shift cs) {
		currentShift = cs;
		updateShiftAct();
	}

	public static boolean isVisibleStartFinish() {
		// Visible only when shifts are neither automatic nor fixed and the server allows the
		// action for the current state: finishing while on shift, starting while off.
		return !Preferences.getAutoBeginEndShift() && !ServerSettings.isUseFixedShifts() &&
				((onShift && ServerSettings.isCanFinishShift()) || (!onShift && ServerSettings.isCanStartShift()));
	}

	public static boolean isVisibleHist() {
		return !ServerSettings.isUseFixedShifts();
	}

	public static boolean isCanBuy() {
		return !ServerSettings.isUseFixedShifts();
	}

	/**
	 * Метод распечатывает результат покупки смены
	 * @param result результат покупки смены
	 * @param shiftID идентификатор плановой смены
	 */
	public static void showBuyResult(int result, int shiftID){
		// The outcome is shown from a posted message rather than inline; result 0 gives a toast,
		// while 3, 8 and any other code each show their own message.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (result) {
				case 0: 
					int res = R.string.on_shift_success;
					// The free or paid wording replaces the generic success text only when both
					// ids are positive and the tracked shift is still in planShifts; a cost of 0
					// selects the free text.
					if (shiftID > 0 && planShiftBuyingId > 0) {
						Shift s = planShifts.getById(planShiftBuyingId);
						if (s != null) res = (s.cost == 0 ? R.string.shift_gotten : R.string.s_shift_success_buy);
					}					
					Core.showToast(res);
					break;
				case 3:
					Core.showMessage(R.string.s_no_balance_buy_shift);					
					break;
				case 8:
					Core.showMessage(R.string.s_dubl_shift);
					break;
				default:					
					Core.showMessage(R.string.s_not_buy_shift);
					break;
				}
				
				planShiftBuyingId = 0;
			}
		}.sendEmptyMessage(0);
		
		// The start request is sent before the posted message runs, and only for a buy begun by
		// buyAndStartShift; clearing the flag either way keeps a later plain buy from starting a
		// shift.
		if (shiftID > 0 && needStartBuyShift) {
			startShift(shiftID);			
		}
		needStartBuyShift = false;
	}
	public static void showSellResult(int result) {
		if (result == 0)  {
			Core.showToast(R.string.s_shift_success_returned);
			// A successful return reloads history, which reopens the history screen through
			// openHistHandler.
			requestShiftHist();
		}
		else Core.showMessage(R.string.s_not_return_shift);
	}

	/**
	 * Метод отправляет на сервер запрос на получение списка смен для покупки
	 */
	public static void requestShiftBuy(){		
		requestPlanShiftsByDate(0, openPlanHandler);
	}
	public static void requestShiftHist() {
		shiftsHistHandler = openHistHandler;
		Network.getInstance().sendShiftHistReq(0);	
	}
	
	public static void requestPlanShiftsByDate(int date, Handler handler) {
		shiftsPlanHandler = handler;
		Network.getInstance().sendShiftPlanReq(date);
	}

	public static Spannable getCurrentShiftText(Context c) {
		// Without stored shift details, the text shows one string while on shift and a no-shift
		// string while off.
		if (currentShift != null && getOnShift()) {
			return currentShift.getTextForCurrentShift(c);
		} else {
			TwoTypesText t = new TwoTypesText(c);
			t.addSecond(getOnShift() ? R.string.spec_def : R.string.s_no_shift);
			return t.getSpannable();
		}
	}

	public static Spannable getCurShiftInfo(Context c){
		// Returns null when off shift, when no shift is stored or when its name equals the
		// free-schedule string, so callers must handle null.
		if(currentShift != null && !currentShift.name.equals(c.getString(R.string.free_shedule)) && getOnShift()){
            return currentShift.getTextForProfile(c);
		}
		return null;
	}
	
	private static void updateShiftAct(){
		if (updateCurrentShiftAct != null) {
			updateCurrentShiftAct.update();
		}
	}
	/******************************************************/
	/***********Далее идет код для работы с диалогом на старт**********/
	public static void selectShift(final ShiftList shiftList) {
		// An empty list shows a message and a single workable shift starts at once; otherwise a
		// spinner on the foreground activity starts a workable pick directly and sends any other
		// through showConfirmDialog.
		if (shiftList.size() == 0) {
			Core.showMessage(R.string.s_not_shift);
		} else if (shiftList.size() == 1 && shiftList.get(0).isWork()) {
			startShift(shiftList.get(0).shiftID);			
		} else {
			final Activity activity = Core.getActivityOnFirstPlane();
			StartShiftAdapter adapter = new StartShiftAdapter(activity, shiftList);
			String title = activity.getString(R.string.s_selected_shift);
			new DialogMsg(activity).showSpinner(title, adapter, new DialogMsg.IDialogSpinnerListener() {
				@Override
				public boolean onResult(boolean okPushed, int number) {
					// Only an OK press with an index inside the list acts, and the returned
					// boolean reports whether it did.
					if (okPushed && number > -1 && number < shiftList.size()) {
						Shift s = shiftList.get(number);					
						if (s.isWork()) {
							startShift(s.shiftID);
						} else {
							showConfirmDialog(activity, s, shiftList);
						}
						return true;
					}
					return false;
				}
			});
		}
	}
	
	private static void showConfirmDialog(Activity activity, final Shift s, final ShiftList shiftList) {
		// Buy wording is used only when the shift needs buying and costs something; a free shift
		// that needs buying still goes through the buy request on OK, and Cancel reopens the
		// selection with the same list.
		String message = (s.isNeedBuy() && s.cost != 0) 
				? activity.getString(R.string.s_confirm_buy_and_selected_shift, "\"" + s.name + "\"")
				: activity.getString(R.string.s_confirm_selected_shift, "\"" + s.name + "\"");
		new DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_selected, message,
				new DialogMsg.IDialogQuestionListener() {
					@Override
					public void onResult(boolean okPushed) {
						if (okPushed) {
							if (s.isNeedBuy()) buyAndStartShift(s.shiftID);
							else {
								startShift(s.shiftID);
								Core.showToast(R.string.on_shift_success);
							}
						} else selectShift(shiftList);
					}
				});
	}

	public static void startOrSelectShift() {
		Network.getInstance().prepareBeforeStartShift();
	}
	
	private static void startShift(int shiftID) {
		Network.getInstance().sendStartShift(shiftID);
	}
	
	private static void buyAndStartShift(int shiftID) {
		buyShiftAndOpenCurrentShiftAct(shiftID);
		// Marks the pending buy so that showBuyResult follows it with a start.
		needStartBuyShift = true;
	}

	public static void offShift() {
		Network.getInstance().sendOffLine();
		// In available-cars mode, going offline also clears the chosen car and driver info.
		if (AvailableCarStorage.INSTANCE.getUseAvailableCars()) {
			AvailableCarStorage.INSTANCE.setCurrentCar(null);
			DriverInfo.clear();
		}
	}

	public static void sellShift(int shiftID) {
		Network.getInstance().sendSellShift(shiftID);
	}
	
	public static void buyShiftAndOpenCurrentShiftAct(int shiftID) {
		Network.getInstance().sendBuyShift(shiftID);
	}

	public static void setPlanShiftBuyingId(int planShiftBuyingId) {
		ShiftManager.planShiftBuyingId = planShiftBuyingId;
	}

	private static void requestCurrentShift() {
		Network.getInstance().sendCurrentCrewShiftReq();		
	}
	
	public static void requestFixedShift(Calendar c, Handler handler){
		// Requests fixed shifts for the week holding the calendar's date, from 00:00:00 on its
		// first day to 23:59:59 on its last; the passed calendar is changed and left on the last
		// day.
		shiftsPlanHandler = handler;
		// reading a field makes the calendar recompute its fields before they are changed
		c.get(Calendar.YEAR);
		// With Monday as first day and a Wednesday date, the start becomes that week's Monday at
		// 00:00:00.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date startDate = c.getTime();
		// Weeks starting on Sunday end on Saturday, others on Sunday; with a Monday start the end
		// becomes the following Sunday at 23:59:59.
		c.set(Calendar.DAY_OF_WEEK, (c.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SATURDAY : Calendar.SUNDAY));
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		Date endDate = c.getTime();
		Network.getInstance().sendFixedShifts(startDate, endDate);
	}
	
}
