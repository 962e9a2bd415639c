package com.renribex.chat.comm;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.helper.MapHelper;
import com.av.comm.Connection;
import com.av.comm.NetworkDevice;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Wrapper around a native Bluetooth device.
 */
public class BluetoothDevice implements NetworkDevice {

    // native params
    public final static String pSERVICE_UUID = "ServiceUUID";
    /**
     * The same keys BTCommStack puts in its server parameters.
     */
    public final static String pSECURE = "secure";

    // Bluetooth events
    public final static int EVENT_DEVICE_FOUND = 20000;
    /**
     * These ids are matched numerically in BTCommStack.onEvent. They must not collide with other
     * event ids handled there.
     */
    public final static int EVENT_DEVICE_NAME_CHANGED = 20001;
    public final static int EVENT_DEVICE_BOND_STATE_CHANGED = 20002;
    public final static int EVENT_DEVICE_CLASS_CHANGED = 20003;
    public final static int EVENT_DEVICE_PAIRING_REQUEST = 20004;
    public final static int EVENT_DEVICE_DISCONNECT_REQUEST = 20005;
    public final static int EVENT_DEVICE_SERVICES_DISCOVERED = 20006;

    public final static CommEvent EventDeviceFound = new CommEvent(EVENT_DEVICE_FOUND, "EVENT_DEVICE_FOUND");
    public final static CommEvent EventDeviceNameChanged = new CommEvent(EVENT_DEVICE_NAME_CHANGED, "EVENT_DEVICE_NAME_CHANGED");
    public final static CommEvent EventDeviceBondStateChanged = new CommEvent(EVENT_DEVICE_BOND_STATE_CHANGED, "EVENT_DEVICE_BOND_STATE_CHANGED");
    public final static CommEvent EventDeviceClassChanged = new CommEvent(EVENT_DEVICE_CLASS_CHANGED, "EVENT_DEVICE_CLASS_CHANGED");
    public final static CommEvent EventDevicePairingRequest = new CommEvent(EVENT_DEVICE_PAIRING_REQUEST, "EVENT_DEVICE_PAIRING_REQUEST");
    public final static CommEvent EventDeviceDisconnectRequest = new CommEvent(EVENT_DEVICE_DISCONNECT_REQUEST, "EVENT_DEVICE_DISCONNECT_REQUEST");
    public final static CommEvent EventDeviceServicesDiscovered = new CommEvent(EVENT_DEVICE_SERVICES_DISCOVERED, "EVENT_DEVICE_SERVICES_DISCOVERED");

    // associations
    private BluetoothAdapter adapter;
    private android.bluetooth.BluetoothDevice nativeDevice;

    // properties and variables
    private BluetoothAdapter.ConnState connectionStatus;
    private BluetoothClass deviceClass;
    private EventHandlerImpl<CommEvent, Object> eventHandler;
    private HashSet<String> services;
    private boolean visible;

