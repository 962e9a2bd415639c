/*
 * Bridges the generic communication stack to a Bluetooth adapter and to the Android context, which
 * doubles as the AppLink receiving UI notifications. The constructor wires persistency events into
 * this stack. init() either asks the adapter to turn on or, if it is already on, rebuilds the
 * device list and activates the server. When the adapter is turned on later, the ON state event
 * repeats that step. onEvent lets the base stack handle each event first. It then updates device
 * state and the shared device list and translates each event into an AppLink.Event for the
 * application.
 */
package com.renribex.chat.comm;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.Parcelable;

import com.renribex.chat.util.Settings;
import com.av.base.event.EventListener;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.NetworkDevice;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.Protocol;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * CommStack implementation for Bluetooth protocol.
 */
public class BTCommStack extends CommStack {

    //service constants
    public static final String SERVICE_UUID = "00ce10f7-a8d7-483a-bf75-814025e5e37f";

    private static final CommEvent adapterStateEvent = BluetoothAdapter.EventAdapterStateChanged;
    private static final CommEvent deviceFoundEvent = BluetoothDevice.EventDeviceFound;

    //custom variables
    private AppLink appLink;
    private Context context;
    private String logTag;

    /**
     * Full constructor.
     * @param context the android UI context that owns this stack.
     * @param networkAdapter the network adapter interface associated with this stack.
     * @param protocol the network protocol interface associated with this stack.
     */
    public BTCommStack(Context context, NetworkAdapter networkAdapter, Protocol protocol) {
        super(networkAdapter, protocol);

        this.context = context;
        // The context must also implement AppLink, otherwise construction fails with a
        // ClassCastException; all later UI notifications go through this reference.
        this.appLink = (AppLink) context;
        // Uses the runtime class name, so a subclass logs under its own tag, e.g. "~~BTCommStack"
        // for this class.
        this.logTag = "~~" + this.getClass().getSimpleName();

        // Persistency events are re-fired through this stack's own fireEvent, so listeners of the
        // stack also see them.
        Persistency.addListener(new EventListener<CommEvent, Object>() {
            @Override
            public boolean onEvent(CommEvent evt, Object src, Object dst, Object data, boolean def) {
                return fireEvent(evt, src, data, data, def);
            }
        });
    }

    /**
     * Method to retrieve a list of all currently paired devices.
     * @return the list of all paired devices.
     */
    public List<NetworkDevice> getPairedDevices() {
        // Copies into a new list so the caller can modify the result without touching the
        // adapter's paired-device collection.
        List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
        BluetoothAdapter adapter = (BluetoothAdapter)getNetworkAdapter();
        Iterator<NetworkDevice> it = adapter.getPairedDevices().iterator();
        while (it.hasNext()) {
            devices.add(it.next());
        }
        return devices;
    }

    public void startDeviceScan() {
        Log.i(logTag, "rebuilding device list...");
        // The list returned by getDevices() is cleared and refilled in place, so paired devices
        // are present before the scan starts; the DEVICE_FOUND handling below then adds only
        // devices not already in it.
        List<NetworkDevice> devices = getDevices();
        devices.clear();
        Log.i(logTag, "retrieving paired devices");
        devices.addAll(getPairedDevices());
        Log.i(logTag, "scanning active nearby devices");
        getNetworkAdapter().performAction(BluetoothAdapter.ActionStartDeviceScan, null);
    }

    public void cancelDeviceScan() {
        Log.i(logTag, "aborting device scan");
        getNetworkAdapter().performAction(BluetoothAdapter.ActionCancelDeviceScan, null);
    }

    @Override
    public boolean init() {
        boolean result = super.init();
        if (result) {
            // If the adapter is off, scanning and server activation are not done here; they happen
            // once the adapter reports State.ON in onEvent. The auto-enable setting defaults to
            // true when unset.
            if (!getNetworkAdapter().isStatus(BluetoothAdapter.StateAdapterEnabled)) {
                if (Settings.get(context, "autoEnableBluetooth", true)) {
                    Log.i("~~BlueCommApp", "Adapter not enabled at startup, enabling now...");
                    getNetworkAdapter().performAction(BluetoothAdapter.ActionEnableAdapter, null);
                }
            } else {
                Log.i("~~BlueCommApp", "Found adapter enabled at startup, starting device scan...");
                startDeviceScan();
                activateServer();
            }
        }
        return result;
    }

