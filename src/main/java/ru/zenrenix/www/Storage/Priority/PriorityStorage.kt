/*
 * Keeps the driver's priority state on the main thread. Subscriptions made in init take the driver
 * priority, the dynamic priority history and the list of priorities for sale from the network
 * subjects, and the sale list is also written to disk. Each listener gets the current values when
 * it is assigned and then every later change. A purchase goes through a spinner dialog and then a
 * confirmation dialog before the buy request is sent. showBuyResult reports the server's answer
 * and may ask for the history again, which is also resent once on the next connected network
 * state.
 */
package ru.zenrenix.www.Storage.Priority

import android.app.Activity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.interfaces.UpdateValueListener
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Utils

object PriorityStorage {

	private const val FILE_NAME_PRIORITIES : String = "Priorities.dat"
	private var driverPriority: DriverPriority? = null
	private var historyDynPriorities: HistoryDynPriorities? = null
	private var sellPriorities: SellPriorities? = null
	private var lastTimeHistoryDynPriority = 0
	/**
	 * Network-state subscription for the latest history request; it is replaced by each new
	 * request and cleared after the first connected state.
	 */
	private var networkStateSubscribe: Disposable? = null

	var updatePriorityViewListener: UpdatePriorityViewListener? = null
		set(value) {
			// The first attached view triggers a request for the priority history
			if (field == null && value != null) {
				val unixTime = Utils.date2UnixTime(Core.getServerCurrentTime())
				sendReqHistDynPriorities(unixTime)
			}
			// Assigning only after the null check means that only the change from no view to a
			// view sends a request, and swapping one view for another sends none; the three calls
			// below push the current, possibly null, state so the new view does not have to wait
			// for the next server push.
			field = value
			field?.updatePrioritySettings(canShowHistDynPriority)
			field?.updateDriverPriority(driverPriority)
			field?.updateHistDynPriorities(historyDynPriorities)
		}
	var updateCommonPriorityListener: UpdateValueListener? = null
		set(value) {
			field = value
			field?.update(commonPriority)
		}
	var updateRatingValueListener: UpdateValueListener? = null

	var canShowHistDynPriority: Boolean = false
		set(value) {
			field = value
			updatePriorityViewListener?.updatePrioritySettings(value)
		}
	var rating: Float = 0f
		set(value) {
			field = value
			updateRatingValueListener?.update(value)
		}

	/**
	 * Zero until a sale list has been loaded from disk or received from the server.
	 */
	val version: Int
		get() = sellPriorities?.version ?: 0

	/**
	 * Turns true with the first driver priority pushed by the server and false again after
	 * clearData.
	 */
	val isUsePriority: Boolean
		get() = driverPriority != null

	val isExistSellPriorities: Boolean
		get() = sellPriorities?.isNotEmpty() ?: false

	/**
	 * Zero before the first server push and again after clearData.
	 */
	private val commonPriority: Int
		get() = driverPriority?.commonPriority ?: 0

	private val driverPrioritySubscribe: Disposable
	private val dynPrioritiesSubscribe: Disposable
	private val sellPrioritiesSubscribe: Disposable

