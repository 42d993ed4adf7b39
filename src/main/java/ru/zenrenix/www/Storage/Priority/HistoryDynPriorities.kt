/*
 * Holds dynamic priority history entries with a unix timestamp. The secondary constructor starts
 * with an empty list sized to the given capacity.
 */
package ru.zenrenix.www.Storage.Priority

import java.util.ArrayList

data class HistoryDynPriorities(val unixTime: Int = 0, val list: ArrayList<HistoryDynPriority>) {

    constructor(_unixTime: Int, capacity: Int) : this(unixTime = _unixTime, list = ArrayList(capacity))

    fun add(value: HistoryDynPriority) {
        list.add(value)
    }

}
