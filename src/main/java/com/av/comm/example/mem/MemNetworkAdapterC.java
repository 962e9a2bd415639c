/*
 * Adapter variant whose dialed connections are ConnectionC ends owned by this adapter, with the
 * dialed device as their remote. The paired end built for a taken connection is also a
 * ConnectionC, and its device is the taken connection's remote device. getConnectionType reports
 * ConnectionC.class.
 */
package com.av.comm.example.mem;

import com.av.comm.Connection;
import com.av.comm.NetworkDevice;

import java.util.HashMap;

public class MemNetworkAdapterC extends MemNetworkAdapter
{

    public MemNetworkAdapterC(String name, String address) 
    {
        super(name, address);
    }

	public static class ConnectionC extends MemConnection
	{
        public ConnectionC(NetworkDevice device, NetworkDevice remote, HashMap<String, Object> props) 
	    {
	        super(device,props);
	        mRemoteDevice = remote;
	    }
		
		public ConnectionC(Connection remote)
        {
        	super(remote.getRemoteDevice(), remote);
        }
	}

	@Override
	protected Connection createConnection(Connection remote) {
		return new ConnectionC(remote);
	}

	@Override
	public Class getConnectionType()
	{
		return ConnectionC.class;
	}
	
	@Override
	protected Connection createConnection(NetworkDevice device, HashMap<String, Object> props) {
		return new ConnectionC(this, device, props);
	}
}
