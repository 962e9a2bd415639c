/*
 * Wires a network adapter, a protocol and a Server together and relays their events to its own
 * listeners through one EventHandlerImpl. The constructor subscribes to the adapter, to the
 * connection registry for the adapter's connection type and to the protocol. Adapter events,
 * connection open and close events and protocol events therefore all pass through fireEvent, where
 * onEvent first maintains the list of connected devices. init starts the adapter. shutdown stops
 * the server, closes registered connections and shuts the adapter down, either at once or after a
 * delay that a later init can cancel.
 */
package com.av.comm;

import com.av.base.event.EventHandler;
import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.event.EventType;
import com.av.base.log.Log;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Protocol;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The root class of the CommStack system.
 * 
 * This class's primary purpose is to ensure the correct lifecycle and initialization order of
 * Server, NetworkAdapter and Protocol.
 */
public class CommStack implements EventHandler<CommEvent, Object> {

	/**
	 * Error ids start at 1000 and built-in event ids at 1. User-defined ids start at
	 * EVENT_USER_BASE, with a 10000-wide range each for adapters, devices, connections and
	 * protocols; for example, the first protocol id is 10000 + 30000 = 40000.
	 */
	public static final int ERROR_REGISTER_CONNECTION = 1000;
	public static final int ERROR_COMMUNICATION = 1001;
	public static final int ERROR_DATA = 1002;
	public static final int ERROR_ACCESS = 1003;
	public static final int ERROR_READ_ACCESS = 1004;
	public static final int ERROR_WRITE_ACCESS = 1005;
	public static final int EVENT_SERVER_ACTIVATED = 1;
	public static final int EVENT_SERVER_DEACTIVATED = 2;
	public static final int EVENT_DEVICE_CONNECTED = 3;
	public static final int EVENT_DEVICE_DISCONNECTED = 4;
	public static final int EVENT_CONNECTION_OPENED = 5;
	public static final int EVENT_CONNECTION_CLOSED = 6;
	public static final int EVENT_DATA_RECEIVED = 7;
	public static final int EVENT_DATA_SENT = 8;
	public static final int EVENT_SENT = 9;
	/**
	 * Other constants for user defined error id numbers 
	 */
	public static final int EVENT_USER_BASE = 10000;
	/**
	 * other constants for user defined error id numbers from within a NetworkAdapter
	 */
	public static final int EVENT_USER_ADAPTER_BASE = EVENT_USER_BASE;
	/**
	 * other constants for user defined error id numbers for NetworkDevices
	 */
	public static final int EVENT_USER_DEVICE_BASE = EVENT_USER_BASE + 10000;
	/**
	 * other constants for user defined error id numbers for Connections
	 */
	public static final int EVENT_USER_CONNECTION_BASE = EVENT_USER_BASE + 20000;
	/**
	 * Other constants for user defined error id numbers for protocols
	 */
	public static final int EVENT_USER_PROTOCOL_BASE = EVENT_USER_BASE + 30000;
	/**
	 * Each CommEvent pairs one of the ids above with its name, and onEvent matches events by
	 * getId(), not by instance.
	 */
	public static final CommEvent ErrorRegisterConnection = new CommEvent(ERROR_REGISTER_CONNECTION, "ERROR_REGISTER_CONNECTION_FAILED");
	public static final CommEvent ErrorCommunication = new CommEvent(ERROR_COMMUNICATION, "ERROR_COMMUNICATION_FAILURE");
	public static final CommEvent ErrorInvalidData = new CommEvent(ERROR_DATA, "ERROR_INVALID_DATA");
	public static final CommEvent ErrorAccess = new CommEvent(ERROR_ACCESS, "ERROR_ACCESS");
	public static final CommEvent ErrorReadAccess = new CommEvent(ERROR_READ_ACCESS, "ERROR_READ_ACCESS");
	public static final CommEvent ErrorWriteAccess = new CommEvent(ERROR_WRITE_ACCESS, "ERROR_WRITE_ACCESS");
	public static final CommEvent EventServerActivated = new CommEvent(EVENT_SERVER_ACTIVATED, "EVENT_SERVER_ACTIVATED");
	public static final CommEvent EventServerDeactivated = new CommEvent(EVENT_SERVER_DEACTIVATED, "EVENT_SERVER_DEACTIVATED");
	public static final CommEvent EventDeviceConnected = new CommEvent(EVENT_DEVICE_CONNECTED, "EVENT_DEVICE_CONNECTED");
	public static final CommEvent EventDeviceDisconnected = new CommEvent(EVENT_DEVICE_DISCONNECTED, "EVENT_DEVICE_DISCONNECTED");
	public static final CommEvent EventConnectionOpened = new CommEvent(EVENT_CONNECTION_OPENED, "EVENT_CONNECTION_OPENED");
	public static final CommEvent EventConnectionClosed = new CommEvent(EVENT_CONNECTION_CLOSED, "EVENT_CONNECTION_CLOSED");
	public static final CommEvent EventDataReceived = new CommEvent(EVENT_DATA_RECEIVED, "EVENT_DATA_RECEIVED");
	public static final CommEvent EventDataSent = new CommEvent(EVENT_DATA_SENT, "EVENT_DATA_SENT");
	public static final CommEvent EventSent = new CommEvent(EVENT_SENT, "EVENT_SENT");

