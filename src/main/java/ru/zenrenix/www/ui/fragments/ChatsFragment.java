/*
 * Lists the driver's message chains: a news row built from the unread count and the last news
 * item, the chains keyed "@" and "0", then every chain DrvMessages holds, all rebuilt by update().
 * While resumed, the fragment is DrvMessages' chain update listener, so changes redraw the list;
 * onPause removes it. Tapping a row opens the news list or the personal messages for that chain.
 * The add button opens either a new-message screen or a personal chat, depending on
 * ServerSettings.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewMessageAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Utils;

public class ChatsFragment extends CommonFragment implements UpdateListener {

    /**
     * Created in onViewCreated. update() only swaps its list and notifies it, so update must not
     * run before the view exists. That holds here because the update listener is set only in
     * onResume.
     */
    private ChatsAdapter chatsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        ListView lvChats = view.findViewById(R.id.lv_chats);

        // The adapter starts with the stored chains only; the news, "@" and "0" rows appear once
        // onResume calls update().
        chatsAdapter = new ChatsAdapter(getActivity(), DrvMessages.getMessageChains());
        lvChats.setAdapter(chatsAdapter);

        view.findViewById(R.id.simpleButtonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ServerSettings.isDriverMessages()){
                    NewMessageAct.show(getActivity());
                } else {
                    // When driver messages are allowed, this opens a new message. Otherwise it
                    // opens the personal chat with opponent "*" if messages to all drivers are
                    // allowed, else with "0".
                    DrvMessages.showPersonalMessages(getActivity(),
                            ServerSettings.isAllDriversMessages() ?
                                    "*":
                                    "0");
                }
            }
        });

        // The cast below assumes the hosting activity is a MainActivity.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.btn_messages);

            ((MainActivity) super.getActivity()).updateMenuButtons();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and clearing in onPause limits DrvMessages callbacks to the time the
        // list is on screen; the immediate update adds the fixed rows.
        DrvMessages.setUpdateChainListener(this);

        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        DrvMessages.setUpdateChainListener(null);
    }

    @Override
    public void update() {

        // The capacity covers the three fixed rows plus the stored chains. getMessageChainOrCreate
        // makes the "@" and "0" rows appear even when they hold no messages, so the list starts
        // news, "@", "0".
        ArrayList<MessageChain>  chains = new ArrayList<>(3 + DrvMessages.getMessageChains().size());
        chains.add(MessageChain.NEWS(News.getUnreadCount(), News.getLastNews()));
        chains.add(DrvMessages.getMessageChainOrCreate("@"));
        chains.add(DrvMessages.getMessageChainOrCreate("0"));
        chains.addAll(DrvMessages.getMessageChains());
        // A fresh list replaces the adapter's reference, then notifyDataSetChanged redraws the
        // rows.
        chatsAdapter.chains = chains;
        chatsAdapter.notifyDataSetChanged();

        // The button is visible when either setting is on, the same two cases its click handler
        // serves.
        setViewVisibility(R.id.simpleButtonAdd, ServerSettings.isDriverMessages() ||
                ServerSettings.isAllDriversMessages());
    }


    private void configureChain(View rowView, MessageChain  chain) {

        setChatRow(rowView,
                    chain.getTitleRow(getContext()),
                    chain.getLastText(),
                    chain.getLastTimeStr(),
                    chain.getNewCountStr(),
                    chain.getIconByOpponent());


    }

    private class ChatsAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<MessageChain> chains;

        ChatsAdapter(Activity activity, ArrayList<MessageChain> chains) {
            this.activity = activity;
            this.chains = chains;
        }

        public Object getItem(int pos) {
            return chains.get(pos);
        }

        public int getCount() {
            // A null list counts as empty.
            return chains != null ? chains.size() : 0;
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Rows are recycled, so the click listener is set again on each bind to point at the
         * current chain. The checks run disp, then system, then news: disp opens opponent "0",
         * system opens "@", and any other chain opens its own opponent.
         */
        public View getView(int pos, View convView, ViewGroup parent) {
            if (convView == null)
                convView = activity.getLayoutInflater().inflate(R.layout.row_chat, null);

            final MessageChain chain = (MessageChain) getItem(pos);

            if (chain != null) {
                configureChain(convView, chain);
                convView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(chain.isDisp()){
                            DrvMessages.showPersonalMessages(activity, "0");
                        } else if(chain.isSystem()){
                            DrvMessages.showPersonalMessages(activity, "@");
                        } else if(chain.isNews()){
                            NewsListAct.show(activity);
                        } else {
                            DrvMessages.showPersonalMessages(activity, chain.opponent);
                        }
                    }
                });
            }
            return convView;
        }
    }


    private void setChatRow(View rowView, String title, String text, String time, String counter, int imageId){
        ((TextView) rowView.findViewById(R.id.tv_text)).setText(title);
        ((TextView) rowView.findViewById(R.id.tv_info)).setText(text);
        ((TextView) rowView.findViewById(R.id.tv_time)).setText(time);
        ((TextView) rowView.findViewById(R.id.badge_text)).setText(Utils.getBigCounterStr(counter));
        // An empty counter hides the badge; counter must not be null, since isEmpty is called on
        // it. A null or empty last text hides the whole last-message block.
        rowView.findViewById(R.id.badge_text).setVisibility(counter.isEmpty()?View.GONE:View.VISIBLE);
        if(text == null || text.isEmpty() ) {
            rowView.findViewById(R.id.layout_last_message).setVisibility(View.GONE);
        } else {
            rowView.findViewById(R.id.layout_last_message).setVisibility(View.VISIBLE);
        }
        ((ImageView)rowView.findViewById(R.id.imageView)).setImageResource(imageId);
    }


}
