/*
 * Pairs a guid string with an integer index, defaulting to zero.
 */
package ru.zenrenix.www.Network

data class BorderOrder(val index: Int = 0, val guid: String)
