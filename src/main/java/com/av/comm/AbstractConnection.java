/*
 * Tracks every live connection in one static registry grouped by exact runtime class, and tells
 * listeners keyed by that class when a connection is registered or unregistered. Subclasses join
 * the registry either through the constructor flag or by calling register() once their remote
 * device is known, and close() removes them again. startTransmissionTask then runs a
 * ConnectionHandler on a dedicated thread, but only for a registered connection that has no live
 * handler thread.
 */
package com.av.comm;

import com.av.base.event.EventListener;
import com.av.base.log.Log;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 
 * AbstractConnection implements {@link Connection}
 * 
 * Holds methods to maintain within a registry the list of all concrete connection implementations.
 * 
 * {@link ConnectionHandler} are started in here.
 *
 */
public abstract class AbstractConnection implements Connection {

	/**
	 * Shared by all connections of every subclass. CommStack subscribes here for its adapter's
	 * connection type, and lookups and events go by getClass(), so a listener added for a
	 * superclass hears nothing from its subclasses.
	 */
	static final ConnectionRegistry<Connection> registry = new ConnectionRegistry<Connection>(); 
	
	/**
	 * Registry to maintain a map of all connections of specific instances of classes.
	 *
	 * @param <T> type of connection
	 */
	static final class ConnectionRegistry<T extends Connection> {

		private final HashMap<Class, HashSet<T>> connectionsByClass;
		private final HashMap<Class, ArrayList<EventListener<CommEvent, T>>> listenersByClass;

		ConnectionRegistry() {
			connectionsByClass = new HashMap<Class, HashSet<T>>();
			listenersByClass = new HashMap<Class, ArrayList<EventListener<CommEvent, T>>>();
		}

		/**
		 * Adding a connection that equals one already present yields false and marks the newcomer
		 * unregistered, so a later unregister on it leaves the original in place. The opened event
		 * still goes to the class's listeners in both cases.
		 */
		public final boolean register(T connection) {
			boolean result = false;
			HashSet<T> connsOfType = null;
			synchronized (connectionsByClass) {
				connsOfType = connectionsByClass.get(connection.getClass());
				if (connsOfType == null) {
					connsOfType = new HashSet();
					connectionsByClass.put(connection.getClass(), connsOfType);
				}
				result = connsOfType.add(connection);
			}
			if (connection instanceof AbstractConnection) {
				((AbstractConnection) connection).isRegistered = result;
			}

			Log.i(getClass().getName(), "registering connection " + connection.toString()
					+ (result ? " done" : " refused"));

			fireEvent(CommStack.EventConnectionOpened, connection);
			return result;
		}

		/**
		 * removes Connection 
		 * 
		 * @param connection
		 * @return true if the connection was registered
		 */
		public final boolean unregister(T connection) {
			boolean result = false;
			Log.i(getClass().getName(), "unregistering connection " + connection.toString());
			synchronized (connectionsByClass) {
				HashSet<T> connsOfType = connectionsByClass.get(connection.getClass());
				// a refused connection must not remove the registered one that equals it
				if (connsOfType == null || !connection.isRegistered())
					return false;

				result = connsOfType.remove(connection);
			}

			if (connection instanceof AbstractConnection) {
				((AbstractConnection) connection).isRegistered = false;
			}

			if (result)
				fireEvent(CommStack.EventConnectionClosed, connection);

			return result;
		}