    private void activateServer() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Keys and UUID match the defaults BluetoothDevice.connect uses, so a peer connecting with
        // default parameters reaches this service over a secure socket.
        params.put("secure", true);
        params.put("ServiceUUID", SERVICE_UUID);
        params.put("ServiceName", "~~BlueCommApp");
        getServer().activate(params);
    }

    @Override
    public boolean disconnectDevice(NetworkDevice networkDevice) {
        return super.disconnectDevice(networkDevice);
    }

    @Override
    public boolean onEvent(CommEvent evt, Object src, Object dst, Object data, boolean definedByUser) {
        // Base processing runs before any app notification, and its result is returned unchanged
        // whichever case below runs.
        boolean result = super.onEvent(evt, src, dst, data, definedByUser);

        switch (evt.getId()) {
            // server state changes
            case EVENT_SERVER_ACTIVATED:
            case EVENT_SERVER_DEACTIVATED:
                appLink.onEvent(AppLink.Event.ServerStateChanged, null);
            break;

            // device connected
            case EVENT_DEVICE_CONNECTED: {
                // Assumes dst is always a BluetoothDevice for this event; any other type throws
                // ClassCastException.
                BluetoothDevice device = (BluetoothDevice)dst;
                device.setConnectionStatus(BluetoothAdapter.ConnState.CONNECTED);
            }
            break;

            // device disconnected
            case EVENT_DEVICE_DISCONNECTED: {
                BluetoothDevice device = (BluetoothDevice)dst;
                device.setConnectionStatus(BluetoothAdapter.ConnState.DISCONNECTED);
            }
            break;

            // connection opened
            case EVENT_CONNECTION_OPENED: {
                if (dst != null) {
                    Connection conn = (Connection)dst;
                    // Connections that are not registered are closed immediately, yet the app is
                    // still told the connection was opened. BluetoothConnection registers itself
                    // in its constructor.
                    if (!conn.isRegistered()) {
                        try {
                            conn.close();
                        } catch(IOException e) {
                            Log.e(logTag, "error while closing connection, reason: "+e.getMessage());
                        }
                    }
                    appLink.onEvent(AppLink.Event.ConnectionOpened, conn);
                }
            }
            break;

            // connection closed
            case EVENT_CONNECTION_CLOSED: {
                if (dst != null) {
                    Connection conn = (Connection)dst;
                    appLink.onEvent(AppLink.Event.ConnectionClosed, conn);
                }
            }
            break;

            // chat data received
            case ChatProtocol.EVENT_TEXT_RECEIVED:
            case ChatProtocol.EVENT_FILE_RECEIVED: {
                if (dst != null) {
                    ChatItem item = (ChatItem) dst;
                    appLink.onEvent(AppLink.Event.DataReceived, item);
                }
            }
            break;

            // chat data sent
            case ChatProtocol.EVENT_TEXT_SENT: {
                if (dst != null) {
                    ChatItem item = (ChatItem) dst;
                    appLink.onEvent(AppLink.Event.DataSent, item);
                }
            }
            break;

            // file transfer complete
            case ChatProtocol.EVENT_FILE_COMPLETE:
            // Progress updates and completion both send DataReceived with no item, so the app only
            // refreshes.
            case ChatProtocol.EVENT_FILE_UPDATE:
                Log.i(logTag, "file complete");
                appLink.onEvent(AppLink.Event.DataReceived, null);
            break;

            // user list changed
            case ChatProtocol.EVENT_USER_LIST_CHANGED: {
                // Makes sure the wildcard "*" user exists in the data model before the app reacts
                // to the changed user list; the containsUser check avoids adding it twice.
                ChatID chatID = ChatID.newInstance("*", "*");
                ChatDataModel chatModel = ((ChatProtocol)getProtocol()).getDataModel();
                if (!chatModel.containsUser(chatID)) {
                    chatModel.addUser(chatID, "*");
                }
                appLink.onEvent(AppLink.Event.UserListChanged, data == null ? null : (com.av.comm.proto.ChatID)data);
            }
            break;

            // adapter name changed
            case BluetoothAdapter.EVENT_ADAPTER_NAME_CHANGED:
                appLink.onEvent(AppLink.Event.AdapterNameChanged, dst);
            break;

            // adapter state changed
            case BluetoothAdapter.EVENT_ADAPTER_STATE_CHANGED:
                // Enum states are compared by identity. ON rebuilds the device list and
                // re-activates the server; OFF only tells the app its device list changed. Every
                // state, including intermediate ones, is then reported as AdapterStateChanged.
                if (dst == BluetoothAdapter.State.ON) {
                    Log.i(logTag, "adapter turned on, looking devices...");
                    startDeviceScan();
                    activateServer();
                } else if (dst == BluetoothAdapter.State.OFF) {
                    appLink.onEvent(AppLink.Event.DeviceListChanged, null);
                }
                appLink.onEvent(AppLink.Event.AdapterStateChanged, dst);
            break;

            // adapter scan mode changed
            case BluetoothAdapter.EVENT_ADAPTER_SCAN_MODE_CHANGED:
                appLink.onEvent(AppLink.Event.AdapterScanModeChanged, null);
            break;

            // discovery started
            case BluetoothAdapter.EVENT_ADAPTER_DISCOVERY_STARTED:
                appLink.onEvent(AppLink.Event.DiscoveryStateChanged, true);
            break;

            // discovery finished
            case BluetoothAdapter.EVENT_ADAPTER_DISCOVERY_FINISHED:
                appLink.onEvent(AppLink.Event.DiscoveryStateChanged, false);
            break;

            case BluetoothDevice.EVENT_DEVICE_FOUND:
                if (dst != null && dst instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) dst;
                    // Duplicates are detected through BluetoothDevice.equals, which compares
                    // addresses. A device that is already listed, such as a paired one added by
                    // startDeviceScan, is neither re-added nor announced.
                    if (!getDevices().contains(device)) {
                        addDevice(device);
                        appLink.onEvent(AppLink.Event.DeviceListChanged, device);
                    }
                } else {
                    Log.e(logTag, "invalid device data for event DEVICE_FOUND");
                }
            break;

            case BluetoothDevice.EVENT_DEVICE_NAME_CHANGED:
                // Unlike DEVICE_FOUND, this event carries the device in data, and the app is
                // notified even when the device was already listed.
                if (data != null && data instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) data;
                    if (!getDevices().contains(device)) {
                        addDevice(device);
                    }
                    appLink.onEvent(AppLink.Event.DeviceListChanged, device);
                } else {
                    Log.e(logTag, "invalid device data for event DEVICE_NAME_CHANGED");
                }
            break;

            case BluetoothDevice.EVENT_DEVICE_CLASS_CHANGED:
                if (dst != null && dst instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) dst;
                    if (!getDevices().contains(device)) {
                        addDevice(device);
                    }
                    // The new class arrives in data while the device arrives in dst.
                    device.setDeviceClass((BluetoothClass)data);
                    appLink.onEvent(AppLink.Event.DeviceListChanged, device);
                } else {
                    Log.e(logTag, "invalid device data for event DEVICE_CLASS_CHANGED");
                }
            break;

            case BluetoothDevice.EVENT_DEVICE_SERVICES_DISCOVERED:
                // The device is in data and dst holds the Parcelable UUID array, matching how
                // BluetoothDevice.reloadServices fires this event.
                if (data != null && data instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice)data;
                    boolean changed = false;

                    List<NetworkDevice> devices = getDevices();
                    if (!devices.contains(device)) {
                        changed = addDevice(device);
                    } else {
                        // Switches to the instance already stored in the list, so the services are
                        // recorded on the object the app sees rather than on the event's copy.
                        device = (BluetoothDevice)getDevices().get(devices.indexOf(device));
                    }
                    Parcelable[] uuids = (Parcelable[])dst;
                    // Any UUID marks the list as changed. A known device with an empty UUID array
                    // therefore triggers no notification, while a newly added device is announced
                    // if addDevice reports a change.
                    for (Parcelable uuid : uuids) {
                        device.addService(uuid.toString());
                        changed = true;
                    }

                    if (changed) {
                        appLink.onEvent(AppLink.Event.DeviceListChanged, device);
                    }
                }
                break;

            default:
                Log.i(logTag, "unhandled event: "+evt.toString());
                break;
        }

        return result;
    }
}
