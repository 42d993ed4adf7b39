/*
 * Builds the app's four-button bottom navigation panel (orders, home, messages, more) on top of
 * the base panel and keeps the orders and messages badges in step with two shared count streams.
 * The base constructor calls createItems() before this class's own fields are set up. Each click
 * is passed on to the single onClickListener, which must be set before the first tap. subject()
 * has to be called to start the badge updates, and they stop when the panel is detached.
 * blinkOrder() drives the orders button's highlight through BlinkTimer, which calls back into
 * updateOrderBackground().
 */
package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.www.Core
import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.Utils

class MainNavigationPanel : MainNavigationPanelBase {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    interface OnPanelClickListener {
        fun onClickOrders()

        fun onClickHome()

        fun onClickMessages()

        fun onClickMore()
    }

    /**
     * Read only at click time, so it may be assigned after construction; a click while it is null
     * throws.
     */
    var onClickListener: OnPanelClickListener? = null

    private var myOrdersSizeSubscribe: Disposable? = null
    private var messageSizeSubscribe: Disposable? = null
    /**
     * Internal state that is neither read nor written here; only code outside this file can use
     * it.
     */
    internal var blinked = false
    private val blinkTimer = BlinkTimer(this)

    override fun createItems(): ArrayList<Item> {
        val result = ArrayList<Item>()
        result.add(
            Item(
                MY_ORDERS, R.string.btn_my_order, R.drawable.ic_order_black_24dp,
                View.OnClickListener {
                    onClickListener!!.onClickOrders()
                }
            )
        )
        result.add(
            Item(
                HOME, R.string.main, R.drawable.ic_home_black_24dp,
                View.OnClickListener {
                    onClickListener!!.onClickHome()
                }
            )
        )
        result.add(
            Item(
                MESSAGES, R.string.btn_messages, R.drawable.ic_local_post_office,
                View.OnClickListener {
                    onClickListener!!.onClickMessages()
                }
            )
        )
        result.add(
            Item(
                MORE, R.string.s_menu, R.drawable.ic_menu_more,
                View.OnClickListener {
                    onClickListener!!.onClickMore()
                }
            )
        )

        // This only records the id. createItem() then paints every button as inactive, so HOME
        // looks selected only after updateSelectedItem() runs.
        selectedItem = HOME
        return result
    }

    fun subject() {
        // Disposes any earlier subscriptions first, so calling this again never leaves two
        // listeners updating the same badge.
        unsubject()
        // The count is received off the main thread and handled on it, because the badge views may
        // only be touched there. An error shows 0, which hides the badge.
        myOrdersSizeSubscribe = Orders.myOrdersSizeSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
            .mainThread()).subscribe(
            { count ->
                setTextToOrderBadge(count)
            },
            { throwable ->
                setTextToOrderBadge(0)
            }
        )

        messageSizeSubscribe = Core.messageSizeSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { count ->
                setTextToMessageBadge(count)
            },
            { throwable ->
                setTextToMessageBadge(0)
            }
        )
    }

    /** A repeated subject() and the panel leaving its window end the subscriptions it has. */
    private fun unsubject() {
        myOrdersSizeSubscribe?.dispose()
        messageSizeSubscribe?.dispose()
    }

    override fun onDetachedFromWindow() {
        unsubject()
        super.onDetachedFromWindow()
    }

    fun blinkOrder(isBlink: Boolean) {
        if (isBlink) {
            blinkTimer.start()
        } else {
            blinkTimer.stop()
        }
    }

    /**
     * Only a positive count shows the badge, so 0 makes it GONE and 3 makes it VISIBLE.
     */
    private fun setTextToMessageBadge(count: Int) {
        setTextBadge(MESSAGES, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    private fun setTextToOrderBadge(count: Int) {
        setTextBadge(MY_ORDERS, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    /**
     * The internal entry point that BlinkTimer uses; true paints the orders button in the blink
     * colour, and false restores its normal colour.
     */
    internal fun updateOrderBackground(isBlink: Boolean) {
        updateBackground(MY_ORDERS, isBlink)
    }

    companion object {
        const val MY_ORDERS = 1
        const val HOME = 2
        const val MESSAGES = 3
        const val MORE = 4
    }
}
