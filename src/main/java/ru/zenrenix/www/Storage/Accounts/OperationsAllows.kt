package ru.zenrenix.www.Storage.Accounts

/**
 * A server flag for whether operations are allowed, plus a day count, copied into AccountsStorage.
 */
data class OperationsAllows (
    val allowed: Boolean,
    val days: Int
)
