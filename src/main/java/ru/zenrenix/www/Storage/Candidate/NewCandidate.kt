package ru.zenrenix.www.Storage.Candidate

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Gson model of a candidate as sent to and read from the server: the driver fields under
 * attributes, the chosen attributes under relationships.
 */
class NewCandidate {
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("attributes")
    var newDriver: JsonObject? = null
    @SerializedName("relationships")
    var attrs: CandidateAttrs? = null
}
