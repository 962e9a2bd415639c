/*
 * Wraps an already-open Socket as a connection from a local device to a remote device, passing the
 * socket's streams and closed state straight through. The base class is built with false, and the
 * connection registers only when the register argument is true. inbound stays false unless package
 * code such as TcpNetworkAdapter.connect sets it after construction.
 */
package com.av.comm.tcp;

import com.av.comm.AbstractConnection;
import com.av.comm.NetworkDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpConnection extends AbstractConnection {

    private final Socket socket;
    private final NetworkDevice remoteDevice;
    boolean inbound;

    protected TcpConnection( NetworkDevice device, boolean register, Socket socket, NetworkDevice remoteDevice ) {
        super(device, false);
        this.socket = socket;
        this.remoteDevice = remoteDevice;
        this.inbound = false;
        if( register ) {
            register();
        }
    }

    @Override
    public NetworkDevice getRemoteDevice() {
        return remoteDevice;
    }

    @Override
    public void close() throws IOException {
        // Base-class cleanup runs before the socket itself is closed.
        super.close();
        socket.close();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInbound() {
        return inbound;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A null socket yields null streams instead of an exception; the same holds for
        // getOutputStream.
        return socket == null ? null : socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket == null ? null : socket.getOutputStream();
    }

    @Override
    public String toString() {
        return getDevice().toString() + "<==>" + getRemoteDevice().toString();
    }
}
