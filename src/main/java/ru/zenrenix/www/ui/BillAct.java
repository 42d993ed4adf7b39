/*
 * Shows the final bill for the current taximeter order and drives how that order is closed.
 * onCreate captures the order id and may terminate the order at once when auto-close applies,
 * while onResume registers this screen as the bill updater, the timer listener and the after-print
 * handler. update() redraws amounts, rows and buttons from TaximeterData, and countdowns arrive
 * through onResult as a command code plus a seconds value. A good termination either closes the
 * order and finishes at once, or switches the screen to print mode, where the print handler or the
 * close button sends the order.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Date;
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
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.ImgButton;

public class BillAct extends CommonAct implements UpdateListener, ResultListener {
	/**
	 * Static, so every instance shares the id captured in the latest onCreate; terminateOrder
	 * touches the taximeter only while its current order still has this id.
	 */
	private static int orderId;
	private TaximeterData taximeter;
	/**
	 * Set when a good termination must wait for fiscal data and cleared when the fiscal countdown
	 * reports -1; update() passes it to rebuildPrintAct so the print controls stay disabled during
	 * the wait.
	 */
	private boolean waitingForFiscalInfo = false;
	private ProgressDialog waitingFiscOperationDialog;
	/**
	 * Set by the after-print handler and reset on a good termination; update() checks it so the
	 * automatic print runs once per termination.
	 */
	private boolean checkIsPrinted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_term);

		taximeter = Core.getTaximeterData();
		orderId = taximeter.getOrderId();

		// With auto-close enabled and no client confirmation pending, the bill is closed as a good
		// termination before any view is wired.
		if (isNeedTerminateBill()) {
			terminateOrder(true);
		}

		init();
	}

	/**
	 * Needs money still due in cash and neither dispatcher-call option, so it is the exact
	 * opposite of isVisibleDispCall when cashSum is above zero; with cashSum 0 both buttons are
	 * hidden.
	 */
	private boolean isVisibleBadTerm() {
		return (!ServerSettings.isReplaceNotPaidByCallDisp() && !taximeter.isCanCallCreatorTaxiPhone()) && taximeter.getOrderData().cashSum > 0;
	}

	private boolean isVisibleDispCall() {
		return taximeter.getOrderData().cashSum > 0 && (ServerSettings.isReplaceNotPaidByCallDisp() || taximeter.isCanCallCreatorTaxiPhone());
	}

	private boolean isNeedTerminateBill() {
		return  ServerSettings.isAutoCloseBill() && !taximeter.needShowCloseDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shared taximeter data is read again here because it can be gone after a pause;
		// without it nothing can be drawn, so the screen closes.
		taximeter = Core.getTaximeterData();
		if (taximeter == null) {
			finish();
			return;
		}
		// After a print, in print mode only, the print controls are enabled again and the check
		// counts as printed; a message whose what is 1 also closes the order as a good
		// termination.
		PrinterManager.setAfterPrintListener(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (taximeter.getShowingPrint()) {
					rebuildPrintAct(false);

					checkIsPrinted = true;

					if (msg.what == 1) {
						closeOrder(true);
					}
				}
			}
		});

		TaximeterData.setUpdateBill(this);
		taximeter.setUpdateTimerListener(this);
		update();
	}

	@Override
	protected void onPause() {
		// Both listeners are cleared here so timer and bill callbacks stop reaching this screen
		// while it is not in front.
		TaximeterData.setUpdateBill(null);
		taximeter.setUpdateTimerListener(null);


		// A print that is still running in print mode is cancelled when the screen leaves the
		// foreground.
		if (taximeter.getShowingPrint() && PrinterManager.isUsePrinter()) {
			PrinterManager.cancel();
		}

		super.onPause();

	}

	@Override
	public void onResult(int cmd, Object data) {
		Integer value = (Integer) data;
		if (cmd == 1) {
			updateBlockTermViews(value);
		} else if (cmd == 2) {
			if (value == -2) {
				terminateOrder(true);
			}
			updateAutoCloseBillTextView(value);

		} else if (cmd == 3) {
			waitingForFiscalInfo(value);
		}
	}

	private void init() {
		findViewById(R.id.print_current_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrinterManager.printBill(BillAct.this, taximeter.createCheck());
			}
		});
		findViewById(R.id.search_printer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrinterManager.more(BillAct.this, BillAct.this);
			}
		});
		findViewById(R.id.cash_less).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float price = taximeter.getOrderData().cashSum;

				String phone = taximeter.getOrderData().phone;

				PaymentInfoStorage.orderPayByBankCard(BillAct.this, orderId, price, phone);
			}
		});
		findViewById(R.id.goodTermBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				terminateOnClick(true);
			}
		});

		findViewById(R.id.closeOrderBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeOrder(true);
			}
		});

		ImgButton badTermBtnView = (ImgButton) findViewById(R.id.badTermBtn);
		badTermBtnView.setAnimView(findViewById(R.id.topmostView));
		badTermBtnView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				terminateOnClick(false);
				return true;
			}
		});

		findViewById(R.id.btn_disp_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	private void terminateOnClick(boolean isGoodTerm) {
		// Only a good termination asks the client-payment question; the long press on the
		// bad-termination button never asks.
		if (isGoodTerm && taximeter.needShowCloseDialog()) {
			showTerminateDialog();
		} else {
			terminateOrder(isGoodTerm);
		}
	}

	private void showTerminateDialog() {
		new DialogMsg(this).showMessageWithOkAndCancel(R.string.warning,
				R.string.client_pay_card_wait_pay, -1,
				R.string.btn_finish_order, R.string.btn_wait_pay_in_app, new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(boolean ok) {
				if (ok) {
					terminateOrder(true);
				}
			}
		});
	}

	private void showWaitingForFiscDialog() {
		waitingFiscOperationDialog = new ProgressDialog(this);
		waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info));
		waitingFiscOperationDialog.setCancelable(false);
		waitingFiscOperationDialog.show();
	}

	private void terminateOrder(boolean isGoodTerm) {
		// A stale screen whose captured id no longer matches the taximeter's order skips the
		// termination step but can still close.
		if ((taximeter != null) && (taximeter.getOrderId() == orderId)) {
			if (isGoodTerm) {
				// A new good termination resets the printed flag so print mode can auto-print
				// again.
				checkIsPrinted = false;
				taximeter.setOrderTerminateByDriver(true);
				// When fiscal data is still due, a non-cancelable progress dialog appears and
				// print mode opens with its buttons disabled until the fiscal countdown ends.
				if (taximeter.needWaitingForFiscalInfo()) {
					showWaitingForFiscDialog();
					waitingForFiscalInfo = true;
					rebuildPrintAct(true);
				} else {
					waitingForFiscalInfo = false;
				}

				// With a fiscal wait or an own fiscal box, the method returns without closing, so
				// the screen stays for the print step.
				if (taximeter.needWaitingForFiscalInfo() || ServerSettings
						.hasOwnFiscalBox()) {
					taximeter.terminateOrder(true);
					return;
				}
			}
			taximeter.terminateOrder(isGoodTerm);

		}

		// The order is closed at once when the print step is off, the termination is bad, or there
		// is no taximeter; otherwise print mode stays until a print or the close button.
		if ((!ServerSettings.usePrintAct() || !isGoodTerm) || taximeter == null) {
			closeOrder(isGoodTerm);
		}
	}

	private void closeOrder(boolean isGoodTerm) {
		if (taximeter != null) {
			// In the print flow, fiscal waiting and its timer are stopped before the order is
			// sent, so they do not keep running after the screen finishes.
			if (ServerSettings.usePrintAct() && isGoodTerm) {
				taximeter.setWaitingForFiscOperation(false);
				taximeter.stopTimerGetFiscalInfo();
			}
			taximeter.sendOrder(isGoodTerm, taximeter.isBorder());
		}
		finish();
	}

	public void update() {
		// Redraws only while an order exists, is in a state other than none and is not finished;
		// otherwise the fiscal dialog is cancelled and the screen closes.
		if ((taximeter != null) && taximeter.getOrderData() != null && !taximeter.getOrderState().isNone() &&
				!taximeter.isFinish()) {
			final OrderData od = taximeter.getOrderData();
			// The sum parts are recalculated first so that the cash, bonus, card and total texts
			// below agree with one another.
			taximeter.orderRecalcSumParts();
			((TextView) findViewById(R.id.dateText)).setText(Utils.unixDateTime2Text(this, new Date()));
			setBillTextSize(R.id.dateText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.billNumberText, od.getBillNumber(this));
			setBillTextSize(R.id.billNumberText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.cashAmntText, Utils.amnt2Str(od.cashSum));
			setBillTextSize(R.id.cashAmntText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.cashlessAmntText, od.getCashlessSumForBill());
			setBillTextSize(R.id.cashlessAmntText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.bonusAmntText, Utils.amnt2Str(od.bonusSum));
			setBillTextSize(R.id.bonusAmntText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.bankCardAmntText, Utils.amnt2Str(taximeter.getBankCardSum()));
			setBillTextSize(R.id.bankCardAmntText, Preferences
					.getOrderDescriptionTextSize());
			setTextInTextView(R.id.totalAmntText, taximeter.getSumStr());
			((TextView) findViewById(R.id.totalAmntText)).setTextColor(getResources().getColor(
					Preferences.getPriceColor()));

			setViewVisibility(R.id.cashRow, taximeter.isVisibleCashRow());
			setViewVisibility(R.id.bonusRow, taximeter.isVisibleBonusRow());
			setViewVisibility(R.id.bankcardRow, taximeter.isVisibleBankCardRow());
			setViewVisibility(R.id.cash_less, taximeter.isVisibleCashlessButton());

			findViewById(R.id.cash_less).setEnabled(taximeter.isEnableCashlessButton());

			updateOrderBill(taximeter.getBill());
			setViewVisibility(R.id.badTermBtn, isVisibleBadTerm());
			setViewVisibility(R.id.btn_disp_call, isVisibleDispCall());

			// Payment mode shows the finish button and the payment status, while print mode swaps
			// the buttons for the print controls.
			if (!taximeter.getShowingPrint()) {
				if (taximeter.isUseAutoPayment()) {
					Enums.AutoPayStatusEnum status = taximeter.getAutoPaymentStatus();
					// Auto payment counts as done on success, or when no status exists and nothing
					// is due in cash; for example, cashSum 0 with status none shows the
					// pay-type-defined text in green.
					if (status.isSuccess() || (status.isNone() && taximeter.getOrderData().cashSum == 0)) {
						showPayResult();
					} else {
						updateAutoPaymentStatus();
					}
				} else if (taximeter.needShowCloseDialog()) {
					setViewVisibility(R.id.tv_payStatus, true);
					setTextInTextView(R.id.tv_payStatus, R.string.ask_client_finish_pay);
				} else if (taximeter.tpOrderWasPaid()) {
					showPayResult();
				}

				setViewVisibility(R.id.goodTermBtn, true);
				setViewVisibility(R.id.search_printer, false);
				setViewVisibility(R.id.print_current_order, false);
				setViewVisibility(R.id.closeOrderBtn, false);
			} else {
				setViewVisibility(R.id.tv_payStatus, false);
				setViewVisibility(R.id.tv_payTypeDefined, false);

				rebuildPrintAct(waitingForFiscalInfo);

				// The automatic print in print mode needs an own fiscal box, a printer in use, the
				// auto-print setting and no print since the last termination.
				if (ServerSettings.hasOwnFiscalBox() && PrinterManager.isUsePrinter() && ServerSettings.autoPrintCheck() && !checkIsPrinted) {
					tryToPrintBill();
				}
			}
		} else {
			if (waitingFiscOperationDialog != null) {
				waitingFiscOperationDialog.cancel();
			}
			finish();
		}
	}

	private void setBillTextSize(int id, int resId) {
		final float sizePx = getResources().getDimension(resId);
		final TextView text = (TextView) findViewById(id);
	}

	private Bitmap getImgQrCode() {
		// Encodes the taximeter's QR text as a 350 by 350 UTF-8 code with no margin, copying each
		// module into a black or white pixel; when encoding fails it returns null and the caller
		// adds no QR code.
		MultiFormatWriter writer = new MultiFormatWriter();
		Bitmap bmp = null;
		try {
			Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hintMap.put(EncodeHintType.MARGIN, 0);

			BitMatrix bitMatrix = writer.encode(taximeter.getQrCode(), BarcodeFormat.QR_CODE, 350, 350, hintMap);
			bmp = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < 350; i++) {
				for (int j = 0; j < 350; j++) {
					bmp.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private void updateOrderBill(Bill bill) {
		if (ServerSettings.isShowBill()) {
			bill.configureView(this, (LinearLayout) findViewById(R.id.detailsLayout));

			// The QR code is added only after the fiscal operation has completed successfully.
			if (taximeter.getFiscalStatus() != null && taximeter.getFiscalStatus().isCompleted() && taximeter.isFiscalOperationSuccessful()) {
				Bitmap qrCode = getImgQrCode();
				if (qrCode != null) {
					bill.addQrCode((LinearLayout) findViewById(R.id.detailsLayout), getBaseContext(), qrCode);
				}
			}

		} else {
			findViewById(R.id.detailsText).setVisibility(View.GONE);
		}
	}

	private void updateAutoCloseBillTextView(int timeout) {
		TextView tvTimer = (TextView) findViewById(R.id.tv_timer);

		// The countdown is shown only while the timeout is zero or more; the finish button stays
		// enabled during this countdown.
		setViewVisibility(tvTimer, timeout >= 0);
		tvTimer.setText(getString(R.string.bill_auto_close_bill) + " " + timeout);
		tvTimer.setTextColor(getResources().getColor(R.color.c_green_price));

		findViewById(R.id.goodTermBtn).setEnabled(true); // ActivatePay
	}

	private void updateBlockTermViews(int timeout) {
		TextView tvTimer = (TextView) findViewById(R.id.tv_timer);
		// While the pay type is awaited, the finish button stays disabled until the timeout goes
		// negative; for example, 5 shows the red text with 5 and keeps it disabled, while -1 hides
		// the timer and enables it.
		if (taximeter.getOrderData().waitPayType) {
			findViewById(R.id.goodTermBtn).setEnabled(timeout < 0); // ActivatePay
			setViewVisibility(tvTimer, timeout >= 0);

			if (timeout >= 0) {
				tvTimer.setText(getString(R.string.waiting_for_pay_type_defined) + " " + timeout);
				tvTimer.setTextColor(getResources().getColor(R.color.c_red_text));
			}
		} else {
			// In print mode the timer view is left as it is, and it is hidden only in payment
			// mode.
			if (!taximeter.getShowingPrint()) {
				setViewVisibility(tvTimer, false);
			}
			setViewVisibility(R.id.tv_payTypeDefined, false);
		}
	}

	private void updateAutoPaymentStatus() {
		setViewVisibility(R.id.tv_payStatus, taximeter.getAutoPaymentStatus().isVisibleStatus());
		setTextInTextView(R.id.tv_payStatus, taximeter.getAutoPaymentStatus().getResStringId());
	}

	/**
	 * Cash still due shows a red take-cash notice; otherwise a green pay-type-defined notice
	 * appears.
	 */
	private void showPayResult() {
		setViewVisibility(R.id.tv_payStatus, false);
		setViewVisibility(R.id.tv_timer, false);
		findViewById(R.id.goodTermBtn).setEnabled(true); // ActivatePay
		TextView tvPayTypeDefined = (TextView) findViewById(R.id.tv_payTypeDefined);
		tvPayTypeDefined.setVisibility(View.VISIBLE);
		boolean hasCash = taximeter.getOrderData().cashSum > 0;
		tvPayTypeDefined.setText(hasCash ? R.string.take_cash : R.string.pay_type_defined);
		tvPayTypeDefined.setTextColor(getResources().getColor(hasCash ? R.color.c_red_text : R.color.c_green_price));
	}

	/**
	 * Switches the screen to print mode by hiding every payment button and showing the close,
	 * printer-search and print buttons.
	 */
	private void rebuildPrintAct(boolean disableForPrintButton) {
		setViewVisibility(R.id.badTermBtn, false);
		setViewVisibility(R.id.btn_disp_call, false);
		setViewVisibility(R.id.cash_less, false);
		setViewVisibility(R.id.goodTermBtn, false);
		setViewVisibility(R.id.closeOrderBtn, true);
		setViewVisibility(R.id.search_printer, true);
		setViewVisibility(R.id.print_current_order, true);

		setTextInTextView(R.id.search_printer, PrinterManager.getMoreButtonText());

		// Printing is allowed when no fiscal data is needed, or when the wait is over and the
		// caller did not ask to disable; the printer must also be ready.
		boolean enable = !taximeter.needWaitingForFiscalInfo() || (!disableForPrintButton && taximeter.waitingFiscalDataIsOver());

		findViewById(R.id.print_current_order).setEnabled(PrinterManager.isEnablePrint(this) && enable);
		findViewById(R.id.search_printer).setEnabled(!disableForPrintButton && PrinterManager.isUsePrinter());
		findViewById(R.id.closeOrderBtn).setEnabled(!disableForPrintButton);
	}

	private void waitingForFiscalInfo(int timeout) {
		// Any timeout of zero or more keeps the print controls disabled and shows the remaining
		// seconds in the dialog.
		rebuildPrintAct(timeout >= 0);
		// A timeout of -1 ends the wait: the dialog is dismissed, the bill is redrawn on success
		// so the QR code appears, and the bill is auto-printed when that is configured.
		if (timeout == -1) {
			waitingForFiscalInfo = false;
			if (waitingFiscOperationDialog != null) {
				waitingFiscOperationDialog.cancel();
				if (taximeter.isFiscalOperationSuccessful()) {
					update();
				}
			}
			if (!taximeter.isFinish() && ServerSettings.autoPrintCheck() && PrinterManager.isUsePrinter()) {
				tryToPrintBill();
			}
		} else if (waitingFiscOperationDialog != null) {
			waitingFiscOperationDialog.setMessage(getString(R.string.waiting_for_fiscal_info) + ": " + timeout);
		}
	}

	private void tryToPrintBill() {
		// While printing starts, the print button is disabled, and the close and search buttons
		// stay usable only when no printer is ready.
		findViewById(R.id.closeOrderBtn).setEnabled(!PrinterManager.isEnablePrint(this));
		findViewById(R.id.search_printer).setEnabled(!PrinterManager.isEnablePrint(this));
		findViewById(R.id.print_current_order).setEnabled(false);
		// Without a ready printer, the printer selection opens first and the bill prints once it
		// reports an update.
		if (!PrinterManager.isEnablePrint(this)) {
			PrinterManager.more(BillAct.this, new UpdateListener() {
				@Override
				public void update() {
					PrinterManager.printBill(BillAct.this, taximeter.createCheck());
				}
			});
		} else {
			PrinterManager.printBill(BillAct.this, taximeter.createCheck());
		}
	}

	public static boolean show(Context context) {
		try {
			Intent intent = new Intent(context, BillAct.class);
			// REORDER_TO_FRONT brings a running bill screen forward instead of stacking a second
			// one; it returns false when the activity cannot be started.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			return true;

		} catch (ActivityNotFoundException err) {
			return false;
		}
	}

}
