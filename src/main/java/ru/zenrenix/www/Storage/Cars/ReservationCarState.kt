package ru.zenrenix.www.Storage.Cars

/**
 * Status of a car reservation as the server sends it in AvailableCar.reservationStatus.
 */
enum class ReservationCarState(val state: Int) {
    NEW(0),
    WORK(1),
    CLOSED(2)
}
