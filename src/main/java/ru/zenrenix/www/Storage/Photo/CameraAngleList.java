/*
 * A serializable list of CameraAngle; PhotoExams keeps one for plan angles and one for express
 * angles.
 */
package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

/**
 * Camera angles of a photo inspection
 */
public class CameraAngleList extends ArrayList<CameraAngle> {
    private static final long serialVersionUID = 1L;

    public CameraAngleList() {
    }

    public CameraAngleList(int capacity) {
        super(capacity);
    }
}
