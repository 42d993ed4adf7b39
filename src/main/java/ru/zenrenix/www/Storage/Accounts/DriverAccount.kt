/*
 * A serializable account whose mutable amount is overwritten by matching balance sums.
 */
package ru.zenrenix.www.Storage.Accounts

import java.io.Serializable

data class DriverAccount(
    val id: Int,
    var name: String?,
    var amount: Double
): Serializable