    /**
     * Full constructor.
     * @param adapter the adapter that discovered this device.
     * @param device the native device that this object wraps.
     */
    public BluetoothDevice(BluetoothAdapter adapter, android.bluetooth.BluetoothDevice device) {
        this.adapter = adapter;
        this.nativeDevice = device;
        this.eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);
        // null means "not loaded yet"; hasService reloads on first use.
        this.services = null;
        this.visible = false;
        this.connectionStatus = BluetoothAdapter.ConnState.DISCONNECTED;
        this.deviceClass = null;
    }

    public BluetoothAdapter getParent() {
        return adapter;
    }

    /**
     * Method to determine whether this device is visible to the adapter or not.
     * @return true if this device is visible to the adapter, false otherwise.
     */
    public boolean isVisible() { return this.visible; }

    /**
     * Method to modify this device's visibility status.
     * @param visible the new status to apply to this device.
     */
    public void setVisible(boolean visible) { this.visible = visible; }

    /**
     * Method to retrieve this device's connection status.
     * @return the current connection status to the associated adapter.
     */
    public BluetoothAdapter.ConnState getConnectionStatus() { return connectionStatus; }

    /**
     * Method to modify the connection status to the associated adapter.
     * @param connectionStatus the new connection status to be applied.
     */
    public void setConnectionStatus(BluetoothAdapter.ConnState connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Method to determine if this device has or not been paired to the adapter or not.
     * @return true if the device has been paired, false otherwise.
     */
    public boolean isPaired() {
        // Read live from the native device, so it is never cached.
        return nativeDevice.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED;
    }

    /**
     * Method to append a new service to this device's list of services. This should be used with
     * caution, mainly when the list of services is received asynchronously.
     * @param uuid the string representation of the UUID of the new service.
     * @return true if the service has been added, false otherwise.
     */
    public boolean addService(String uuid) {
        // Created on first use. Returns false for a UUID already present.
        if (services == null) {
            services = new HashSet<String>();
        }
        return services.add(uuid);
    }

    /**
     * Method to determine if this devices offers a given service.
     * @param uuid the string UUID to the service to be checked.
     * @return true if the service is in the cached list of services, false otherwise.
     */
    public boolean hasService(String uuid) {
        // if there is no cached list, try retrieving the list again
        if (services == null) {
            // After a reload, services is non-null but may be empty while the asynchronous SDP
            // fetch is pending. Until results arrive through addService, this returns false.
            reloadServices();
        }
        return services.contains(uuid);
    }

    /**
     * Method to set the device's services list. This should be used with caution, since it might
     * lead to the list being empty or filled with old data.
     */
    public void reloadServices() {
        // Replacing the set drops any service added earlier through addService.
        services = new HashSet<String>();
        ParcelUuid[] uuids = nativeDevice.getUuids();

        // if list is not yet available, fetch it
        if (uuids == null) {
            nativeDevice.fetchUuidsWithSdp();
        } else {
            // otherwise, load UUIDs and fire event
            Parcelable[] parsedUuids = new Parcelable[uuids.length];
            // Copied into a Parcelable[] because BTCommStack casts the event's dst to that type.
            for (int i = 0; i < uuids.length; i++) {
                services.add(uuids[i].toString());
                parsedUuids[i] = uuids[i];
            }
            // Fired with this as both src and data and the array as dst. Only listeners on this
            // device receive it.
            fireEvent(EventDeviceServicesDiscovered, this, parsedUuids, this, false);
        }
    }

    @Override
    public boolean equals(Object device) {
        if (this == device) return true;
        // Equals a wrapper or a native device with the same address. Two null addresses also count
        // as equal.
        if (!(device instanceof BluetoothDevice) && !(device instanceof android.bluetooth.BluetoothDevice)) return false;

        android.bluetooth.BluetoothDevice otherDevice;
        if (device instanceof BluetoothDevice) {
            otherDevice = ((BluetoothDevice)device).nativeDevice;
        } else {
            otherDevice = (android.bluetooth.BluetoothDevice)device;
        }
        return getAddress() == null ? otherDevice.getAddress() == null : getAddress().equals(otherDevice.getAddress());
    }

    @Override
    public int hashCode() {
        int hash = 0;

        hash = (getAddress() == null) ? 0 : getAddress().hashCode();
        // 31 plus the address hash; a null address gives 31. Wrappers that are equal share an
        // address, so they share a hash.
        hash = 31 + hash;

        return hash;
    }

    @Override
    public String getAddress() {
        return nativeDevice.getAddress();
    }

    @Override
    public String getName() {
        // fetch internal network name, with MAC instead of NULL
        String name = nativeDevice.getName();
        // The native name can be null before it is resolved, so the address stands in.
        return name == null ? getAddress() : name;
    }

    @Override
    public Connection connect(HashMap<String, Object> params) throws IOException {
        BluetoothSocket bSocket;

        // Defaults to secure, as the server side is activated. A malformed UUID string makes
        // UUID.fromString throw IllegalArgumentException.
        boolean secure = MapHelper.get(params, pSECURE, true);
        UUID serviceUUID = UUID.fromString(
                MapHelper.get(
                        params, pSERVICE_UUID, BTCommStack.SERVICE_UUID
                )
        );

        if (secure) {
            bSocket = nativeDevice.createRfcommSocketToServiceRecord(serviceUUID);
        } else {
            bSocket = nativeDevice.createInsecureRfcommSocketToServiceRecord(serviceUUID);
        }

        // connect current device; a socket that fails to connect is closed
        try {
            bSocket.connect();
        } catch (IOException e) {
            bSocket.close();
            throw e;
        }

        // The blocking connect above either succeeded or threw IOException, so a connection is
        // built only for a connected socket. The adapter, not this device, becomes its source.
        return new BluetoothConnection(adapter, bSocket);
    }

    @Override
    public boolean addListener(EventListener<CommEvent, Object> evtListener, CommEvent... events) {
        return eventHandler.addListener(evtListener, events);
    }

    @Override
    public boolean removeListener(EventListener<CommEvent, Object> evtListener, CommEvent... events) {
        return eventHandler.removeListener(evtListener, events);
    }

    /**
     * Method to fire a new event.
     * @param evt the event type.
     * @param dataSrc data to be sent as DataSrc to listeners.
     * @param dataDst data to be sent as DataDst to listeners.
     * @param customData custom data to be sent to listeners.
     * @param defaultAction true if this event is to be executed as the default action
     * @return the default action that should be taken afterwards.
     */
    protected boolean fireEvent(CommEvent evt, Object dataSrc, Object dataDst, Object customData,
                                boolean defaultAction) {
        return this.eventHandler.fireEvent(evt, dataSrc, dataDst, customData, defaultAction);
    }

    @Override
    public String toString() {
        return getAddress()+"("+getName()+")";
    }

    /**
     * Method to modify the class of this device.
     * @param deviceClass the new device class to be set.
     */
    public void setDeviceClass(BluetoothClass deviceClass) {
        this.deviceClass = deviceClass;
    }

    /**
     * Method to retrieve the class of this device.
     * @return the current device class instance.
     */
    public BluetoothClass getDeviceClass() {
        // A class set from a class-changed event takes precedence over the native value.
        return deviceClass == null ? this.nativeDevice.getBluetoothClass() : deviceClass;
    }
}
