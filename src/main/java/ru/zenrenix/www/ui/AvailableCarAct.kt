/*
 * Shows the cars from AvailableCarStorage in a vertical list, filters it as the user types in the
 * search bar and highlights the typed text in each shown row. CarSpannabaleItems turns the stored
 * cars into CarItem rows once, when the activity is created, adding a reservation period and a
 * colour picked by whether that period has ended. Each text change first gives the adapter the
 * filtered list and then marks the matches in it. Tapping a row with a nonzero id asks for
 * confirmation; on yes the car becomes current, the screen closes and a shift is started or
 * selected over the network.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import kotlin.jvm.JvmStatic
import ru.zenrenix.www.Core
import ru.zenrenix.www.LocaleManager
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Cars.AvailableCarAdapter
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage
import ru.zenrenix.www.Storage.Cars.CarItem
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Utils

/*
Список доступных для выбора автомобилей с поиском по госномеру и названию.
Выбор автомобиля подтверждается диалогом, после чего начинается или выбирается смена.
 */

class AvailableCarAct : AppCompatActivity() {
    /**
     * Builds the rows from AvailableCarStorage.availableCars, which must not be null here or the
     * !! throws; the list is a snapshot, so later changes to the storage are not seen.
     */
    class CarSpannabaleItems(cont: Context) {
        val context: Context = cont
        var list : ArrayList<CarItem>

        init {
            val items = ArrayList<CarItem>()
            for (car in AvailableCarStorage.availableCars!!) {
                items.add(
                    CarItem(
                        car.carNumber, "${car.model} ${car.mark} ${car.color}",
                        getCarPeriod(car.startTime, car.finishTime, car.reserved),
                        getColorPeriod(car.finishTime), car.id))
            }

            list = items
        }

        /**
         * Returns an empty string for a car that is not reserved; otherwise gives the start and
         * finish unix-second times as "time date - time date", each date numeric and without the
         * year.
         */
        private fun getCarPeriod (start: Int, finish: Int, reserved: Boolean) : String {
            if (!reserved)
                return ""

            val periodStart = Calendar.getInstance()
            periodStart.time = Utils.unixTime2Date(start)
            val periodFinish = Calendar.getInstance()
            periodFinish.time = Utils.unixTime2Date(finish)

            val timeStart = Utils.time2Text(context, periodStart.time)
            val timeFinish = Utils.time2Text(context, periodFinish.time)

            return "$timeStart ${DateUtils.formatDateTime(context, periodStart.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR)} - $timeFinish ${DateUtils.formatDateTime(context, periodFinish.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR)}"
        }
        /**
         * Red once the server time has passed finish, green up to and including finish; for
         * example, finish 1000 and a server time of 1001 s give red.
         */
        private fun getColorPeriod (finish: Int) : Int {
            // The server's time in unix seconds, the scale of finish (and of the shown times).
            val currentTime = (Core.getServerCurrentTimeMillis() / 1000).toInt()
            if (currentTime > finish)
                return ResourcesCompat.getColor(context.resources, R.color.red, null)

            return ResourcesCompat.getColor(context.resources, R.color.green_button_pass, null)
        }
    }

    lateinit var cars : CarSpannabaleItems
    lateinit var adapter : AvailableCarAdapter
    private val spanHighlight : ForegroundColorSpan by lazy {
        ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.c_translucent_green, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme and night mode are set before setContentView so the layout is inflated with
        // them.
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.available_car)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // cars and adapter are set before the search listener is added, so the listener never
        // meets them uninitialised.
        cars = CarSpannabaleItems(this)

        val recyclerViewCar = findViewById<RecyclerView>(R.id.recyclerViewCar)
        recyclerViewCar.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        adapter = AvailableCarAdapter(cars.list) {carItem -> carItemClicked(carItem)}
        recyclerViewCar.adapter = adapter

