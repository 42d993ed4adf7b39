/*
 * Supplies park, free, prior and optional alarm buttons, and keeps the free and prior badges in
 * step with order counts. createItems builds the list during construction and sends each tap to an
 * OnPanelClickListener assigned afterwards. subject() must be called to start the count
 * subscriptions, which end on a repeated subject() or when the view detaches. The update methods
 * change the park and alarm buttons by id through the base class helpers.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

class HomeNavigationPanel : CommonNavigationPanel {

    private var freeSizeSubscribe: Disposable? = null
    private var priorSizeSubscribe: Disposable? = null
    /**
     * Must be set before the first tap, since each item listener dereferences it with !!.
     */
    var onClickListener: OnPanelClickListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Runs from the base constructor before this class's fields are set; the listeners read
     * onClickListener at click time, so a listener assigned after construction is the one used.
     */
    override fun createItems(): ArrayList<Item> {
        val res = ArrayList<Item>()

        res.add(Item(PARK,
                R.string.btn_parks, R.drawable.ic_local_parking,
                View.OnClickListener { onClickListener!!.onClickPark() }))

        res.add(Item(FREE, R.string.free,
                R.drawable.ic_format_list_bulleted_black_24dp,
                View.OnClickListener { onClickListener!!.onClickFree() }))

        res.add(Item(PRIOR, R.string.prior,
                R.drawable.ic_access_time,
                View.OnClickListener { onClickListener!!.onClickPrior() }))

        // No alarm item is added when access is off; in long-press mode the item has only a
        // long-click listener, which returns true to consume the event, and in the other mode a
        // plain click listener.
        if (ServerSettings.isAccessAlarmButton())
            if (ServerSettings.isUseLongPressAlarm())
                res.add(Item(ALARM,
                        R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnLongClickListener {
                    onClickListener!!.onClickAlarm(true)
                    true
                }))
            else
                res.add(Item(ALARM, R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnClickListener {
                    onClickListener!!.onClickAlarm(false)
                }))

        // Makes park the initial active id; it is drawn as active only once updateSelectedItem
        // runs.
        selectedItem = PARK

        return res
    }

    /**
     * Counts are delivered on the main thread; an error from either subject sets that badge to 0,
     * which hides it, and ends that subscription.
     */
    fun subject() {
        unsubject()
        freeSizeSubscribe = Orders.freeSizeSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> setTextToFreeBadge(t) }, { setTextToFreeBadge(0) })
        priorSizeSubscribe = Orders.priorsSizeSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> setTextToPriorBadge(t) }, { setTextToPriorBadge(0) })
    }

    /** A repeated subject() and the panel leaving its window end the subscriptions it has. */
    private fun unsubject() {
        freeSizeSubscribe?.dispose()
        priorSizeSubscribe?.dispose()
    }

    override fun onDetachedFromWindow() {
        unsubject()
        super.onDetachedFromWindow()
    }

    /**
     * Repaints the stored selectedItem as active, which also draws any icon changed by
     * updateParkButton.
     */
    fun updateSelectedItem() {
        updateSelectedItem(selectedItem)
    }

    /**
     * The badge shows only for a positive count: 0 hides it, and 3 shows the formatted text.
     */
    private fun setTextToFreeBadge(count: Int) {
        val str = Utils.getBigCounterStr(count.toString())
        setTextBadge(FREE,
                str,
                if (count > 0) View.VISIBLE else View.GONE)
    }

    private fun setTextToPriorBadge(count: Int) {
        val str = Utils.getBigCounterStr(count.toString())
        setTextBadge(PRIOR,
                str,
                if (count > 0) View.VISIBLE else View.GONE)
    }

    fun updateAlarmButton(view: AnimLongClickView?) {
        // Only long-press mode touches the alarm button; its visibility then follows the access
        // setting, and the given animation view is attached.
        val state = if (ServerSettings.isAccessAlarmButton()) View.VISIBLE else GONE

        if (ServerSettings.isUseLongPressAlarm())
            updateButton(ALARM, view, state)
    }

    /**
     * true swaps in the navigation text and icon; false restores the park ones.
     */
    fun updateParkButton(visible: Boolean) {
        val id = if (visible) R.string.menu_navigation else R.string.btn_parks
        val icon = if (visible) R.drawable.ic_navigation else R.drawable.ic_local_parking
        updateButton(PARK, id, icon)
    }

    /**
     * Decided from the stored text id; also false when no PARK item exists.
     */
    fun isParkButton(): Boolean {
        if (this.items != null) {
            for (item in items!!)
                if (item.id == PARK) {
                    return item.text == R.string.btn_parks
                }
        }

        return false
    }

    interface OnPanelClickListener {
        fun onClickPark()
        fun onClickFree()
        fun onClickPrior()
        fun onClickAlarm(longPress: Boolean)
    }

    companion object {
        /**
         * Item ids that the base class lookups match on, not list positions.
         */
        const val PARK = 1
        const val FREE = 2
        const val PRIOR = 3
        const val ALARM = 4
    }
}
