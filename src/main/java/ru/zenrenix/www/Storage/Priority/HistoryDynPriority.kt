package ru.zenrenix.www.Storage.Priority

/**
 * One entry of the dynamic priority history: a change of the driver's priority by value.
 * startTime and finishTime are unix seconds; 0 = not set.
 */
data class HistoryDynPriority(
    val name: String = "",
    val description: String = "",
    val value: Int = 0,
    val status: StatusDynPriority = StatusDynPriority.NotStart,
    val startTime: Int = 0,
    val finishTime: Int = 0
)
