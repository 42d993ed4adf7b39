package ru.zenrenix.www.Storage.DriverMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every chat of the driver
 */
public class MessageChains extends ArrayList<MessageChain> {
    private static final long serialVersionUID = 1L;

    /** Sorts in place, the chat with the latest message first */
    public MessageChains sort() {
        Collections.sort(this, new Comparator<MessageChain>() {
            @Override
            public int compare(MessageChain c1, MessageChain c2) {
                return Long.compare(c2.getLastTime(), c1.getLastTime());
            }
        });
        return this;
    }

    public MessageChain getByOpponentOrCreate(String opponent) {
        for (MessageChain chain : this) {
            if (chain.opponent.equals(opponent)) return chain;
        }
        MessageChain chain = new MessageChain(opponent);
        add(chain);
        return chain;
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (MessageChain chain : this) {
            count += chain.hasNewCount;
        }
        return count;
    }

    /**
     * The server confirms delivery of the messages in the order they were sent, so the oldest
     * undelivered outgoing message of all chats is marked. Returns whether one was found.
     */
    public boolean messageDelivered() {
        PersonalMessage oldest = null;
        for (MessageChain chain : this) {
            PersonalMessage message = chain.getFirstNotDelivered();
            if (message != null && (oldest == null || message.time < oldest.time)) oldest = message;
        }
        if (oldest == null) return false;
        oldest.delivered = true;
        return true;
    }
}
