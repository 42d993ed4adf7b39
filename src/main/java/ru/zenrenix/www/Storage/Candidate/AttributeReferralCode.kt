package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model shaped like Attribute, but its "attributes" object is parsed as a CheckedCode.
 */
class AttributeReferralCode {
    @SerializedName("attributes")
    var checkedCode: CheckedCode? = null
    @SerializedName("type")
    var attrType: String = ""
    @SerializedName("id")
    var id: Int = 0
}
