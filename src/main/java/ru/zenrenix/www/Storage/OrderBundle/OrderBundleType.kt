/*
 * Serializable pair of an id and a display name, held in OrderBundleTypes.
 */
package ru.zenrenix.www.Storage.OrderBundle

import java.io.Serializable

data class OrderBundleType(var id: Int = 0, var name: String?) : Serializable
