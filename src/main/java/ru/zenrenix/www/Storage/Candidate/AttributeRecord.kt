package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of an attribute's body, a name and optional scope strings.
 */
class AttributeRecord {
    @SerializedName("name")
    var name: String = ""
    @SerializedName("scopes")
    var scopes:ArrayList<String>? = null
}
