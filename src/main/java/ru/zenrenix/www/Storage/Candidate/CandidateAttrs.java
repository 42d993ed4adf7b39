package ru.zenrenix.www.Storage.Candidate;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.www.Storage.Photo.PhotoTaskList;

/**
 * Attributes and photos chosen by the candidate. The driver and car attributes travel to the
 * server as the relationships of the candidate; the photos are sent one by one afterwards, so
 * the photo fields and the form state are not serialized.
 */
public class CandidateAttrs {

    @SerializedName("driver_attributes")
    private Data<ArrayList<Attribute>> driverAttrs = null;

    @SerializedName("car_attributes")
    private Data<ArrayList<Attribute>> carAttrs = null;

    /** Photo views with a ready photo, in the order of photoTasks */
    private transient ArrayList<Attribute> photoViews = null;

    private transient PhotoTaskList photoTasks = null;

    /** Position chosen in the attributes spinner of the driver page, -1 = nothing chosen */
    private transient int selectedDriverItemId = -1;

    public Data<ArrayList<Attribute>> getDriverAttrs() {
        return driverAttrs;
    }

    public void setDriverAttrs(Data<ArrayList<Attribute>> driverAttrs) {
        this.driverAttrs = driverAttrs;
    }

    public Data<ArrayList<Attribute>> getCarAttrs() {
        return carAttrs;
    }

    public void setCarAttrs(Data<ArrayList<Attribute>> carAttrs) {
        this.carAttrs = carAttrs;
    }

    public ArrayList<Attribute> getPhotoViews() {
        return photoViews;
    }

    public void setPhotoViews(ArrayList<Attribute> photoViews) {
        this.photoViews = photoViews;
    }

    public PhotoTaskList getPhotoTasks() {
        return photoTasks;
    }

    public void setPhotoTasks(PhotoTaskList photoTasks) {
        this.photoTasks = photoTasks;
    }

    public int getSelectedDriverItemId() {
        return selectedDriverItemId;
    }

    public void setSelectedDriverItemId(int selectedDriverItemId) {
        this.selectedDriverItemId = selectedDriverItemId;
    }
}
