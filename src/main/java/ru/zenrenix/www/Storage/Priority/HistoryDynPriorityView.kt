package ru.zenrenix.www.Storage.Priority

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/**
 * What a row of the dynamic priority history shows (row_dynamic_priority, HistDynPrioritiesAdapter).
 * time is the period of the entry, or null when it has no start time.
 */
class HistoryDynPriorityView(context: Context, item: HistoryDynPriority) {
    val name: String = item.name
    val description: String = item.description
    val priority: Int = item.value
    val status: StatusDynPriority = item.status
    val time: String?

    init {
        val format = DateFormat.getTimeFormat(context)
        time = when {
            item.startTime == 0 -> null
            item.finishTime == 0 -> format.format(Date(item.startTime * 1000L))
            else -> format.format(Date(item.startTime * 1000L)) + " - " + format.format(Date(item.finishTime * 1000L))
        }
    }
}
