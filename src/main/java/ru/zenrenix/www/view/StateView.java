package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;

/**
 * Strip above the main screen that says when there is no connection to the dispatch server, and
 * is hidden otherwise. It follows the connection only between subscribe() and unSubscribe().
 */
public class StateView extends AppCompatTextView {
    private Disposable networkStateObserver;

    public StateView(Context context) {
        super(context);
        init();
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText(R.string.no_connecting);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setVisibility(GONE);
    }

    /**
     * Starts from the session state (without a successful login the app is not connected) and
     * then follows the connection events.
     */
    public void subscribe() {
        unSubscribe();
        showConnected(Core.getSuccessAuth());
        networkStateObserver = Network.getInstance().networkStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean connected) {
                        showConnected(connected);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    public void unSubscribe() {
        if (networkStateObserver != null) {
            networkStateObserver.dispose();
            networkStateObserver = null;
        }
    }

    private void showConnected(boolean connected) {
        setVisibility(connected ? GONE : VISIBLE);
    }
}
