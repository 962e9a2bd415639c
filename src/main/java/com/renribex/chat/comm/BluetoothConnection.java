/*
 * Adapts an already connected Android Bluetooth socket to the library's Connection. Input and
 * output streams come straight from the socket. The remote side is wrapped in a new
 * BluetoothDevice whose parent is the local adapter. Connections are equal when their remote
 * addresses match. Each instance registers itself at the end of construction.
 */
package com.renribex.chat.comm;

import android.bluetooth.BluetoothSocket;

import com.av.comm.AbstractConnection;
import com.av.comm.NetworkDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a network {@link com.av.comm.Connection} via Bluetooth.
 */
public class BluetoothConnection extends AbstractConnection {

    private BluetoothSocket socket;
    private boolean closed;
    /**
     * Package-private and never assigned here, so it stays false unless code in this package sets
     * it.
     */
    boolean inbound;
    private NetworkDevice remoteDevice;

    public BluetoothConnection(NetworkDevice source, BluetoothSocket socket) {
        super(source, false);

        // get the source adapter related to this connection
        BluetoothAdapter sourceAdapter = null;
        // The source may be the adapter itself or a device; a device contributes its parent
        // adapter. Any other NetworkDevice type throws ClassCastException.
        if (source instanceof BluetoothAdapter) {
            sourceAdapter = (BluetoothAdapter)source;
        } else {
            sourceAdapter = ((BluetoothDevice)source).getParent();
        }


        this.socket = socket;
        this.remoteDevice = new BluetoothDevice(sourceAdapter, this.socket.getRemoteDevice());
        closed = false;
        // Runs after the socket and remote device are set; BTCommStack closes any connection that
        // is still unregistered when it is opened.
        register();
    }

    @Override
    public NetworkDevice getRemoteDevice() {
        return remoteDevice;
    }

    @Override
    public void close() throws IOException {
        // If the socket close throws, closed stays false and super.close() is skipped.
        socket.close();
        closed = true;
        super.close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isInbound() {
        return inbound;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public boolean equals(Object connection) {
        if (this == connection) return true;
        if (!(connection instanceof BluetoothConnection)) return false;

        BluetoothConnection bluetoothConnection = (BluetoothConnection)connection;

        String address = getRemoteDevice().getAddress();
        // Only the remote address is compared, so two sockets to the same peer count as equal; two
        // null addresses are also equal. hashCode uses the same address and stays consistent with
        // this.
        return address == null ? bluetoothConnection.getRemoteDevice().getAddress() == null :
                address.equals(bluetoothConnection.getRemoteDevice().getAddress());
    }

    @Override
    public int hashCode() {
        return getRemoteDevice().getAddress() == null ? 0 : getRemoteDevice().getAddress().hashCode();
    }

    @Override
    public String toString() {
        return getDevice().toString()+" <==> "+getRemoteDevice().toString();
    }
}
