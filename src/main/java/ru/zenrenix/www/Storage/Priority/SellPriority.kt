/*
 * Describes one priority offer with its id, name, duration, value and cost, serialized as part of
 * SellPriorities.
 */
package ru.zenrenix.www.Storage.Priority

import android.content.Context
import android.text.Spannable
import java.io.Serializable
import java.util.Locale
import ru.zenrenix.www.R
import ru.zenrenix.www.TwoTypesText

data class SellPriority(var id : Int = 0, var name : String? = null, var duration : Int = 0, var value : Int = 0, var cost : Float = 0f) : Serializable {

	/**
	 * Builds styled text: the name through addSecond, the value and duration lines through
	 * addFirstWithOneCarryInStart, then the cost on a new line; Locale.ENGLISH fixes the decimal
	 * dot on any device, so 12.5 shows as " 12.50".
	 */
	fun getText(context: Context): Spannable {
		val twoText = TwoTypesText(context, true)
		twoText.addSecond(this.name)
		twoText.addFirstWithOneCarryInStart(context.getString(R.string.priority_value) + ": " + this.value)
		twoText.addFirstWithOneCarryInStart(context.getString(R.string.s_length) + " " + this.duration + " " + context.getString(R.string.s_min))
		twoText.addSecond("\n" + context.getString(R.string.s_cost) + String.format(Locale.ENGLISH, " %.2f", this.cost))
		return twoText.spannable
	}
}