        findViewById<AppCompatEditText>(R.id.editSearchBar).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The filter must run first, since the highlight walks only the list that updateSearch
            // has just given the adapter.
            override fun onTextChanged(searchText: CharSequence?, start: Int, before: Int, count: Int) {
                updateSearch()
                highlightItem()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Обновить список найденных машин в качестве данных в адаптере
     *
     */
    private fun updateSearch() {
        val searchBar = findViewById<AppCompatEditText>(R.id.editSearchBar)
        // An empty bar shows all cars; otherwise a row stays if its number starts with the text or
        // its name contains it, both ignoring case, so "a12" keeps number "A123BC".
        val filteredCars = if (searchBar.text?.length == 0)
            cars.list
        else
            cars.list.filter {
                it.number.startsWith(searchBar.text.toString(), true) ||
                        it.name.contains(searchBar.text.toString(), true)
            }

        // notifyDataSetChanged redraws every row, since the whole list may have changed.
        adapter.carList = filteredCars as ArrayList<CarItem>
        adapter.notifyDataSetChanged()
    }

    /**
     * Снять прежнюю подсветку и подсветить совпадения со строкой поиска в элементах адаптера
     *
     */
    private fun highlightItem() {
        val searchBar = findViewById<AppCompatEditText>(R.id.editSearchBar)
        val searchStr = searchBar.text.toString()
        // Each shown row's old colour spans are removed before new ones are set, so a highlight
        // from an earlier search does not stay.
        adapter.carList.filter {
            it.number.getSpans(0, it.number.length, ForegroundColorSpan::class.java).forEach { span ->
                it.number.removeSpan(span)
            }

            it.name.getSpans(0, it.name.length, ForegroundColorSpan::class.java).forEach { span ->
                it.name.removeSpan(span)
            }

            if (it.number.startsWith(searchStr, true))
                it.number.setSpan(spanHighlight, 0,
                    searchStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

            if (it.name.contains(searchStr, true)) {
                // Only the first match in the name is marked: for name "Lada Vesta" and text
                // "vest", index is 5 and the span covers 5 to 9.
                val index = it.name.toString().indexOf(searchStr, 0, true)
                it.name.setSpan(spanHighlight, index, searchStr.length + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            true
        }
    }

    private fun carItemClicked(car: CarItem) {
        // A row with carId 0 does nothing on tap.
        if (car.carId == 0)
            return

        val confirmDialog = DialogMsg(this)

        // The dialog is posted to run 1 ms later on this thread's looper instead of being shown
        // inside the click callback.
        Handler().postDelayed(
            {
                // Builds the label as name, then the plate caption lowercased in the app locale
                // with ":" turned into a space, then the number; a caption "Plate:" and number
                // "A1" would give "Lada plate A1".
                fun getCarName() : String {
                    val text = getString(R.string.s_crew_info_profile_gosnumber).lowercase(LocaleManager.getLocale(resources))
                    .replace(":", " ") + car.number
                    return "${car.name} $text"
                }

                val listener = object : DialogMsg.IDialogQuestionListener {
                    override fun onResult(isResult: Boolean) {
                        if (isResult) {
                            // The chosen car is stored and this screen closed before the shift
                            // request, which is posted 1 ms later.
                            AvailableCarStorage.setCurrentCar(car.carId)
                            finish()

                             Handler().postDelayed({Network.getInstance().startOrSelectShift()}, 1)
                        }
                    }
                }
                confirmDialog.showMessageWithOkAndCancel( R.string.s_confirm_selected,
                    Core.getString(R.string.select_car_for_shift, getCarName() ), listener)

            }, 1)
    }

    companion object {
        /**
         *
         * @return Удалось ли открыть список автомобилей
         */
        @JvmStatic fun show(context: Context) : Boolean {
            return try {
                context.startActivity(Intent(context, AvailableCarAct::class.java))
                true
            } catch (activityNotFoundException: ActivityNotFoundException) {
                false
            }
        }
    }
}
