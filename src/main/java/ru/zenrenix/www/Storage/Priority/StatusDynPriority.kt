package ru.zenrenix.www.Storage.Priority

/**
 * State of a dynamic priority entry
 */
enum class StatusDynPriority {
    NotStart,
    Active,
    Closed,
    Cancelled
}