	private final String logTag = getClass().getName();
	private boolean adapterInitialized = false;
	private final NetworkAdapter networkAdapter;
	private final Server server;
	private final EventHandlerImpl<CommEvent, Object> eventHandler;
	/**
	 * Relays registry open and close events into the stack, passing this listener itself, not the
	 * registry, on as the source.
	 */
	private final EventListener<CommEvent, Connection> connectionListener = new EventListener<CommEvent, Connection>() {
		@Override
		public boolean onEvent(CommEvent eventId, Object sender, Connection conn,
				Object data, boolean stopped) {
			return fireEvent(eventId, this, conn, data, stopped);
		}
	};
	private Timer shutdownTimer = null;
	private Protocol protocol;
	private final EventListener<CommEvent, Object> adapterListener;
	private final EventListener<CommEvent, ChatItem> protocolListener;
	private final ArrayList<NetworkDevice> devices;

	public CommStack(NetworkAdapter adapter, Protocol protocol) {
		super();
		this.networkAdapter = adapter;
		this.server = new Server(this);
		this.eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);
		this.adapterListener = new EventListener<CommEvent, Object>() {
			@Override
			public boolean onEvent(CommEvent eventId, Object sender, Object dest, Object data,
					boolean stopped) {
				return fireEvent(eventId, sender, dest, data, stopped);
			}
		};
		
		// handle connections only if adapter is provided
		if (adapter != null) {
			// Without an adapter no registry listener is added, so connection open and close
			// events are not relayed to the stack's listeners.
			AbstractConnection.registry.addListener(adapter.getConnectionType(),
					connectionListener);
			this.networkAdapter.addListener(adapterListener);
			
		} else {
			Log.w(logTag, "no network adapter");
		}

		this.protocolListener = new EventListener<CommEvent, ChatItem>() {
			@Override
			public boolean onEvent(CommEvent eventId, Object sender, ChatItem dest,
					Object data, boolean stopped) {
				return fireEvent(eventId, sender, dest, data, stopped);
			}
		};

