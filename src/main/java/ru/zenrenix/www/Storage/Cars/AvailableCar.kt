/*
 * Holds one car with its reservation fields, each defaulting to zero, empty text or false.
 */
package ru.zenrenix.www.Storage.Cars

data class AvailableCar (
    var id : Int = 0,
    var mark : String = "",
    var model : String = "",
    var color : String = "",
    var carNumber : String = "",
    var reserved : Boolean = false,
    var reservationId : Int = 0,
    var startTime : Int = 0,
    var finishTime : Int = 0,
    var reservationStatus : Int = 0
)
