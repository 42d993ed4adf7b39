/*
 * Turns a server reply to an accept or release request into shared state changes and a user toast.
 * ReservationCarStorage subscribes it to the reservation result stream on the main thread. For
 * result 0 it marks the car as in work (accept) or clears it and raises the finish flag (release),
 * while codes 1 to 9 or 1 to 7 only pick a warning string. Afterwards the registered listener is
 * always told about the current car, even when nothing changed.
 */
package ru.zenrenix.www.Storage.Cars

import io.reactivex.functions.Consumer

import ru.zenrenix.www.Core
import ru.zenrenix.www.R

internal object ReservationCarResultConsumer : Consumer<ReservationCarResult> {
    override fun accept(result: ReservationCarResult) {
        // Stays empty for codes outside the handled ranges, so no toast is shown for them.
        var s = ""
        when (result.type) {
            ReservationCarType.ACCEPT -> when (result.result) {
                0 -> {
                    ReservationCarStorage.carToReserve?.reservationStatus =
                        ReservationCarState.WORK.state
                    s = Core.getString(R.string.s_car_reserving_car_is_accepted)
                }
                1 -> s = Core.getString(R.string.s_reservation_car_accept_warning_1)
                2 -> s = Core.getString(R.string.s_reservation_car_accept_warning_2)
                3 -> s = Core.getString(R.string.s_reservation_car_accept_warning_3)
                4 -> s = Core.getString(R.string.s_reservation_car_accept_warning_4)
                5 -> s = Core.getString(R.string.s_reservation_car_accept_warning_5)
                6 -> s = Core.getString(R.string.s_reservation_car_accept_warning_6)
                7 -> s = Core.getString(R.string.s_reservation_car_accept_warning_7)
                8 -> s = Core.getString(R.string.s_reservation_car_accept_warning_8)
                9 -> s = Core.getString(R.string.s_reservation_car_accept_warning_9)
            }
            ReservationCarType.RELEASE -> when (result.result) {
                0 -> {
                    // Together with the flag below, clearing the car makes
                    // needFinishReservationCar return true.
                    ReservationCarStorage.carToReserve = null
                    ReservationCarStorage.finishedReservationCar = true
                    s = Core.getString(R.string.s_car_is_released)
                }
                1 -> s = Core.getString(R.string.s_reservation_car_release_warning_1)
                2 -> s = Core.getString(R.string.s_reservation_car_release_warning_2)
                3 -> s = Core.getString(R.string.s_reservation_car_release_warning_3)
                4 -> s = Core.getString(R.string.s_reservation_car_release_warning_4)
                5 -> s = Core.getString(R.string.s_reservation_car_release_warning_5)
                6 -> s = Core.getString(R.string.s_reservation_car_release_warning_6)
                7 -> s = Core.getString(R.string.s_reservation_car_release_warning_7)
            }
        }

        if (s.isNotEmpty()) {
            Core.showToast(s)
        }

        // Receives null after a successful release, so the listener has to handle a missing car.
        ReservationCarStorage.updateCarReservation?.update(ReservationCarStorage.carToReserve)
    }
}
