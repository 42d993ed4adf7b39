/*
 * Stores each received reservation deadline into ReservationCarStorage.carToReserveTime for the
 * menu visibility check.
 */
package ru.zenrenix.www.Storage.Cars

import io.reactivex.functions.Consumer

internal object CarToReserveTimeConsumer : Consumer<Int> {
    override fun accept(time: Int) {
        ReservationCarStorage.carToReserveTime = time
    }
}
