package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model carrying a referral code read from the JSON "code" key.
 */
class ReferralCode {
    @SerializedName("code")
    var referralCode: String  = ""
}
