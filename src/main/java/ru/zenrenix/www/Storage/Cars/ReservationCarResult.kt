/*
 * Pairs a reservation outcome type with an integer result.
 */
package ru.zenrenix.www.Storage.Cars

data class ReservationCarResult(val type: ReservationCarType, val result: Int)
