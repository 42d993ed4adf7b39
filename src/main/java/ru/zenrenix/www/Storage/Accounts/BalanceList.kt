package ru.zenrenix.www.Storage.Accounts

import java.io.Serializable

/**
 * Balances saved in Balances.dat.
 */
class BalanceList : Serializable {
    var list: ArrayList<Balance>? = null
}
