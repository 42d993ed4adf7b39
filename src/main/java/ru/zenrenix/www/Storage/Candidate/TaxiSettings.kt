package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of taxi-wide settings: dispatcher phone, manual, maximum photo size, cities, the
 * referral flag and required candidate fields.
 */
class TaxiSettings {
    @SerializedName("dispatcher_phone")
    var dispPhone: String = ""
    @SerializedName("manual")
    var manual: String = ""
    @SerializedName("max_photo_size")
    var maxPhotoSize: Float = 0f
    /**
     * Stays null when the key is absent, as candidateRequiredFields does.
     */
    @SerializedName("cities")
    var cities: Array<out String>? = null
    @SerializedName("use_driver_referral_system")
    var useReferralSystem: Boolean = false
    @SerializedName("required_fields")
    var candidateRequiredFields: ArrayList<String>? = null
}
