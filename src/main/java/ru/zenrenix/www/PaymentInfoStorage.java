package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;

/**
 * Оплата заказа банковской картой клиента.
 * The card-reader app takes the payment: it is started with a link naming the order, the sum, the
 * client's phone and the link back, ru.zenrenix.www://lifepay?orderId=..&sum=..&result=ok|error,
 * which Android hands to MainAct (its VIEW filter).
 */
public class PaymentInfoStorage {
    public static final String CALLBACK = "ru.zenrenix.www://lifepay";

    /**
     * Starts the payment of the order by the client's bank card
     */
    public static void orderPayByBankCard(Activity activity, int orderId, float sum, String phone) {
        final Uri uri = Uri.parse("lifepay://pay").buildUpon().appendQueryParameter("orderId", String.valueOf(orderId))
                .appendQueryParameter("sum", String.format(Locale.ROOT, "%.2f", sum)).appendQueryParameter("phone", phone)
                .appendQueryParameter("callback", CALLBACK).build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }

    /**
     * Result of a payment that comes back to the app as a link: the paid sum is the order's bank
     * card part, and the server is told.
     */
    public static void responseLifePay(Uri uri) {
        final TaximeterData taximeter = Core.getTaximeterData();
        final String orderId = uri.getQueryParameter("orderId"), sum = uri.getQueryParameter("sum");
        if (!"ok".equals(uri.getQueryParameter("result")) || taximeter == null || sum == null
                || !String.valueOf(taximeter.getOrderId()).equals(orderId)) {
            Logger.info("responseLifePay: no payment " + uri);
            return;
        }
        taximeter.setBankCardSum(Float.parseFloat(sum));
        Network.getInstance().sendBankCardPaid(taximeter.getOrderId(), taximeter.getBankCardSum());
    }
}
