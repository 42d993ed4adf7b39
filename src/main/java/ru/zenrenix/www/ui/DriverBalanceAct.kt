/*
 * Shows the driver's accounts as a vertical list and opens the operations screen for the account
 * that is tapped. onCreate applies the saved theme and hides the action bar. It then builds the
 * list in this order: an optional terminal row with id -1 and a NaN balance, the main account from
 * AccountsStorage, then every stored account that has a name, and passes the list to
 * AccountsAdapter. A tap goes through accountItemClicked, which writes the selection into
 * AccountsStorage and clears its cached operations. It then shows AccountOperationsAct and asks
 * Network for that account's operations.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.driver_balance.*
import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.AccountsAdapter
import ru.zenrenix.www.Storage.Accounts.AccountsStorage
import ru.zenrenix.www.Storage.Accounts.DriverAccount

class DriverBalanceAct : AppCompatActivity(), View.OnClickListener {
    /**
     * Rows in display order, filled once in onCreate and then given to the adapter.
     */
    var accounts = ArrayList<DriverAccount>()
    lateinit var adapter: AccountsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and night mode are set before setContentView so that the inflated layout uses
        // them.
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.driver_balance)

        initViews()
        recyclerViewAccounts.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // nIndex is always the slot right after the main account: 1 without the terminal row, 2
        // with it, one less without a main account. Inserting there and advancing keeps stored order.
        var nIndex = 1
        val clickListener: (DriverAccount) -> Unit = { item: DriverAccount -> accountItemClicked(item) }

        val taximeterData = Core.getTaximeterData()
        val drvInfo = taximeterData.drvInfo
        val termAccounts = drvInfo?.termAccounts
        // The terminal row gets id -1, which accountItemClicked handles as a special case, and NaN
        // because it has no numeric balance.
        if (termAccounts!!.size > 0) {
            nIndex++
            accounts.add(
                    DriverAccount(
                            -1,
                            Core.getString(R.string.s_term_account),
                            Double.NaN
                    )
            )
        }

        // A driver without balance data has no main account.
        val mainAccount = AccountsStorage.mainAccount
        if (mainAccount != null) accounts.add(mainAccount) else nIndex--
        val list = AccountsStorage.accounts
        if (list != null) {
            // Accounts with a null name are skipped. Example: with no terminal row and no main
            // account, nIndex starts at 0, so named accounts fill the list from the top in stored
            // order.
            for (driverAccount in list) if (driverAccount.name != null) {
                accounts.add(nIndex, driverAccount)
                nIndex++
            }
        }
        adapter = AccountsAdapter(accounts, clickListener)
        recyclerViewAccounts.adapter = adapter
    }

    private fun initViews() {
        imageViewBack.setOnClickListener(this)
        // The title reuses the balance message string with every colon removed, so a text ending
        // in ':' loses it.
        textTop.text = Core.getString(R.string.s_message_balance).replace(":", "")
    }

    private fun accountItemClicked(account: DriverAccount) {
        // Id -1 is the terminal row; it opens the operations screen with -1 and skips both the
        // allowedOperations check and the network request.
        if (account.id == -1) {
            AccountOperationsAct.show(Core.getMainActivity(), -1)
        } else {
            // When operations are not allowed, tapping a regular account does nothing.
            if (!AccountsStorage.allowedOperations) {
                return
            }
            AccountsStorage.selectedAccountId = account.id
            // Clearing cached operations and stamping operDate in whole seconds since the epoch
            // ensures no operations from an earlier selection stay cached when the screen opens.
            AccountsStorage.operations = null
            AccountsStorage.operDate = (System.currentTimeMillis() / 1000).toInt()
            AccountOperationsAct.show(Core.getMainActivity(), AccountsStorage.selectedAccountId)
            Network.getInstance().sendGetOperations(account.id, 0)
        }
    }

    override fun onClick(v: View) {
        // Only the back image is registered with this listener, in initViews.
        if (v.id == ru.taxi.id9902.R.id.imageViewBack) finish()
    }

    companion object {
        /**
         * Экран отображения состояния счета водителя
         */
        @JvmStatic
        fun show(context: Context): Boolean {
            // Returns false instead of throwing when no activity matches the intent.
            return try {
                context.startActivity(Intent(context, DriverBalanceAct::class.java))
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }
        }
    }
}
