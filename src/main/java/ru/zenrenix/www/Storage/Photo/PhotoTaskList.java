package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

/**
 * Photo tasks
 */
public class PhotoTaskList extends ArrayList<PhotoTask> {
    private static final long serialVersionUID = 1L;

    public PhotoTaskList() {
        super();
    }

    /** Number of photos ready to be sent */
    public int getReadyPhotoCount() {
        int count = 0;
        for (PhotoTask task : this) {
            if (task.isNeedSend()) count++;
        }
        return count;
    }

    /** The task with this angle id, or null */
    public PhotoTask getById(int id) {
        for (PhotoTask task : this) {
            if (task.getId() == id) return task;
        }
        return null;
    }
}
