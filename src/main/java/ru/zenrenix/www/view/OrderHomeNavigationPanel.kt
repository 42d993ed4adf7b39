/*
 * A bottom navigation panel with back, queue and prior buttons, plus an alarm button whose
 * presence and press style follow server settings. It shows the live sizes of two order streams as
 * badges on the queue and prior buttons. Assign onClickListener before the user can press a
 * button. Call subject() to start the badges; leaving the window stops them.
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

class OrderHomeNavigationPanel : CommonNavigationPanel {


    private var queuesSizeSubscribe: Disposable? = null
    private var myPriorsSizeSubscribe: Disposable? = null

    var onClickListener: OnPanelClickListener? = null

    interface OnPanelClickListener {
        fun onClickBack()
        fun onClickQueue()
        fun onClickPrior()
        fun onClickAlarm(isLongPressed: Boolean)
    }

    companion object {
        const val BACK = 1
        const val QUEUE = 2
        const val PRIOR = 3
        const val ALARM = 4
    }

    constructor( context : Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor( context: Context, attrs: AttributeSet?, defStyle : Int) : super(context, attrs, defStyle)


    /**
     * The alarm item is added only when alarm access is on. Its handler is either a long-click or
     * a plain click, depending on the long-press setting, so the two variants never coexist.
     */
    override fun createItems(): ArrayList<Item> {

        val items = ArrayList<Item>()

        // Each handler dereferences onClickListener with !!, so a press before a listener is
        // assigned throws.
        items.add(Item(BACK, R.string.btn_back, R.drawable.ic_arrow_back, View.OnClickListener { onClickListener!!.onClickBack() }))
        items.add(Item(QUEUE, R.string.menu_in_queue, R.drawable.ic_format_list_bulleted_black_24dp, View.OnClickListener { onClickListener!!.onClickQueue() }))
        items.add(Item(PRIOR, R.string.menu_my_prior, R.drawable.ic_access_time, View.OnClickListener { onClickListener!!.onClickPrior() }))
        if (ServerSettings.isAccessAlarmButton()) {
            if (ServerSettings.isUseLongPressAlarm()) {
                // Returning true marks the long press as consumed.
                items.add(Item(ALARM, R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnLongClickListener { onClickListener!!.onClickAlarm(true); true }))
            } else {
                items.add(Item(ALARM, R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnClickListener { onClickListener!!.onClickAlarm(false) }))
            }
        }
        // The panel starts with BACK selected, whatever the item list holds.
        selectedItem = BACK


        return items
    }

    /**
     * Earlier subscriptions are disposed first, so calling this twice leaves one pair of live
     * subscriptions. On a stream error the badge drops to 0, which hides it, and that subscription
     * delivers nothing more.
     */
    fun subject() {
        unsubject()
        queuesSizeSubscribe = Orders.queuesSizeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ queuesSize -> setTextToQueueBadge(queuesSize) }, { setTextToQueueBadge(0) })

        myPriorsSizeSubscribe = Orders.myPriorsSizeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ priorsSize -> setTextToPriorBadge(priorsSize) }, { setTextToPriorBadge(0) })
    }

    /** A repeated subject() and the panel leaving its window end the subscriptions it has. */
    private fun unsubject() {
        queuesSizeSubscribe?.dispose()
        myPriorsSizeSubscribe?.dispose()
    }

    override fun onDetachedFromWindow() {
        unsubject()
        super.onDetachedFromWindow()
    }

    /**
     * This changes nothing unless long-press alarm mode is on. In that mode the button is hidden
     * (GONE) when alarm access is off.
     */
    fun updateAlarmButton(alarmAnim: AnimLongClickView?) {
        val visibility = if (ServerSettings.isAccessAlarmButton()) View.VISIBLE else View.GONE
        if (ServerSettings.isUseLongPressAlarm()) {
            updateButton(ALARM, alarmAnim, visibility)
        }
    }

    private fun setTextToQueueBadge(queuesSize: Int) {
        val textBadge = Utils.getBigCounterStr(queuesSize.toString())
        // A size of 0 hides the badge. A size of 5 shows the text that getBigCounterStr returns
        // for "5".
        val visibility = if (queuesSize > 0) View.VISIBLE else View.GONE
        setTextBadge(QUEUE, textBadge, visibility)
    }

    private fun setTextToPriorBadge(priorsSize: Int) {
        val textBadge = Utils.getBigCounterStr(priorsSize.toString())
        val visibility = if (priorsSize > 0) View.VISIBLE else View.GONE
        setTextBadge(PRIOR, textBadge, visibility)
    }




}
