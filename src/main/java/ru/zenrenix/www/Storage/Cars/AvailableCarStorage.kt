/*
 * Keeps the car list received from the network and the chosen car as process-wide state. The
 * subscription is made when the object is first used. It replaces the list on the main thread,
 * selects a car only if exactly one exists, then calls Core.processStartShift.
 */
package ru.zenrenix.www.Storage.Cars

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network

object AvailableCarStorage {
    var availableCars : ArrayList<AvailableCar>? = null
    var currentCar : AvailableCar? = null
    var useAvailableCars : Boolean = false

    var availCarsObserver: Disposable? = Network.getInstance().availCarsSubject
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ cars ->

            availableCars = cars

            // no cars available: nothing can stay selected
            if ((availableCars?.size ?: 0) == 0) {
                currentCar = null
            }

            // a single available car is selected automatically, otherwise the selection is reset
            availableCars?.let {
                currentCar = when (it.size == 1) {
                    true -> it[0]
                    false -> null
                }
            }

            Core.processStartShift()
        }, { })

    fun setCurrentCar(carId : Int) {
        // Throws if the list is still null or no car has this id.
        currentCar = availableCars!!.first {it.id == carId}
    }

    fun needShowCarList() : Boolean {
        // True only when useAvailableCars is set, no car is chosen and the list holds two or more
        // cars.
        return useAvailableCars && (availableCars != null && availableCars!!.size != 0 && currentCar == null && availableCars!!.size > 1)
    }

    fun getCarName() : String {
        var result = ""

        // For example, model X, mark Y and colour red give "X Y (red)", and no chosen car gives an
        // empty string.
        currentCar?.let {
            if (it.model.isNotEmpty()) {
                result += (it.model + " ")
            }
            if (it.mark.isNotEmpty()) {
                result += (it.mark + " ")
            }
            if (it.color.isNotEmpty()) {
                result += ("(" + it.color + ")")
            }
        }

        return result
    }
}
