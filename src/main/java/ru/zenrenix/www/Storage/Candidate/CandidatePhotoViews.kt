package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of one uploaded photo: the photo under attributes and the photo view it shows under
 * relationships.
 */
class CandidatePhotoViews {
    @SerializedName("attributes")
    var attrPhoto: Photo? = null
    @SerializedName("relationships")
    var relationships: PhotoView? = null
}
