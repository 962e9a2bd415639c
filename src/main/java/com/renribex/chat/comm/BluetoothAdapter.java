/*
 * Wraps the phone's Bluetooth radio as a NetworkAdapter for a communication stack. It turns the
 * radio on and off, starts and cancels discovery, reports status and accepts inbound RFCOMM
 * connections. init() registers a broadcast receiver that turns system Bluetooth broadcasts into
 * CommEvent notifications, fired through one event handler to the listeners added here; shutdown()
 * unregisters it and empties the device cache. Each platform device is wrapped once per address,
 * and every wrapper's own events are routed back through the same handler by one shared listener.
 * connect() blocks on a server socket that cancelConnect() can close from another thread to
 * release it.
 */
package com.renribex.chat.comm;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;

import com.av.base.event.EventHandler;
import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.event.EventType;
import com.av.base.helper.MapHelper;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.NetworkDevice;
import com.av.comm.types.CommAction;
import com.av.comm.types.CommEvent;
import com.av.comm.types.CommState;
import com.av.comm.x.NoAdapterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Serves both as the stack's NetworkAdapter and as an event source, so callers subscribe here to
 * adapter events and to events of the devices this adapter has wrapped.
 */
public class BluetoothAdapter implements EventHandler<CommEvent, Object>, NetworkAdapter {

    /**
     * Power states of the radio as carried by EventAdapterStateChanged; UNKNOWN covers any
     * platform value the receiver does not map, including the -1 used when the extra is missing.
     */
    public enum State {
        UNKNOWN,
        OFF,
        TURNING_ON,
        ON,
        TURNING_OFF
    }

    /**
     * Connection states carried by EventAdapterConnectionStateChanged, mapped the same way with
     * UNKNOWN as the fallback.
     */
    public enum ConnState {
        UNKNOWN,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Visibility of the radio as carried by EventAdapterScanModeChanged; isStatus treats only
     * CONNECTABLE_DISCOVERABLE as visible.
     */
    public enum ScanMode {
        UNKNOWN,
        NONE,
        CONNECTABLE,
        CONNECTABLE_DISCOVERABLE
    }

    /**
     * Bond states sent with device bond events; a missing extra read as -1 becomes UNKNOWN.
     */
    public enum BondState {
        UNKNOWN,
        NONE,
        BONDING,
        BONDED
    }

    /**
     * Maps a platform scan mode int to ScanMode; any other value, such as the -1 default for a
     * missing extra, yields UNKNOWN.
     */
    private static ScanMode toScanMode(int i) {
        return i == android.bluetooth.BluetoothAdapter.SCAN_MODE_NONE ? ScanMode.NONE :
                i == android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE ?
                        ScanMode.CONNECTABLE :
                        i == android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ?
                                ScanMode.CONNECTABLE_DISCOVERABLE :
                                ScanMode.UNKNOWN;
    }

    /*
        ACTIONS
     */

    public final static int ACTION_ENABLE_ADAPTER = 10000;
    /**
     * These ids are what performAction switches on; the CommAction instances below carry them, so
     * a new action needs both an id and a case there.
     */
    public final static int ACTION_DISABLE_ADAPTER = 10001;
    public final static int ACTION_START_DEVICE_SCAN = 10002;
    public final static int ACTION_CANCEL_DEVICE_SCAN = 10003;
    public final static int ACTION_SET_ADAPTER_DISCOVDERABLE = 10004;

    /*
       States
    */

    public final static int STATE_ADAPTER_ENABLED = 101;
    /**
     * isStatus matches states by id only, so the shared StateAdapterEnabled instance is recognised
     * only while its id equals STATE_ADAPTER_ENABLED.
     */
    public final static int STATE_ADAPTER_VISIBLE = 10001;
    public final static int STATE_ADAPTER_DISCOVERING = 10002;

    /*
    Events
    */

