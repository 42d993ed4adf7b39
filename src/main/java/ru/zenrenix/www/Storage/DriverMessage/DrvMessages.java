/*
 * Holds personal message chains for the current login in static state and persists them per login
 * in a file named after the login. createOrLoad switches data when the login in Preferences
 * changes: it first saves the previous user's chains, then loads the new user's, moving a legacy
 * single file over once. Sent and received messages are appended to chains, schedule a debounced
 * save, and refresh any registered screens; if no screen is registered, received messages are
 * queued as NewMessage entries and the incoming-message screen is shown. Deletions save at once
 * and report the unread count through Core.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;
import ru.zenrenix.www.utils.Utils;

/** Водительские сообщения */
public class DrvMessages implements IBroadcast
{
    /**
     * One queued incoming message shown by the incoming-message screen; sender is the chain
     * opponent id that removeUnreadedMessages matches on.
     */
    public static class NewMessage
    {
        public String sender;
        public String senderName;
        public String text;

        NewMessage(String sender, String senderName, String text) {
            this.sender = sender;
            this.senderName = senderName;
            this.text = text;
        }
    }

    /**
     * Legacy file shared by all logins; loadOldMessage migrates it and then deletes it.
     */
    private final static String FILE_OLD_MESSAGE = "message_chains.dat";
    /**
     * Per-login file name, with the login in place of %s.
     */
    private final static String FILE_PERSONAL_MESSAGE = "message_chains_%s.dat";

    /**
     * Login whose chains are in chainList; empty at start, so the first createOrLoad saves nothing
     * before loading.
     */
    private static String login = "";
    /**
     * Starts as an empty collection; getUnreadMessageCount and messageDelivered work on whatever
     * is loaded without calling createOrLoad.
     */
    private static MessageChains chainList = new MessageChains();
    private static ArrayList<NewMessage> newMessages = new ArrayList<>();

    private static UpdateListener updateChainListener = null;
    private static UpdateListener updatePersonalListener = null;
    private static UpdateListener updateIncomingListener = null;

