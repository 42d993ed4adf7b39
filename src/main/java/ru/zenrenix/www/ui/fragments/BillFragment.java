/*
 * Shows the bill for the current order once the trip ends: the sums, which payment rows are shown,
 * the buttons to end the order, and a later phase for printing and fiscal receipts. All data comes
 * from the TaximeterData object returned by Core. onResume registers this fragment as the
 * bill-update and timer listener and installs the fiscal-info listener; onPause clears all three.
 * update() redraws the whole screen from that data, and onResult applies each countdown tick. When
 * getShowingPrint() is false the screen is in the payment phase and shows the termination buttons;
 * when it is true the print, printer-search and close buttons replace them. finish() leaves the
 * screen through MainActivity.
 */
package ru.zenrenix.www.ui.fragments;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.SimpleButton;

/**
 * Acts as the click and long-click handler for its own buttons, as the UpdateListener the
 * taximeter and printer code call back, and as the ResultListener that receives countdown ticks.
 */
public class BillFragment extends CommonFragment implements View.OnClickListener, View.OnLongClickListener,
        UpdateListener, ResultListener {

    /**
     * Fetched again in onViewCreated and onResume; in onResume it may be null, and the screen then
     * closes.
     */
    private TaximeterData taximeter;
    /**
     * Static, so every instance shares it. It is captured in onViewCreated and later used to check
     * that the taximeter still holds the same order before terminating it.
     */
    private static int orderId;
    /**
     * Progress dialog shown while fiscal data is awaited. Every exit path cancels it: update with
     * no order, finish, and the countdown reaching -1.
     */
    private ProgressDialog waitingFiscOperationDialog;
    /**
     * Set by update, by the fiscal-info listener and by the fiscal countdown. rebuildPrintAct
     * reads it to lock the print actions.
     */
    private boolean waitingForFiscalInfo = false;
    /**
     * Set by the after-print handler and cleared when new fiscal info arrives. It stops update
     * from auto-printing the same check on every redraw.
     */
    private boolean checkIsPrinted = false;

    /**
     * Shown only when cash is still due and none of the three dispatcher-call switches is on. For
     * cashSum > 0 this is the exact complement of isVisibleDispCall, so exactly one of the two
     * buttons appears; when cashSum is 0, neither appears.
     */
    private boolean isVisibleBadTerm() {
        return !ServerSettings.isReplaceNotPaidByCallDisp() && !taximeter.isCanCallCreatorTaxiPhone()
                && taximeter.getOrderData().cashSum > 0 && !TaximeterData.useReplaceNotPaidByCallDisp;
    }

    private boolean isVisibleDispCall() {
        return taximeter.getOrderData().cashSum > 0 && (ServerSettings.isReplaceNotPaidByCallDisp()
                || taximeter.isCanCallCreatorTaxiPhone() || TaximeterData.useReplaceNotPaidByCallDisp);
    }

    /**
     * Auto-close applies only when the server enables it and no close dialog is pending for the
     * client to finish paying.
     */
    private boolean isNeedTerminateBill() {
        return ServerSettings.isAutoCloseBill() && !taximeter.needShowCloseDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.print_current_order:
                // Builds a fresh check from the current taximeter data for each tap.
                PrinterManager.printBill(getActivity(), taximeter.createCheck());
                break;
            case R.id.search_printer:
                // Passes this fragment as the UpdateListener argument, so its update() is what the
                // printer code gets to call.
                PrinterManager.more(getActivity(), this);
                break;
            case R.id.closeOrderBtn:
                closeOrder();
                break;
            case R.id.goodTermBtn:
                terminateOnClick(true);
                break;
            case R.id.btn_disp_call:
                Core.makeDispCall();
                break;
            case R.id.cash_less:
                float cashSum = taximeter.getOrderData().cashSum;
                String phone = taximeter.getOrderData().phone;
                // Uses the static orderId captured when the view was created, not the taximeter's
                // current id.
                PaymentInfoStorage.orderPayByBankCard(getActivity(), orderId, cashSum, phone);
                break;
            case R.id.need_print_check:
                CheckBox check = (CheckBox) view;
                // The flag lives in the taximeter, so update can restore the checkbox state after
                // the view is rebuilt.
                taximeter.setPrintCheckManuallyChecked(check.isChecked());
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Bad termination is wired to long press only; returning true consumes the event so no
        // click follows.
        if (view.getId() == R.id.badTermBtn) {
            terminateOnClick(false);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // orderId is captured before any termination below, so terminateOrder can compare against
        // it.
        taximeter = Core.getTaximeterData();
        orderId = taximeter.getOrderId();

        // With auto-close on, the order is terminated as good at once; the buttons work either way.
        if (isNeedTerminateBill()) {
            terminateOrder(true);
        }
        // Listeners are attached after a possible auto-termination; the buttons stay usable either
        // way.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again because the data may have been replaced or cleared while the fragment was
        // paused.
        taximeter = Core.getTaximeterData();

        if (taximeter == null) {
            // With no data, the screen leaves without forcing home navigation.
            finish(false);
        } else {
            // Handler() binds to the looper of the thread running onResume, which is the main
            // thread. Print results are only acted on while the print phase is showing: the print
            // buttons are rebuilt as not waiting, checkIsPrinted stops further auto-prints, and a
            // message with what == 1 also closes the order.
            PrinterManager.setAfterPrintListener(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (taximeter.getShowingPrint()) {
                        rebuildPrintAct(false);
                        checkIsPrinted = true;

                        if (msg.what == 1) {
                            closeOrder();
                        }
                    }
                }
            });

            // These three registrations must stay paired with the clears in onPause, or callbacks
            // would reach a paused fragment.
            TaximeterData.setUpdateBill(this);
            taximeter.setUpdateTimerListener(this);
            taximeter.setUpdateFiscalInfoListener(updateFiscalInfoListener);
            // Draws once at once, without waiting for the first callback.
            update();
        }
    }

    @Override
    public void onPause() {
        TaximeterData.setUpdateBill(null);
        taximeter.setUpdateTimerListener(null);
        taximeter.setUpdateFiscalInfoListener(null);
        // A pending print is cancelled only in the print phase, and only when a printer is in use.
        if (taximeter.getShowingPrint() && PrinterManager.isUsePrinter()) {
            PrinterManager.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResult(int code, Object object) {
        // Every code must carry an Integer; any other object fails this cast with
        // ClassCastException.
        int seconds = (Integer) object;

        // Code 1 is the pay-type countdown, code 2 the auto-close countdown, and code 3 the
        // fiscal-data countdown.
        if (code == 1) {
            updateBlockTermViews(seconds);
        } else if (code == 2) {
            // An auto-close value of -2 means leave the screen without home navigation.
            if (seconds == -2) finish(false);
            else updateAutoCloseBillTextView(seconds);
        } else if (code == 3) {
            waitingForFiscalInfo(seconds);
        }
    }

    @Override
    public void update() {
        View view = getView();

        // Bails out when there is no data, no order, no active order state, a finished taximeter,
        // or no view.
        if (taximeter == null || taximeter.getOrderData() == null || taximeter.getOrderState().isNone()
                || taximeter.isFinish() || view == null) {
            if (waitingFiscOperationDialog != null) waitingFiscOperationDialog.cancel();
            // Because && binds tighter than ||, this goes home when the taximeter is null.
            // Otherwise it goes home only if the taximeter state is not TaximeterState.None and,
            // in addition, either the order state is set and not None or the taximeter state is
            // non-null.
            if (taximeter == null || (taximeter.getOrderState() != null
                    && taximeter.getOrderState() != Enums.OrderState.None || taximeter.getState() != null)
                    && taximeter.getState() != TaximeterState.None)
                finish(true);
        } else {
            OrderData data = taximeter.getOrderData();
            // The sum parts are recalculated first, so every amount below reflects the current
            // split.
            taximeter.orderRecalcSumParts();
            setTextInTextView(R.id.billNumberText, data.getBillNumber(getActivity()));

            setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(data.cashSum));
            setTextInTextView(R.id.cashlessAmntText, data.getCashlessSumForBill());
            setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(data.bonusSum));
            setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(taximeter.getBankCardSum()));

            setTextInTextView(R.id.totalAmntText, taximeter.getSumStr());
            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.totalAmntText)).setTextColor(
                        getResources().getColor(Preferences.getPriceColor()));
            }

            setViewVisibility(R.id.cashRow, taximeter.isVisibleCashRow());
            // The bonus and bank-card rows need both the taximeter flag and a positive amount; a
            // zero amount hides the row.
            setViewVisibility(R.id.bonusRow, taximeter.isVisibleBonusRow() && data.bonusSum > 0);
            setViewVisibility(R.id.bankcardRow, taximeter.isVisibleBankCardRow() && taximeter.getBankCardSum() > 0);

            setViewVisibility(R.id.cashlessRow, data.getCashlessSum() > 0);
            // The bank-card button needs the mPOS reader preference and an order not priced for
            // the driver. Whether it is enabled is decided separately.
            setViewVisibility(R.id.cash_less, Preferences.useMPosReader() && !data.isUseCostForDriver());
            setViewEnabled(R.id.cash_less, taximeter.isEnableCashlessButton());

            updateOrderBill(taximeter.getBill());

            setViewVisibility(R.id.badTermBtn, isVisibleBadTerm());
            setViewVisibility(R.id.btn_disp_call, isVisibleDispCall());
            // Print phase: the payment widgets are hidden, and the check is auto-printed at most
            // once, and only with the server's own fiscal box, a printer in use and auto-print on.
            if (taximeter.getShowingPrint()) {
                // Once the fiscal wait is over, the waiting flag is forced off even if the
                // taximeter still reports a need to wait.
                if (taximeter.waitingFiscalDataIsOver()) waitingForFiscalInfo = false;
                else waitingForFiscalInfo = taximeter.needWaitingForFiscalInfo();
                setViewVisibility(R.id.need_print_check, false);
                setViewVisibility(R.id.tv_payStatus, false);
                setViewVisibility(R.id.tv_payTypeDefined, false);
                rebuildPrintAct(waitingForFiscalInfo);
                if (ServerSettings.hasOwnFiscalBox() && PrinterManager.isUsePrinter() && ServerSettings.autoPrintCheck()
                        && !checkIsPrinted) tryToPrintBill();
            } else {
                setViewVisibility(R.id.need_print_check, ServerSettings.usePrintCheckManually());
                setCheckBoxChecked(R.id.need_print_check, taximeter.getPrintCheckManually());
                if (taximeter.isUseAutoPayment()) {
                    Enums.AutoPayStatusEnum ap = taximeter.getAutoPaymentStatus();
                    // Auto-payment counts as settled when it succeeded, or when there is no status
                    // and no cash due. For example, status None with cashSum 0 shows the result
                    // and stops the blinking.
                    if (ap.isSuccess() || (ap.isNone() && taximeter.getOrderData().cashSum == 0)) {
                        showPayResult();
                        setAnimStateForPayRow(false);
                    } else {
                        updateAutoPaymentStatus();
                    }
                } else {
                    // Without auto-payment, a pending close dialog means the client is still
                    // paying in the app, so a blinking prompt is shown.
                    if (taximeter.needShowCloseDialog()) {
                        setViewVisibility(R.id.tv_payStatus, true);
                        setTextInTextView(R.id.tv_payStatus, R.string.ask_client_finish_pay);
                        setAnimStateForPayRow(true);
                    } else {
                        if (taximeter.tpOrderWasPaid()) {
                            showPayResult();
                            setAnimStateForPayRow(false);
                        }
                    }
                }

                // In the payment phase only the good-termination button is shown among the action
                // buttons; the print controls are hidden.
                setViewVisibility(R.id.goodTermBtn, true);
                setViewVisibility(R.id.search_printer, false);
                setViewVisibility(R.id.print_current_order, false);
                setViewVisibility(R.id.closeOrderBtn, false);
            }
        }
    }

    /**
     * Does nothing when the view is gone, so listeners are attached only to a live view.
     */
    private void init() {
        View view = getView();
        if (view == null) return;

        view.findViewById(R.id.goodTermBtn).setOnClickListener(this);
        view.findViewById(R.id.closeOrderBtn).setOnClickListener(this);
        view.findViewById(R.id.btn_disp_call).setOnClickListener(this);
        view.findViewById(R.id.cash_less).setOnClickListener(this);
        view.findViewById(R.id.search_printer).setOnClickListener(this);
        view.findViewById(R.id.print_current_order).setOnClickListener(this);
        view.findViewById(R.id.need_print_check).setOnClickListener(this);

        // This button animates topmostView and reacts only to long press, matching onLongClick.
        SimpleButton btn = view.findViewById(R.id.badTermBtn);
        btn.setAnimView(view.findViewById(R.id.topmostView));
        btn.setOnLongClickListener(this);

        // LayoutTransition.enableTransitionType exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= 16) {
            ((ConstraintLayout) view.findViewById(R.id.linearLayoutPrice)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    /**
     * Marks the termination as driver-initiated first. Only a good termination with a pending
     * close dialog asks for confirmation; a bad one ends at once.
     */
    private void terminateOnClick(boolean good) {
        taximeter.setOrderTerminateByDriver(true);
        if (good && taximeter.needShowCloseDialog()) {
            showTerminateDialog();
        } else {
            terminateOrder(good);
        }
    }

    private void showTerminateDialog() {
        DialogMsg dialogMsg = new DialogMsg(getActivity());
        // The positive button finishes the order and the negative one keeps waiting for payment in
        // the app; only the positive answer terminates.
        dialogMsg.showMessageWithOkAndCancel(R.string.warning, R.string.client_pay_card_wait_pay, -1,
                R.string.btn_finish_order, R.string.btn_wait_pay_in_app, new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean yes) {
                        if (yes) {
                            terminateOrder(true);
                        }
                    }
                });
    }

    private void showWaitingForFiscDialog() {
        // one waiting dialog at a time
        if (waitingFiscOperationDialog != null) waitingFiscOperationDialog.dismiss();
        waitingFiscOperationDialog = new ProgressDialog(getActivity());
        waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info));
        waitingFiscOperationDialog.show();
    }

    /**
     * Terminates only if the taximeter still holds the order captured at view creation, holds no
     * order (-1), or the captured id was -1 and isBorder() is true. For example, captured 42 with
     * current 43 does nothing.
     */
    private void terminateOrder(boolean good) {
        if (taximeter != null && (taximeter.getOrderId() == orderId ||
                taximeter.getOrderId() == -1 || (orderId == -1 && taximeter.isBorder()))) {
            taximeter.terminateOrder(good);
        }
    }

    /**
     * finish runs even when the taximeter is null, so the screen always leaves.
     */
    private void closeOrder() {
        if (taximeter != null) taximeter.closeOrder(true);
        finish(true);
    }

    /**
     * Encodes the taximeter's QR string as a 350 by 350 UTF-8 QR matrix with no margin, then
     * copies each module into the bitmap as a black or white pixel. That is 122,500 setPixel
     * calls. On WriterException it returns null and the caller skips the QR.
     */
    private Bitmap getImgQrCode() {
        Bitmap bm = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = multiFormatWriter.encode(taximeter.getQrCode(), BarcodeFormat.QR_CODE, 350, 350,
                    hintMap);
            bm = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 350; x++) {//width
                for (int y = 0; y < 350; y++) {//height
                    bm.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Returns early without a view. The bill details are drawn only when the server allows it, and
     * the QR code is appended only after the fiscal status reports completed.
     */
    private void updateOrderBill(Bill bill) {
        View view = getView();
        if (view == null) return;

        if (ServerSettings.isShowBill()) {
            LinearLayout layout = view.findViewById(R.id.detailsLayout);
            bill.configureView(getActivity(), layout);
            if (taximeter.getOrderData().fiscalStatus != null &&
                    taximeter.getOrderData().fiscalStatus.isCompleted()) {
                Bitmap bm = getImgQrCode();
                if (bm != null) {
                    bill.addQrCode(layout, getContext(), bm);
                }
            }

        } else {
            // With bill display off, only the details text is hidden.
            view.findViewById(R.id.detailsText).setVisibility(View.GONE);
        }
    }

    /**
     * The timer is visible only for values of 0 or more, but the text is set in every case. The
     * good button is re-enabled on each tick.
     */
    private void updateAutoCloseBillTextView(int timerValue) {
        View fragmentView = getView();
        if (fragmentView == null) return;

        TextView view = fragmentView.findViewById(R.id.tv_timer);
        setViewVisibility(view, timerValue >= 0);
        view.setText(getString(R.string.bill_auto_close_bill) + " " + timerValue);
        view.setTextColor(getResources().getColor(R.color.c_green_price));

        fragmentView.findViewById(R.id.goodTermBtn).setEnabled(true);
    }

    /**
     * While the pay type is being decided, the good button stays disabled until the count goes
     * negative. For example, 5 disables it and shows the label with 5, while -1 enables it and
     * hides the timer. Otherwise the timer is hidden, unless in the print phase.
     */
    private void updateBlockTermViews(int timerValue) {
        View fragmentView = getView();
        if (fragmentView == null) return;

        TextView view = fragmentView.findViewById(R.id.tv_timer);
        if (taximeter.getOrderData().waitPayType) {
            fragmentView.findViewById(R.id.goodTermBtn).setEnabled(timerValue < 0);
            setViewVisibility(view, timerValue >= 0);
            if (timerValue >= 0) {
                view.setText(getString(R.string.waiting_for_pay_type_defined) + " " + timerValue);
                view.setTextColor(getResources().getColor(R.color.c_red_text));
            }
        } else {
            if (!taximeter.getShowingPrint()) setViewVisibility(view, false);
            setViewVisibility(R.id.tv_payTypeDefined, false);
        }
    }

    /**
     * Each fiscal update clears checkIsPrinted so new fiscal data can trigger auto-print again. If
     * waiting is needed, it shows the dialog and locks the print actions.
     */
    private UpdateListener updateFiscalInfoListener = new UpdateListener() {
        @Override
        public void update() {
            checkIsPrinted = false;
            if (taximeter.needWaitingForFiscalInfo()) {
                showWaitingForFiscDialog();
                waitingForFiscalInfo = true;
                rebuildPrintAct(true);
            } else waitingForFiscalInfo = false;
        }
    };

    /**
     * The auto-payment status alone decides the visibility of the status text, its string and
     * whether the rows blink.
     */
    private void updateAutoPaymentStatus() {
        setViewVisibility(R.id.tv_payStatus, taximeter.getAutoPaymentStatus().isVisibleStatus());
        setTextInTextView(R.id.tv_payStatus, taximeter.getAutoPaymentStatus().getResStringId());
        setAnimStateForPayRow(taximeter.getAutoPaymentStatus().isAnimStateForPayRow());
    }

    /**
     * Returns early without a view; otherwise the four amount rows always blink or stop together.
     */
    private void setAnimStateForPayRow(boolean run) {
        View fragmentView = getView();
        if (fragmentView == null) return;

        startOrStopAnimForLinearLayout(run, (LinearLayout) fragmentView.findViewById(R.id.cashRow));
        startOrStopAnimForLinearLayout(run, (LinearLayout) fragmentView.findViewById(R.id.cashlessRow));
        startOrStopAnimForLinearLayout(run, (LinearLayout) fragmentView.findViewById(R.id.bonusRow));
        startOrStopAnimForLinearLayout(run, (LinearLayout) fragmentView.findViewById(R.id.bankcardRow));
    }

    /**
     * While running, children are made INVISIBLE, which keeps their layout space, and the
     * background animates. If the background is not an AnimationDrawable, the gradient resource is
     * set and the method calls itself, relying on that resource being an AnimationDrawable to take
     * the first branch.
     */
    private void startOrStopAnimForLinearLayout(boolean run, LinearLayout ll) {
        for (int i = 0; i < ll.getChildCount(); i++) {
            ll.getChildAt(i).setVisibility(run ? View.INVISIBLE : View.VISIBLE);
        }
        Drawable drawable = ll.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
            if (run) {
                // Each frame fades in and out over 500 ms.
                frameAnimation.setEnterFadeDuration(500);
                frameAnimation.setExitFadeDuration(500);
                frameAnimation.start();
            } else {
                frameAnimation.stop();
                // Removing the background means the next start goes through the else branch and
                // sets the gradient again.
                ll.setBackgroundResource(0);
            }
        } else {
            if (run) {
                ll.setBackgroundResource(R.drawable.anim_rect_gradient);
                startOrStopAnimForLinearLayout(run, ll);
            } else {
                ll.setBackgroundResource(0);
            }
        }
    }

    /**
     * Clears the status and timer and enables the good button. If cash is due the text asks to
     * take cash in red; otherwise it reports the pay type defined, in green.
     */
    private void showPayResult() {
        View fragmentView = getView();
        if (fragmentView == null) return;

        setViewVisibility(R.id.tv_payStatus, false);
        setViewVisibility(R.id.tv_timer, false);
        fragmentView.findViewById(R.id.goodTermBtn).setEnabled(true);

        TextView view = fragmentView.findViewById(R.id.tv_payTypeDefined);
        view.setVisibility(View.VISIBLE);
        boolean haveCash = taximeter.getOrderData().cashSum > 0;
        view.setText(haveCash ? R.string.take_cash : R.string.pay_type_defined);
        view.setTextColor(getResources().getColor(haveCash ? R.color.c_red_text : R.color.c_green_price));
    }

    /**
     * Switches to the print layout: the payment buttons are hidden and the close, search and print
     * buttons are shown. With withoutFiscal true, search and close are disabled. The print button
     * is enabled only if printing is possible and either no fiscal wait is needed or, with
     * withoutFiscal false, the wait is over.
     */
    private void rebuildPrintAct(boolean withoutFiscal) {
        setViewVisibility(R.id.badTermBtn, false);
        setViewVisibility(R.id.btn_disp_call, false);
        setViewVisibility(R.id.cash_less, false);
        setViewVisibility(R.id.goodTermBtn, false);

        setTextInTextView(R.id.search_printer, PrinterManager.getMoreButtonText());
        boolean enablePrintCb = PrinterManager.isEnablePrint(getActivity()) && (!taximeter.needWaitingForFiscalInfo()
                || (!withoutFiscal && taximeter.waitingFiscalDataIsOver()));
        boolean enablePrintBtn = !withoutFiscal && PrinterManager.isUsePrinter();
        setViewEnabled(R.id.print_current_order, enablePrintCb);
        setViewEnabled(R.id.search_printer, enablePrintBtn);
        setViewEnabled(R.id.closeOrderBtn, !withoutFiscal);

        setViewVisibility(R.id.closeOrderBtn, true);
        setViewVisibility(R.id.search_printer, true);
        setViewVisibility(R.id.print_current_order, true);
    }

    /**
     * A count of 0 or more keeps the actions locked and shows it in the dialog if open, otherwise
     * as a suffix on the close button. A count of -1 ends the wait, closes the dialog, restores
     * the close label and may auto-print.
     */
    private void waitingForFiscalInfo(int seconds) {
        rebuildPrintAct(seconds >= 0);

        String text = getString(R.string.close);
        if (seconds == -1) {
            waitingForFiscalInfo = false;
            if (waitingFiscOperationDialog != null) waitingFiscOperationDialog.cancel();
            setTextInTextView(R.id.closeOrderBtn, text);

            // No auto-print once the taximeter has finished.
            if (!taximeter.isFinish() && ServerSettings.autoPrintCheck() && PrinterManager.isUsePrinter()) {
                tryToPrintBill();
            }
        } else {
            if (waitingFiscOperationDialog != null && waitingFiscOperationDialog.isShowing()) {
                waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info) +
                        ": " + seconds);
            } else {
                setTextInTextView(R.id.closeOrderBtn,
                        text + " (" + getString(R.string.s_block_off).concat(": ") + seconds + ")");
            }
        }
    }

    /**
     * While printing is possible, close and search are disabled, and the print button is always
     * disabled. If printing is not yet possible, more() is called with a listener that prints the
     * check afterwards.
     */
    private void tryToPrintBill() {
        setViewEnabled(R.id.closeOrderBtn, !PrinterManager.isEnablePrint(getActivity()));
        setViewEnabled(R.id.search_printer, !PrinterManager.isEnablePrint(getActivity()));
        setViewEnabled(R.id.print_current_order, false);
        if (!PrinterManager.isEnablePrint(getActivity())) {
            PrinterManager.more(getActivity(), new UpdateListener() {
                @Override
                public void update() {
                    PrinterManager.printBill(getActivity(), taximeter.createCheck());
                }
            });
        } else {
            PrinterManager.printBill(getActivity(), taximeter.createCheck());
        }
    }

    /**
     * Cancels the dialog every time, but navigates only when attached to a MainActivity and
     * visible. goHome additionally resets navigation to home.
     */
    private void finish(boolean goHome) {
        if (waitingFiscOperationDialog != null) waitingFiscOperationDialog.cancel();
        if (getActivity() != null && getActivity() instanceof MainActivity && isVisible()) {
            ((MainActivity) getActivity()).home();
            if (goHome) {
                ((MainActivity) getActivity()).setNavigationToHome();
            }
        }
    }

}
