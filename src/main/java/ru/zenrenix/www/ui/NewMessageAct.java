/*
 * Takes a recipient ID and a text from two fields, hands them to DrvMessages, opens the chat with
 * that recipient and closes itself.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;

/**
 * A new message to a driver: the driver's ID and the text. Send puts it in that driver's chat,
 * then opens the chat.
 */
public class NewMessageAct extends CommonAct {

    public static boolean show(Activity activity) {
        return show(activity, NewMessageAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);
        setTitle(R.string.frag_new_message);
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String recipient = ((EditText) findViewById(R.id.editRecipient)).getText().toString().trim();
        String text = ((EditText) findViewById(R.id.editText)).getText().toString();
        // Only the recipient is trimmed, so a blank recipient or an empty text makes the press do
        // nothing and keeps the form open.
        if (TextUtils.isEmpty(recipient) || TextUtils.isEmpty(text))
            return;
        DrvMessages.send(this, recipient, text);
        DrvMessages.showPersonalMessages(this, recipient);
        // Finishing takes this form off the back stack, so going back from the chat does not
        // return here.
        finish();
    }
}
