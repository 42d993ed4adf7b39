package ru.zenrenix.www.Storage.News;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.utils.Utils;

/**
 * A news item of the taxi service, and the news received so far. They are kept like the chats:
 * per login in "news_<login>.dat", loaded on first use.
 */
public class News implements Serializable {
    private static final long serialVersionUID = 1L;

    private final static String FILE_NEWS = "news_%s.dat";

    public String text = "";
    public String timeStr = "";
    private boolean unread = true;

    /** Login whose news are held in newsList */
    private static String login = "";
    private static ArrayList<News> newsList = new ArrayList<>();

    /** A news item from the server; time: ms since 1970 */
    public static void add(String text, long time) {
        News news = new News();
        Date date = new Date(time);
        news.text = text;
        news.timeStr = DateFormat.getDateFormat(Core.getApplication()).format(date) + " "
                + DateFormat.getTimeFormat(Core.getApplication()).format(date);
        getNewsList().add(news);
        save();
        DrvMessages.updateChain(); // an open chat list shows it in its News row
    }

    public static int getUnreadCount() {
        int count = 0;
        for (News news : getNewsList())
            if (news.unread) count++;
        return count;
    }

    /** The latest news, or null */
    public static News getLastNews() {
        return getNewsList().isEmpty() ? null : newsList.get(newsList.size() - 1);
    }

    /** The news received so far, oldest first (NewsListAct) */
    @SuppressWarnings("unchecked")
    public static ArrayList<News> getNewsList() {
        if (!login.equals(Preferences.getLogin())) {
            login = Preferences.getLogin();
            Object saved = Utils.loadFileBySerializable(String.format(Locale.ENGLISH, FILE_NEWS, login));
            newsList = saved != null ? (ArrayList<News>) saved : new ArrayList<News>();
        }
        return newsList;
    }

    /** The news list was seen (NewsListAct) */
    public static void setAllRead() {
        for (News news : getNewsList())
            news.unread = false;
        save();
    }

    private static void save() {
        Utils.saveFileBySerializable(String.format(Locale.ENGLISH, FILE_NEWS, login), newsList);
    }
}
