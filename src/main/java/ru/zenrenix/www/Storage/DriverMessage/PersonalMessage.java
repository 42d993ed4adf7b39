package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a chat
 */
public class PersonalMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String text = "";
    /** Time shown with the message */
    public String timeStr = "";
    /** Unix time of the message, seconds */
    public long time = 0;
    public boolean incoming = false;
    /** Marked for deletion on the chat screen */
    public boolean del = false;
    public boolean delivered = false;

    /** An outgoing message, not delivered yet */
    public void setSend(Context context, String text) {
        set(context, text);
        incoming = false;
        delivered = false;
    }

    /** A message received from the opponent */
    public void setIncoming(Context context, String text) {
        set(context, text);
        incoming = true;
        delivered = true;
    }

    private void set(Context context, String text) {
        Date now = new Date();
        this.text = text;
        this.time = now.getTime() / 1000;
        this.timeStr = DateFormat.getDateFormat(context).format(now) + " " + DateFormat.getTimeFormat(context).format(now);
    }
}
