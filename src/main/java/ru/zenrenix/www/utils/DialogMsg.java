/*
 * Wraps AlertDialog and DatePickerDialog behind small callback interfaces, so that each button
 * press gives the caller one result. Every AlertDialog is started by builder(), which applies the
 * cancelable flag and leaves out an empty title or message. The flag is read when a dialog is
 * built, so setCancelableBuilder affects only dialogs shown after it is called. Every callback
 * checks its listener first, so each show method accepts a null listener.
 */
package ru.zenrenix.www.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import ru.zenrenix.www.R;

/**
 * Small modal dialogs built on AlertDialog. Each result goes to the listener given; a dialog
 * dismissed with Back (while cancelable) reports nothing, except showEditText, which reports a
 * cancel.
 */
public class DialogMsg {

    /**
     * ok is true for the positive button and false for the negative one.
     */
    public interface IDialogQuestionListener {
        void onResult(boolean ok);
    }

    public interface IDialogDatePickerListener {
        /** unixTime: local midnight of the chosen day, in seconds. */
        void onResult(boolean ok, int unixTime);
    }

    public interface IDialogSpinnerListener {
        /** index: the row picked, -1 for none. Returns true when the choice was taken. */
        boolean onResult(boolean ok, int index);
    }

    public interface IDialogEditListener {
        void onResult(boolean ok, String text);
    }

    /**
     * Resolves the string resource ids and is the context that every dialog and its views are
     * built with.
     */
    private final Context context;
    /**
     * Applies to every later dialog from this instance until it is changed; when it is false, Back
     * does not close the dialog.
     */
    private boolean cancelable = true;

    public DialogMsg(Context context) {
        this.context = context;
    }

    public void setCancelableBuilder(boolean cancelable) {
        this.cancelable = cancelable;
    }

    private AlertDialog.Builder builder(CharSequence title, CharSequence msg) {
        final AlertDialog.Builder b = new AlertDialog.Builder(context).setCancelable(cancelable);
        // A null or empty title or message is left unset rather than shown as an empty string.
        if (title != null && title.length() > 0) b.setTitle(title);
        if (msg != null && msg.length() > 0) b.setMessage(msg);
        return b;
    }

    /**
     * Shared by the positive and negative buttons; AlertDialog closes itself after a button click,
     * so nothing here dismisses it.
     */
    private static DialogInterface.OnClickListener answer(final IDialogQuestionListener listener, final boolean ok) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(ok);
            }
        };
    }

    public void showMessageWithOk(int title, String msg, IDialogQuestionListener listener) {
        builder(context.getString(title), msg)
                .setPositiveButton(R.string.btn_ok, answer(listener, true))
                .show();
    }

    public void showMessageWithOkAndCancel(int title, String msg, IDialogQuestionListener listener) {
        showMessageWithOkAndCancel(title, msg, R.string.btn_ok, R.string.s_cancel, listener);
    }

    public void showMessageWithOkAndCancel(int title, String msg, int okText, IDialogQuestionListener listener) {
        showMessageWithOkAndCancel(title, msg, okText, R.string.s_cancel, listener);
    }

    public void showMessageWithOkAndCancel(int title, String msg, int okText, int cancelText, IDialogQuestionListener listener) {
        builder(context.getString(title), msg)
                .setPositiveButton(okText, answer(listener, true))
                .setNegativeButton(cancelText, answer(listener, false))
                .show();
    }

    /** iconId: drawable shown beside the title, -1 for none. */
    public void showMessageWithOkAndCancel(int title, int msg, int iconId, int okText, int cancelText, IDialogQuestionListener listener) {
        // Unlike the other overloads, this one takes the message as a string resource and resolves
        // it here.
        final AlertDialog.Builder b = builder(context.getString(title), context.getString(msg))
                .setPositiveButton(okText, answer(listener, true))
                .setNegativeButton(cancelText, answer(listener, false));
        // Any id of 0 or less, including -1, leaves the icon unset.
        if (iconId > 0) b.setIcon(iconId);
        b.show();
    }

    public void showDatePicker(int title, final IDialogDatePickerListener listener) {
        // The picker opens on today's date in the device's calendar.
        final Calendar now = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker counts months from 0, and yearMonthDay2UnitTime takes them that way,
                // so 0 means January.
                if (listener != null) listener.onResult(true, Utils.yearMonthDay2UnitTime(year, month, dayOfMonth));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        // Set on the dialog directly because this dialog is not made through builder().
        dialog.setCancelable(cancelable);
        // The explicit Cancel button reports ok=false with time 0, while Back reports nothing.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.s_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) listener.onResult(false, 0);
            }
        });
        dialog.show();
    }

    /** title above a list of the adapter's rows; a tap on a row picks it. */
    public void showSpinner(String title, ListAdapter adapter, final IDialogSpinnerListener listener) {
        final ListView list = new ListView(context);
        list.setAdapter(adapter);
        // The title is passed as the builder's message, not its title, so it appears as body text
        // above the list.
        final AlertDialog dialog = builder(null, title)
                .setView(list)
                .setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onResult(false, -1);
                    }
                })
                .create();
        // Set after create() because the handler needs the dialog in order to dismiss it; unlike a
        // button, a tapped row does not close the dialog by itself.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog stays open when the listener does not take the row.
                if (listener == null || listener.onResult(true, position))
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** text: the initial content of the field. */
    public void showEditText(String title, String msg, String text, final IDialogEditListener listener) {
        final EditText edit = new EditText(context);
        edit.setText(text);
        edit.setSingleLine(true);
        final LinearLayout frame = new LinearLayout(context);
        // 16 dp in pixels; at density 2.0, pad is 32, which gives 32 px at the sides and 16 px at
        // the top.
        final int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder(title, msg)
                .setView(frame)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onResult(true, edit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onResult(false, "");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Back reports the same as Cancel, with empty text; the Cancel button only
                        // dismisses the dialog, so it does not also reach this handler.
                        if (listener != null) listener.onResult(false, "");
                    }
                })
                .show();
    }
}
