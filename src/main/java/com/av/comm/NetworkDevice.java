/*
 * A local or remote device with a name and address that opens a Connection from tags and emits
 * CommEvent notifications.
 */
package com.av.comm;

import com.av.base.event.EventHandler;
import com.av.comm.types.CommEvent;

import java.io.IOException;
import java.util.HashMap;

/**
 * 
 * Network discovered devices
 *
 */
public interface NetworkDevice extends EventHandler<CommEvent, Object> {
	
	Connection connect(HashMap<String, Object> tags) throws IOException;
	
	String getName();
	
	String getAddress();
}
