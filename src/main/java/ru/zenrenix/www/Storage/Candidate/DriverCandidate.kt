/*
 * Holds a driver candidate's account, personal, licence and car details, mapped by Gson from JSON
 * keys through @SerializedName. Every property has an initializer, so a key missing from the JSON
 * keeps its empty string, zero or false. An explicit JSON null is still written in by reflection
 * despite the non-null Kotlin types. Serializable lets the whole object go through Java
 * serialization.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DriverCandidate : Serializable {
    @SerializedName("driver_id")
    var driverId: String = ""

    @SerializedName("password")
    var password: String = ""

    @SerializedName("auth_token")
    var token: String = ""

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("state")
    var state: String = ""

    @SerializedName("city")
    var city: String = ""

    @SerializedName("name")
    var fullName: String = ""

    @SerializedName("birthday")
    var birthdate: String = ""

    @SerializedName("gender")
    var gender: String = ""

    @SerializedName("passport")
    var passport: String = ""

    @SerializedName("driver_license")
    var driver_license: String = ""

    @SerializedName("driver_license_type")
    var driver_license_type: String = ""

    @SerializedName("driver_license_expire_date")
    var driver_license_expire_date: String = ""

    @SerializedName("address")
    var address: String = ""

    @SerializedName("phone")
    var phone: String = ""

    @SerializedName("brand")
    var carMark: String = ""

    @SerializedName("model")
    var carModel: String = ""

    /**
     * Kept as an Int, so the JSON value must be numeric for parsing to succeed.
     */
    @SerializedName("production_year")
    var productionYear: Int = 0


    @SerializedName("color")
    var carColor: String = ""

    @SerializedName("plate")
    var gosNumber: String = ""

    @SerializedName("rejection_reason")
    var rejectionReason: String = ""

    @SerializedName("taxi_phone")
    var taxiPhone: String = ""

    /**
     * Held as a String rather than a Boolean, so callers compare text.
     */
    @SerializedName("is_deleted")
    var isDeleted: String = ""

    @SerializedName("referral_code")
    var referralCode: String = ""

    /**
     * Stays false unless the JSON sets it.
     */
    @SerializedName("is_correct")
    var isCorrectReferralCode: Boolean = false

    var passDate: String = ""
    var passCode: String = ""
    var passIssue: String = ""
    var passNumber: String = ""

}
