package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the car colours the candidate can choose from.
 */
class CarColors {
    @SerializedName("colors")
    var colors: ArrayList<String>? = null
}
