package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model holding one "photo" string, which stays empty when absent.
 */
class Photo {
    @SerializedName("photo")
    var photo: String  = ""
}
