/*
 * Runs one background accept loop that asks the adapter for incoming connections while the adapter
 * is enabled and the server is not terminated. It fires activated and deactivated events through
 * the owning CommStack, and closes accepted connections that failed registration at once.
 * deactivate sets the stop flag and cancels the pending connect so the loop can exit. The thread
 * field is then cleared, and activate may start a new loop.
 */
package com.av.comm;

import com.av.base.log.Log;
import com.av.comm.types.CommEvent;
import com.av.comm.types.CommState;

import java.io.IOException;
import java.util.HashMap;

/**
 * Server
 *
 */
public class Server {
	private final String logTag = Server.class.getName();
	private final CommStack parent;
	/**
	 * Volatile because deactivate writes it on a different thread from the loop that reads it.
	 */
	private volatile boolean terminated;
	private Thread thread;
	private int pollTimeout;
	
	public Server(CommStack parent) {
		super();
		this.parent = parent;
		this.terminated = false;
		this.pollTimeout = 1000;
		this.thread = null;
	}
	
	protected boolean fireEvent(CommEvent eventId, Object source, Object dest, Object data, boolean stopped) {
		return parent.fireEvent(eventId, source, dest, data, stopped);
	}
	
	protected CommStack getParent() {
		return parent;
	}
	
	protected NetworkAdapter getNetworkAdapter() {
		return getParent().getNetworkAdapter();
	}
	
	/**
	 * Activate server and maintain a thread listening to possible new connections.
	 * 
	 * @param tags (of connection)
	 * @return true if new activation was started
	 * 
	 */
	public boolean activate(final HashMap<String, Object> tags) {

		if (!getNetworkAdapter().isStatus(CommState.StateAdapterEnabled)) {
			Log.i(logTag, "adapter not (yet) enabled, starting server cancelled");
			return false;
		}
		
		// A non-null thread means a loop is running or still finishing, and activate refuses until
		// that loop's finally clears the field.
		if (thread != null) {
			Log.d(logTag, getNetworkAdapter().toString() + " server is already running");
			return false;
		}
		
		// Clears a stop flag left by an earlier deactivate so the new loop runs.
		terminated = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				fireEvent(CommStack.EventServerActivated, Server.this, null, null, false);
				try {
					Log.i(logTag, getNetworkAdapter() + " network server started");
					while (!terminated && getNetworkAdapter().isStatus(CommState.StateAdapterEnabled)) {
						try {
							// connect receives the same tags each round. An IOException is logged,
							// and the loop tries again while its conditions still hold.
							Connection conn = getNetworkAdapter().connect(tags);
							
							if (conn != null) {
								if (!conn.isRegistered()) {
									conn.close();
									Log.e(logTag, "Unable to register new connection. Peer is " + conn.getRemoteDevice().getName() + ". Connection closed.");
								} else {
									Log.i(logTag, "Connection request received and connection created. Peer is " + conn.getRemoteDevice().getName());
								}
							}
						} catch (IOException e) {
							Log.e(logTag, "no connection created, reason: " + e.getMessage());
						}
					}
				} finally {
					// The finally block fires the deactivated event even when the loop ends
					// through an unchecked exception.
					fireEvent(CommStack.EventServerDeactivated, Server.this, null, null, false);
					
					Log.i(logTag, getNetworkAdapter() + " network server stopped (terminate signal:"
							+ terminated + " AdapterEnabled: "
							+ getNetworkAdapter().isStatus(CommState.StateAdapterEnabled) + ")");
					
					thread = null;
				}
			}
		}, "Server Thread " + getNetworkAdapter());
		thread.start();
		
		Log.i(logTag, "initiating network server startup for " + getNetworkAdapter());
		return true;
	}
	
	public void deactivate() {
		if (getNetworkAdapter() != null) {
			if (!terminated) {
				Log.i(logTag, "deactivating server " + getNetworkAdapter().toString());
				terminated = true;
			}
			
			try {
				// cancelConnect is called even when terminated was already set, so a connect that
				// is still waiting is cancelled.
				getNetworkAdapter().cancelConnect();
			} catch (IOException e) {
				Log.e(logTag,
						getNetworkAdapter().toString() + ": error when closing server socket: "
								+ e.getMessage(), e);
			}
		}
	}
	
	public boolean isActive() {
		return thread != null;
	}
}