    public final static int EVENT_ADAPTER_NAME_CHANGED = 10000;
    /**
     * Ids carried by the CommEvent instances below; the broadcast receiver fires these events,
     * always with this adapter as the source ahead of the documented parameters.
     */
    public final static int EVENT_ADAPTER_STATE_CHANGED = 10003;
    public final static int EVENT_ADAPTER_SCAN_MODE_CHANGED = 10004;
    public final static int EVENT_ADAPTER_CONNECTION_STATE_CHANGED = 10005;
    public final static int EVENT_ADAPTER_DISCOVERY_STARTED = 10006;
    public final static int EVENT_ADAPTER_DISCOVERY_FINISHED = 10007;

    /*
    Parameters
     */

    public final static String pDEVICE = "Device";
    /**
     * Keys read from the opts map: performAction reads the activity and duration, and connect
     * reads the service name, UUID, secure flag and socket policy.
     */
    public final static String pActivity = "Activity";
    public final static String pDuration = "Duration";
    public final static String pSERVICE_NAME = "ServiceName";
    public final static String pSERVICE_UUID = "ServiceUUID";
    public final static String pSECURE = "secure";
    /**
     * connect reads this as a boolean defaulting to true; false keeps the listening socket open
     * between calls.
     */
    public final static String pAlwaysRecreateServerSocket = "AlwaysRecreateServerSocket";

    /*
    CommAction instances
     */

    //no parameters
    public static final CommAction ActionEnableAdapter = new CommAction(ACTION_ENABLE_ADAPTER, "ACTION_ENABLE_ADAPTER");

    //no parameters
    public static final CommAction ActionDisableAdapter = new CommAction(ACTION_DISABLE_ADAPTER, "ACTION_DISABLE_ADAPTER");

    //no parameters
    public static final CommAction ActionStartDeviceScan = new CommAction(ACTION_START_DEVICE_SCAN, "ACTION_START_DEVICE_SCAN");

    //no parameters
    public static final CommAction ActionCancelDeviceScan = new CommAction(ACTION_CANCEL_DEVICE_SCAN, "ACTION_CANCEL_DEVICE_SCAN");

    //requires activity parameter, duration param optional
    public static final CommAction ActionSetAdapterDiscoverable = new CommAction(ACTION_SET_ADAPTER_DISCOVDERABLE, "ACTION_SET_ADAPTER_DISCOVDERABLE");


    /*
    CommState instances
     */

    public static final CommState StateAdapterEnabled = CommState.StateAdapterEnabled;
    /**
     * Enabled reuses the stack's shared state instance, while visible and discovering are defined
     * by this adapter.
     */
    public static final CommState StateAdapterVisible = new CommState(STATE_ADAPTER_VISIBLE, "STATE_ADAPTER_VISIBLE");
    public static final CommState StateAdapterDiscovering = new CommState(STATE_ADAPTER_DISCOVERING, "STATE_ADAPTER_DISCOVERING");

    /*
    CommEvent instances
    Object param1 = null
    Object param2 = null
     */

    //param1 = new name
    public static final CommEvent EventAdapterNameChanged = new CommEvent(EVENT_ADAPTER_NAME_CHANGED, "EVENT_ADAPTER_NAME_CHANGED");

    //param1 = current state of type BluetoothAdapter.State
    //param2 = previous state of type BluetoothAdapter.State
    public static final CommEvent EventAdapterStateChanged = new CommEvent(EVENT_ADAPTER_STATE_CHANGED, "EVENT_ADAPTER_STATE_CHANGED");

    //param1 = current scan mode of type BluetoothAdapter.ScanMode
    //param2 = previous scan mode of type BluetoothAdapter.ScanMode
    public static final CommEvent EventAdapterScanModeChanged = new CommEvent(EVENT_ADAPTER_SCAN_MODE_CHANGED, "EVENT_ADAPTER_SCAN_MODE_CHANGED");

    //param1 = current connection state of type BluetoothAdapter.ConnState
    //param2 = previous connection state of type BluetoothAdapter.ConnState
    public static final CommEvent EventAdapterConnectionStateChanged = new CommEvent(EVENT_ADAPTER_CONNECTION_STATE_CHANGED, "EVENT_ADAPTER_CONNECTION_STATE_CHANGED");

