package ru.zenrenix.www.Storage.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

/**
 * A task to photograph one camera angle.
 * States: waiting execution -> execution (camera) -> waiting send -> need send -> sending ->
 * waiting confirm. The photo is kept in a file of the app, named after the angle id.
 */
public class PhotoTask {

    private enum State { WaitingExecution, Execution, WaitingSend, NeedSend, Sending, WaitingConfirm }

    private final CameraAngle angle;
    private final boolean plan;
    private final boolean express;
    private State state = State.WaitingExecution;
    private int partsCount = 0;
    private int receivedParts = 0;

    public PhotoTask(CameraAngle angle, boolean plan, boolean express) {
        this.angle = angle;
        this.plan = plan;
        this.express = express;
    }

    public int getId() {
        return angle.id;
    }

    public String getName() {
        return angle.name;
    }

    boolean isPlan() {
        return plan;
    }

    boolean isExpress() {
        return express;
    }

    /** The photo file in the app's files (the external one when present, so the camera app can write it) */
    private File getFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "photo_" + (express ? "e" : "p") + "_" + angle.id + ".jpg");
    }

    /** Uri of the file the camera writes the photo to */
    public Uri getUri() {
        return Uri.fromFile(getFile(Core.getApplication()));
    }

    /** The photo is taken and its file exists */
    public boolean isValid() {
        if (state == State.WaitingExecution || state == State.Execution) return false;
        File file = getFile(Core.getApplication());
        return file.exists() && file.length() > 0;
    }

    public boolean isExecution() {
        return state == State.Execution;
    }

    public boolean isNeedSend() {
        return state == State.NeedSend;
    }

    public boolean isSending() {
        return state == State.Sending;
    }

    public boolean isWaitingConfirm() {
        return state == State.WaitingConfirm;
    }

    /** The driver has not handed the photo over for sending yet */
    boolean isNotReady() {
        return state == State.WaitingExecution || state == State.Execution || state == State.WaitingSend;
    }

    public void setWaitingExecution() {
        setState(State.WaitingExecution);
    }

    public void setExecution() {
        setState(State.Execution);
    }

    /** The camera returned the photo: it is reduced to the allowed size and waits to be sent */
    public void setWaitingSend(Context context) {
        reduceToMaxSize(getFile(context), PhotoStorage.getInstance().getMaxPhotoSize());
        setState(State.WaitingSend);
    }

    public void setNeedSend() {
        setState(State.NeedSend);
    }

    public void setSending() {
        partsCount = 0;
        receivedParts = 0;
        setState(State.Sending);
    }

    /** Sending begins: the photo is cut into this many parts */
    void setPartsCount(int partsCount) {
        this.partsCount = partsCount;
        PhotoStorage.getInstance().updateRow(this);
    }

    /**
     * The server has one more part: returns the next part to send, or -1 when all are there and the
     * task waits for the verdict.
     */
    int partReceived() {
        receivedParts++;
        if (receivedParts < partsCount) {
            PhotoStorage.getInstance().updateRow(this);
            return receivedParts;
        }
        setState(State.WaitingConfirm);
        return -1;
    }

    private void setState(State state) {
        this.state = state;
        PhotoStorage.getInstance().updateRow(this);
    }

    public int getPartsCountForView() {
        return partsCount > 0 ? partsCount : 1;
    }

    public int getReceivedPartsForView() {
        return Math.min(receivedParts, getPartsCountForView());
    }

    public String getStatusText() {
        switch (state) {
            case Execution:
                return Core.getString(R.string.s_photo_status_execution);
            case WaitingSend:
                return Core.getString(R.string.s_photo_status_waiting_send);
            case NeedSend:
                return Core.getString(R.string.s_photo_status_need_send);
            case Sending:
                return Core.getString(R.string.s_photo_status_sending);
            case WaitingConfirm:
                return Core.getString(R.string.s_photo_status_waiting_confirm);
            default:
                return Core.getString(R.string.s_photo_status_waiting_execution);
        }
    }

    public int getStatusIcon() {
        switch (state) {
            case Execution:
                return R.drawable.photo_status_execution;
            case WaitingSend:
                return R.drawable.photo_status_waiting_send;
            case NeedSend:
                return R.drawable.photo_status_need_send;
            case Sending:
                return R.drawable.photo_status_sending;
            case WaitingConfirm:
                return R.drawable.photo_status_waiting_confirm;
            default:
                return R.drawable.photo_status_waiting_execution;
        }
    }

    /** The photo scaled down to the screen width */
    public Bitmap getPreviewPhoto(Context context) {
        String path = getFile(context).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        int sample = 1;
        while (maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The photo file's bytes, or null */
    byte[] getPhotoBytes() {
        File file = getFile(Core.getApplication());
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return data;
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    /** Re-encodes the photo at a smaller scale while the file is larger than maxSizeMb megabytes */
    private static void reduceToMaxSize(File file, float maxSizeMb) {
        long limit = (long) (maxSizeMb * 1024 * 1024);
        if (limit <= 0 || file.length() <= limit) return;
        byte[] data = null;
        int sample = 1;
        do {
            sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            bitmap.recycle();
            data = out.toByteArray();
        } while (data.length > limit && sample < 64);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
