package ru.zenrenix.www.Storage.News;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A news item of the taxi service, and the news received so far
 */
public class News implements Serializable {
    private static final long serialVersionUID = 1L;

    public String text = "";
    public String timeStr = "";

    private static final ArrayList<News> newsList = new ArrayList<>();
    private static int unreadCount = 0;

    public static int getUnreadCount() {
        return unreadCount;
    }

    /** The latest news, or null */
    public static News getLastNews() {
        return newsList.isEmpty() ? null : newsList.get(newsList.size() - 1);
    }

    /** The news received so far, oldest first (NewsListAct) */
    public static ArrayList<News> getNewsList() {
        return newsList;
    }

    /** The news list was seen (NewsListAct) */
    public static void setAllRead() {
        unreadCount = 0;
    }
}
