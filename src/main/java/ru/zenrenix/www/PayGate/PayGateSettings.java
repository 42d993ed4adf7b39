package ru.zenrenix.www.PayGate;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Настройки PayGate, полученные с сервера (PayGateAPI.load: Gson fills the fields from its answer)
 */
public class PayGateSettings {

    /** Платежная система */
    private PaymentSystem paymentSystem;

    /** Максимальное количество карт водителя, 0 и меньше - без ограничения */
    private int cardLimit;

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public int getCardLimit() {
        return cardLimit;
    }

    /**
     * Fetches the text of the card agreement from PayGate and posts it to the handler: a message
     * whose data holds the text (HTML or an http address) under "val1", null when it can't be had.
     */
    public void updateCardAgreementText(Activity activity, Handler handler) {
        PayGateAPI.request("GET", "agreements/card", text -> sendText(handler, text));
    }

    /**
     * Same as updateCardAgreementText, for the purse agreement.
     */
    public void updatePurseAgreementText(Activity activity, Handler handler) {
        PayGateAPI.request("GET", "agreements/purse", text -> sendText(handler, text));
    }

    private void sendText(Handler handler, String text) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("val1", text);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
