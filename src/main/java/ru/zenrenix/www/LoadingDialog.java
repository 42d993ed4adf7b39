/*
 * Keeps at most one cancelable "please wait" dialog per DialogType: getInstance lazily creates and
 * caches each instance in a shared map, show opens the dialog and close dismisses it.
 */
package ru.zenrenix.www;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.EnumMap;

/**
 * One "please wait" dialog per kind of wait.
 */
public class LoadingDialog {
    public enum DialogType {
        /** the shift plan is being loaded */
        ShiftPlan
    }

    private static final EnumMap<DialogType, LoadingDialog> instances = new EnumMap<>(DialogType.class);
    private ProgressDialog dialog;

    /**
     * Synchronized, so concurrent first calls for one type share a single instance.
     */
    public static synchronized LoadingDialog getInstance(DialogType type) {
        LoadingDialog instance = instances.get(type);
        if (instance == null) {
            instance = new LoadingDialog();
            instances.put(type, instance);
        }
        return instance;
    }

    public void show(Context context) {
        // Dismisses any dialog this instance already shows, so repeated show calls never stack
        // dialogs.
        close();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.waitMessage));
        dialog.setCancelable(true);
        dialog.show();
    }

    public void close() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window of the dialog is already gone
            }
            // Cleared even when dismiss fails, making a second close a no-op.
            dialog = null;
        }
    }
}
