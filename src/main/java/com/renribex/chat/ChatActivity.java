package com.renribex.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renribex.chat.adapter.ChatItemListAdapter;
import com.renribex.chat.comm.AppLink;
import com.renribex.chat.comm.BTCommStack;
import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen showing one chat, the one given by the "USER" extra or the group chat without it, with a
 * text field to send to that chat.
 */
public class ChatActivity extends DrawerBaseActivity implements AppLink {
    private ChatItemListAdapter chatItemListAdapter;
    private ChatID chatId;
    private List<ChatItem> chat;

    @Override
    final void setLayoutIds() {
        mLayoutID = R.layout.activity_chat;
        mTitleID = R.string.title_activity_chat;
        mMenuID = R.menu.chat;
    }

    @Override
    public void setCommStack(BTCommStack commStack) {
        super.setCommStack(commStack);
        if (getCommStack() != null) {
            ChatProtocol cp = (ChatProtocol) getCommStack().getProtocol();
            // The data model's list grows on the link threads, loaded from the chat file the first
            // time; the adapter keeps a copy of its own, refilled from it on the UI thread.
            chat = cp.getDataModel().getChat(chatId, true, true);
            chatItemListAdapter = new ChatItemListAdapter(this, R.layout.chat_row_sent, R.layout.chat_row_received,
                    new ArrayList<ChatItem>(chat));
            ((ListView) findViewById(R.id.chatListView)).setAdapter(chatItemListAdapter);
            // a stack taken in onCreate, or while stopped, leaves the mark to onResume
            if (isInForeground())
                Persistency.setMessagesSeen(chatId, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Persistency.setMessagesSeen(chatId, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = (ChatID) getIntent().getSerializableExtra("USER");
        if (chatId == null)
            chatId = com.av.comm.proto.v1.ChatID.newInstance("*", "*");

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EditText textField = (EditText) findViewById(R.id.chatText);
                String text = textField.getText().toString();
                if (getCommStack() != null && !text.isEmpty()) {
                    getCommStack().getProtocol().send(new TextItem(chatId, text, true), true);
                    textField.setText("");
                }
            }
        });
        ((Application) getApplication()).onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((Application) getApplication()).onActivityDestroyed(this);
    }

    @Override
    public void onEvent(Event event, Object arg) {
        switch (event) {
            case ServiceAvailable:
                setCommStack((BTCommStack) arg);
                break;
            case ServiceUnavailable:
                setCommStack(null);
                break;
            case DataReceived:
            case DataSent:
                if (chatItemListAdapter != null) {
                    chatItemListAdapter.clear();
                    chatItemListAdapter.addAll(chat);
                    if (isInForeground())
                        Persistency.setMessagesSeen(chatId, true);
                }
                break;
        }
    }
}
