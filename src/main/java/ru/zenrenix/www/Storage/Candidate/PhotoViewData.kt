package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model holding the photo view under the data key.
 */
class PhotoViewData {
    @SerializedName("data")
    var view: Attribute? = null
}
