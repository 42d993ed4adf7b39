package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson envelope of every request and answer of the candidate server: the payload is under the
 * data key.
 */
class Data<T> {
    @SerializedName("data")
    var data: T? = null
}