		/**
		 * Get list of current connections.
		 * 
		 * @param cls
		 *            (Class of connection)
		 * @return list of connections
		 */
		public final HashSet<T> getConnectionsOf(Class cls) {
			HashSet<T> list = null;
			synchronized (connectionsByClass) {
				list = connectionsByClass.get(cls);
				// Callers get a copy taken under the lock, so they may iterate or close
				// connections (which removes them from the live set) without concurrent
				// modification. An unknown class gives an empty set.
				list = (list == null ? new HashSet<T>() : new HashSet<T>(list));
				return list;
			}
		}

		
		/**
		 * Listeners are called on a snapshot outside the listenersByClass lock, so a listener may
		 * add listeners without changing the current dispatch.
		 */
		private void fireEvent(CommEvent event, T conn) {
			ArrayList<EventListener<CommEvent, T>> copy;
			synchronized (listenersByClass) {
				ArrayList listener = listenersByClass.get(conn.getClass());
				if (listener == null)
					copy = new ArrayList<EventListener<CommEvent, T>>();
				else
					copy = new ArrayList<EventListener<CommEvent, T>>(listener);
			}

			boolean stopped = false;
			synchronized (copy) {
				for (int i = 0; i < copy.size(); i++) {
					// Each pass takes the front listener and appends it after its call, so the
					// loop visits each listener once and leaves the order unchanged. Once any
					// listener returns true, stopped stays true and is passed to every later one.
					EventListener<CommEvent, T> l = copy.remove(0);
					stopped |= l.onEvent(event, null, conn, null, stopped);
					copy.add(l);
				}
			}
		}

		/**
		 * Keeps one entry per listener and class, so adding the same listener for the same class
		 * again returns false.
		 */
		public final boolean addListener(Class cls, EventListener<CommEvent, T> listener) {
			ArrayList<EventListener<CommEvent, T>> list = null;
			synchronized (listenersByClass) {
				list = listenersByClass.get(cls);
				if (list == null) {
					list = new ArrayList<EventListener<CommEvent, T>>();
					listenersByClass.put(cls, list);
				}
			}

			synchronized (listenersByClass) {
				if (list.contains(listener))
					return false;

				return list.add(listener);
			}
		}

	}

	public static HashSet<Connection> getConnections(Class cls) {
		return registry.getConnectionsOf(cls);
	}

	private final NetworkDevice device;
	protected boolean isRegistered;
	protected String mLogTag;
	private Thread thread;
	private ConnectionHandler transmissionTask;

	protected AbstractConnection(NetworkDevice device, boolean register) {
		super();
		this.device = device;
		isRegistered = false;
		mLogTag = Connection.class.getName();
		transmissionTask = null;
		if (register)
			register();
	}

	protected final void register() {
		isRegistered = registry.register(this);
	}

	/**
	 * Starts listening for incoming messages.
	 * 
	 * @param handler
	 *            The handler for the data that came in
	 * @return true if the thread was started
	 */
	@Override
	public boolean startTransmissionTask(ConnectionHandler handler) {

		if (getRemoteDevice() == null) {
			Log.e(mLogTag,
					"Connection class must be registered at the end of construction of subclasses, not before (e.g. in super classes)!");
			return false;
		}

		Log.v(mLogTag, "going to start transmission task / connection handler for " + getDevice() + " ==> " + getRemoteDevice());

		// A live handler thread or a refused registration blocks a second start, so each
		// registered connection has at most one reading thread at a time.
		if ((thread != null && thread.isAlive()) || !isRegistered) {
			Log.v(mLogTag, "didn't start transmission task / connection handler for " + getDevice() + " ==> " + getRemoteDevice());
			return false;
		}
		thread = new Thread(handler, getRemoteDevice().toString());

		transmissionTask = handler;
		// init runs on the calling thread before start, so the handler holds its thread and
		// streams before run begins. If init cannot get a stream, it closes the connection.
		transmissionTask.init(thread);
		thread.start();
		Log.i(mLogTag, "started transmission task / connection handler for " + getDevice() + " ==> " + getRemoteDevice());
		return true;
	}

	/**
	 * Retrieves the current receiving task
	 * 
	 * @return receiving task
	 */
	@Override
	public ConnectionHandler getTransmissionTask() {
		return transmissionTask;
	}

	@Override
	public void close() throws IOException {
		registry.unregister(this);
	}

	@Override
	public boolean isRegistered() {
		return isRegistered;
	}

	@Override
	public NetworkDevice getDevice() {
		return device;
	}

}
