/*
 * Listens on the adapter's own "host:port" address and turns each accepted socket into an inbound
 * TcpConnection. If no listener is held, connect opens a ServerSocket with backlog 1 and blocks in
 * accept. It then reads one newline-terminated peer line that names the remote side, and it reuses
 * the registered TcpNetworkDevice for that address or creates one. Unless the property
 * "AlwaysRecreateServerSocket" is false, the listener is closed after every call. cancelConnect
 * closes it from outside. The only state reported is adapter-enabled.
 */
package com.av.comm.tcp;

import com.av.base.helper.MapHelper;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.types.CommAction;
import com.av.comm.types.CommState;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;

public class TcpNetworkAdapter extends TcpNetworkDevice implements NetworkAdapter {

    private ServerSocket serverSocket;
    /**
     * Holds only StateAdapterEnabled, added in the constructor; nothing here adds or removes
     * states later.
     */
    private HashSet<CommState> states;

    public TcpNetworkAdapter(String name, String address) {
        super(name, address, null);
        states = new HashSet<CommState>();
        states.add(CommState.StateAdapterEnabled);
    }

    @Override
    public boolean isStatus(CommState status) {
        return states.contains(status);
    }

    @Override
    public Connection connect(HashMap<String, Object> property) throws IOException {
        Socket socket = null;
        try {
            TcpNetworkDevice.ConnType type = MapHelper.get(property, pCONN_TYPE, ConnType.PLAIN);
            if (serverSocket == null) {
                String[] parts = getAddress().split(":");
                if ((parts.length != 2) || parts[0].isEmpty() || parts[1].isEmpty()) {
                    throw new IOException("invalid IP address: " + getAddress());
                }
                int port = 0;
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ex) {
                    throw new IOException("invalid IP address: " + getAddress());
                }
                InetAddress address = InetAddress.getByName(parts[0]);
                // Backlog 1, bound to the given local address; any type other than PLAIN leaves
                // serverSocket null.
                serverSocket = (type == TcpNetworkDevice.ConnType.PLAIN ? new ServerSocket(port, 1, address) : null);
            }
            socket = serverSocket.accept();
            if (socket != null) {
                StringBuilder builder = new StringBuilder();
                InputStream in = socket.getInputStream();
                // tick is set only once, so the 300 ms limit counts from the accept, not from the
                // last byte received.
                long tick = System.currentTimeMillis();
                boolean received = false;
                // read the remote ID line, giving up after about 300 ms without data
                while (true) {
                    if (in.available() == 0) {
                        synchronized (TcpNetworkAdapter.class) {
                            try {
                                // wait(5) on the class monitor serves as a short pause, and an
                                // interrupt simply ends the pause early.
                                TcpNetworkAdapter.class.wait(5);
                            } catch (InterruptedException ex) {
                            }
                        }
                        if ((System.currentTimeMillis() - tick) <= 300) {
                            continue;
                        }
                        break;
                    }
                    int i = socket.getInputStream().read();
                    if (i != '\n') {
                        // Each byte becomes one char, so only single-byte characters come through
                        // unchanged.
                        builder.append((char) i);
                    }
                    if (i == '\n') {
                        received = true;
                        break;
                    }
                }
                // Only a complete line counts. Text that has no '\n' before the deadline is
                // dropped, and the socket is closed.
                String remote = (received ? builder.toString() : null);
                if ((remote == null) || remote.isEmpty()) {
                    System.out.println("adapter did not receive remote ID");
                    socket.close();
                    return null;
                }
                System.out.println("adapter received remote ID: " + remote);
                // The lookup comes first because the TcpNetworkDevice constructor throws when its
                // address is already registered.
                TcpNetworkDevice device = TcpNetworkDevice.getDevice(ChatStringHelper.getPeerAddress(remote));
                if (device == null) {
                    device = new TcpNetworkDevice(ChatStringHelper.getPeerName(remote), ChatStringHelper.getPeerAddress(remote), this);
                }
                TcpConnection tcpc = new TcpConnection(this, true, socket, device);
                tcpc.inbound = true;
                return tcpc;
            }
            return null;
        } finally {
            // Runs on every exit, including exceptions and null returns. With the property absent,
            // the default true closes the listener on each call, so the next call binds again.
            if ((serverSocket != null) && MapHelper.get(property, "AlwaysRecreateServerSocket", true)) {
                serverSocket.close();
                serverSocket = null;
            }
        }
    }

    @Override
    public void cancelConnect() throws IOException {
        // Closing the listener makes a thread blocked in accept fail with an exception, which ends
        // its connect call.
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    @Override
    public HashSet<Connection> getConnections() {
        // Connections are looked up through the base class, keyed by TcpConnection.class.
        return TcpConnection.getConnections(getConnectionType());
    }

    @Override
    public Class getConnectionType() {
        return TcpConnection.class;
    }

    @Override
    public boolean performAction(CommAction action, HashMap<String, Object> property) {
        return false;
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public boolean shutdown() {
        return true;
    }
}
