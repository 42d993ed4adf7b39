/*
 * Lists News.getNewsList through the CommonListAct hooks in reverse order, and marks all news read
 * on every update call before the list is redrawn.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;

/**
 * The news received so far, the latest first. Opening the list marks them read.
 */
public class NewsListAct extends CommonListAct {

    public static boolean show(Activity activity) {
        return show(activity, NewsListAct.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(getString(R.string.s_chat_news));
    }

    @Override
    public void update() {
        // Marked read before super.update, so the redrawn list and the read state agree on every
        // update, not only on the first one.
        News.setAllRead();
        super.update();
    }

    private ArrayList<News> getNews() {
        return News.getNewsList();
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
        // The position is mirrored so the newest item, last in the stored list, is row 0: with 5
        // news, row 0 reads index 4 and row 4 reads index 0.
        return getNews().get(getNews().size() - 1 - position);
    }

    @Override
    protected int getListCount() {
        return getNews().size();
    }

    @Override
    protected void configureView(int position, View rowView) {
        // Goes through getListItem so the text matches the reversed order.
        News news = (News) getListItem(position);
        ((TextView) rowView.findViewById(R.id.text)).setText(news.timeStr + "\n" + news.text);
    }

    @Override
    protected void onClickItem(int position, View rowView) {
    }
}
