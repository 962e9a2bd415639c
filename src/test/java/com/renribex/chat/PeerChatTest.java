package com.renribex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.proto.v1.Ack;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.FileItem;
import com.av.comm.proto.v1.TextItem;
import com.av.comm.tcp.TcpNetworkAdapter;
import com.av.comm.types.MappedData;
import com.av.comm.types.MappedData1;
import com.renribex.chat.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * A remote peer talks to the app over an RFCOMM link of Robolectric's radio. The peer frames what
 * it sends with its own ChatProtocol, and what the app sends it is read back as MappedData1 frames.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerChatTest {
    private static final String PEER_ADDRESS = "00:11:22:33:44:55";
    private static final int HEADER = new MappedData1(0).getSize();
    /** The peer's protocol; its adapter only gives it the peer's name and address, and opens nothing. */
    private static final ChatProtocol peer = new ChatProtocol(ChatID.class, 8196);

    static {
        peer.init(new TcpNetworkAdapter("phone", PEER_ADDRESS));
    }

    private Application app;
    private BluetoothAdapter radio;
    private BluetoothSocket peerSocket;
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        idle();
        radio = BluetoothAdapter.getDefaultAdapter();
        // Robolectric's radio has no address of its own
        shadowOf(radio).setAddress("AA:BB:CC:DD:EE:01");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) {
                // what a background thread posted before it made done true
                idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits without running the main looper, so what the link threads post to it stays queued. */
    private static void awaitOffMain(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++)
            Thread.sleep(10);
        assertTrue(done.call());
    }

    private String local() {
        return ChatStringHelper.getPeer(radio.getName(), radio.getAddress());
    }

    /** The radio reports the adapter on, as Android does once the stack enabled it; the peer connects. */
    private void peerConnects() throws Exception {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
        Object adapter = app.getCommStack().getNetworkAdapter();
        await(() -> ReflectionHelpers.getField(adapter, "serverSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(adapter, "serverSocket");
        BluetoothDevice device = radio.getRemoteDevice(PEER_ADDRESS);
        shadowOf(device).setName("phone");
        peerSocket = shadowOf(server).deviceConnected(device);
        // the app pings each new connection
        frameToPeer(MappedData1.TYPE_PING);
    }

    private void peerSends(ChatItem item) throws Exception {
        PipedOutputStream feeder = shadowOf(peerSocket).getInputStreamFeeder();
        for (Iterator<MappedData> frames = peer.getChatItemDataIterator(item); frames.hasNext(); ) {
            MappedData frame = frames.next();
            feeder.write(frame.getBuffer(), 0, frame.getSize());
        }
        feeder.flush();
    }

    /** Waits for the next frame of this type that the app wrote to the peer; earlier frames are dropped. */
    private MappedData1 frameToPeer(int type) throws Exception {
        MappedData1[] found = new MappedData1[1];
        await(() -> {
            PipedInputStream sink = shadowOf(peerSocket).getOutputStreamSink();
            byte[] chunk = new byte[sink.available()];
            fromApp.write(chunk, 0, sink.read(chunk, 0, chunk.length));
            byte[] all = fromApp.toByteArray();
            int at = 0;
            while (found[0] == null && all.length - at >= HEADER) {
                MappedData1 frame = new MappedData1(0);
                frame.setBuffer(Arrays.copyOfRange(all, at, all.length), false);
                if (all.length - at < frame.getSize())
                    break;
                at += frame.getSize();
                if (frame.getType() == type)
                    found[0] = frame;
            }
            fromApp.reset();
            fromApp.write(all, at, all.length - at);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void peerTextReachesChatScreenAndFileAndTypedTextReachesPeer() throws Exception {
        ActivityController<DeviceListActivity> devices = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // the group chat's file from an earlier run, not seen yet
        ChatID group = ChatID.newInstance("*", "*");
        Persistency.saveChatItem(new TextItem(group, "earlier", true), Persistency.getChatFileExt());
        assertTrue(Persistency.hasUnseenMessages(group));

        peerConnects();
        // with the device list in front, the new connection opens the chat screen
        Intent opened;
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (opened.getComponent() == null);
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        devices.pause();
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        ChatActivity chat = chatScreen.get();
        ListView rows = chat.findViewById(R.id.chatListView);
        assertEquals("earlier", ((ChatItem) rows.getAdapter().getItem(0)).getData());
        assertFalse(Persistency.hasUnseenMessages(group));

        ChatDataModel model = ((ChatProtocol) app.getCommStack().getProtocol()).getDataModel();
        peerSends(new TextItem(group, "hello all", true));
        // the link thread adds to the model; the screen's rows follow on the UI thread only
        awaitOffMain(() -> model.getChat(group).size() == 2);
        assertEquals(1, rows.getAdapter().getCount());
        await(() -> rows.getAdapter().getCount() == 2);
        assertFalse(Persistency.hasUnseenMessages(group));
        android.view.View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("hello all", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("phone", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        EditText text = chat.findViewById(R.id.chatText);
        text.setText("hi phone");
        chat.findViewById(R.id.btnSend).performClick();
        MappedData1 sent = frameToPeer(MappedData1.TYPE_STRING);
        assertEquals("hi phone", sent.getDataAsString());
        assertEquals("*", sent.getDstName());
        assertEquals("", text.getText().toString());
        await(() -> rows.getAdapter().getCount() == 3);
        assertTrue(((ChatItem) rows.getAdapter().getItem(2)).isSent());

        // the chat file holds all three items and loads them back
        assertEquals(3, Persistency.loadChat(group).size());
        // a list or chat screen in front takes the place of notifications
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // left by Home, the chat screen shows a new text without marking the chat read
        chatScreen.pause().stop();
        // as Android's Activity.performStop does, and Robolectric's stop leaves out: no more layout
        WindowManagerGlobal.getInstance().setStoppedState(chat.getActivityToken(), true);
        peerSends(new TextItem(group, "still there?", true));
        await(() -> rows.getAdapter().getCount() == 4);
        assertTrue(Persistency.hasUnseenMessages(group));
        chatScreen.restart().start().resume();
        assertFalse(Persistency.hasUnseenMessages(group));
    }

    @Test
    public void chatFilesGoToExternalStorageOnlyWithStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        assertEquals(app.getFilesDir().getPath() + "/chats/", Persistency.getChatDir());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/BlueComm/chats/", Persistency.getChatDir());
    }

    @Test
    public void notifiesConnectionAndMessagesInBackgroundAndStoresReceivedFile() throws Exception {
        Robolectric.buildActivity(DeviceListActivity.class).setup().pause().stop();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        peerConnects();
        await(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.new_connection), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("phone", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shown.sound);
        assertNull(shown.vibrate);

        Settings.set(app, Settings.NEW_MESSAGE_NOTIFICATIONS, true);
        Settings.set(app, Settings.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
        Settings.set(app, Settings.VIBRATE_ON_NOTIFICATION, true);
        ChatID toApp = ChatID.newInstance(local(), "phone");
        peerSends(new TextItem(toApp, "are you there", true));
        await(() -> "phone: are you there".equals(
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        // no chat screen has shown it yet
        assertTrue(Persistency.hasUnseenMessages(ChatID.newInstance(ChatStringHelper.getPeer("phone", PEER_ADDRESS), local())));
        shown = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_received), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shown.sound);
        assertArrayEquals(new long[]{0, 500}, shown.vibrate);

        // a file: its completion reaches the app without an item
        byte[] content = "file content".getBytes();
        File source = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(content);
        }
        peerSends(new FileItem(toApp, source.getPath(), true));
        peerSends(new TextItem(toApp, "sent you a file", true));
        await(() -> "phone: sent you a file".equals(
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        File stored = new File(Persistency.getFileStorePrefix(), "notes.txt");
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void userScanPingsPeersAndTheirAckListsTheUser() throws Exception {
        peerConnects();
        UserListActivity users = Robolectric.buildActivity(UserListActivity.class).setup().get();
        peerSends(new Ack(ChatID.newInstance(local(), "phone"), PEER_ADDRESS, true));
        ListView list = users.findViewById(R.id.userListView);
        // the peer and the group entry
        await(() -> list.getAdapter().getCount() == 2);
        int phone = ((ChatDataModel.UserEntry) list.getAdapter().getItem(0)).getID().getName().equals("phone") ? 0 : 1;
        android.view.View row = list.getAdapter().getView(phone, null, list);
        assertEquals("phone", ((TextView) row.findViewById(R.id.text1)).getText().toString());

        list.performItemClick(row, phone, phone);
        Intent chat = shadowOf(users).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("phone", ((ChatID) chat.getSerializableExtra("USER")).getName());

        // the scan ping clears the model's users on the send thread, and the group entry comes
        // back; the screen's rows follow on the UI thread only
        ArrayList<ChatDataModel.UserEntry> model = ((ChatProtocol) app.getCommStack().getProtocol()).getDataModel().getUsers();
        shadowOf(users).clickMenuItem(R.id.action_userscan);
        awaitOffMain(() -> model.size() == 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("*", frameToPeer(MappedData1.TYPE_PING).getDstName());
        await(() -> list.getAdapter().getCount() == 1);
    }
}
