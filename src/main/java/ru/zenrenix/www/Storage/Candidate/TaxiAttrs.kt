package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the relationships of the settings: the photo views and the driver and car
 * attributes the taxi service offers.
 */
class TaxiAttrs {
    @SerializedName("photo_views")
    var photoViews: Data<ArrayList<Attribute>>? = null
    @SerializedName("driver_attributes")
    var driverAttrs: Data<ArrayList<Attribute>>? = null
    @SerializedName("car_attributes")
    var carAttrs: Data<ArrayList<Attribute>>? = null
}
