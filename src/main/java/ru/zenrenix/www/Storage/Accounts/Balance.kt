/*
 * A serializable account id and sum, applied to the DriverAccount with the same id.
 */
package ru.zenrenix.www.Storage.Accounts

import java.io.Serializable

data class Balance(
    val id: Int,
    var sum: Double
): Serializable {

}
