/*
 * Robolectric tests for the chat screen, the chat-row adapter, the chat list, the settings screen
 * with its recycled rows, a standalone string Preference, and the licence refusal dialog. Before
 * each test the Application is fetched and the main looper idled, so the comm stack exists when
 * protocol() reaches its ChatProtocol. Sent items reach the data model on a send thread, and the
 * list rows follow only after work posted to the main looper. settle() therefore sleeps and idles
 * in turns instead of asserting at once. The recycling tests rebind a row to a different position
 * and check that the row's earlier listeners no longer act.
 */
package com.renribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.FileItem;
import com.av.comm.proto.v1.TextItem;
import com.renribex.chat.adapter.ChatItemListAdapter;
import com.renribex.chat.util.Preference;
import com.renribex.chat.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The screens that the app's start adds, opened as their callers open them, behind the licence
 * check that every drawer screen runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void start() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Startup work posted by the Application runs before any test builds a screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatProtocol protocol() {
        return (ChatProtocol) app.getCommStack().getProtocol();
    }

    /** Runs the main looper until the screen shows the rows, which the send thread posts after the model has them. */
    private void settle(ListView list, int rows) throws InterruptedException {
        // The loop tries at most 250 times, 20 ms apart, which is about 5 seconds. It returns
        // without failing when time runs out, so the caller's own assertions report the shortfall.
        for (int i = 0; i < 250 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chatScreenSendsTypedTextToItsChat() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView items = activity.findViewById(R.id.chatListView);
        EditText text = activity.findViewById(R.id.chatText);

        // The first click sends while the field is still empty. The later check that the group
        // chat holds exactly one item shows that the empty send added nothing.
        activity.findViewById(R.id.btnSend).performClick();
        text.setText("hello all");
        activity.findViewById(R.id.btnSend).performClick();
        // The group chat is the ChatID whose two names are both "*".
        List<ChatItem> group = protocol().getDataModel().getChat(com.av.comm.proto.v1.ChatID.newInstance("*", "*"));
        settle(items, 1);

        assertEquals(1, group.size());
        assertEquals("hello all", group.get(0).getData());
        assertEquals(1, items.getAdapter().getCount());
        // After a successful send the input field is cleared.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aRecycledImageRowNoLongerOpensTheImage() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        com.av.comm.proto.v1.ChatID group = com.av.comm.proto.v1.ChatID.newInstance("*", "*");
        File image = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 2x2 PNG is written, so the row has an actual image file behind it.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileItem photo = new FileItem(group, image.getPath(), true);
        photo.setComplete(true);
        ListView list = activity.findViewById(R.id.chatListView);
        // The adapter is built directly over two items, the photo at position 0 and a text at
        // position 1, separate from the activity's own list.
        ChatItemListAdapter adapter = new ChatItemListAdapter(activity, R.layout.chat_row_sent,
                R.layout.chat_row_received, Arrays.asList(photo, new TextItem(group, "hi", true)));
        // Clearing first ensures that the intent read below comes from this row's click.
        shadowOf(activity).clearNextStartedActivities();
        View row = adapter.getView(0, null, list);
        row.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Passing the image row as convertView rebinds it to the text item. Its click must then
        // start nothing, so the image listener must not survive the rebinding.
        adapter.getView(1, row, list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chatListShowsStoredChatsHighlightsUnseenAndOpensOne() throws Exception {
        Robolectric.buildActivity(UserListActivity.class).setup();
        ChatID alice = com.av.comm.proto.v1.ChatID.newInstance("alice\u001F00:11:22:33:44:55", "me\u001F66:77:88:99:AA:BB");
        Persistency.saveChatItem(new TextItem(alice, "hi", false), Persistency.getChatFileExt());

        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ListView chats = activity.findViewById(R.id.chatListView);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("alice", ((android.widget.TextView) row.findViewById(R.id.text1)).getText().toString());
        // The active gauge drawable marks a chat that has unseen messages.
        assertEquals(R.drawable.user_gauge_active, shadowOf(row.getBackground()).getCreatedFromResId());

        // Clicking the row opens the chat screen with the chat's ID under the "USER" extra.
        chats.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(alice, next.getSerializableExtra("USER"));

        // the chat screen loads the stored chat and clears its unseen flag
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        assertEquals(1, ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getCount());
        assertFalse(Persistency.hasUnseenMessages(alice));
    }

    @Test
    public void settingsSwitchesWriteTheirKeysAndTheRingtoneIsStored() {
        CustomPreferenceActivity activity = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        android.widget.ExpandableListView list = activity.findViewById(R.id.elvPreferences);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three groups are expected; the children used below are group 0 child 0 (auto-enable
        // Bluetooth), group 2 child 1 (vibrate) and group 2 child 2 (ringtone).
        assertEquals(3, adapter.getGroupCount());

        View autoEnable = adapter.getChildView(0, 0, false, null, list);
        Switch sw = autoEnable.findViewById(R.id.switch1);
        // Auto-enable Bluetooth shows as on by default.
        assertTrue(sw.isChecked());
        // a recycled row shows the vibrate setting (off) without writing it to its old key
        adapter.getChildView(2, 1, false, autoEnable, list);
        assertFalse(sw.isChecked());
        assertTrue(Settings.get(activity, Settings.AUTO_ENABLE_BLUETOOTH, true));
        // The rebound switch now writes only the vibrate key; auto-enable, read just above, kept
        // its value through the rebinding.
        sw.setChecked(true);
        assertTrue(Settings.get(activity, Settings.VIBRATE_ON_NOTIFICATION, false));

        sw = adapter.getChildView(0, 0, false, null, list).findViewById(R.id.switch1);
        sw.setChecked(false);
        // A freshly bound row still writes its own key; the default of true shows that false was
        // written.
        assertFalse(Settings.get(activity, Settings.AUTO_ENABLE_BLUETOOTH, true));

        // Clicking the ringtone row starts the ringtone picker for a result.
        adapter.getChildView(2, 2, true, null, list).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked URI comes back as the picker's result and is stored as its string form.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Settings.get(activity, Settings.NOTIFICATION_SOUND, ""));
    }

    @Test
    public void aRecycledSwitchRowDropsTheClickOfItsEarlierRow() {
        CustomPreferenceActivity activity = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        android.widget.ExpandableListView list = activity.findViewById(R.id.elvPreferences);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View ringtone = adapter.getChildView(2, 2, true, null, list);
        // The ringtone row, recycled as the auto-enable switch row, must no longer start the
        // picker when clicked.
        adapter.getChildView(0, 0, false, ringtone, list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aStringPreferenceStoresItsNewValue() {
        CustomPreferenceActivity activity = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        Preference tone = new Preference("tone", 0, "");
        // Binding ties the preference to the NOTIFICATION_SOUND key, so a later UI event with a
        // string value is written under that key.
        tone.bindToPref(activity, Settings.NOTIFICATION_SOUND);
        tone.onUIEvent(activity, "content://media/internal/audio/media/7");
        assertEquals("content://media/internal/audio/media/7", Settings.get(activity, Settings.NOTIFICATION_SOUND, ""));
    }

    @Test
    public void licenceRefusalStandsInFrontAndItsOkShutsDown() {
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // the radio comes on, and the stack starts its server
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the new state is put in the broadcast, without a previous state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The refusal dialog cannot be cancelled, so only its button dismisses it, and the stack's
        // server is already running behind it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(app.getCommStack().getServer().isActive());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click's work is posted, so the looper runs before the activity is checked for
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // the stack's shutdown turns the radio off
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
