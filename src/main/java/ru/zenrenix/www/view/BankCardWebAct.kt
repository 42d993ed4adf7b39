/*
 * Shows a bank card binding web page in a full-screen web view. The companion `show` starts the
 * activity with the page URL as an extra, and `onCreate` loads that URL with JavaScript enabled
 * through a `BankCardWebViewClient`, or shows an error toast and closes if the URL is empty. A
 * wait-message row is placed inside the web view, and the client shows and hides it as pages load.
 * `successAddedCard` is a process-wide flag that `onCreate` resets and the client sets.
 */
package ru.zenrenix.www.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_bank_card_web_view.*
import ru.zenrenix.www.Core
import ru.zenrenix.www.PayGate.PayGateAPI
import ru.zenrenix.www.PayGate.PayGateSettings
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.Logger

class BankCardWebAct : AppCompatActivity(), View.OnClickListener {

    /**
     * Filled from `PayGateAPI` on each `onCreate`.
     */
    var settings: PayGateSettings? = null
    companion object {
        @JvmStatic
        fun show(context: Context, bankUrl: String) : Boolean {
            try {
                val intent = Intent(context, BankCardWebAct::class.java)
                intent.putExtra("bankCardUrl", bankUrl)
                context.startActivity(intent)
                return true
            } catch (ignored: ActivityNotFoundException) {}
            return false
        }

        /**
         * Set to true by `BankCardWebViewClient` when a Paymaster page reports success, so code
         * that runs after this activity closes can check the outcome.
         */
        var successAddedCard = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before `setContentView` so the layout is inflated with it.
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_bank_card_web_view)

        settings = PayGateAPI.getSettings()
        successAddedCard = false

        val extras = intent?.extras
        // A missing extras bundle gives an empty string and takes the error branch, while a bundle
        // without the key makes `!!` throw.
        val bankCardUrl = if (extras == null) "" else extras.getString("bankCardUrl")!!
        if (bankCardUrl.isNotEmpty()) {
            Logger.info("onPageStarted isNotEmpty")
            // The wait row is added as a child of the web view, so the client can find `R.id.text`
            // through the `WebView` it is given.
            bankCardView.addView(View.inflate(this, R.layout.simple_list_1row, null))
            val text: TextView = bankCardView.findViewById(R.id.text)
            text.text = this.getString(R.string.waitMessage)
            imageViewBack.setOnClickListener(this)
            // The client is attached before `loadUrl` so the first page's callbacks already reach
            // it.
            bankCardView.webViewClient = BankCardWebViewClient(this)
            bankCardView.settings?.javaScriptEnabled = true
            bankCardView.loadUrl(bankCardUrl)
        } else {
            Core.showToast(R.string.s_pay_system_error)
            finish()
        }

    }

    override fun onClick(v: View) {
        if (v.id == R.id.imageViewBack) {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