	/**
	 * The object's init runs on its first access, so the subscriptions start then; observing on
	 * the main thread keeps the fields and listener calls on the UI thread.
	 */
	init {
		// Keep the local state in sync with the priority data pushed by the server
		driverPrioritySubscribe = Network.getInstance().driverPrioritySubject
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ priority ->
					driverPriority = priority
					updatePriorityViewListener?.updateDriverPriority(priority)
					updateCommonPriorityListener?.update(commonPriority)
				}, { error ->
					error.printStackTrace()
				})
		dynPrioritiesSubscribe = Network.getInstance().dynPrioritySubject
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ priorities ->
					historyDynPriorities = priorities
					lastTimeHistoryDynPriority = priorities.unixTime
					updatePriorityViewListener?.updateHistDynPriorities(priorities)
				}, { error ->
					error.printStackTrace()
				})
		sellPrioritiesSubscribe = Network.getInstance().sellPrioritiesSubject
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ priorities ->
					sellPriorities = priorities
					// Saving right after each push lets load restore the last received list on the
					// next start.
					save()
				}, { error ->
					error.printStackTrace()
				})
	}

	/**
	 * The sale list is kept. rating and canShowHistDynPriority go through their setters, so
	 * listeners get 0 and false, but the view is not told that the driver priority and the history
	 * were cleared.
	 */
	fun clearData() {
		driverPriority = null
		historyDynPriorities = null
		rating = 0.0f
		canShowHistDynPriority = false
	}

	internal fun buyPriority(priority: SellPriority) {
		Network.getInstance().sendBuyPriority(priority.id)
	}

	internal fun save() {
		Utils.saveFileBySerializable(FILE_NAME_PRIORITIES, sellPriorities)
	}

	fun load() {
		// The safe cast gives null for a result that is not SellPriorities, and then
		// isExistSellPriorities is false.
		this.sellPriorities = Utils.loadFileBySerializable(FILE_NAME_PRIORITIES) as? SellPriorities
	}

	fun showSellPrioritiesDialog(activity: Activity) {
		// A local copy lets the dialog listener use the list as it was when the dialog opened,
		// even if a push replaces the field.
		val sellPriorities = this.sellPriorities
		val adapter = SellPriorityAdapter(activity, sellPriorities)
		var msg = activity.getString(R.string.select_priority) + "\n"
		msg += activity.getString(R.string.your_balance) + ": " + Utils.amnt2Str(Core.getDriverBalanceSum().toFloat())

		val listener = object : DialogMsg.IDialogSpinnerListener {
			override fun onResult(ok: Boolean, index: Int): Boolean {
				// An index of -1 or one at or past the end returns false without opening the
				// confirmation dialog; for example, size 3 with index 3 gives false.
				if (ok && index > -1) {
					if (sellPriorities != null && index < sellPriorities.size) {
						val priority = sellPriorities[index]
						showConfirmPriorityDialog(activity, priority)
						return true
					}
				}
				return false
			}
		}
		DialogMsg(activity).showSpinner(msg, adapter, listener)
	}

	internal fun showConfirmPriorityDialog(activity: Activity, priority: SellPriority) {
		val msg = activity.getString(R.string.confirm_buy_priority, priority.name)
		DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_operation, msg, confirmPriorityListener(priority))
	}

	private fun confirmPriorityListener(priority: SellPriority) = DialogMsg.IDialogQuestionListener { isOk ->
		if (isOk) {
			buyPriority(priority)
		}
	}

	fun showBuyResult(result: Byte){
		// Nonzero codes 1 to 4 have their own messages and any other code shows unknown_error; for
		// example, 3 shows the not-enough-money text after the error prefix.
		if(result.toInt() == 0){
			Core.showToast(R.string.priority_buy_success)
		}else{
			val intErrorText = when (result.toInt()) {
				1 -> R.string.priority_buy_driver_not_found
				2 -> R.string.priority_buy_priority_not_found
				3 -> R.string.priority_buy_not_money
				4 -> R.string.priority_buy_crew_group_not_found
				else -> R.string.unknown_error
			}

			Core.showMessage(Core.getString(R.string.priority_buy_error) + Core.getString(intErrorText))
		}
		// The refresh reuses the unix time of the last received history, so nothing is sent if no
		// history has arrived yet.
		if(canShowHistDynPriority && updatePriorityViewListener != null) {
			historyDynPriorities?.let { sendReqHistDynPriorities(it.unixTime) }
		}
	}

	private fun sendReqHistDynPriorities(date: Date) {
		sendReqHistDynPriorities(Utils.date2UnixTime(date))
	}

	fun sendReqHistDynPriorities(unixTime: Int) {
		val networkListener = networkStateListener(unixTime)
		// The request goes out now and again on the next connected state, for the last request only.
		networkStateSubscribe?.dispose()
		networkStateSubscribe = Network.getInstance().networkStateSubject
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(networkListener)
		Network.getInstance().sendReqHistDynPriorities(unixTime)
	}

	// Repeats the history request once the connection is available again
	private fun networkStateListener(unixTime: Int) = Consumer<Boolean> { isConnected ->
		if (isConnected) {
			// Disposing inside its own consumer limits the retry to the first connected state
			// after the request.
			networkStateSubscribe?.dispose()
			networkStateSubscribe = null
			Network.getInstance().sendReqHistDynPriorities(unixTime)
		}
	}

	/**
	 * Called on the main thread by the setter above and by the subscriptions; the values can be
	 * null before the server has pushed any data.
	 */
	interface UpdatePriorityViewListener {
		fun updatePrioritySettings(canShowHistDynPriority: Boolean)
		fun updateDriverPriority(driverPriority: DriverPriority?)
		fun updateHistDynPriorities(historyDynPriorities: HistoryDynPriorities?)
	}
}
