/*
 * Lists the authorised user's bank cards and lets the user delete one or ask to add one. onCreate
 * applies the theme, fills the adapter from BankCardStorage, asks the storage for fresh cards and
 * subscribes to deleted-card events. update is the single refresh point; it is called from
 * onCreate, from the deletion stream, and through the storage listener, which is registered only
 * between onResume and onPause. The add button only sets a storage flag and closes the screen.
 */
package ru.zenrenix.www.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.BankCardAdapter
import ru.zenrenix.www.Storage.BankCard.BankCard
import ru.zenrenix.www.Storage.BankCard.BankCardStorage
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.utils.DialogMsg

class BankCardAct : AppCompatActivity(), View.OnClickListener, UpdateListener {
    /**
     * Subscription to deleted-card events, disposed in onDestroy.
     */
    private var bankCardsObserver: Disposable? = null

    lateinit var bankCardsAdapter: BankCardAdapter

    /**
     * When true, the next update shows the status text even if cards are cached. It is cleared
     * after that one pass.
     */
    private var needGetBankCards: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Color theme && dark mode
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.bank_card)

        bankCardsAdapter = BankCardAdapter(::bankCardDeleteClicked)
        bankCardsAdapter.bankCardList = BankCardStorage.getInstance().getAuthBankCardList()
        findViewById<AppCompatButton>(R.id.addBankCardButton).setOnClickListener {
            // The screen closes, and adding the card is left to whatever code reads this flag.
            BankCardStorage.needAddCard = true
            finish()
        }
        // Events are observed on the main thread because update changes views.
        bankCardsObserver = BankCardStorage.deletedBankCardsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                update()
            }

        findViewById<RecyclerView>(R.id.recyclerViewBankCards).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewBankCards).adapter = bankCardsAdapter
        // The add button is shown only when online top-up is allowed, authorisation succeeded and
        // the storage allows another card.
        findViewById<AppCompatButton>(R.id.addBankCardButton).visibility =
            if (Core.isCanPutBalanceOnline() && Core.getSuccessAuth() && BankCardStorage.getInstance().isCanAddCard()) View.VISIBLE else View.GONE

        findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener(this)

        // The flag is set and the last error reset before the request, so this first update shows
        // the status text rather than a possibly stale cached list.
        needGetBankCards = true
        BankCardStorage.getInstance().resetLastError()
        BankCardStorage.getInstance().requestBankCards()
        update()
    }

    override fun onResume() {
        super.onResume()
        // The storage calls update only while this screen is in the foreground.
        BankCardStorage.getInstance().setBankCardListener(this)
    }

    override fun onPause() {
        super.onPause()
        BankCardStorage.getInstance().setBankCardListener(null)
    }

    override fun onDestroy() {
        bankCardsObserver?.dispose()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            ru.taxi.id9902.R.id.imageViewBack -> finish()
        }
    }

    /**
     * Shows the status text instead of the list when the list is empty or a first pass is pending.
     * For example, right after onCreate with 2 cached cards the text is shown and the flag
     * cleared; a later call that still has 2 cards shows the list and notifies the adapter.
     */
    override fun update() {
        bankCardsAdapter.bankCardList = BankCardStorage.getInstance().getAuthBankCardList()
        if (bankCardsAdapter.bankCardList!!.size == 0 || needGetBankCards) {
            findViewById<TextView>(R.id.textWaiting).visibility = View.VISIBLE
            // An error of 0 shows the payment-system error, 1 shows the empty-list message, and
            // any other value shows the waiting message.
            findViewById<TextView>(R.id.textWaiting).text = when (BankCardStorage
                .getInstance().getLastError()) {
                0 -> Core.getString(R.string.s_pay_system_error)
                1 -> Core.getString(R.string.s_bank_cards_list_empty)
                else -> Core.getString(R.string.waitMessage)
            }
            findViewById<RecyclerView>(R.id.recyclerViewBankCards).visibility = View.GONE
            needGetBankCards = false
        } else {
            findViewById<TextView>(R.id.textWaiting).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewBankCards).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewBankCards).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Asks for confirmation; BankCardDeleteListener receives the chosen card and handles the
     * dialog's buttons.
     */
    private fun bankCardDeleteClicked(bankCard: BankCard) {
        DialogMsg(this).showMessageWithOkAndCancel(R.string.s_delete_my_bank_card,
            "",
            R.string.btn_del,
            R.string.s_cancel,
            BankCardDeleteListener(bankCard))
    }

    companion object {
        @JvmStatic
        fun show(context: Context): Boolean {
            // Returns false instead of throwing when no activity can handle the intent.
            return try {
                context.startActivity(Intent(context, BankCardAct::class.java))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }
}
