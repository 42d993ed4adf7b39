/*
 * Holds the shared state of a driver's car reservation and the stream subscriptions that fill it.
 * Four Network subjects are subscribed when the object is first accessed, each observed on the
 * Android main thread: the car itself, the reservation result, the deadline time and the
 * already-reserved flag, the last three through separate Consumer objects. UI code reads derived
 * values (block visibility, car text, menu visibility) and calls processReservationCar, whose
 * server reply comes back through the result stream. init resets the rights and the finish flag
 * but leaves the car and the subscriptions as they are.
 */
package ru.zenrenix.www.Storage.Cars

import android.app.Activity
import android.text.Spannable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.TextEditor
import ru.zenrenix.www.interfaces.UpdateValueListener
import ru.zenrenix.www.utils.Utils

//Резервирование автомобилей
object ReservationCarStorage {

    /**
     * Notified with the current car whenever one arrives from the network or a result is
     * processed; null means nobody is listening.
     */
    var updateCarReservation: UpdateValueListener? = null
    var carToReserve: AvailableCar? = null
    /**
     * Zero turns off the time condition in getMenuCarReservationVisible.
     */
    var carToReserveTime = 0 //Время в секундах до которого надо заезжать
    var finishedReservationCar = false //Необходимость означает что отправили свой ответ и надо закрыться

    var canAccept = false //Право принимать зарезервированную машину
    var canRelease = false //Право сдавать зарезервированную машину
    var carIsAlreadyReserved = false //Если машина уже зарезервирована водителем

    /**
     * Created during object initialization, so the first access starts listening; an error is only
     * printed and ends that subscription.
     */
    var carToReserveObserver: Disposable =
        Network.getInstance().carToReserveSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                carToReserve = it
                updateCarReservation?.update(it)
            }, { it.printStackTrace() })

    var reservedCarObserver: Disposable =
        Network.getInstance().reservedCarResultSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ReservationCarResultConsumer, { it.printStackTrace() })

    var carToReserveTimeObserver: Disposable =
        Network.getInstance().carToReserveTimeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CarToReserveTimeConsumer, { it.printStackTrace() })

    var alreadyOnReservedCarObserver: Disposable =
        Network.getInstance().driverOnReservedCar
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AlreadyOnReservedCarConsumer, { it.printStackTrace() })

    fun init() {
        canAccept = false
        canRelease = false
        finishedReservationCar = false
    }

    //Видимость блока зарезервированной машины
    val carReservationVisible: Boolean
        get() {
            if (canAccept || canRelease) {
                val reservationStatus: Int = if (carToReserve != null)
                    carToReserve!!.reservationStatus
                else -1

                // The block shows a NEW reservation only with the accept right and a WORK
                // reservation only with the release right.
                return when (reservationStatus) {
                    ReservationCarState.NEW.state -> canAccept
                    ReservationCarState.WORK.state -> canRelease
                    else -> false
                }
            }

            return false
        }

    val carName: String
        get() {
            if (carToReserve != null) {
                var s = StringBuilder()
                s.append(carToReserve!!.model).append(" ")
                s.append(carToReserve!!.mark).append(" ")
                s.append(carToReserve!!.carNumber).append(" ")
                s.append(carToReserve!!.color)
                // Trim removes the trailing separator left by an empty last field, e.g. model A,
                // mark B, number 1 and an empty color give "A B 1".
                return s.toString().trim()
            }

            return Core.getString(R.string.s_no_data)
        }

    fun getCarName(activity: Activity): Spannable {
        var te = TextEditor(activity)
        if (carToReserve != null) {
            // Only model and mark are shown here, unlike carName, which also adds number and
            // color.
            te.append((carToReserve!!.model + " " + carToReserve!!.mark + " ").trim())
        } else {
            te.appendSmall(Core.getString(R.string.s_no_data))
        }

        return te.spannable
    }

    fun getOldPeriodForPanel(
        activity: Activity,
        startTimeStr: String,
        finishTimeStr: String
    ): Spannable {
        var te = TextEditor(activity)
        // If either time string is empty, an empty Spannable is returned.
        if ((startTimeStr.isNotEmpty() && finishTimeStr.isNotEmpty())) {
            te.append(R.string.beginning).append(": ").append(startTimeStr).br()
                .append(R.string.ending).append(": ").append(finishTimeStr)
        }

        return te.spannable
    }

    fun processReservationCar(comment: String) {
        if (carToReserve == null)
            return

        // Release wins for a WORK reservation when the release right is held; otherwise the accept
        // right sends accept with the comment, whatever the status is.
        if (canRelease && carToReserve!!.reservationStatus == ReservationCarState.WORK.state) {
            Network.getInstance().sendReleaseReservedCar(carToReserve!!.reservationId)
        } else if (canAccept) {
            Network.getInstance().sendAcceptReservedCar(carToReserve!!.reservationId, comment)
        }
    }

    //Видимость элемента меню "Резервирование автомобилей"
    //Видим либо если водитель уже на зарезервированной машине, либо если подошло время
    //в которое надо заезжать, либо если назначен автомобиль для бронирования
    fun getMenuCarReservationVisible(): Boolean {
        // Server time in milliseconds is shifted by the time zone offset and cut to whole seconds,
        // e.g. 3,600,000 ms with zero offset gives 3600, which is then compared with
        // carToReserveTime.
        val currentTime =
            ((Core.getServerCurrentTimeMillis() + Utils.getTimeZoneOffset()) / 1000).toInt()

        return carIsAlreadyReserved || (carToReserveTime != 0 && currentTime >= carToReserveTime) || carToReserve != null
    }

    /**
     * True only after a successful release reply clears the car and sets the flag; a new car
     * arriving afterwards makes it false again.
     */
    fun needFinishReservationCar() = finishedReservationCar && carToReserve == null
}
