/*
 * Represents a TCP peer at a "host:port" address and records each constructed instance in a static
 * address-keyed registry, so an address has at most one device. connect parses the address and
 * opens a plain socket, either directly or through the proxy type named in the parameters. It then
 * writes the local adapter's peer line, which TcpNetworkAdapter.connect reads on the other side,
 * and returns a registered TcpConnection whose local device is the adapter. Listener handling and
 * event firing go to one event handler per device. getDefaultParameter fills a parameter map with
 * PLAIN, IPv4 and DIRECT.
 */
package com.av.comm.tcp;

import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.comm.Connection;
import com.av.comm.NetworkDevice;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.HashMap;

public class TcpNetworkDevice implements NetworkDevice {

    public static enum ProtoFamily {
        IPv4, IPv6
    };

    public static enum ConnType {
        PLAIN, SSL
    };
    public static final String pPROTO_FAMILY = "ProtoFamily";
    public static final String pCONN_TYPE = "ConnType";
    public static final String pPROXY_TYPE = "ProxyType";
    /**
     * Every helper below synchronizes on this map itself, so direct access should hold the same
     * lock.
     */
    public static final HashMap<String, TcpNetworkDevice> mDevices = new HashMap<String, TcpNetworkDevice>();

    /**
     * The check and the put happen under one lock, so two concurrent registrations of one address
     * cannot both succeed.
     */
    private static boolean registerDevice(TcpNetworkDevice device) {
        synchronized (mDevices) {
            if (mDevices.containsKey(device.getAddress())) {
                return false;
            }
            mDevices.put(device.getAddress(), device);
        }
        return true;
    }

    public static TcpNetworkDevice getDevice(String address) {
        synchronized (mDevices) {
            return mDevices.get(address);
        }
    }

    /**
     * Although this is an instance method, it copies the whole shared registry into a new array
     * while holding the lock.
     */
    public TcpNetworkDevice[] getDevices() {
        synchronized (mDevices) {
            return mDevices.values().toArray(new TcpNetworkDevice[mDevices.size()]);
        }
    }

    /**
     * Returns the removed device, or null; afterwards a new device may be constructed for that
     * address.
     */
    public static TcpNetworkDevice unregisterDevice(String address) {
        synchronized (mDevices) {
            return mDevices.remove(address);
        }
    }

    private final String name;
    private final String address;
    private final TcpNetworkAdapter adapter;
    private final EventHandlerImpl<CommEvent, Object> eventHandler;

    /**
     * Registration happens here. A second device with the same address throws a RuntimeException,
     * which is why callers check getDevice first.
     */
    public TcpNetworkDevice(String name, String address, TcpNetworkAdapter adapter) {
        this.name = name;
        this.address = address;
        this.adapter = adapter;
        this.eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);
        if (!registerDevice(this)) {
            throw new RuntimeException("device " + name + "(" + address + ") already registered");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Connection connect(HashMap<String, Object> parameter) throws IOException {
        // parameter must be non-null. Values of the wrong type fail with ClassCastException, and a
        // missing ConnType means PLAIN.
        Object v = parameter.get(pCONN_TYPE);
        ConnType type = (v == null ? ConnType.PLAIN : (ConnType) v);
        Proxy.Type proxyType = (Proxy.Type) parameter.get(pPROXY_TYPE);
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
        Socket socket;
        InetSocketAddress address = new InetSocketAddress(parts[0], port);
        // a DIRECT proxy type means no proxy; Proxy rejects DIRECT with an address
        Proxy proxy = (proxyType == null || proxyType == Proxy.Type.DIRECT ? null : new Proxy(proxyType, address));
        switch (type) {
            case SSL:
                // SSL creates no socket, so connect returns null for it.
                socket = null;
                break;
            case PLAIN:
            default:
                // Without a proxy, this Socket constructor resolves the host and connects at once.
                socket = (proxy == null ? new Socket(parts[0], port) : new Socket(proxy));
                break;
        }
        if (socket != null) {
            // announce the local adapter as "name\u001Faddress\n"
            String init = ChatStringHelper.getPeer(adapter.getName(), adapter.getAddress()) + '\n';
            try {
                // getBytes uses the platform default charset.
                socket.getOutputStream().write(init.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // The socket is closed before the exception is rethrown, so a failed handshake
                // leaves no open socket behind.
                socket.close();
                throw e;
            }
            return new TcpConnection(adapter, true, socket, this);
        }
        return null;
    }

    @Override
    public boolean addListener(EventListener<CommEvent, Object> listener, CommEvent... events) {
        return eventHandler.addListener(listener, events);
    }

    @Override
    public boolean removeListener(EventListener<CommEvent, Object> listener, CommEvent... events) {
        return eventHandler.removeListener(listener, events);
    }

    protected boolean fireEvent(CommEvent event, Object object, Object data, Object state, boolean stopped) {
        return eventHandler.fireEvent(event, object, data, state, stopped);
    }

    /**
     * Existing values for these three keys are overwritten. A null argument gets a fresh map, for
     * example null yields {ConnType=PLAIN, ProtoFamily=IPv4, ProxyType=DIRECT}.
     */
    public static HashMap<String, Object> getDefaultParameter(HashMap<String, Object> parameter) {
        if (parameter == null) {
            parameter = new HashMap<String, Object>();
        }
        parameter.put(pCONN_TYPE, ConnType.PLAIN);
        parameter.put(pPROTO_FAMILY, ProtoFamily.IPv4);
        parameter.put(pPROXY_TYPE, Proxy.Type.DIRECT);
        return parameter;
    }

    @Override
    public String toString() {
        return getName() + "(" + getAddress() + ")";
    }
}
