package ru.zenrenix.www.Storage.Accounts

import java.io.Serializable

/**
 * Accounts and the server version of that list, saved in Accounts.dat.
 */
class AccList : Serializable {
    var list: ArrayList<DriverAccount>? = null
    var version: Int = 0
}
