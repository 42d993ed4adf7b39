/*
 * Four integer priority values for a driver, each defaulting to zero.
 */
package ru.zenrenix.www.Storage.Priority

data class DriverPriority(var staticPriority: Int = 0, var dynamicPriority: Int = 0, var ratingPriority: Int = 0, var commonPriority: Int = 0)
