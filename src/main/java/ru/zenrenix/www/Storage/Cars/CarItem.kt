/*
 * Holds what one car row displays plus its car id; the secondary constructor wraps plain strings
 * as SpannableString.
 */
package ru.zenrenix.www.Storage.Cars

import android.text.Spannable
import android.text.SpannableString

data class CarItem (
    val number: Spannable,
    val name: Spannable,
    val carPeriod: String,
    val periodColor: Int,
    val carId: Int
) {
    constructor(number: String, name: String, carPeriod: String, periodColor: Int, carId: Int) : this(
        number = SpannableString(number),
        name = SpannableString(name),
        carPeriod = carPeriod,
        periodColor = periodColor,
        carId = carId
    )
}