    /**
     * Both events carry no parameters; the receiver fires them when the platform reports discovery
     * starting and finishing.
     */
    public static final CommEvent EventAdapterDiscoveryStarted = new CommEvent(EVENT_ADAPTER_DISCOVERY_STARTED, "EVENT_ADAPTER_DISCOVERY_STARTED");
    public static final CommEvent EventAdapterDiscoveryFinished = new CommEvent(EVENT_ADAPTER_DISCOVERY_FINISHED, "EVENT_ADAPTER_DISCOVERY_FINISHED");


    /**
     * Returns the value only when the map is non-null and holds a String under the key; for
     * example, an Integer stored under the key or a null map both give defaultVal.
     */
    private static String getStringParam(HashMap<String, Object> params, String key, String defaultVal) {
        return params != null && params.get(key) != null && params.get(key) instanceof String ? (String) params.get(key) : defaultVal;
    }

    /**
     * Guards init and shutdown so the receiver is registered at most once and unregistered only
     * after it was registered.
     */
    private boolean initialized = false;
    /**
     * Whether the radio was on when init() ran; shutdown() turns off only a radio that was off.
     */
    private boolean enabledAtInit;
    /**
     * The same context registers and unregisters the receiver, so it must stay the one given to
     * the constructor.
     */
    private Context context;
    /**
     * Platform default adapter; the constructor throws when there is none, so it is non-null
     * afterwards.
     */
    private android.bluetooth.BluetoothAdapter bluetoothAdapter;
    /**
     * Each log call checks this for null, so logging can be switched off by clearing it.
     */
    private String logTag;

    /**
     * Single dispatch point for adapter events and for events forwarded from cached device
     * wrappers.
     */
    private EventHandlerImpl<CommEvent, Object> eventHandler;
    /**
     * Volatile because connect blocks in accept on one thread while cancelConnect may clear and
     * close it from another; null means no listening socket is open.
     */
    private volatile BluetoothServerSocket serverSocket;

    /**
     * Cache of wrappers keyed by device address, so every broadcast and getPairedDevices hand out
     * the same wrapper for a device; LinkedHashMap keeps insertion order.
     */
    private HashMap<String, BluetoothDevice> devicesByAddress;

