package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the answer to a referral code check.
 */
class CheckedCode {
    @SerializedName("is_correct")
    var isCorrect: Boolean = false
}
