package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the relationships of a photo: the photo view under the view key.
 */
class PhotoView {
    @SerializedName("view")
    var attributes: PhotoViewData? = null
}