    /**
     * Debounce counter: each delaySave posts a message tagged with the next number, and only the
     * latest one saves. E.g. calls at 0 s and 2 s post what 1 and 2; at 5 s message 1 is ignored,
     * and at 7 s message 2 saves.
     */
    private static int lastDelaySaveWhat = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class.
     */
    private static Handler delaySaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (lastDelaySaveWhat == msg.what) {
                // Saves under the login whose chains are held, which may no longer be the one in
                // Preferences.
                saveMessages(login);
            }
        }
    };

    /* Обновление чата */
    private static void updatePersonalMessages() {
        if (updatePersonalListener != null)
            updatePersonalListener.update();
    }

    /* Обновление списка */
    public static void updateChain() {
        if (updateChainListener != null)
            updateChainListener.update();
    }

    /* Обновление списка входящих сообщений */
    private static void updateIncomingMessageAct()
    {
        if (updateIncomingListener != null)
            updateIncomingListener.update();
    }

    /**
     * Registering the chain list screen also prunes old messages according to the setting.
     */
    public static void setUpdateChainListener(UpdateListener updateListener) {
        updateChainListener = updateListener;

        if (updateChainListener != null) {
            autoDeleteMsgsBySettings();
        }
    }
    public static void setUpdatePersonalListener(UpdateListener updateListener) {
        updatePersonalListener = updateListener;
    }
    public static void setUpdateIncomingListener(UpdateListener updateListener) {
        updateIncomingListener = updateListener;

        // Removing the incoming screen's listener discards the queued new messages.
        if (updateIncomingListener == null) {
            newMessages.clear();
        }
    }

    /** Возвращает копию чатов */
    public static ArrayList<MessageChain> getMessageChains()
    {
        // Makes sure the current login's chains are loaded, then returns a new collection without
        // dispatcher and system chains, in the order MessageChains.sort gives.
        createOrLoad();

        MessageChains result = new MessageChains();
        for(MessageChain chain : chainList)
            if (!chain.isDisp() && !chain.isSystem())
                result.add(chain);
        return result.sort();
    }

    /**
     * Loads the current login's chains and creates a chain for this opponent if none exists.
     */
    public static MessageChain getMessageChainOrCreate(String opponent)
    {
        createOrLoad();
        return chainList.getByOpponentOrCreate(opponent);
    }

    /** Получение списка новых непрочитанных сообщений */
    public static ArrayList<NewMessage> getNewMessages()
    {
        return newMessages;
    }

    /* Получение количества непрочитанных сообщений */
    public static int getUnreadMessageCount() {
        return chainList.getUnreadMessageCount();
    }

    private static void createOrLoad() {
        // The old login's chains are saved before loadMessages replaces chainList, and login is
        // updated only afterwards; reversing these steps would write one user's chains into
        // another's file.
        if (chainList == null || !login.equals(Preferences.getLogin())) {
            if (!login.equals(Preferences.getLogin()) && !login.isEmpty()) {
                saveMessages(login);
            }

            loadMessages(Preferences.getLogin());

            login = Preferences.getLogin();
        }
    }

    /** Настройка - удаление старых сообщений */
    private static void autoDeleteMsgsBySettings() {
        if (Preferences.isUseAutoDeleteMessageTime()) {
            // Multiplies the setting by 3600, e.g. 24 gives 86400, and passes that as the age
            // limit to each chain.
            long timeMsg = Preferences.getAutoDeleteMessageTime() * 60L * 60L;
            for (int i = 0; i < chainList.size(); i++) {
                MessageChain chain = chainList.get(i);
                chain.deleteMsgByTime(timeMsg);

                // The i-- keeps the next chain from being skipped after removal.
                if (chain.size() == 0) {
                    chainList.remove(chain);
                    i--;
                }
            }

            Core.sendUnreadMessageSize();
        }
    }

    /**
     * Clears every chain and saves at once under the held login.
     */
    public static void deleteAllMessageChain() {
        chainList.clear();
        saveMessages(login);

        Core.sendUnreadMessageSize();
    }

    /**
     * The clear flag goes to the chain; a chain left empty is dropped before the immediate save.
     */
    public static void deleteMessageInChain(MessageChain messageChain, boolean clear) {
        messageChain.deleteMsg(clear);

        if (messageChain.size() == 0) {
            chainList.remove(messageChain);
        }

        saveMessages(login);
        updatePersonalMessages();
        Core.sendUnreadMessageSize();
    }

    /* Отправка сообщения */
    public static void send(Context context, String ID, String text) {
        // The message is recorded locally and a save is scheduled before it goes to the network.
        PersonalMessage personalMessage = new PersonalMessage();
        personalMessage.setSend(context, text);

        MessageChain messageChain = getMessageChainOrCreate(ID);
        messageChain.addSend(personalMessage);

        delaySave();
        updatePersonalMessages();

        Network.getInstance().sendMessage(ID, text);
    }

    /* Открытие чата с собеседником */
    public static void showPersonalMessages(Activity activity, String login) {
        PersonalMessagesAct.show(activity, login);
    }

    /* Добавляем полученное сообщение в чат */
    public static void addIncomingMessage(Context context, String ID, String text) {
        // The message is added to this sender's chain, creating the chain if needed.
        PersonalMessage personalMessage = new PersonalMessage();
        personalMessage.setIncoming(context, text);

        MessageChain messageChain = getMessageChainOrCreate(ID);
        messageChain.addIncoming(personalMessage);

        delaySave();

        // If any message screen is open it is refreshed; otherwise a non-muted chain queues a
        // popup. The sound plays for any non-muted chain either way.
        if (updatePersonalListener != null || updateChainListener != null) {
            updateChain();
            updatePersonalMessages();
        } else {
            if (!messageChain.isMute()) {
                showNewMessage(ID, messageChain.getOpponentName(context), text);
            }
        }

        if (!messageChain.isMute()) {
            SoundWrapper.getInstance().playEvent(SoundEvents.Message);
        }

        Core.sendUnreadMessageSize();
    }

    /** Сообщение доставлено */
    public static void messageDelivered() {
        // The chat refreshes only when a message's state changed; the save and list refresh always
        // run.
        if (chainList.messageDelivered())
            updatePersonalMessages();
        delaySave();
        updateChain();

        Core.sendUnreadMessageSize();
    }

    public static void removeUnreadedMessages(MessageChain chain)
    {
        // Removes only the first queued message from this opponent; the break also stops iteration
        // right after the list is modified.
        for (NewMessage m : newMessages) {
            if (m.sender.equals(chain.opponent)) {
                newMessages.remove(m);
                break;
            }
        }

        chain.hasNew = false;
        // The file is written only if the unread count was non-zero.
        if (chain.hasNewCount > 0) {
            chain.hasNewCount = 0;
            saveMessages(login);
        }

        Core.sendUnreadMessageSize();
    }

    /* Сохранение сообщений */
    private static void saveMessages(String savedName) {
        try {
            // A blank login or "0" is never saved; old messages are pruned first so they are not
            // written, and any exception is only logged.
            if (savedName.trim().isEmpty() || savedName.equals("0"))
                return;

            autoDeleteMsgsBySettings();

            Utils.saveFileBySerializable(String.format(Locale.ENGLISH, FILE_PERSONAL_MESSAGE, savedName), chainList);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /* Загрузка сообщений */
    private static void loadMessages(String savedName) {
        try {
            // The legacy file wins: if it loads, it becomes chainList and is saved under this
            // login. A null result from either load falls back to an empty collection below.
            if (!savedName.trim().isEmpty() && !savedName.equals("0")) {
                if (loadOldMessage()) {
                    saveMessages(savedName);
                } else {
                    chainList = (MessageChains) Utils.loadFileBySerializable(String.format(Locale.ENGLISH, FILE_PERSONAL_MESSAGE, savedName));
                }

                autoDeleteMsgsBySettings();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        if (chainList == null)
            chainList = new MessageChains();
    }

    /**
     * Загрузка старых сообщений
     */
    private static boolean loadOldMessage() {
        // Assigns chainList directly; when this returns false, loadMessages overwrites it with the
        // per-login file.
        chainList = (MessageChains) Utils.loadFileBySerializable(FILE_OLD_MESSAGE);

        if (chainList != null) {
            Core.getApplication().deleteFile(FILE_OLD_MESSAGE);
            return true;
        }

        return false;
    }

    /** Отложенное сохранение сообщений */
    public static void delaySave() {
        // Pre-increment makes the posted what equal to the new latest value that the handler
        // compares with.
        delaySaveHandler.sendEmptyMessageDelayed(++lastDelaySaveWhat, 5000);
    }

    /** Показ нового входящего сообщения */
    private static void showNewMessage(String msgID, String senderName, String text) {
        // The entry is queued before the screen is refreshed or opened, so that screen finds it.
        newMessages.add(new NewMessage(msgID, senderName, text));

        if (updateIncomingListener != null)
            updateIncomingMessageAct();
        else {
            // With no incoming screen open, it is launched from the main activity if one exists.
            if (Core.getMainActivity() != null)
                IncomingMessageAct.show(Core.getMainActivity());
        }

        // A toast and a notification are also shown while the app is in the background.
        if (Core.getApplication().isApplicationBroughtToBackground()) {
            // A toast and a push notification are shown only while the app is in the background.
            Core.showToastNewMessage(senderName + ": " + text);
            TMNotification.showPush(Core.getApplication(), senderName, text, null);
        }
    }
}
