/*
 * Tests the app's device list and Bluetooth handling from app start, under Robolectric with its
 * Bluetooth shadows in place of the radio. Tests send the broadcasts a radio would send through
 * the application and then run the main looper, so receivers act before the next check. The peer
 * is played on shadow sockets, and the app's current RFCOMM server socket is read by reflection
 * from its adapter's serverSocket field. await polls a condition while idling the looper. Two
 * nested application classes change the radio before the app's onCreate runs.
 */
package com.renribex.chat;

import static android.bluetooth.BluetoothAdapter.EXTRA_STATE;
import static android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE;
import static android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
import static android.bluetooth.BluetoothDevice.EXTRA_DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter.ConnState;
import com.renribex.chat.comm.BluetoothDevice;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.types.MappedData1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The device list side (A1, A2, A12) from the app's start. Robolectric's Bluetooth shadows play
 * the radio: the test sends the broadcasts a radio sends, and plays the peer on the sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Address of the peer that is paired, connects or is connected to in the tests.
     */
    private static final String PEER = "AA:BB:CC:DD:EE:01";

    /** A device without a Bluetooth adapter. */
    public static class NoRadioHost extends TestApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the app's start already sees no Bluetooth support.
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            super.onCreate();
        }
    }

    /** A device whose Bluetooth is already on when the app starts. */
    public static class RadioOnHost extends TestApplication {
        @Override
        public void onCreate() {
            // Enabled before super.onCreate, so the app finds the radio on when it starts.
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            super.onCreate();
        }
    }

    private Application app;
    private android.bluetooth.BluetoothAdapter radio;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        radio = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Runs the work queued on the main thread, such as broadcast receivers and UI updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 250 times, 20 ms apart with the looper idled each time (about five seconds),
     * then asserts the condition so a timeout fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The device extra may be null, as it is for the discovery start and finish broadcasts.
     */
    private void broadcast(String action, android.bluetooth.BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(EXTRA_DEVICE, device));
        idle();
    }

    /**
     * Sends the state-change broadcast a radio sends once it is on, which the app reacts to by
     * scanning and serving.
     */
    private void radioOn() {
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
        idle();
    }

    /**
     * A remote device at the given address with the given name set on its shadow.
     */
    private android.bluetooth.BluetoothDevice remote(String address, String name) {
        android.bluetooth.BluetoothDevice device = radio.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private DeviceListActivity start() {
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        return screen;
    }

    /** The RFCOMM server socket the app listens on, once its server thread opened it. */
    private BluetoothServerSocket listening() throws Exception {
        // Waits until the adapter's private serverSocket field is set, then returns it.
        await(() -> ReflectionHelpers.getField(app.getCommStack().getNetworkAdapter(), "serverSocket") != null);
        return ReflectionHelpers.getField(app.getCommStack().getNetworkAdapter(), "serverSocket");
    }

    private int connections() {
        return app.getCommStack().getNetworkAdapter().getConnections().size();
    }

    private static Menu menu(DeviceListActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static ListView rows(DeviceListActivity screen) {
        ListView list = screen.findViewById(R.id.deviceListView);
        // Makes the list create its child views, so getChildAt returns rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static void tapRow(DeviceListActivity screen, int row) {
        // The click goes to the row's deviceArea view rather than to the row itself.
        rows(screen).getChildAt(row).findViewById(R.id.deviceArea).performClick();
    }

    private static MappedData1 readFrame(InputStream in) throws Exception {
        // Waits for bytes first, so the blocking reads below start only once the frame is
        // arriving.
        await(() -> in.available() > 0);
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[8];
        data.readFully(head);
        // The little-endian int at offset 4 of the 8-byte head is the whole frame length including
        // the head: a value of 40 reads 32 more bytes.
        byte[] frame = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
        System.arraycopy(head, 0, frame, 0, head.length);
        data.readFully(frame, head.length, frame.length - head.length);
        MappedData1 mapped = new MappedData1(frame.length);
        mapped.setBuffer(frame, false);
        return mapped;
    }

    @Test
    public void startTurnsBluetoothOnThenScansAndServes() throws Exception {
        // autoEnableBluetooth is on by default, so the start asked the radio to turn on
        assertTrue(radio.isEnabled());
        start();
        // Scanning waits for the state-on broadcast, after which both scanning and the server
        // start.
        assertFalse(radio.isDiscovering());
        radioOn();
        assertTrue(radio.isDiscovering());
        assertNotNull(listening());
    }

    @Test
    @Config(application = RadioOnHost.class)
    public void adapterOnAtStartScansAndServesAtOnce() throws Exception {
        start();
        // With the radio on at start, no state broadcast is needed before scanning and serving.
        assertTrue(radio.isDiscovering());
        assertNotNull(listening());
    }

    @Test
    @Config(application = RadioOnHost.class)
    public void shutdownLeavesOnTheRadioThatWasOnAtStart() {
        // Lets the app's start finish before the shutdown.
        idle();
        app.getCommStack().shutdown(0);
        assertTrue(radio.isEnabled());
    }

    @Test
    @Config(application = NoRadioHost.class)
    public void deviceWithoutAdapterIsReported() {
        idle(); // the service is bound before the screen opens
        start();
        assertEquals(app.getString(R.string.no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
        // Without an adapter, the status item is the off icon.
        assertEquals(R.drawable.bt_32_off, app.getCurrentBluetoothConnectionStatusItem());
    }

    @Test
    public void deviceListShowsPairedAndFoundDevicesAndTogglesTheScan() throws Exception {
        // The paired device is set before start, so the list has it from the first load.
        shadowOf(radio).setBondedDevices(Collections.singleton(remote(PEER, "paired")));
        DeviceListActivity screen = start();
        radioOn();
        broadcast(android.bluetooth.BluetoothDevice.ACTION_FOUND, remote("AA:BB:CC:DD:EE:02", "found"));
        assertEquals(radio.getName(), screen.getTitle().toString());
        ListView list = rows(screen);
        // The paired device comes first and the found one second.
        assertEquals(2, list.getChildCount());
        assertEquals("paired", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("found", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());

        // a running scan shows the animated icon; the scan menu cancels it, then starts it anew
        broadcast(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertNotNull(menu(screen).findItem(R.id.action_devscan).getActionView());
        // Tapping the scan item while a scan runs cancels it.
        menu(screen).performIdentifierAction(R.id.action_devscan, 0);
        assertFalse(radio.isDiscovering());
        broadcast(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertNull(menu(screen).findItem(R.id.action_devscan).getActionView());
        // With no scan running, the same item starts one again, and the list drops to one row.
        menu(screen).performIdentifierAction(R.id.action_devscan, 0);
        assertTrue(radio.isDiscovering());
        assertEquals(1, rows(screen).getChildCount());

        // with the adapter on, the status menu asks for discoverability
        menu(screen).performIdentifierAction(R.id.action_scanmode, 0);
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        // Discoverability is asked for 300 seconds.
        assertEquals(300, asked.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void incomingLinkHandshakesAndAddsThePeerToTheUsers() throws Exception {
        start();
        radioOn();
        // The shadow server socket accepts a link from the peer and gives back the socket playing
        // the peer's side.
        BluetoothSocket link = shadowOf(listening()).deviceConnected(remote(PEER, "peer"));

        // the app greets the new link with a ping, the peer answers it with an ack
        MappedData1 ping = readFrame(shadowOf(link).getOutputStreamSink());
        assertEquals(MappedData1.TYPE_PING, ping.getType());
        // The ack names the peer with its address as source and the ping's source as destination,
        // and is fed to the app as if the peer had written it.
        MappedData1 ack = new MappedData1(1024);
        ack.setSrcName(ChatStringHelper.getPeer("peer", PEER));
        ack.setDstName(ping.getSrcName());
        ack.setType(MappedData1.TYPE_ACK);
        shadowOf(link).getInputStreamFeeder().write(ack.getBuffer(), 0, ack.getSize());

        ChatDataModel model = ((ChatProtocol) app.getCommStack().getProtocol()).getDataModel();
        await(() -> {
            // Loops over an array copy of the users, so the loop does not iterate the live list
            // while the app may change it.
            for (ChatDataModel.UserEntry user : model.getUsers().toArray(new ChatDataModel.UserEntry[0]))
                if (user.getID().getName().equals("peer"))
                    return true;
            return false;
        });
        // with the device list in front, the new connection opens the chat screen
        Intent opened;
        // Skips other started activities until the chat screen, and ends with null when none was
        // started.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (opened != null && !opened.getComponent().getClassName().equals(ChatActivity.class.getName()));
        assertNotNull(opened);
    }

    @Test
    public void tapsConnectAndDisconnectAndAFailedConnectIsShown() throws Exception {
        android.bluetooth.BluetoothDevice paired = remote(PEER, "paired");
        shadowOf(radio).setBondedDevices(Collections.singleton(paired));
        DeviceListActivity screen = start();
        radioOn();
        BluetoothDevice device = (BluetoothDevice) rows(screen).getAdapter().getItem(0);
        // Settings made on this socket, such as blocking or failing the connect, take effect on
        // the app's connect to the same device.
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.fromString(BTCommStack.SERVICE_UUID));
        // Robolectric's client socket leaves out its remote device, which a radio fills in
        ReflectionHelpers.setField(socket, "mDevice", paired);

        shadowOf(socket).blockConnect();
        tapRow(screen, 0);
        // While the connect is blocked, the tapped device shows CONNECTING.
        assertEquals(ConnState.CONNECTING, device.getConnectionStatus());
        shadowOf(socket).unblockConnect();
        await(() -> device.getConnectionStatus() == ConnState.CONNECTED);
        assertEquals(1, connections());

        tapRow(screen, 0);
        // The second tap removes the connection at once, but the status stays DISCONNECTING until
        // the link-down broadcast arrives.
        assertEquals(ConnState.DISCONNECTING, device.getConnectionStatus());
        assertEquals(0, connections());
        broadcast(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED, paired);
        assertEquals(ConnState.DISCONNECTED, device.getConnectionStatus());
        // A link-up broadcast alone marks the device CONNECTED.
        broadcast(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED, paired);
        assertEquals(ConnState.CONNECTED, device.getConnectionStatus());
        broadcast(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED, paired);

        // The third tap's connect fails, which sets the device back to DISCONNECTED and shows the
        // failure text followed by the device.
        shadowOf(socket).setConnectException(new IOException("refused"));
        tapRow(screen, 0);
        await(() -> device.getConnectionStatus() == ConnState.DISCONNECTED && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.connecting_failed) + " " + device, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusIconShowsAdapterVisibilityServerAndConnections() throws Exception {
        DeviceListActivity screen = start();
        shadowOf(radio).setScanMode(SCAN_MODE_CONNECTABLE);
        // Connectable but not discoverable gives the plain on icon.
        assertEquals(R.drawable.bt_32_on, app.getCurrentBluetoothConnectionStatusItem());
        shadowOf(radio).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // Discoverable before the server listens gives the visible, server-off icon.
        assertEquals(R.drawable.bt_32_visible_server_off, app.getCurrentBluetoothConnectionStatusItem());
        radioOn();
        BluetoothServerSocket server = listening();
        // Once the server listens with no connections, the icon shows the visible server with zero
        // links.
        assertEquals(R.drawable.bt_32_visible_server_on_0, app.getCurrentBluetoothConnectionStatusItem());
        shadowOf(radio).setScanMode(SCAN_MODE_CONNECTABLE);
        shadowOf(server).deviceConnected(remote(PEER, "peer"));
        await(() -> connections() == 1);
        // Not discoverable with one connection gives the invisible server icon with one link.
        assertEquals(R.drawable.bt_32_invisible_server_on_1, app.getCurrentBluetoothConnectionStatusItem());
        shadowOf(radio).setEnabled(false);
        // A disabled radio shows the off icon whatever the scan mode.
        assertEquals(R.drawable.bt_32_off, app.getCurrentBluetoothConnectionStatusItem());
        // with the adapter off, the status menu turns it on
        menu(screen).performIdentifierAction(R.id.action_scanmode, 0);
        assertTrue(radio.isEnabled());
    }

    @Test
    public void aSecondLinkFromAConnectedPeerIsRefusedAndTheFirstStays() throws Exception {
        start();
        radioOn();
        NetworkAdapter adapter = app.getCommStack().getNetworkAdapter();
        BluetoothServerSocket first = listening();
        shadowOf(first).deviceConnected(remote(PEER, "peer"));
        // After the first link the server listens again, which shows as a new, different socket in
        // the field.
        await(() -> connections() == 1 && ReflectionHelpers.getField(adapter, "serverSocket") != null
                && ReflectionHelpers.getField(adapter, "serverSocket") != first);
        BluetoothServerSocket second = listening();
        // A second link from the same connected peer comes in on the new socket.
        shadowOf(second).deviceConnected(remote(PEER, "peer"));
        // the server closes the refused link before it listens again
        await(() -> ReflectionHelpers.getField(adapter, "serverSocket") != null
                && ReflectionHelpers.getField(adapter, "serverSocket") != second);
        // The refused link added no connection, and the first one remains.
        assertEquals(1, connections());
    }

    @Test
    public void aKeptServerSocketIsOpenedAnewAfterACancel() throws Exception {
        idle();
        NetworkAdapter adapter = app.getCommStack().getNetworkAdapter();
        HashMap<String, Object> keep = new HashMap<>();
        // With this flag false, the adapter keeps its server socket across connect calls.
        keep.put(com.renribex.chat.comm.BluetoothAdapter.pAlwaysRecreateServerSocket, false);
        // A one-element array lets the lambda hand back the accepted connection.
        Connection[] accepted = new Connection[1];
        Runnable connect = () -> {
            try {
                accepted[0] = adapter.connect(keep);
            } catch (IOException e) {
                // cancelled
            }
        };
        Thread first = new Thread(connect);
        first.start();
        await(() -> ReflectionHelpers.getField(adapter, "serverSocket") != null);
        // Kept so the second round can wait for a socket other than this one.
        BluetoothServerSocket cancelled = ReflectionHelpers.getField(adapter, "serverSocket");
        adapter.cancelConnect();
        // a radio's closed socket wakes the waiting accept; Robolectric's needs an interrupt
        first.interrupt();
        first.join();

        Thread second = new Thread(connect);
        second.start();
        // The second connect must open a new server socket, not reuse the cancelled one.
        await(() -> ReflectionHelpers.getField(adapter, "serverSocket") != cancelled
                && ReflectionHelpers.getField(adapter, "serverSocket") != null);
        shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(adapter, "serverSocket"))
                .deviceConnected(remote(PEER, "peer"));
        // Waits at most five seconds for the accept, which must have given a connection.
        second.join(5000);
        assertNotNull(accepted[0]);
    }
}
