package com.av.comm;

import com.av.comm.types.CommAction;
import com.av.comm.types.CommState;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Network Adapter for a specific device on the local network.
 */
public interface NetworkAdapter extends NetworkDevice {

	/**
	 * Perform an action
	 * 
	 * @param action
	 * @param tags
	 * @return
	 */
	boolean performAction(CommAction action, HashMap<String, Object> tags);

	/**
	 * If action has state
	 * 
	 * @param state
	 * @return
	 */
	boolean isStatus(CommState state);

	/**
	 * cancel waiting a a server socket to accept an incoming call
	 * 
	 * @throws IOException
	 */
	void cancelConnect() throws IOException;
	
	/**
	 * Initialize this network adapter
	 * 
	 */
	boolean init();
	
	/**
	 * Shutdown this network adapter
	 */
	boolean shutdown();

	Class getConnectionType();

	HashSet<Connection> getConnections();

}
