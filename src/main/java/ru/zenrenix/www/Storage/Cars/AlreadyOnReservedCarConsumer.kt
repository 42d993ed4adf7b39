/*
 * Copies each value from the driver-on-reserved-car stream into
 * ReservationCarStorage.carIsAlreadyReserved.
 */
package ru.zenrenix.www.Storage.Cars

import io.reactivex.functions.Consumer

internal object AlreadyOnReservedCarConsumer : Consumer<Boolean> {
    override fun accept(reserved: Boolean) {
        ReservationCarStorage.carIsAlreadyReserved = reserved
    }
}
