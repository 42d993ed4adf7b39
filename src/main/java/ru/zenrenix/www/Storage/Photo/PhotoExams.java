package ru.zenrenix.www.Storage.Photo;

import java.io.Serializable;

/**
 * What a photo inspection requires: a plan and an express (urgent) inspection, each with its camera angles.
 */
public class PhotoExams implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Largest photo file size in megabytes, 0 = no limit */
    public float maxPhotoSize = 0f;

    public boolean needPlan = false;
    public CameraAngleList planTasks = null;

    public boolean needExpress = false;
    public CameraAngleList expressTasks = null;
}
