/*
 * Gson model of one attribute entry whose JSON "attributes" object becomes attrRecord.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

open class Attribute {
    @SerializedName("attributes")
    var attrRecord: AttributeRecord? = null
    @SerializedName("type")
    var attrType: String = ""
    @SerializedName("id")
    var id: Int = 0
}
