package ru.zenrenix.www.Storage.Cars

/**
 * The request a ReservationCarResult answers.
 */
enum class ReservationCarType {
    ACCEPT,
    RELEASE
}
