package ru.zenrenix.www;

import android.app.Activity;
import android.net.Uri;

/**
 * Оплата заказа банковской картой клиента.
 * The payment exchange is not written yet, so both members do nothing for now.
 */
public class PaymentInfoStorage {

    /**
     * Starts the payment of the order by the client's bank card
     */
    public static void orderPayByBankCard(Activity activity, int orderId, float sum, String phone) {
    }

    /**
     * Result of a payment that comes back to the app as a link
     */
    public static void responseLifePay(Uri uri) {
    }
}
