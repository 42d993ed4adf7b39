/*
 * Keeps all navigation of the bank card web view inside that view, shows the wait message while a
 * page loads, and checks each finished URL for the payment system's success marker.
 * `onPageStarted` makes the `R.id.text` row visible and `onPageFinished` hides it. Then, depending
 * on the current payment system, it refreshes the stored bank cards and, for Paymaster, also sets
 * `BankCardWebAct.successAddedCard` and closes the activity.
 */
package ru.zenrenix.www.view

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import ru.zenrenix.www.Core
import ru.zenrenix.www.PayGate.PayGateAPI
import ru.zenrenix.www.PayGate.PaymentSystem
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.BankCard.BankCardStorage

internal class BankCardWebViewClient(private val webActivity: Activity?) : WebViewClient() {

    /**
     * Loading the URL here and returning true keeps every redirect in this `WebView` instead of
     * passing it to another app; the `String` overload below covers platform versions that call
     * the older method.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(request.url.toString())
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

        view.loadUrl(url)
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // This is the wait row that `BankCardWebAct` inserted into the web view.
        view?.let { it.findViewById<TextView>(R.id.text).visibility = View.GONE }
        url?.let {
            if (it.isNotEmpty()) {
                // The payment system signals a completed card binding through the loaded URL
                when {
                    // For example, a Bisys URL containing both `card?sid=` and `&trans=` refreshes
                    // the card list, but it leaves the activity open and the flag unset.
                    PayGateAPI.getSettings().paymentSystem == PaymentSystem.Bisys && it.contains("card?sid=") && it.contains("&trans=") -> {
                        BankCardStorage.getInstance().requestBankCards()
                    }
                    // A Paymaster URL containing `success_authorization` marks success, refreshes
                    // the cards and closes the hosting activity.
                    PayGateAPI.getSettings().paymentSystem == PaymentSystem.Paymaster && it.contains("success_authorization") -> {
                        Core.showToastLong(R.string.s_bank_card_success_create, 0)
                        BankCardWebAct.successAddedCard = true
                        BankCardStorage.getInstance().requestBankCards()
                        webActivity?.let { it.finish() }
                    }
                }
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view?.let { it.findViewById<TextView>(R.id.text).visibility = View.VISIBLE }
    }

}
