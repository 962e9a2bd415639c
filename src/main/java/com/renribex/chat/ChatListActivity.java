/*
 * Lists the stored chat files in a list view and opens the chat of a tapped entry. The names list
 * is shared by refresh and the click handler: refresh clears and refills it from Persistency and
 * then notifies the adapter, and the handler looks a name up by its row position. The list is
 * filled when the screen is created and again on every DataReceived event. ServiceAvailable and
 * ServiceUnavailable only hand over or drop the comm stack.
 */
package com.renribex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renribex.chat.adapter.ChatListAdapter;
import com.renribex.chat.comm.AppLink;
import com.renribex.chat.comm.BTCommStack;
import com.av.base.log.Log;
import com.av.comm.proto.AbstractChatItem;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen listing the stored chats by their chat-file names; tapping one opens its chat.
 */
public class ChatListActivity extends DrawerBaseActivity implements AppLink {
    private ChatListAdapter<String> chatListAdapter;
    /**
     * Given to the adapter at creation, so refresh changes it in place and never replaces it.
     */
    private final ArrayList<String> chatNames = new ArrayList<>();

    @Override
    final void setLayoutIds() {
        mLayoutID = R.layout.activity_chats;
        mTitleID = R.string.title_activity_chats;
        mMenuID = R.menu.chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv = (ListView) findViewById(R.id.chatListView);
        // The adapter must exist before refresh runs below, because refresh calls
        // notifyDataSetChanged on it and would fail on a null adapter.
        chatListAdapter = new ChatListAdapter<>(this, R.layout.user_list_row, chatNames);
        lv.setAdapter(chatListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the chat's ID is written with each item of its chat file
                File file = new File(Persistency.getChatDir(), chatNames.get(position));
                // Try-with-resources closes the reader whether or not loading the item succeeds.
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    // Only the first item is read, since its chat ID is all that is needed; when
                    // no item comes back, nothing is opened.
                    ChatItem item = AbstractChatItem.loadFromReader(file, reader);
                    if (item != null) {
                        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
                        // The chat screen starts as a fresh task, and the activities of the
                        // current task, this list included, are cleared.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("USER", item.getChatID());
                        startActivity(i);
                    }
                } catch (IOException e) {
                    // A failed read is only logged, so the tap has no visible effect.
                    Log.e(mLogTag, "unable to read chat file " + file + ", reason: " + e.getMessage());
                }
            }
        });
        refresh();
        ((Application) getApplication()).onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((Application) getApplication()).onActivityDestroyed(this);
    }

    private void refresh() {
        chatNames.clear();
        // When chats are not persistent, the list stays empty.
        if (Persistency.isChatPersistent())
            chatNames.addAll(Arrays.asList(Persistency.loadChatNames()));
        // Runs after both the clear and the refill, so the view sees the final list in one update.
        chatListAdapter.notifyDataSetChanged();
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
            // Only received data refreshes the list; DataSent and any other event are ignored
            // here.
            case DataReceived:
                refresh();
                break;
        }
    }
}
