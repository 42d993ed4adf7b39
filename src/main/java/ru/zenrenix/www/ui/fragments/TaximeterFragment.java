/*
 * Drives the screen of a running taximeter. It reads price, trip time, distance, speed, status and
 * extra text lines from the shared TaximeterData held by Core, and offers start/pause, stopping
 * mode, finishing the order, the navigator, tariff script buttons, order info and driver release.
 * TaximeterData pushes redraws through two Handlers that are registered in onResume. Finishing an
 * order either ends the taximeter at once or waits for a route calculation, with a countdown
 * dialog driven by calcRouteTimer. Whenever no taximeter, order or usable state is left,
 * checkTaximeterStateAndClose sends the activity back home.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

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
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.SimpleButton;

/**
 * Short clicks cover start/pause, map, tariff list, order info and release. Finishing, stopping
 * mode and the release time calculation need a long press, handled in onLongClick.
 */
public class TaximeterFragment extends CommonFragment implements View.OnClickListener, View.OnLongClickListener {
    
    private ImageView btnMap;
    private ImageView btnMore;
    private ImageView btnOrderInfo;
	private SimpleButton btnStartAndPause;
    private SimpleButton btnStoppage;
    /**
     * Holds its default false until updateByTaximeterState first runs, which onResume triggers.
     */
    private boolean notStarted;
    private SimpleButton btnRelease;
    private ConstraintLayout layoutBtnInfo = null;