		// The protocol is subscribed before its init receives the adapter, so events it fires
		// during init already reach the stack. It becomes a stack listener only afterwards.
		if (this.protocol != protocol) {
			if (this.protocol != null) {
				removeListener(this.protocol);
				this.protocol.removeListener(protocolListener);
				this.protocol.init(null);
			}

			if (protocol != null) {
				this.protocol = protocol;
				this.protocol.addListener(protocolListener);
				this.protocol.init(networkAdapter);
				addListener(protocol);
			}
		}
		devices = new ArrayList<NetworkDevice>();
	}

	/**
	 * A pending delayed shutdown is cancelled instead of reinitialising, and init returns true.
	 * Example: shutdown(5000) followed by init() two seconds later leaves the adapter running and
	 * returns true. With no pending shutdown, the result is networkAdapter.init(), or false when
	 * there is no adapter.
	 */
	public synchronized boolean init() {
		boolean result = true;
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			shutdownTimer = null;
			Log.d(logTag, "Timed shutdown aborted");
		} else {
			adapterInitialized = (networkAdapter == null ? false : networkAdapter.init());
			Log.d(logTag, "network adapter " + (adapterInitialized ? "initialized" : "not initialized"));
			result = adapterInitialized;
		}
		return result;
	}

	/**
	 * Returns false and does nothing while a delayed shutdown is pending. A positive timeout in
	 * milliseconds schedules releaseResources on a daemon timer thread, which runs it under the
	 * stack lock. A zero or negative timeout releases at once on the caller's thread.
	 */
	public synchronized boolean shutdown(int timeout) {
		boolean result = true;
		if (shutdownTimer != null) {
			result = false;
		} else if (timeout > 0) {
			final Timer timer = new Timer("CommStack Shutdown Timer Task", true);
			shutdownTimer = timer;
			shutdownTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (CommStack.this) {
						// init may have aborted this shutdown while the task was starting
						if (shutdownTimer != timer)
							return;
						shutdownTimer.cancel();
						releaseResources();
						shutdownTimer = null;
					}
				}
			}, timeout);
		} else {
			releaseResources();
		}
		return result;
	}

	/**
	 * Deactivates the server first so its accept loop stops taking connections. It then closes
	 * every registered connection of the adapter's type, each close firing a closed event, before
	 * shutting the adapter down.
	 */
	private void releaseResources() {
		Log.i(logTag, "shutting down");

		getServer().deactivate();

		if (networkAdapter != null) {
			// Iterates a copy, so close() removing entries from the registry does not disturb the
			// loop. A failing close is logged and the remaining connections are still closed.
			HashSet<Connection> connSet = AbstractConnection.registry
					.getConnectionsOf(networkAdapter.getConnectionType());
			for (Connection conn : connSet) {
				try {
					conn.close();
				} catch (IOException e) {
					Log.v(logTag, "error during shutdown when closing connection "
							+ conn.toString());
				}
			}

			networkAdapter.shutdown();
		}
		// Known devices are dropped directly, without going through disconnectDevice.
		devices.clear();

		adapterInitialized = false;
	}

	public Server getServer() {
		return server;
	}

	@Override
	public boolean addListener(EventListener<CommEvent, Object> listener, CommEvent... catalog) {
		return eventHandler.addListener(listener, catalog);
	}

	@Override
	public boolean removeListener(EventListener<CommEvent, Object> listener, CommEvent... catalog) {
		return eventHandler.removeListener(listener, catalog);
	}

	/**
	 * Lets {@link #onEvent(CommEvent, Object, Object, Object, boolean)} update the device list
	 * first, then calls {@link EventHandlerImpl#fireEvent(EventType, Object, Object, Object, boolean)}.
	 */
	protected boolean fireEvent(CommEvent eventId, Object source, Object dest,
			Object data, boolean stopped) {
		
		// The device list is updated before listeners run, so a listener handling
		// EVENT_DEVICE_CONNECTED already sees the device in getDevices(). The result of onEvent
		// becomes the stopped flag passed on.
		stopped = onEvent(eventId, source, dest, data, stopped);
		return eventHandler.fireEvent(eventId, source, dest, data, stopped);
	}

	public NetworkAdapter getNetworkAdapter() {
		return networkAdapter;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Only device connect and disconnect events change state, and for those dest must be the
	 * NetworkDevice. stopped becomes true when the device was newly added, or when it was known at
	 * disconnect.
	 */
	public boolean onEvent(CommEvent eventId, Object source, Object dest, Object data, boolean stopped) {
		switch (eventId.getId()) {
		case EVENT_DEVICE_CONNECTED:
			stopped |= addDevice((NetworkDevice) dest);
			break;
		case EVENT_DEVICE_DISCONNECTED:
			stopped |= disconnectDevice((NetworkDevice) dest);
			break;
		default:
			break;
		}
		return stopped;
	}

	/**
	 * Devices are kept unique by equals, so a duplicate returns false and leaves the list
	 * unchanged.
	 */
	public boolean addDevice(NetworkDevice device) {
		if (devices.contains(device))
			return false;

		return devices.add(device);
	}

	public boolean removeDevice(NetworkDevice device) {
		return devices.remove(device);
	}

	/**
	 * Disconnects device by closing all connections to it.
	 * 
	 * @param device
	 * @return true if device existed
	 */
	public boolean disconnectDevice(NetworkDevice device) {
		// Only connections whose remote device equals the given device are closed. The device
		// itself stays in the list until removeDevice is called.
		boolean result = devices.contains(device);
		if (result) {
			HashSet<Connection> conns = getNetworkAdapter().getConnections();
			for (Connection conn : conns) {
				if (conn.getRemoteDevice().equals(device)) {
					try {
						conn.close();
					} catch (IOException e) {
						Log.e(logTag,
								"unable to close connections at device disconnect, reason: "
										+ e.getMessage(), e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the live list, not a copy, so callers see later changes and any change they make
	 * alters the stack's device set.
	 */
	public List<NetworkDevice> getDevices() {
		return devices;
	}

}
