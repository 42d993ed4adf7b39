/*
 * Shows a single PhotoStorage photo task, found by the "id" extra, launches the camera to take it,
 * and lets the user retake or submit the result. Every onResume looks the task up again: a valid
 * photo is shown, a task not already in execution sends the user to the camera, and a missing task
 * closes the screen. The camera is started with the task id as request code, so onActivityResult
 * can find the same task. On success that task moves to waiting-send; otherwise it goes back to
 * waiting-execution. isCandidatePhoto decides whether the send button or the OK button appears.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.utils.Logger;

public class PhotoDialogAct extends CommonAct implements View.OnClickListener {

    /**
     * Request code for the camera permission prompt; camera launches use task ids instead.
     */
    private static final int REQUEST_PERMISSION = 102;
    private PhotoTask task;

    public static boolean show(Context context, int id){
        try {
            Intent intent = new Intent(context, PhotoDialogAct.class);
            intent.putExtra("id", id);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex){
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_dialog);

        findViewById(R.id.btn_remake).setOnClickListener(this);

        // Only one of the two submit buttons is visible: btn_send outside the candidate flow,
        // btn_ok inside it.
        setViewVisibility(R.id.btn_send, !isCandidatePhoto());
        findViewById(R.id.btn_send).setOnClickListener(this);

        setViewVisibility(R.id.btn_ok, isCandidatePhoto());
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    private boolean isCandidatePhoto(){
        // True only when the candidate auth screen is enabled and Candidate has taxi photo views
        // set.
        return Preferences.showDriverCandidateAuth() && Candidate.INSTANCE.getTaxiPhotoViews() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the camera and the permission
        // prompt.
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the task id, so the task is reloaded from it. A failed or cancelled
        // capture puts the task back to waiting for execution and closes the screen.
        if (findAndLoadTaskById(requestCode) && resultCode == RESULT_OK) {
            task.setWaitingSend(this);
            showTaskResult();
        } else {
            if (task != null) {
                task.setWaitingExecution();
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remake:
                remake();
                break;
            case R.id.btn_send:
                // Both buttons mark the task as needing sending and close the screen; only
                // btn_send also calls checkNeedSendTask.
                task.setNeedSend();
                PhotoStorage.getInstance().checkNeedSendTask();
                finish();
                break;
            case R.id.btn_ok:
                task.setNeedSend();
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granting the camera permission retries the capture; denying it, or an empty result
        // array, closes the screen.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            remake();
        } else {
            finish();
        }
    }

    private void init() {
        // An id of 0 is used when the extra is missing. An unknown id, or a screen already
        // finishing, ends the activity.
        if (!findAndLoadTaskById(getIntent().getIntExtra("id", 0)) || isFinishing()) {
            finish();
        } else {
            if (task.isValid()) {
                showTaskResult();
            } else if (!task.isExecution()) {
                remake();
            }
        }
    }

    private boolean findAndLoadTaskById(int id) {
        task = PhotoStorage.getInstance().getTaskByID(id);
        return task != null;
    }

    private void remake() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION);
            } else {
                // The task is marked as in execution before the camera starts, so a later resume
                // does not start another capture.
                task.setExecution();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // разрешаем передачу file:// Uri в камеру
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image straight to the task's Uri rather than
                // returning it in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, task.getUri());
                // Using the task id as request code lets onActivityResult reload the same task.
                startActivityForResult(intent, task.getId());
            }
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            // no camera took the task: the next init offers it again
            task.setWaitingExecution();
        }
    }

    private void showTaskResult() {
        setTextInTextView(R.id.tv_title, task.getName());
        // Send stays hidden while the task awaits confirmation, and in the candidate flow, where
        // btn_ok is used instead.
        setViewVisibility(R.id.btn_send, !(task.isWaitingConfirm() || isCandidatePhoto()));

        ImageView imageView = (ImageView) findViewById(R.id.iv_photo);
        // The preview is loaded only for a valid task; otherwise the ImageView is left unchanged.
        if (imageView != null && task.isValid()) {
            imageView.setImageBitmap(task.getPreviewPhoto(this));
        }
    }

}