    /**
     * Created only in onViewCreated, so it stays null if that method returned early; onResume and
     * onPause check for null before using it.
     */
    private EverySecTimer releaseTimer = null;

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the fragment. A message with what 0 redraws the numbers, and any other value
     * redraws the state-dependent buttons and the price colour.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                update();
            } else {
                updateByTaximeterState();
            }
        }
    };

    /**
     * Reopens the tariff list only while list id 1 is already showing and the buttons have
     * changed. openListTariffButton clears the changed flag, so the same change does not reopen
     * the list twice.
     */
    private Handler updateTarriffButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ListAct.isShowed(1) && Core.isTaximeterNotNull()) {
                if (Core.getTaximeterData().getTariffButtonsChanged()) {
                    openListTariffButton();
                }
            }
        }
    };

    /**
     * Counts calcRouteTimer ticks since the last finish request; calcOrder resets it to 0.
     */
    private int calcRouteTimerCounter = 0;
    private ProgressDialog pDialog;

    /**
     * On each tick it either shows the seconds left or ends the order. With a timeout of 10 and a
     * counter of 3, the message ends in 7. Because the counter grows after the check, ticks 0 to
     * 10 show the countdown and tick 11 finishes. The order also finishes early once the last
     * route reports as calculated.
     */
    private EverySecTimer calcRouteTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            if ((calcRouteTimerCounter <= Core.getTaximeterData().getCalcTMRouteFinishTimeout()) &&
                    (Core.getTaximeterData().IsNotLastRouteCalculated())) {
                String str = getString(R.string.waiting_calc_order) + (Core.getTaximeterData().getCalcTMRouteFinishTimeout() - calcRouteTimerCounter);
                pDialog.setMessage(str);
            } else {
                // Clears both route flags so no pending wait is left behind. It then closes the
                // dialog, finishes the taximeter, shows the bill and stops this timer.
                Core.getTaximeterData().setIsLastRouteCalculated(false);
                Core.getTaximeterData().setIsLastRouteWaiting(false);
                pDialog.cancel();
                Core.getTaximeterData().finishTaximeterWorking();
                billActShow();
                this.stop();
            }
            calcRouteTimerCounter++;
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartPause:
                // Removes the blink started for the inited state; updateByTaximeterState restarts
                // it if the state is still inited after the toggle.
                v.clearAnimation();
                startAndPause(v);
                break;
            case R.id.btn_map:
                NavigatorManager.startNavigatorWithOrderRoute(getActivity());
                break;
            case R.id.btn_more:
                openListTariffButton();
                break;
            case R.id.btn_order_info:
                Orders.showCurrentOrderInfo();
                break;
            case R.id.btn_release:
                Core.showDriverReleaseAct(getContext());
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before finishing an order that has combined orders; cancelling leaves
     * the taximeter running.
     */
    public void showCombinedOrderWarnDialog() {
        DialogMsg dialogMsg = new DialogMsg(getContext());
        dialogMsg.showMessageWithOkAndCancel(R.string.warning,
                getString(R.string.warning_close_combined_order),
                R.string.btn_ok ,
                new DialogMsg.IDialogQuestionListener(){
                    @Override
                    public void onResult(boolean yes) {
                        if(yes){
                            calcOrder();
                        }
                    }
                }
        );
    }

    /**
     * Returns false only when there is no taximeter data, otherwise true so the long click counts
     * as consumed. In route mode it terminates the data, resets the counter and both flags, and
     * shows a non-cancelable dialog. The timer starts only if calcRouteInTM(false) succeeds. If
     * the timer is not running afterwards, the block below finishes at once. If it was already
     * running, neither path finishes again here.
     */
    private boolean calcOrder() {
        TaximeterData data = Core.getTaximeterData();
        if (data == null) {
            return false;
        }
        if (data.getUseCalcTMRoute()) {
            data.terminate();

            calcRouteTimerCounter = 0;
            data.setIsLastRouteWaiting(false);
            data.setIsLastRouteCalculated(false);
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getString(R.string.waiting_calc_order));
            pDialog.setCancelable(false);
            pDialog.show();

            if (calcRouteTimer != null) {
                if (!calcRouteTimer.isLaunched()) {
                    if (data.calcRouteInTM(false)) {
                        data.setIsLastRouteWaiting(true);
                        calcRouteTimer.startNow();
                    }
                }
            }
        } else {
            data.terminate();
        }

        if (calcRouteTimer == null || !calcRouteTimer.isLaunched()) {
            // нет ожидания расчета координат, поэтому сразу финишируем
            data.finishTaximeterWorking();
            billActShow();
        }
        return true;
    }

    /**
     * Returns false when no taximeter exists, so the press is not consumed.
     */
    public boolean onLongClick(View v) {
        TaximeterData data = Core.getTaximeterData();
        if (data == null) {
            return false;
        }
        switch (v.getId()) {
            case R.id.btnCalc:
                // A non-empty combined order list turns the finish into a confirmation dialog
                // first.
                if (!data.getOrderData().combinedOrders.isEmpty()){
                    showCombinedOrderWarnDialog();
                    return true;
                }
                return calcOrder();
            case R.id.btnStopping:
                // Stopping mode toggles only while its button is meant to be visible; the new
                // state is redrawn and saved. True is returned either way.
                if (data.getVisibilityStopingBtn()) {
                    data.startOrEndStoppingMode();
                    updateByTaximeterState();
                    Core.getTaximeterData().save();
                }
                return true;
            case R.id.btn_release:
                return Core.calcTimeForDriverRelease(getActivity());
            default:
                return false;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_taximeter, container, false);
    }

    /**
     * When the state check closes the screen, it returns before any view lookup, so every button
     * field and releaseTimer stay null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (checkTaximeterStateAndClose()) {
            return;
        }

        btnMap = view.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);

        btnStartAndPause = view.findViewById(R.id.btnStartPause);
        btnStartAndPause.setOnClickListener(this);

        btnStoppage = view.findViewById(R.id.btnStopping);
        // The long-press buttons share topmostView as the view for their press animation.
        btnStoppage.setAnimView(view.findViewById(R.id.topmostView));
        btnStoppage.setOnLongClickListener(this);

        SimpleButton btnCalc = view.findViewById(R.id.btnCalc);
        btnCalc.setAnimView(view.findViewById(R.id.topmostView));
        btnCalc.setOnLongClickListener(this);
        // The use_coorp boolean resource picks the finish label instead of the calc label for the
        // same button.
        boolean isUseCoorp = getResources().getBoolean(R.bool.use_coorp);
        btnCalc.setText(isUseCoorp?R.string.btn_finish : R.string.btn_calc);

        btnMore = view.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);

        btnOrderInfo = view.findViewById(R.id.btn_order_info);
        btnOrderInfo.setOnClickListener(this);
        setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);


        btnRelease = view.findViewById(R.id.btn_release);
        btnRelease.setAnimView(view.findViewById(R.id.topmostView));
        btnRelease.setOnLongClickListener(this);
        btnRelease.setOnClickListener(this);

        layoutBtnInfo = view.findViewById(R.id.layoutBtnInfo);

        // Refreshes the release button on each tick. It is started in onResume and stopped in
        // onPause.
        releaseTimer = new EverySecTimer(1 * 1000) {
            @Override
            public void onTick() {
                updateBtnRelease();
            }
        };
    }

    /**
     * Checks the state again first, because the taximeter may have ended while the fragment was
     * paused. It then redraws everything and only afterwards registers the handlers, so pushed
     * updates reach this instance.
     */
    public void onResume() {
        super.onResume();
        Logger.info("TaximeterFragment onResume " + isVisible());
        if (checkTaximeterStateAndClose()){
           return;
        }
        update();
        updateBtnRelease();
        updateByTaximeterState();
        if(Core.isTaximeterNotNull()){
            Core.getTaximeterData().setUpdateTaximeterHandler(updateHandler);
            Core.getTaximeterData().setUpdateTarriffButton(updateTarriffButton);
        }
        if (releaseTimer!=null) {
            releaseTimer.start();
        }
    }

    /**
     * Saves the taximeter and detaches the finish listener and the update handler before pausing,
     * so a paused fragment receives no redraw messages.
     */
    public void onPause() {
        Logger.info("onPause ");
        if (Core.isTaximeterNotNull()){
            Core.getTaximeterData().save();
        }
        Core.setFinishTaximeterListener(null);
        if(Core.isTaximeterNotNull()){
            Core.getTaximeterData().setUpdateTaximeterHandler(null);
        }
        if (releaseTimer!=null) {
            releaseTimer.stop();
        }
        super.onPause();
    }

    /**
     * Does nothing without a taximeter or a view. It fills the fixed fields and six extra lines
     * indexed 0 to 5, and shows the tariff button only when the data allows it.
     */
    public void update() {
        View view = getView();
        if ((!Core.isTaximeterNotNull()) || (view == null)) {
            return;
        }
        TaximeterData data = Core.getTaximeterData();

        setTextInTextView(R.id.tx_price, data.getSumStr());
        setTextInTextView(R.id.tx_way_time_value, data.getTripTimeSecInStr());
        setTextInTextView(R.id.tx_way_value, Core.getStringDist(data.getTripDistance()));
        setTextInTextView(R.id.tx_speed_value, Core.getStringSpeed(data.getSpeed()));
        setTextInTextView(R.id.tx_status, data.getCaption());
        setTextOrGoneInTextView(R.id.tx_more_string_0, data.getMoreString(0));
        setTextOrGoneInTextView(R.id.tx_more_string_1, data.getMoreString(1));
        setTextOrGoneInTextView(R.id.tx_more_string_2, data.getMoreString(2));
        setTextOrGoneInTextView(R.id.tx_more_string_3, data.getMoreString(3));
        setTextOrGoneInTextView(R.id.tx_more_string_4, data.getMoreString(4));
        setTextOrGoneInTextView(R.id.tx_more_string_5, data.getMoreString(5));
        btnMore.setVisibility(data.isVisibleTariffButton() ? View.VISIBLE : View.GONE);

        setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);
    }

    /**
     * Returns true when the screen should close. With no taximeter it returns true without
     * navigating. An existing order, or a state that is inited, started, stopped or waiting, keeps
     * the screen (false). With no activity attached it also returns false, since it cannot
     * navigate. Otherwise it casts the host to MainActivity and goes home.
     */
    private boolean checkTaximeterStateAndClose() {
        if (!Core.isTaximeterNotNull()) {
            return true;
        }
        if(Core.getTaximeterData().isExistOrder()){
            return false;
        }
        TaximeterState taxState = Core.getTaximeterData().getState();
        if(taxState!=null) {
            if (taxState.isInited() || taxState.isStarted() || taxState.isStoped() || taxState.isWaiting())
                return false;
        }
        if (getActivity() == null) {
            return false;
        }
        ((MainActivity)getActivity()).setNavigationToHome();
        return true;
    }

    /**
     * Clears the changed flag before reading the list. An empty list shows nothing, and id 1
     * matches the ListAct.isShowed(1) check in updateTarriffButton.
     */
    private void openListTariffButton() {
        if (!Core.isTaximeterNotNull()) {
            return ;
        }
        Core.getTaximeterData().setTariffButtonsChanged(false);
        ArrayList<TMDriverClasses.ListItem> list = Core.getTaximeterData().getScriptBtnsList();
        if (list.size() > 0) {
            //noinspection ConstantConditions
            ListAct.show(Core.getString(R.string.taximetr_select_button), R.drawable.ic_more, getActivity(), list, 1);
        }
    }

    /**
     * Text turns yellow while any order is queued, otherwise it stays white. Since && binds
     * tighter than ||, the larger free size applies when seconds left > 0 and distribution is
     * allowed and in use, or when the button text is anything but the free label. For example,
     * with 0 seconds left and a text different from the free label, the button is still enlarged.
     */
    private void updateBtnRelease() {		
		if (layoutBtnInfo == null || btnRelease == null) {
			return;
		}
					
		int releaseBtnBgrtSize = Math.round(getResources().getDimension(R.dimen.taxim_round_button_size));
		int marginx8 = Math.round(getResources().getDimension(R.dimen.padding_standard));
		
		int color = R.color.white;
		if (!Orders.getQueueOrderList().isEmpty()) {
			color = R.color.yellow;
		}
        int textColor = this.getResources().getColor(color);
		
		ConstraintLayout.LayoutParams bgrLayoutPar = (ConstraintLayout.LayoutParams) btnRelease.getLayoutParams();
		ConstraintLayout.LayoutParams layoutPar = (ConstraintLayout.LayoutParams) layoutBtnInfo.getLayoutParams();

        layoutPar.setMargins(0, 0, 0, 0);

				
		if ( (Core.getDriverRelease().getSecondsLeft() > 0 && DistribOrdersParamsStorage.getInstance().isCanSetDistrib()) && DistribOrdersParamsStorage.getInstance().isUse() || !Core.getReleaseBtnText().equals( getString(R.string.s_free) )) {
			releaseBtnBgrtSize = Math.round(getResources().getDimension(R.dimen.round_button_free_size));
			bgrLayoutPar.setMargins(0, 0, 0 , 0);
			layoutPar.setMargins(0, 0 , 0, 0);
		}     
		bgrLayoutPar.height = releaseBtnBgrtSize;
		bgrLayoutPar.width = releaseBtnBgrtSize;        
		btnRelease.setLayoutParams(bgrLayoutPar);
			
			
		btnRelease.setTextColor(textColor);
		btnRelease.setText(Core.getReleaseBtnText());

		layoutBtnInfo.setLayoutParams(layoutPar);
		
	}
	
    /**
     * Shows the bill by delegating to MainActivity.order().
     */
    private void billActShow() {
        MainActivity.order();
    }

    /**
     * When not started, the button's visibility follows the pausing permission before the
     * taximeter starts. When running, it stops only if pausing is permitted; otherwise the button
     * is just hidden and the taximeter keeps running.
     */
    private void startAndPause(View v) {
        TaximeterData data = Core.getTaximeterData();
        if (notStarted) {
            setViewVisibility(v, data.getVisibilityPausingBtn());
            Core.getTaximeterData().start();
            update();
            updateByTaximeterState();
        } else {
            if (data.getVisibilityPausingBtn()) {
                Core.getTaximeterData().stop();
                update();
                updateByTaximeterState();
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns early without a taximeter or a view. The stoppage button is enabled only while
     * started, and the start button blinks while the state is inited.
     */
    private void updateByTaximeterState() {
        if((!Core.isTaximeterNotNull()) || (getView() == null)) {
            return;
        }

        TaximeterData data = Core.getTaximeterData();
        TaximeterState state = Core.getTaximeterData().getState();
        btnStartAndPause.setText(getString(state.isStarted() ? R.string.btn_pause : R.string.btn_start));
        btnStoppage.setEnabled(state.isStarted());
        // notStarted is true whenever the taximeter is not running. startAndPause uses it to choose
        // between start and pause.
        notStarted = !state.isStarted();

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_blink_start_button);
        if(state.isInited()) {
            btnStartAndPause.startAnimation(anim);
        }

        int priceColor;
        // Stopping mode on a state that is not stopped gives yellow, a stopped state gives red,
        // and anything else uses the colour from preferences.
        if (data.getStoppingMode() && (!state.isStoped()))
            priceColor = R.color.c_yellow_price_day;
        else if (state.isStoped())
            priceColor = R.color.c_red_price_day;
        else priceColor = Preferences.getPriceColor();
        ((TextView) getView().findViewById(R.id.tx_price)).setTextColor(getResources().getColor(priceColor));

        setViewVisibility(btnStoppage, data.getVisibilityStopingBtn());
        setViewVisibility(btnMap, Preferences.isUseNavigator());
        // The start/pause button stays visible while not started, and once running only if pausing
        // is permitted.
        setViewVisibility(btnStartAndPause, notStarted || data.getVisibilityPausingBtn());
        setViewVisibility(btnRelease, ServerSettings.isUseDriverRelease());
    }

}