    /**
     * Fails fast with NoAdapterException on hardware without Bluetooth; no receiver is registered
     * until init() runs.
     */
    public BluetoothAdapter(Context context) {
        this.context = context;
        bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new NoAdapterException("device doesn't seem to have a bluetooth adapter");
        }
        logTag = "~~" + BluetoothAdapter.class.getSimpleName();
        eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);
        serverSocket = null;
        devicesByAddress = new LinkedHashMap<String, BluetoothDevice>();
        // Forwards each event of a cached device wrapper unchanged into this adapter's handler, so
        // one subscription here also hears device-level events; the type is cast to CommEvent.
        deviceListener = new EventListener() {
            @Override
            public boolean onEvent(EventType t, Object p, Object p1, Object p2, boolean local) {
                return dispatchEvent((CommEvent) t, p, p1, p2, local);
            }
        };
    }

    @Override
    public boolean init() {
        if (!initialized) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_UUID);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_CLASS_CHANGED);
            filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            // The pairing request broadcast is added to the filter only on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                filter.addAction(android.bluetooth.BluetoothDevice.ACTION_PAIRING_REQUEST);
            }
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            context.registerReceiver(bluetoothReceiver, filter);
            // Recorded once per init so shutdown can tell whether the radio was switched on while
            // this adapter was running.
            enabledAtInit = bluetoothAdapter.isEnabled();
            initialized = true;
        }
        return initialized;
    }

    @Override
    public boolean shutdown() {
        if (initialized) {
            // The stack's init turns on a radio that was off; only such a radio is turned off
            // again, since this turns it off for the whole phone.
            if (!enabledAtInit && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
            context.unregisterReceiver(bluetoothReceiver);
            // After clearing, the next broadcast or lookup for a device creates a new wrapper and
            // attaches the shared listener to it.
            clearBluetoothDeviceList();
            initialized = false;
        }
        return true;
    }

    /**
     * Wraps each bonded device through the cache, so callers get the same wrapper instances that
     * events report; the order follows the set returned by the platform.
     */
    public List<NetworkDevice> getPairedDevices() {
        Set<android.bluetooth.BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        ArrayList<NetworkDevice> pairedDevices = new ArrayList<NetworkDevice>();
        for (android.bluetooth.BluetoothDevice d : devices) {
            pairedDevices.add(getBluetoothDeviceInstance(d));
        }
        return pairedDevices;
    }

    @Override
    public boolean performAction(CommAction action, HashMap<String, Object> opts) {
        switch (action.getId()) {
            case BluetoothAdapter.ACTION_ENABLE_ADAPTER:
                // Enabling an already enabled radio is a no-op that returns false; enable() only
                // starts the change, and its progress arrives later as EventAdapterStateChanged.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                    return true;
                }
                break;
            case BluetoothAdapter.ACTION_DISABLE_ADAPTER:
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    return true;
                }
                break;
            case BluetoothAdapter.ACTION_START_DEVICE_SCAN:
                // Discovery starts only when the radio is on and no scan is running; for example,
                // a second start during a scan returns false.
                if (bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();
                    return true;
                }
                break;
            case BluetoothAdapter.ACTION_CANCEL_DEVICE_SCAN:
                if (bluetoothAdapter.isEnabled() && bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                    return true;
                }
                break;
            case BluetoothAdapter.ACTION_SET_ADAPTER_DISCOVDERABLE: {
                // opts must be non-null here, and pActivity must map to an Activity or the cast
                // throws; without an activity or with the radio off the case breaks and returns
                // false.
                Activity act = (Activity) opts.get(pActivity);
                if (bluetoothAdapter.isEnabled() && act != null) {
                    Intent intent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    // Duration in seconds comes from pDuration, defaulting to 300; the system
                    // prompt answers asynchronously, so false is returned and any change in
                    // visibility arrives later as EventAdapterScanModeChanged.
                    intent.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, MapHelper.get(opts, pDuration, 300));
                    act.startActivity(intent);
                    return false;
                }
            }
            break;
            default:
                // Unknown action ids are only logged and fall through to return false.
                if (logTag != null) Log.e(logTag, "ignored action in perform action: " + action.toString());
        }
        return false;
    }

    @Override
    public boolean isStatus(CommState state) {
        boolean result = false;
        switch (state.getId()) {
            case STATE_ADAPTER_ENABLED:
                result = bluetoothAdapter.isEnabled();
                break;
            case STATE_ADAPTER_VISIBLE:
                // Only connectable-and-discoverable counts as visible; connectable alone reports
                // false.
                result = toScanMode(bluetoothAdapter.getScanMode()) == ScanMode.CONNECTABLE_DISCOVERABLE;
                break;
            case STATE_ADAPTER_DISCOVERING:
                result = bluetoothAdapter.isDiscovering();
                break;
        }
        return result;
    }

    @Override
    public Connection connect(HashMap<String, Object> opts) throws IOException {
        try {
            // The secure flag is taken only from a Boolean value; a missing or differently typed
            // value means a secure socket.
            boolean secure = opts != null && opts.get(pSECURE) != null && opts.get(pSECURE) instanceof Boolean ? (Boolean) opts.get(pSECURE) : true;
            String serviceName = getStringParam(opts, pSERVICE_NAME, "AeonsBlueChat");
            // UUID.fromString throws IllegalArgumentException when the configured string is not a
            // valid UUID.
            UUID uuid = UUID.fromString(getStringParam(opts, pSERVICE_UUID, BTCommStack.SERVICE_UUID));
            // Reuses a socket left open by an earlier call that set pAlwaysRecreateServerSocket to
            // false.
            if (serverSocket == null) {
                serverSocket = secure ?
                        bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, uuid) :
                        bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, uuid);
            }
            // accept blocks this thread; cancelConnect closing the socket makes it throw
            // IOException, which runs the finally block on the way out.
            BluetoothSocket socket = serverSocket.accept();
            if (socket != null) {
                BluetoothConnection connection = new BluetoothConnection(this, socket);
                connection.inbound = true;
                return connection;
            }
            return null;
        } finally {
            // Runs on success and on failure, so with the default policy every call ends with no
            // listening socket; if cancelConnect already cleared the field there is nothing left
            // to close.
            if(serverSocket != null && MapHelper.get(opts, pAlwaysRecreateServerSocket, true)) {
                serverSocket.close();
                serverSocket = null;
            }
        }
    }

    /**
     * Closing the server socket makes a blocked accept() in connect() throw IOException. The
     * socket is dropped first, so the next connect() opens a new one even when sockets are kept.
     */
    @Override
    public void cancelConnect() throws IOException {
        // Reads the volatile field once so the null check and the close act on the same socket
        // even if connect replaces the field meanwhile.
        BluetoothServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public HashSet<Connection> getConnections() {
        return BluetoothConnection.getConnections(getConnectionType());
    }

    @Override
    public Class getConnectionType() {
        return BluetoothConnection.class;
    }

    @Override
    public String getName() {
        return bluetoothAdapter.getName();
    }

    @Override
    public String getAddress() {
        return bluetoothAdapter.getAddress();
    }

    @Override
    public boolean addListener(EventListener<CommEvent, Object> eventListener, CommEvent... events) {
        return eventHandler.addListener(eventListener, events);
    }

    @Override
    public boolean removeListener(EventListener<CommEvent, Object> eventListener, CommEvent... events) {
        return eventHandler.removeListener(eventListener, events);
    }

    /**
     * The first object is the event source, which the receiver always sets to this adapter,
     * followed by two event-specific parameters; forceSync is passed through as given and returns
     * the handler's result.
     */
    private boolean dispatchEvent(CommEvent event, Object param1, Object param2, Object param3, boolean forceSync) {
        return eventHandler.fireEvent(event, param1, param2, param3, forceSync);
    }

    /**
     * The one receiver instance registered in init and unregistered in shutdown; unregistering
     * needs this same instance.
     */
    private BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();

    /**
     * Inner class so it can reach logTag, the device cache and dispatchEvent of the enclosing
     * adapter.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (logTag != null) Log.i(logTag, "Bluetooth Broadcast Receiver Event: " + action);
            if (android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null) Log.d(logTag, "device connected: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                // ACL connect and disconnect fire the stack-wide device events with the wrapper as
                // the first parameter.
                dispatchEvent(CommStack.EventDeviceConnected, BluetoothAdapter.this, getBluetoothDeviceInstance(bdc), null, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null) Log.d(logTag, "device disconnected: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                dispatchEvent(CommStack.EventDeviceDisconnected, BluetoothAdapter.this, getBluetoothDeviceInstance(bdc), null, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                String name = intent.getStringExtra(android.bluetooth.BluetoothDevice.EXTRA_NAME);
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null) Log.d(logTag, "device name changed: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                // Parameter order here is new name first and wrapper second, unlike the other
                // device events.
                dispatchEvent(BluetoothDevice.EventDeviceNameChanged, BluetoothAdapter.this, name, getBluetoothDeviceInstance(bdc), false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_UUID.equals(action)) {
                Parcelable[] uuids = intent.getParcelableArrayExtra(android.bluetooth.BluetoothDevice.EXTRA_UUID);
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                // success means the broadcast carried at least one service UUID; it only affects
                // logging.
                boolean success = uuids != null && uuids.length > 0;
                if (logTag != null) {
                    String info = "device service discovered: " + bdc.getAddress() + "(" + bdc.getName() + ")" + (success ? "" : " NONE");
                    Log.d(logTag, info);
                    if (success) {
                        for (Parcelable uuid : uuids) {
                            Log.d(logTag, "      " + uuid.toString());
                        }
                    }
                }
                // On Jelly Bean and later a missing UUID extra falls back to the UUIDs cached on
                // the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (uuids == null) {
                        if (logTag != null)
                            Log.d(logTag, "no services uuids for " + bdc.getName() + ", retrieving cached information");
                        uuids = bdc.getUuids();
                    }
                }
                // Listeners always receive a non-null array, empty when no UUIDs are known.
                if (uuids == null) {
                    uuids = new Parcelable[0];
                }
                // Parameters are the UUID array first and the wrapper second.
                dispatchEvent(BluetoothDevice.EventDeviceServicesDiscovered, BluetoothAdapter.this, uuids, getBluetoothDeviceInstance(bdc), false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass cls = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_CLASS);
                if (logTag != null)
                    Log.d(logTag, "device class changed: " + bdc.getAddress() + "(" + bdc.getName() + ")" + " now " + cls.toString());
                BluetoothDevice device = getBluetoothDeviceInstance(bdc);
                // Parameters are the wrapper first and the new BluetoothClass second.
                dispatchEvent(BluetoothDevice.EventDeviceClassChanged, BluetoothAdapter.this, device, cls, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                // A missing extra reads as -1 and maps to UNKNOWN, as does any value other than
                // the three bond constants.
                int bondState = intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1);
                BondState state = bondState == android.bluetooth.BluetoothDevice.BOND_NONE ? BondState.NONE :
                        bondState == android.bluetooth.BluetoothDevice.BOND_BONDING ? BondState.BONDING :
                                bondState == android.bluetooth.BluetoothDevice.BOND_BONDED ? BondState.BONDED : BondState.UNKNOWN;
                bondState = intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                BondState prevState = bondState == android.bluetooth.BluetoothDevice.BOND_NONE ? BondState.NONE :
                        bondState == android.bluetooth.BluetoothDevice.BOND_BONDING ? BondState.BONDING :
                                bondState == android.bluetooth.BluetoothDevice.BOND_BONDED ? BondState.BONDED : BondState.UNKNOWN;
                if (logTag != null)
                    Log.d(logTag, "device bond state changed: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                // Only the new bond state is sent with the wrapper.
                dispatchEvent(BluetoothDevice.EventDeviceBondStateChanged, BluetoothAdapter.this, getBluetoothDeviceInstance(bdc), state, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null)
                    Log.d(logTag, "device found: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                BluetoothDevice device = getBluetoothDeviceInstance(bdc);
                // Found devices are flagged visible on their wrapper before listeners hear of
                // them.
                device.setVisible(true);
                dispatchEvent(BluetoothDevice.EventDeviceFound, BluetoothAdapter.this, device, null, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null)
                    Log.d(logTag, "device pairing request: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                dispatchEvent(BluetoothDevice.EventDevicePairingRequest, BluetoothAdapter.this, getBluetoothDeviceInstance(bdc), null, false);
            } else if (android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                android.bluetooth.BluetoothDevice bdc = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (logTag != null)
                    Log.d(logTag, "device disconnect request: " + bdc.getAddress() + "(" + bdc.getName() + ")");
                dispatchEvent(BluetoothDevice.EventDeviceDisconnectRequest, BluetoothAdapter.this, getBluetoothDeviceInstance(bdc), null, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Maps the platform power state to State; for example, a missing extra gives -1
                // and so UNKNOWN.
                int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1);
                BluetoothAdapter.State eState = null;
                switch (state) {
                    case android.bluetooth.BluetoothAdapter.STATE_OFF:
                        eState = BluetoothAdapter.State.OFF;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_TURNING_ON:
                        eState = BluetoothAdapter.State.TURNING_ON;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF:
                        eState = BluetoothAdapter.State.TURNING_OFF;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_ON:
                        eState = BluetoothAdapter.State.ON;
                        break;
                    default:
                        eState = BluetoothAdapter.State.UNKNOWN;
                }
                int prevstate = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                BluetoothAdapter.State ePrevState = null;
                switch (prevstate) {
                    case android.bluetooth.BluetoothAdapter.STATE_OFF:
                        ePrevState = BluetoothAdapter.State.OFF;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_TURNING_ON:
                        ePrevState = BluetoothAdapter.State.TURNING_ON;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF:
                        ePrevState = BluetoothAdapter.State.TURNING_OFF;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_ON:
                        ePrevState = BluetoothAdapter.State.ON;
                        break;
                    default:
                        ePrevState = BluetoothAdapter.State.UNKNOWN;
                }
                if (logTag != null)
                    Log.d(logTag, "adapters state changed from " + ePrevState + " to " + eState);
                // Sends current then previous state, matching the order documented on
                // EventAdapterStateChanged.
                dispatchEvent(EventAdapterStateChanged, BluetoothAdapter.this, eState, ePrevState, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Mapped like the power state, but into ConnState from the adapter's connection
                // state constants.
                int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1);
                ConnState eState = null;
                switch (state) {
                    case android.bluetooth.BluetoothAdapter.STATE_DISCONNECTED:
                        eState = ConnState.DISCONNECTED;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_CONNECTING:
                        eState = ConnState.CONNECTING;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_DISCONNECTING:
                        eState = ConnState.DISCONNECTING;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_CONNECTED:
                        eState = ConnState.CONNECTED;
                        break;
                    default:
                        eState = ConnState.UNKNOWN;
                }
                int prevstate = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                ConnState ePrevState = null;
                switch (prevstate) {
                    case android.bluetooth.BluetoothAdapter.STATE_DISCONNECTED:
                        ePrevState = ConnState.DISCONNECTED;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_CONNECTING:
                        ePrevState = ConnState.CONNECTING;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_DISCONNECTING:
                        ePrevState = ConnState.DISCONNECTING;
                        break;
                    case android.bluetooth.BluetoothAdapter.STATE_CONNECTED:
                        ePrevState = ConnState.CONNECTED;
                        break;
                    default:
                        ePrevState = ConnState.UNKNOWN;
                }
                if (logTag != null)
                    Log.d(logTag, "adapters connection state changed from " + ePrevState + " to " + eState);
                dispatchEvent(EventAdapterConnectionStateChanged, BluetoothAdapter.this, eState, ePrevState, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // Both current and previous modes go through toScanMode, so a missing extra
                // becomes UNKNOWN.
                BluetoothAdapter.ScanMode eMode = BluetoothAdapter.toScanMode(intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, -1));
                BluetoothAdapter.ScanMode ePrevMode = BluetoothAdapter.toScanMode(intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1));
                if (logTag != null)
                    Log.d(logTag, "adapters scan mode changed from " + ePrevMode + " to " + eMode);
                dispatchEvent(EventAdapterScanModeChanged, BluetoothAdapter.this, eMode, ePrevMode, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                String name = intent.getStringExtra(android.bluetooth.BluetoothAdapter.EXTRA_LOCAL_NAME);
                if (logTag != null) Log.d(logTag, "adapters local name changed to " + name);
                // The new local name is the only parameter.
                dispatchEvent(EventAdapterNameChanged, BluetoothAdapter.this, name.toString(), null, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (logTag != null) Log.d(logTag, "adapter started discovery");
                dispatchEvent(EventAdapterDiscoveryStarted, BluetoothAdapter.this, null, null, false);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (logTag != null) Log.d(logTag, "adapter finished discovery");
                dispatchEvent(EventAdapterDiscoveryFinished, BluetoothAdapter.this, null, null, false);
            } else {
                if (logTag != null) Log.i(logTag, "UNKNOWN ACTION: " + action);
            }
        }
    }

    ;

    /**
     * One listener shared by every wrapper the cache creates; it is attached once, when the
     * wrapper is first made.
     */
    private EventListener<CommEvent, Object> deviceListener;

    /**
     * Returns null for a null device, the cached wrapper when the address is known, and otherwise
     * a new wrapper that is cached and wired to deviceListener. For example, two broadcasts for
     * the same address yield one wrapper with one listener attached.
     */
    public BluetoothDevice getBluetoothDeviceInstance(android.bluetooth.BluetoothDevice bdc) {
        BluetoothDevice result;
        if (bdc == null) {
            result = null;
        } else if (devicesByAddress.containsKey(bdc.getAddress())) {
            result = devicesByAddress.get(bdc.getAddress());
        } else {
            result = new BluetoothDevice(this, bdc);
            devicesByAddress.put(result.getAddress(), result);
            result.addListener(deviceListener);
        }
        return result;
    }

    /**
     * Drops every cached wrapper, so later lookups build fresh ones.
     */
    public void clearBluetoothDeviceList() {
        devicesByAddress.clear();
    }

    @Override
    public String toString() {
        return getAddress() + "(" + getName() + ")";
    }
}
