/*
 * Serializable versioned list of order bundle types. clear() empties the list and sets the version
 * to -1, so that version no longer matches a server version.
 */
package ru.zenrenix.www.Storage.OrderBundle

import java.io.Serializable
import java.util.ArrayList

data class OrderBundleTypes(var version: Int = 0, val list: ArrayList<OrderBundleType>) : Serializable {

    constructor(_version: Int, capacity: Int) : this(version = _version, list = ArrayList(capacity))

    fun add(value: OrderBundleType) {
        list.add(value)
    }

    fun clear() {
        list.clear()
        version = -1
    }
}
