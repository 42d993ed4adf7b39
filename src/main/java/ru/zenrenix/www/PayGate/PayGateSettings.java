package ru.zenrenix.www.PayGate;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Настройки PayGate, полученные с сервера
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
     * Fetches the text of the card agreement and posts it to the handler: a message whose data
     * holds the text (HTML or an http address) under "val1". The text is not fetched yet, so an
     * empty text is posted.
     */
    public void updateCardAgreementText(Activity activity, Handler handler) {
        sendText(handler, null);
    }

    /**
     * Same as updateCardAgreementText, for the purse agreement.
     */
    public void updatePurseAgreementText(Activity activity, Handler handler) {
        sendText(handler, null);
    }

    private void sendText(Handler handler, String text) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("val1", text);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
