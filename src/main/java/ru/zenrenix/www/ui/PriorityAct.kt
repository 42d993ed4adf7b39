/*
 * Screen that shows the priority values from a DriverPriority and a day-by-day history of dynamic
 * priorities, with controls to step a day back or forward, pick a date, or open the
 * sell-priorities dialog. While resumed, it registers itself as PriorityStorage's update listener,
 * and storage callbacks fill in the numbers, toggle the history section and deliver history
 * replies. Each history request clears the shown list and shows the loading bar. Each reply hides
 * the bar, takes its own unixTime as the current date and swaps in a freshly built list.
 */
package ru.zenrenix.www.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Priority.DriverPriority
import ru.zenrenix.www.Storage.Priority.HistDynPrioritiesAdapter
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorities
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorityView
import ru.zenrenix.www.Storage.Priority.PriorityStorage
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils

class PriorityAct: CommonAct(), View.OnClickListener, PriorityStorage.UpdatePriorityViewListener {

    lateinit var list: ArrayList<HistoryDynPriorityView>
    lateinit var adapter: HistDynPrioritiesAdapter
    /**
     * 86400 seconds. back and next shift currentUnixTime by this amount.
     */
    private val SECOND_IN_DAY: Int = 24 * 60 * 60
    /**
     * Starts at the device's current time, then is replaced by each reply's unixTime. Stepping
     * therefore moves from the date storage returned, not the one requested.
     */
    var currentUnixTime: Int = 0

    companion object {
        fun show(activity: Activity): Boolean = CommonAct.show(activity, PriorityAct::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.priority)
        // The up-priority button is shown only if sell priorities exist when the screen is
        // created.
        setViewVisibility(R.id.btn_up_priority, PriorityStorage.isExistSellPriorities)
        findViewById<View>(R.id.btn_up_priority).setOnClickListener(this)
        val upPriorityButtonDrawable = AppCompatResources.getDrawable(
            this, R.drawable.ic_up_priority)
        (findViewById<View>(R.id.btn_up_priority) as AppCompatButton)
            .setCompoundDrawablesWithIntrinsicBounds(null, upPriorityButtonDrawable, null, null)
        findViewById<View>(R.id.next).setOnClickListener(this)
        findViewById<View>(R.id.dynamic_date).setOnClickListener(this)
        findViewById<View>(R.id.back).setOnClickListener(this)

        val recyclerView = findViewById<View>(R.id.recyclerViewDynPriorities) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        list = ArrayList()
        adapter = HistDynPrioritiesAdapter(list)
        recyclerView.adapter = adapter

        val calendar = Calendar.getInstance()
        currentUnixTime = Utils.date2UnixTime(calendar.time)
        setTextInTextView(R.id.dynamic_date, Utils.unixDate2Text(this, currentUnixTime))
    }

    override fun onResume() {
        // An exception from super.onResume or from registering is logged and not rethrown.
        try {
            super.onResume()
            PriorityStorage.updatePriorityViewListener = this
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so storage keeps this activity as its listener only while it is
        // resumed.
        PriorityStorage.updatePriorityViewListener = null
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.next -> next()
            R.id.back -> back()
            R.id.dynamic_date -> selectDate()
            R.id.btn_up_priority -> PriorityStorage.showSellPrioritiesDialog(this)
        }
    }

    override fun updatePrioritySettings(canShowHistDynPriority: Boolean) {
        setViewVisibility(R.id.linearLayoutDate, canShowHistDynPriority)
        setViewVisibility(R.id.tv_dynamic_priority_hint, canShowHistDynPriority)
        setViewVisibility(R.id.recyclerViewDynPriorities, canShowHistDynPriority)
        // History is requested for the current date only when the storage allows showing it.
        if (canShowHistDynPriority) sendReqHistDynPriorities(currentUnixTime)
    }

    override fun updateDriverPriority(driverPriority: DriverPriority ?) {
        driverPriority?.let {
            // Takes the first four components of DriverPriority, in order, as static, dynamic,
            // rating and common.
            val (staticVal, dynamicVal, ratingVal, commonVal) = driverPriority
            setTextInTextView(R.id.commonPriority, "$commonVal")
            setTextInTextView(R.id.staticValue, "$staticVal")
            setTextInTextView(R.id.dynamicValue, "$dynamicVal")
            setTextInTextView(R.id.ratingValue, "$ratingVal")
        }
    }

    override fun updateHistDynPriorities(histDynPriorities: HistoryDynPriorities ?) {
        // The bar is hidden before the null check, so an empty reply still ends the loading state.
        // The list then stays as sendReqHistDynPriorities cleared it.
        hideLoadingProgressBar(true)
        histDynPriorities ?: return
        currentUnixTime = histDynPriorities.unixTime
        setTextInTextView(R.id.dynamic_date, Utils.unixDate2Text(this, currentUnixTime))
        val list = ArrayList<HistoryDynPriorityView>()
        histDynPriorities.list.forEach {
            list.add(HistoryDynPriorityView(this, it))
        }
        // The new list replaces both references, so a later clear() in sendReqHistDynPriorities
        // empties the list the adapter now shows.
        this.list = list
        adapter.list = this.list
        adapter.notifyDataSetChanged()
    }

    private fun next() {
        // For example, a current time of 1000000 requests 1086400.
        sendReqHistDynPriorities(currentUnixTime + SECOND_IN_DAY)
    }

    private fun selectDate() {
        DialogMsg(this).showDatePicker(R.string.s_select_date, object: DialogMsg.IDialogDatePickerListener {
            override fun onResult(okCanceled: Boolean, unixTime: Int) {
                // Only a confirmed date sends a request. A cancel leaves the screen unchanged.
                if (okCanceled) {
                    sendReqHistDynPriorities(unixTime)
                }
            }
        })
    }

    private fun back() {
        sendReqHistDynPriorities(currentUnixTime - SECOND_IN_DAY)
    }

    private fun sendReqHistDynPriorities(unixTime: Int) {
        PriorityStorage.sendReqHistDynPriorities(unixTime)
        // The adapter holds this same list object, so clearing it removes the old day's rows while
        // the reply is pending.
        list.clear()
        adapter.notifyDataSetChanged()
        hideLoadingProgressBar(false)
    }

    private fun hideLoadingProgressBar(hide: Boolean) {
        val progressBar = findViewById<ProgressBar>(ru.taxi.id9902.R.id.progressBar)
        // If the layout has no such view, the loading indicator is silently skipped.
        if (progressBar != null) {
            setViewVisibility(progressBar, !hide)
        }
    }
}
