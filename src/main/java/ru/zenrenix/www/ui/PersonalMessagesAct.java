/*
 * Shows one conversation (message chain), chosen by the "opponent" extra, as a list of bubbles. It
 * lets the user send text, pick a template, mute the chain and mark rows for deletion.
 * CommonListAct drives the list through getListCount, getListItem and configureView. init binds
 * the chain and wires the controls, both on first creation and on each new intent. While resumed,
 * the activity is registered with DrvMessages as the personal-update listener, and each update()
 * hands the chain to removeUnreadedMessages. The per-message del flags and mCountDel together form
 * the selection that delete() acts on.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.DriverMessage.PersonalMessage;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;

public class PersonalMessagesAct extends CommonListAct
                                implements IBroadcast,
                                View.OnClickListener {
    /**
     * Chain bound by init; it stays null until an intent with extras arrives, which is why
     * getListCount treats null as an empty list.
     */
    private MessageChain messages;
    /**
     * Number of messages currently marked with del. onClickItem raises and lowers it, it is never
     * allowed below 0, and init and a confirmed delete reset it to 0.
     */
    private int mCountDel = 0;
    /**
     * Text of the last template returned to onActivityResult. The template icon is lit only while
     * the edit box holds exactly this text, and send() clears it.
     */
    private String template = "";

    /**
     * Opens the conversation with the given opponent. REORDER_TO_FRONT brings an already running
     * instance forward, so that instance gets onNewIntent instead of a second copy being created.
     * Returns false only when the activity cannot be resolved.
     */
    public static boolean show(Context context, String opponent) {
        try {
            Intent intent = new Intent(context, PersonalMessagesAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("opponent", opponent);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Any exception from layout setup or binding the chain is logged rather than crashing
            // the screen.
            init(getIntent());
        }catch (Exception e){
            Logger.error(e);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.personal_messages;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_personal_message;
    }

    @Override
    protected PersonalMessage getListItem(int position) {
        return messages.get(position);
    }

    @Override
    protected int getListCount() {
        return (messages != null) ? messages.size() : 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same instance may be reused for another opponent, so the chain, caption and controls
        // are rebound before the list is refreshed.
        init(intent);
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is cleared while paused and set again in onResume, so DrvMessages holds
        // this screen only while it is in front.
        DrvMessages.setUpdatePersonalListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrvMessages.setUpdatePersonalListener(this);
    }

    @Override
    public void update() {
        super.update();
        // Runs after every list refresh, including the one triggered from onNewIntent.
        DrvMessages.removeUnreadedMessages(messages);
    }

    @Override
    protected void configureView(int position, View rowView) {
        PersonalMessage message = getListItem(position);
        // Clears any background left on a recycled row; the bubble background goes on the inner
        // layout instead.
        rowView.setBackgroundResource(0);
        TextView text = (TextView)rowView.findViewById(R.id.text);
        TextView time = (TextView)rowView.findViewById(R.id.time);
        if (message != null) {
            // Colour, bubble drawable, delivery icon and side are all derived once from the
            // message's incoming, del and delivered flags.
            MessageSetting setting = new MessageSetting(this, message);
            LinearLayout mainLayout = (LinearLayout)rowView.findViewById(R.id.mainLayout);
            mainLayout.setBackgroundResource(setting.rowDrawable);
            mainLayout.setGravity(setting.gravity);
            ((LinearLayout)rowView).setGravity(setting.gravity);
            // The row's current width drives manual line wrapping. A row that has not been laid
            // out yet reports 0, giving a negative tvWidth and the plain setText path.
            appendTextInTextView(message.text, text, rowView.getWidth());
            text.setTextColor(setting.textColor);
            time.setText(message.timeStr);
            time.setTextColor(setting.textColor);
            AppCompatImageView imageViewStatus = (AppCompatImageView)rowView.findViewById(R.id.imageViewStatus);
            imageViewStatus.setImageResource(setting.statusDrawable);
        } else {
            text.setText("");
            time.setText("");
        }
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        // Toggles the tapped message's deletion mark and keeps mCountDel in step. The bubble
        // switches to or from its *_select drawable at once, and configureView reads the same del
        // flag whenever rows are redrawn.
        if (!messages.isEmpty()){
            PersonalMessage message = messages.get(position);
            if (!message.del) ++ mCountDel;
            else if (mCountDel > 0) -- mCountDel;
            message.del = !message.del;
            LinearLayout mainLayout = (LinearLayout)rowView.findViewById(R.id.mainLayout);
            mainLayout.setBackgroundResource(new MessageSetting(this, message).rowDrawable);
        }
    }

    private void appendTextInTextView(String text, TextView textView, int width){
        // ширина текста за вычетом 20 пикселей на отступы
        int tvWidth = width - 20;
        // Example: a 300 px row gives tvWidth 280. Words are joined with spaces while the measured
        // line stays under 280 px, and the word that would reach it starts a new line.
        if (tvWidth > 0){
            // переносим слова вручную, измеряя ширину строки
            Paint textPaint = new Paint();
            float textSize = textView.getTextSize();
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(textView.getTypeface());
            Rect bounds = new Rect();

            String[] words = text.split(" ");
            String newText = null;
            textView.setText("");

            for (String word: words) {
                String newTextCopy = newText != null ? newText + " " + word : word;
                textPaint.getTextBounds(newTextCopy, 0, newTextCopy.length(), bounds);
                int boundsWidth = bounds.width();
                // The first word of a line is always accepted, even if it alone is wider than
                // tvWidth, so a long word is never split and no empty line is produced.
                if (boundsWidth < tvWidth || newText == null) {
                    newText = newTextCopy;
                } else {
                    // Completed lines are appended one by one; the line still being built is
                    // appended after the loop.
                    textView.append(newText + "\n");
                    newText = word;
                }
            }

            textView.append(newText != null ? newText : "");

        }
        else {
            textView.setText(text);
        }
    }

    private void init(Intent intent){
        // Without extras there is no opponent, so the previous chain and controls stay as they
        // were.
        if (intent != null && intent.getExtras() != null) {
            // The code after this point dereferences messages without a null check.
            messages = DrvMessages.getMessageChainOrCreate(intent.getExtras().getString("opponent"));
            mCountDel = 0;
            setCaption(messages.getOpponentName(this));
            templateImage(false);
            initControl();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sendBtn:
                send();
                break;
            case R.id.iv_delete:
                delete();
                break;
            case R.id.iv_mute:
                // Mute is a flag on the chain itself. After each toggle the icon is refreshed and
                // DrvMessages.delaySave is requested.
                messages.mute = !messages.mute;
                muteImage();
                DrvMessages.delaySave();
                break;
            case R.id.iv_templates:
                // The chosen template comes back through onActivityResult in a "template" extra.
                TemplatesListAct.show(this);
                break;
        }
    }

    private void initControl(){
        findViewById(R.id.sendBtn).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        findViewById(R.id.iv_templates).setOnClickListener(this);
        findViewById(R.id.iv_mute).setOnClickListener(this);
        // The mute control is offered only for chains where isDisp() and isSystem() are both
        // false.
        setViewVisibility(R.id.iv_mute, !messages.isDisp()&&!messages.isSystem());

        ListView listView = (ListView)findViewById(R.id.linearLayout);
        // New rows keep the list scrolled to the newest message, which is at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);

        // The input panel and templates button show for any isDisp() chain. Otherwise the chain
        // must not be a system chain, and the matching server switch must be on:
        // isAllDriversMessages for an isAll() chain, isDriverMessages for any other. For example,
        // a non-system, non-all chain with isDriverMessages off hides the panel.
        boolean visible = (messages.isDisp()||
                (!messages.isSystem() && (!messages.isAll() || ServerSettings.isAllDriversMessages()) && (messages.isAll() || ServerSettings.isDriverMessages())));
        setViewVisibility(R.id.bottomPanel, visible);
        setViewVisibility(R.id.iv_templates, visible);

        muteImage();

        ((EditText)findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including setText from onActivityResult and send(). So
                // picking a template lights the icon, and any manual change or clearing turns it
                // off.
                templateImage(!TextUtils.isEmpty(s) && s.toString().equals(template));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void send(){
        EditText editText = (EditText)findViewById(R.id.editText);
        // Empty input is ignored; after sending, the box and the remembered template are both
        // cleared.
        if (!TextUtils.isEmpty(editText.getText())) {
            DrvMessages.send(this, messages.opponent, editText.getText().toString());
            editText.setText("");
            template = "";
        }
    }

    private void delete(){
        // With nothing marked, the prompt asks to delete the whole chain; otherwise it asks about
        // only the marked messages.
        String questionMsg = getString(mCountDel > 0 ? R.string.s_delete_chedked_msg
                : R.string.s_delete_all_msg);

        new DialogMsg(this).showMessageWithOkAndCancel(
                R.string.s_del_request
                ,questionMsg
                ,R.string.btn_del
                , new DialogMsg.IDialogQuestionListener() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    // When nothing or everything is marked the chain ends up empty, so the screen
                    // is closed. finish() only takes effect after this callback returns, so the
                    // deletion below still runs.
                    if (mCountDel <= 0 || mCountDel == messages.size())
                        finish();

                    // The second argument is true exactly when nothing is marked, matching the
                    // delete-all prompt.
                    DrvMessages.deleteMessageInChain(messages, (mCountDel <= 0));
                    mCountDel = 0;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String template = data.getStringExtra("template");
            if (template != null) {
                // The field is set before setText because setText fires onTextChanged
                // synchronously, and that handler compares the new text against this field.
                this.template = template;
                ((EditText) findViewById(R.id.editText)).setText(template);
            }
        }
    }

    private void muteImage(){
        ((ImageView)findViewById(R.id.iv_mute)).setImageResource(messages.isMute() ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
    }

    private void templateImage(boolean isTemplate){
        ((AppCompatImageView)findViewById(R.id.iv_templates)).setImageResource(isTemplate ? R.drawable.ic_template_enable : R.drawable.ic_template_disable);
    }

    /**
     * Visual attributes for one message bubble, computed from its flags. They are used both for
     * drawing a row and for refreshing it after a selection toggle.
     */
    private class MessageSetting{
        int textColor;
        int rowDrawable;
        int statusDrawable;
        int gravity;

        MessageSetting(Context context, PersonalMessage message){
            textColor = getTextColor(context, message);
            rowDrawable = getRowDrawable(message);
            statusDrawable = getStatusDrawable(message);
            gravity = message.incoming ? Gravity.START : Gravity.END;
        }

        private int getRowDrawable(PersonalMessage message){
            int drawable;
            // Marked messages use the *_select variant of the same side's bubble. Incoming
            // messages use the chat_my drawables and outgoing ones the chat_opponent drawables.
            if (message.del){
                drawable = message.incoming ? R.drawable.chat_my_select : R.drawable.chat_opponent_select;
            } else {
                drawable = message.incoming ? R.drawable.chat_my : R.drawable.chat_opponent;
            }
            return drawable;
        }

        private int getTextColor(Context context, PersonalMessage message){
            // Incoming text is black and outgoing text white, resolved to an actual colour value
            // through the context's resources.
            int color = message.incoming ? R.color.black : R.color.white;
            return context.getResources().getColor(color);
        }

        private int getStatusDrawable(PersonalMessage message){
            return (message.delivered) ? R.drawable.ic_message_send : R.drawable.ic_message_not_delivered;
        }

    }
}
