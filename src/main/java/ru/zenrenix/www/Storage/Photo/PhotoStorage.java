package ru.zenrenix.www.Storage.Photo;

import android.content.Context;
import android.util.Base64;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateRowListener;

/**
 * Photo inspection storage: the inspection requirements and the photo tasks.
 * In the driver-candidate flow the task list is the candidate's (refreshCandidateTaskList).
 */
public class PhotoStorage {

    private static volatile PhotoStorage instance = null;
    /** Bytes in one part of an uploaded photo */
    private static final int PART_SIZE = 16 * 1024;

    private PhotoExams exams = null;
    private boolean isCandidate = false;
    private PhotoTaskList tasksList = new PhotoTaskList();
    /** The photo being sent */
    private byte[] sendingData = null;

    private UpdateListener updateListener = null;
    private UpdateRowListener updateRowListener = null;

    private PhotoStorage() {
    }

    public static PhotoStorage getInstance() {
        if (instance == null) {
            synchronized (PhotoStorage.class) {
                if (instance == null) instance = new PhotoStorage();
            }
        }
        return instance;
    }

    public PhotoTaskList getTasksList() {
        return tasksList;
    }

    /**
     * The list listener gets the current state at once, so a screen coming back to the foreground
     * shows the changes made while it was paused.
     */
    public void setListener(UpdateListener updateListener, UpdateRowListener updateRowListener) {
        this.updateListener = updateListener;
        this.updateRowListener = updateRowListener;
        update();
    }

    public PhotoTask getTaskByID(int id) {
        return tasksList.getById(id);
    }

    /**
     * Sets the inspection requirements. Outside the candidate flow the tasks are built from the
     * camera angles; a task already there for the same angle and kind keeps its state.
     */
    public void setData(PhotoExams exams, boolean isCandidate) {
        this.exams = exams;
        this.isCandidate = isCandidate;
        if (!isCandidate) {
            PhotoTaskList list = new PhotoTaskList();
            if (exams != null) {
                if (exams.needPlan) addTasks(list, exams.planTasks, true);
                if (exams.needExpress) addTasks(list, exams.expressTasks, false);
            }
            tasksList = list;
        }
        update();
    }

    private void addTasks(PhotoTaskList list, CameraAngleList angles, boolean plan) {
        if (angles == null) return;
        for (CameraAngle angle : angles) {
            PhotoTask task = null;
            for (PhotoTask old : tasksList) {
                if (old.getId() == angle.id && old.isPlan() == plan) {
                    task = old;
                    break;
                }
            }
            list.add(task != null ? task : new PhotoTask(angle, plan, !plan));
        }
    }

    /**
     * The candidate's photo tasks; null ends the candidate inspection.
     */
    public void refreshCandidateTaskList(PhotoTaskList list) {
        if (list == null && isCandidate) {
            exams = null;
            isCandidate = false;
        }
        tasksList = list != null ? list : new PhotoTaskList();
        update();
    }

    /** Bytes of the candidate photo to upload next: the first task that needs sending */
    public byte[] getCandidatePhotos() {
        for (PhotoTask task : tasksList) {
            if (task.isNeedSend()) return task.getPhotoBytes();
        }
        return null;
    }

    /** A photo inspection is required */
    public boolean isNeedPlanOrExpress() {
        return exams != null && (exams.needPlan || exams.needExpress);
    }

    public boolean isUsePlan() {
        return exams != null && exams.needPlan;
    }

    /** Second line of the photo inspection menu row */
    public String getTextForMenu(Context context) {
        int left = 0;
        for (PhotoTask task : tasksList) {
            if (task.isNotReady()) left++;
        }
        return left > 0 ? context.getString(R.string.s_photo_exam_left, left)
                : context.getString(R.string.s_photo_exam_done);
    }

    /**
     * Starts sending the next photo the driver handed over, one at a time.
     */
    public void checkNeedSendTask() {
        for (PhotoTask task : tasksList) {
            if (task.isSending()) return;
        }
        for (PhotoTask task : tasksList) {
            if (task.isNeedSend()) {
                task.setSending();
                sendTask(task);
                return;
            }
        }
    }

    /** Sends the photo in parts, one after the acknowledgement of the other (partReceived) */
    private void sendTask(PhotoTask task) {
        sendingData = task.getPhotoBytes();
        task.setPartsCount((sendingData.length + PART_SIZE - 1) / PART_SIZE);
        sendPart(task, 0);
    }

    private void sendPart(PhotoTask task, int part) {
        int from = part * PART_SIZE;
        Network.getInstance().sendPhotoPart(task.getId(), part, task.getPartsCountForView(), Base64.encodeToString(
                sendingData, from, Math.min(PART_SIZE, sendingData.length - from), Base64.NO_WRAP));
    }

    /** The server has a part of the photo being sent: the next part goes, or the task waits for the verdict */
    public void partReceived(int id) {
        PhotoTask task = getTaskByID(id);
        if (task == null || !task.isSending()) return;
        int next = task.partReceived();
        if (next >= 0) sendPart(task, next);
        else checkNeedSendTask();
    }

    /**
     * The dispatcher's verdict on a photo: a confirmed task leaves the list, and the last one ends the
     * inspection; a rejected one (or one whose upload the server refused) is to be taken again.
     */
    public void setVerdict(int id, boolean confirmed) {
        PhotoTask task = getTaskByID(id);
        if (task == null) return;
        if (!confirmed) {
            task.setWaitingExecution();
            checkNeedSendTask();
            return;
        }
        tasksList.remove(task);
        if (tasksList.isEmpty()) exams = null;
        update();
    }

    float getMaxPhotoSize() {
        return exams != null ? exams.maxPhotoSize : 0f;
    }

    void updateRow(PhotoTask task) {
        if (updateRowListener != null) updateRowListener.updateRow(task);
    }

    private void update() {
        if (updateListener != null) updateListener.update();
    }
}
