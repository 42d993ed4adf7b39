/*
 * A serializable record of one account operation: its type, amount, resulting balance, linked
 * order and cancellation links.
 */
package ru.zenrenix.www.Storage.Accounts

import java.io.Serializable

data class AccountOperation(
    val id: Int,
    val startTime: Int,
    val operationType: Int,
    var name: String,
    val comment: String,
    val sum: Double,
    val balance: Double,
    val orderId: Int,
    val isCash: Boolean,
    val cancelledOperId: Int,
    val cancelledByOperId: Int
) : Serializable
