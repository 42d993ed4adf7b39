package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;

/**
 * A chat with one opponent: "0" the dispatcher, "@" system messages, "*" all drivers, otherwise a
 * driver's id. The news row of the chat list is a chain too (NEWS).
 */
public class MessageChain extends ArrayList<PersonalMessage> {
    private static final long serialVersionUID = 1L;

    public String opponent;
    public boolean hasNew = false;
    public int hasNewCount = 0;
    public boolean mute = false;
    private boolean news = false;

    public MessageChain(String opponent) {
        this.opponent = opponent;
    }

    /** The news row: the unread count and the last news */
    public static MessageChain NEWS(int unreadCount, News lastNews) {
        MessageChain chain = new MessageChain("");
        chain.news = true;
        chain.hasNewCount = unreadCount;
        chain.hasNew = unreadCount > 0;
        if (lastNews != null) {
            PersonalMessage message = new PersonalMessage();
            message.text = lastNews.text;
            message.timeStr = lastNews.timeStr;
            message.incoming = true;
            chain.add(message);
        }
        return chain;
    }

    public boolean isDisp() {
        return "0".equals(opponent);
    }

    public boolean isSystem() {
        return "@".equals(opponent);
    }

    public boolean isAll() {
        return "*".equals(opponent);
    }

    public boolean isNews() {
        return news;
    }

    public boolean isMute() {
        return mute;
    }

    /** A chat is itself, not its list of messages: chainList.remove(chat) must not take another empty chat */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String getOpponentName(Context context) {
        if (isNews()) return context.getString(R.string.s_chat_news);
        if (isDisp()) return context.getString(R.string.s_chat_dispatcher);
        if (isSystem()) return context.getString(R.string.s_chat_system);
        if (isAll()) return context.getString(R.string.s_chat_all_drivers);
        return context.getString(R.string.s_chat_driver, opponent);
    }

    public String getTitleRow(Context context) {
        return getOpponentName(context);
    }

    public String getLastText() {
        return isEmpty() ? "" : get(size() - 1).text;
    }

    public String getLastTimeStr() {
        return isEmpty() ? "" : get(size() - 1).timeStr;
    }

    long getLastTime() {
        return isEmpty() ? 0 : get(size() - 1).time;
    }

    /** Unread count for the badge, "" when there is none */
    public String getNewCountStr() {
        return hasNewCount > 0 ? String.valueOf(hasNewCount) : "";
    }

    public int getIconByOpponent() {
        if (isNews()) return R.drawable.ic_chat_news;
        if (isDisp()) return R.drawable.ic_chat_dispatcher;
        if (isSystem()) return R.drawable.ic_chat_system;
        if (isAll()) return R.drawable.ic_chat_all_drivers;
        return R.drawable.ic_chat_driver;
    }

    public void addSend(PersonalMessage message) {
        add(message);
    }

    public void addIncoming(PersonalMessage message) {
        add(message);
        hasNew = true;
        hasNewCount++;
    }

    /** Deletes the messages older than the given number of seconds; the unread among them are no longer counted */
    public void deleteMsgByTime(long seconds) {
        long border = System.currentTimeMillis() / 1000 - seconds;
        int incoming = 0;
        Iterator<PersonalMessage> it = iterator();
        while (it.hasNext()) {
            PersonalMessage message = it.next();
            if (message.time < border) it.remove();
            else if (message.incoming) incoming++;
        }
        hasNewCount = Math.min(hasNewCount, incoming);
    }

    /** Deletes every message (clear) or only those marked del */
    public void deleteMsg(boolean clear) {
        if (clear) {
            clear();
        } else {
            Iterator<PersonalMessage> it = iterator();
            while (it.hasNext()) {
                if (it.next().del) it.remove();
            }
        }
    }

    /** The oldest undelivered outgoing message, or null */
    PersonalMessage getFirstNotDelivered() {
        for (PersonalMessage message : this) {
            if (!message.incoming && !message.delivered) return message;
        }
        return null;
    }
}
