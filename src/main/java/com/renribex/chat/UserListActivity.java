/*
 * Shows the chat users held by the protocol's data model and opens a chat with the one the user
 * taps. The comm stack arrives through onEvent: ServiceAvailable passes it to setCommStack, which
 * builds the list adapter and click handler, and ServiceUnavailable clears it. Connection events
 * update the scan menu item from whether any connection is open. DataReceived and UserListChanged
 * refill the adapter from the data model's list. The scan menu action sends a Ping from the
 * wildcard id made in onCreate.
 */
package com.renribex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renribex.chat.adapter.UserListAdapter;
import com.renribex.chat.comm.AppLink;
import com.renribex.chat.comm.BTCommStack;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.Ping;

import java.util.ArrayList;

public class UserListActivity extends DrawerBaseActivity implements AppLink {
    private UserListAdapter userListAdapter;
    private MenuItem userScanItem;
    private ChatID localChatId;
    private ArrayList<ChatDataModel.UserEntry> users;

    @Override
    final void setLayoutIds() {
        // Supplies the layout, title and menu resources through fields inherited from
        // DrawerBaseActivity.
        mLayoutID=R.layout.activity_users;
        mTitleID=R.string.title_activity_users;
        mMenuID=R.menu.users;
    }

    @Override
    public void setCommStack(BTCommStack commStack) {
        super.setCommStack(commStack);
        // With a null stack, no adapter or click handler is built here.
        if (getCommStack() != null) {
            ChatProtocol cp = (ChatProtocol)getCommStack().getProtocol();

            // The event handler refills the adapter from this same reference, so it has to be kept
            // in this field.
            users = cp.getDataModel().getUsers();

            ListView lv = (ListView)findViewById(R.id.userListView);
            // The link threads change the data model's user list; the adapter keeps a copy of its
            // own, refilled from it on the UI thread.
            userListAdapter = new UserListAdapter<>(this, R.layout.user_list_row, new ArrayList<>(users));
            lv.setAdapter(userListAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Object oentry = userListAdapter.getItem(position);
                    if (oentry != null && oentry instanceof ChatDataModel.UserEntry) {
                        ChatDataModel.UserEntry entry = (ChatDataModel.UserEntry)oentry;
                        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
                        // NEW_TASK with CLEAR_TASK clears any existing task the chat activity
                        // would join before it starts.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("USER", entry.getID());
                        startActivity(i);
                    }
                }

            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both parts are the wildcard "*"; this id is the sender of the scan Ping.
        localChatId = com.av.comm.proto.v1.ChatID.newInstance("*", "*");
        ((Application) getApplication()).onActivityCreated(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        userScanItem = menu.findItem(R.id.action_userscan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_userscan:
                if (getCommStack() != null) {
                    // Without a stack nothing is sent, but the selection is still reported as
                    // handled.
                    getCommStack().getProtocol().send(new Ping(localChatId, "", true), true);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEvent(Event event, Object arg) {
        switch (event) {
            case ServiceAvailable:
                // There is no break: after the stack is installed, control falls through and
                // refreshes the menu item as the connection cases do.
                setCommStack((BTCommStack)arg);
            case ConnectionOpened:
            case ConnectionClosed:
                // Passes true when at least one connection is open.
                if (getCommStack() != null)
                    updateUserMenuItem(!getCommStack().getNetworkAdapter().getConnections().isEmpty());
                break;
            case ServiceUnavailable:
                setCommStack(null);
                break;
            case DataReceived:
            case UserListChanged:
                // Clear then addAll replaces the adapter's own copy with the current contents of
                // the data model's list.
                userListAdapter.clear();
                userListAdapter.addAll(users);
        }
    }
}
