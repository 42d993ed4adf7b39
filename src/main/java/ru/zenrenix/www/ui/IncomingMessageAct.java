package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;

/**
 * Shows the incoming messages that DrvMessages queued while no chat was open. A tap opens the
 * sender's chat. DrvMessages drops the queue when this screen leaves the foreground.
 */
public class IncomingMessageAct extends CommonListAct {

    public static boolean show(Activity activity) {
        return showToFront(activity, IncomingMessageAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getString(R.string.s_new_messages));
    }

    @Override
    protected void onResume() {
        // Registered before the refresh, so messages that arrive from now on update this list.
        DrvMessages.setUpdateIncomingListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DrvMessages.setUpdateIncomingListener(null);
    }

    @Override
    public void update() {
        super.update();
        // Nothing left to show closes the screen.
        if (getMessages().isEmpty())
            finish();
    }

    private ArrayList<DrvMessages.NewMessage> getMessages() {
        return DrvMessages.getNewMessages();
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_text;
    }

    @Override
    protected Object getListItem(int position) {
        return getMessages().get(position);
    }

    @Override
    protected int getListCount() {
        return getMessages().size();
    }

    @Override
    protected void configureView(int position, View rowView) {
        DrvMessages.NewMessage message = getMessages().get(position);
        ((TextView) rowView.findViewById(R.id.text)).setText(message.senderName + ": " + message.text);
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        DrvMessages.showPersonalMessages(this, getMessages().get(position).sender);
        finish();
    }
}
