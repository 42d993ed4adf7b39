/*
 * Shows the car held in ReservationCarStorage and lets the user accept or release its reservation.
 * onCreate applies the saved theme, hides the action bar and inflates the layout, then initViews
 * wires clicks and shows a spinner. The screen redraws through updateViews on the first onResume
 * call and on each storage callback. The callback is registered in onResume and cleared in onStop,
 * so it only arrives between those calls. A button press disables the button and sends the comment
 * to ReservationCarStorage.processReservationCar, and the next redraw decides whether it is
 * enabled again.
 */
package ru.zenrenix.www.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import java.util.Calendar

import kotlinx.android.synthetic.main.reservation_car.*

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Cars.AvailableCar
import ru.zenrenix.www.Storage.Cars.ReservationCarState
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.interfaces.UpdateValueListener
import ru.zenrenix.www.utils.Utils

class ReservationCarAct : AppCompatActivity(), View.OnClickListener, UpdateListener {

    companion object {

        /**
         * Only ActivityNotFoundException is turned into false; any other exception from
         * startActivity propagates to the caller.
         */
        @JvmStatic
        fun show(context: Context): Boolean {
            return try {
                context.startActivity(Intent(context, ReservationCarAct::class.java))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme and night mode are set before setContentView, so the inflated views pick them
        // up.
        setTheme(Preferences.getTheme())
        delegate.setLocalNightMode(Preferences.getThemeMode())

        // The non-null assertion throws if the applied theme provides no support action bar.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()

        setContentView(R.layout.reservation_car)

        initViews()
    }

    private fun initViews() {
        imageViewBack.setOnClickListener(this)
        buttonReservation.setOnClickListener(this)

        // Настройка цвета стрелки
        val arrowBackDrawable: Drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back)!!
        // The tint colour is resolved through the application context rather than this activity.
        DrawableCompat.setTint(DrawableCompat.wrap(arrowBackDrawable), ContextCompat.getColor(Core.getApplication(), R.color.gray))
        imageViewBack.setImageDrawable(arrowBackDrawable)

        // Скрываем элементы и запускаем индикатор загрузки
        if (ReservationCarStorage.carToReserve != null) {
            buttonReservation.visibility = View.GONE
            editComment.visibility = View.GONE
            textCarNumber.visibility = View.GONE
            imageViewCar.visibility = View.GONE
            textCarColor.visibility = View.GONE
            textAboutCar.visibility = View.GONE
            startProgressBar()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imageViewBack -> finish()
            R.id.buttonReservation -> {
                // Disabling blocks repeated submissions until a storage callback redraws the
                // screen and recomputes the enabled state.
                buttonReservation.isEnabled = false
                ReservationCarStorage.processReservationCar(editComment.text.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // update() redraws right away from current storage data, because changes made while the
        // activity was stopped were not delivered.
        ReservationCarStorage.updateCarReservation = updateReservationCarListener
        update()
    }

    override fun update() {
        updateViews()
    }

    override fun onStop() {
        super.onStop()

        ReservationCarStorage.updateCarReservation = null
    }

    private fun startProgressBar() {
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
    }

    private fun updateViews() {
        val availableCar: AvailableCar? = ReservationCarStorage.carToReserve
        progressBar.visibility = View.GONE
        // A car whose id is 0 is handled the same as no car: nothing is filled in and the keyboard
        // is closed.
        if (availableCar == null || availableCar.id == 0) {
            hideKeyboard(this)
        } else {
            // The enabled state set here is assigned again below from the status and the storage
            // permissions.
            if (availableCar.reservationStatus !== ReservationCarState.CLOSED.state)
                buttonReservation.isEnabled = true

            // NEW gives the accept label, WORK gives the release label, and any other status gives
            // the no-data label.
            buttonReservation.text =
                    when (availableCar.reservationStatus) {
                        ReservationCarState.NEW.state -> resources.getString(R.string.s_to_accept_reserving_car)
                        ReservationCarState.WORK.state -> resources.getString(R.string.s_to_release)
                        else -> resources.getString(R.string.s_no_data)
                    }

            textCarNumber.text = availableCar.carNumber
            textCarColor.text = availableCar.color

            // For example, status WORK with canAccept false and canRelease true enables the
            // button, while status -1 or CLOSED always disables it.
            buttonReservation.isEnabled =
                    availableCar.reservationStatus != -1 &&
                            availableCar.reservationStatus != ReservationCarState.CLOSED.state &&
                            (ReservationCarStorage.canAccept || ReservationCarStorage.canRelease)

            // Returning false leaves each touch to the EditText's own handling.
            editComment.setOnTouchListener { _, _ -> false }

            if (availableCar.reservationStatus == ReservationCarState.WORK.state) {
                hideKeyboard(this)
            }
        }

        // The button's visibility comes only from the storage flag, not from whether a car exists.
        setViewVisibility(buttonReservation, ReservationCarStorage.carReservationVisible)

        // withCar is false both when there is no car and when the car's status is CLOSED; the
        // comment field additionally requires status NEW.
        val withCar = ReservationCarStorage.carToReserve != null && ReservationCarStorage.carToReserve!!.reservationStatus !== ReservationCarState.CLOSED.state

        setViewVisibility(editComment, withCar &&
                ReservationCarStorage.carToReserve!!.reservationStatus === ReservationCarState.NEW.state
        )
        setViewVisibility(textPeriod, withCar)
        setViewVisibility(imageViewCar, withCar)
        setViewVisibility(textAboutCar, withCar)
        setViewVisibility(textCarNumber, withCar)
        setViewVisibility(textCarColor, withCar)
        textAboutCar.text = getCarInfoSpannable()
        // Passing 0 when there is no car makes getPeriodSpannable return empty text.
        textPeriod.text = getPeriodSpannable(
                if (ReservationCarStorage.carToReserve != null) ReservationCarStorage.carToReserve!!.startTime else 0,
                if (ReservationCarStorage.carToReserve != null) ReservationCarStorage.carToReserve!!.finishTime else 0
        )
        textAboutReservation.text = getStatusText()


        // Green is used whenever a car exists, including a CLOSED one, and red only when there is
        // none, matching the messages from getStatusText.
        val hasCarToReserve = ReservationCarStorage.carToReserve != null
        val color =
                if (hasCarToReserve) ResourcesCompat.getColor(resources, R.color.green_button_pass, null)
                else ResourcesCompat.getColor(resources, R.color.red, null)

        textAboutReservation.setTextColor(color)
    }

    private fun getCarInfoSpannable(): SpannableString {
        // The whole car name gets the large text style.
        val spannableCarInfoString = SpannableString(ReservationCarStorage.getCarName(this))

        spannableCarInfoString.setSpan(
                TextAppearanceSpan(this, R.style.LargeTextAppNorm),
                0,
                spannableCarInfoString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannableCarInfoString
    }

    private fun hideKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        // Flag 0 requests an unconditional hide of the soft keyboard.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns empty text unless both timestamps are non-zero. For status NEW and the pattern "from
     * %s to %s" the result is "from <start time> <start date> to <finish time> <finish date>".
     * Otherwise only the "to" part is built, giving "to <finish time> <finish date>". The two
     * times are bold.
     */
    private fun getPeriodSpannable(startDate: Int, finishDate: Int): SpannableStringBuilder {
        val spannableString = SpannableStringBuilder()
        if (startDate != 0 && finishDate != 0) {
            val startTime = Calendar.getInstance()
            startTime.time = Utils.unixTime2Date(startDate)

            val finishTime = Calendar.getInstance()
            finishTime.time = Utils.unixTime2Date(finishDate)

            val patternStringPeriodFromUntil = Core.getString(R.string.s_period_from_until)
            val periodFrom = SpannableString(patternStringPeriodFromUntil.substringBefore("%s", ""))
            // periodUntil is the text between the first and last "%s", with leading spaces trimmed.
            // For "from %s to %s", periodFrom is "from " and periodUntil is "to ". If the pattern
            // has no "%s", periodFrom is empty.
            val periodUntil = SpannableString(patternStringPeriodFromUntil.substringBeforeLast("%s").substringAfter("%s").trimStart())

            val timeStartText = SpannableString(Utils.time2Text(this, startTime.time))
            val timeFinishText = SpannableString(Utils.time2Text(this, finishTime.time))

            // Numeric date without the year, in the device locale's day and month order.
            val dateStart = SpannableString(DateUtils.formatDateTime(this, startTime.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR))
            val dateFinish = SpannableString(DateUtils.formatDateTime(this, finishTime.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR))

            timeStartText.setSpan(StyleSpan(Typeface.BOLD), 0, timeStartText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            timeFinishText.setSpan(StyleSpan(Typeface.BOLD), 0, timeFinishText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (ReservationCarStorage.carToReserve != null && ReservationCarStorage.carToReserve!!.reservationStatus === ReservationCarState.NEW.state) {
                spannableString.append(periodFrom)
                spannableString.append(timeStartText).append(" ")
                spannableString.append(dateStart).append(" ")
            }
            spannableString.append(periodUntil)
            spannableString.append(timeFinishText).append(" ")
            spannableString.append(dateFinish)

            // The large style covers the entire text, and the bold spans on the times stay in
            // effect inside it.
            spannableString.setSpan(
                    TextAppearanceSpan(this, R.style.LargeTextAppNorm),
                    0,
                    spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }

    /**
     * NEW gives the release-allowed message, any other status of an existing car gives the
     * car-reserved message, and no car gives the not-available message.
     */
    private fun getStatusText(): String {
        return when {
            ReservationCarStorage.carToReserve != null && ReservationCarStorage.carToReserve!!.reservationStatus === ReservationCarState.NEW.state ->
                Core.getString(R.string.s_release_is_alowed)

            ReservationCarStorage.carToReserve != null ->
                Core.getString(R.string.s_car_is_reserved)

            else -> Core.getString(R.string.s_car_reserve_is_not_vailable)
        }
    }

    private fun setViewVisibility(view: View?, visibility: Boolean) {
        // A null view is ignored; false uses GONE, so the hidden view takes no layout space.
        view?.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    /**
     * The callback's argument is ignored. When storage reports the reservation should end, the
     * activity finishes; otherwise it redraws from the current storage data.
     */
    private val updateReservationCarListener = object : UpdateValueListener {
        override fun update (o: Any?) {
            if (ReservationCarStorage.needFinishReservationCar()) {
                finish()
            } else {
                updateViews()
            }
        }
    }
}
