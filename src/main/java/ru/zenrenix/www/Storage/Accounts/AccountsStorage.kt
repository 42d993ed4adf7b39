/*
 * Holds the driver's accounts, balances, operations and operation permissions in one singleton.
 * Its fields are fed by RxJava subscriptions to Network subjects. Those subscriptions are property
 * initializers, so they start when the object is first accessed, for example through init(). They
 * work on the io scheduler and deliver on the main thread. Accounts and balances are persisted as
 * serialized files and read back by load(). Whenever either list arrives, updateAccBalances copies
 * balance sums into the matching accounts before the list is saved.
 */
package ru.zenrenix.www.Storage.Accounts

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.utils.Utils

object AccountsStorage {
    private const val FILE_NAME_BALANCES = "Balances.dat"
    private const val FILE_NAME_ACCOUNTS = "Accounts.dat"

    var balances: ArrayList<Balance>? = null

    var accounts: ArrayList<DriverAccount>? = null


    var accountsVersion = 0
    var operDate: Int = 0
    var operations: ArrayList<AccountOperation>? = null

    /**
     * Sets each account's amount to the sum of every balance with the same id. It does nothing if
     * either list is null, and accounts with no matching balance keep their amount. For example,
     * balance (3, 100.0) sets account 3's amount to 100.0.
     */
    internal fun updateAccBalances()
    {
        balances?.forEach { bal ->

            accounts?.forEach { acc ->

                if( bal.id == acc.id ) acc.amount = bal.sum
            }
        }
    }

    var allowedOperations: Boolean = false
    var allowedOperationsDays: Int = -1
    var mainAccount: DriverAccount? = null
    var selectedAccountId: Int = -1
    var updateListener: UpdateListener? = null


    fun init() {
        load()
    }

    /**
     * Each file is read on its own. A missing file or a failed cast resets only that list to null,
     * plus the version to 0 for accounts, while the other list still loads.
     */
    fun load() {
        try {
            var bal = Utils.loadFileBySerializable(FILE_NAME_BALANCES) as BalanceList
            balances = bal.list
        } catch (e: Exception) {
            balances = null
        }

        try {
            var acc = Utils.loadFileBySerializable(FILE_NAME_ACCOUNTS) as AccList
            accounts = acc.list
            accountsVersion = acc.version
        } catch (e: Exception) {
            accounts = null
            accountsVersion = 0
        }
    }

    /**
     * The version is saved along with the list, so after load() an unchanged server version does
     * not trigger a new request.
     */
    internal fun saveAccounts() {
        var acc = AccList()
        acc.list = accounts
        acc.version = accountsVersion
        Utils.saveFileBySerializable(FILE_NAME_ACCOUNTS, acc)
    }

    internal fun saveBalances() {
        var bal = BalanceList()
        bal.list = balances
        Utils.saveFileBySerializable(FILE_NAME_BALANCES, bal)
    }

    /**
     * Lists that exist are emptied in place and written out empty. A null list stays null and is
     * saved as null.
     */
    fun clearData() {
        accountsVersion = 0
        accounts?.clear()
        balances?.clear()
        saveAccounts()
        saveBalances()
    }

    /**
     * The empty error handlers ignore failures, and under RxJava rules a subscription receives
     * nothing more after onError.
     */
    private var allowsObserver = Network.getInstance().driverOperAllowsSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            { allows ->
                allowedOperations = allows.allowed
                allowedOperationsDays = allows.days
            }
            , { })

    private var balancesObserver = Network.getInstance().driverBalancesSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            { list ->
                balances = list
                // Applying the balances to the current accounts before saving keeps account
                // amounts in step with the newest sums.
                updateAccBalances()
                saveBalances()
            }
            , { })

    // Requests the accounts again whenever the server reports another version
    private var accountsVerObserver = Network.getInstance().accountsVersionSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                    ver ->
                if (ver == null || accountsVersion != ver)
                {
                    // The new version is stored before the request, so a repeat of the same
                    // version does nothing. For example, with 5 stored, a report of 6 stores 6 and
                    // requests accounts, and a second report of 6 is ignored.
                    accountsVersion = ver!!
                    Network.getInstance().sendGetAccounts()
                }
            }
            , { })

    private var accountsObserver = Network.getInstance().driverAccountsSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            { list ->
                accounts = list
                // A fresh account list gets its amounts overwritten by the stored balances before
                // it is saved.
                updateAccBalances()
                saveAccounts()
            }
            , { })

    private var mainAccountObserver = Network.getInstance().mainAccountSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            { account ->
                mainAccount = account
                // The main account's amount is also passed to Core as the driver balance.
                Core.setDriverBalanceSum(account.amount)
            }
            , { })

    private var accountOperationsObserver = Network.getInstance().accountOperationsSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            { list ->
                operations = list
                // The listener is called after the list is replaced, so it reads the new
                // operations.
                updateListener?.update()
            }
            , { })

    private var accountOperationsDateObserver = Network.getInstance().accountOperationsDateSubject.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            Consumer <Int> {
                operDate = it
            }
            , { })
}
