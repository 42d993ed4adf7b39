package ru.zenrenix.www.Storage.Photo;

import java.io.Serializable;

/**
 * A camera angle: its id and the name the driver sees
 */
public class CameraAngle implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;

    public CameraAngle(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
