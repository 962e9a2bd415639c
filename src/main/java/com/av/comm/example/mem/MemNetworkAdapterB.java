/*
 * Adapter variant whose dialed connections are ConnectionB ends owned by this adapter, with the
 * dialed device as their remote. The paired end built for a taken connection is also a
 * ConnectionB, and its device is the taken connection's remote device. getConnectionType reports
 * ConnectionB.class.
 */
package com.av.comm.example.mem;

import com.av.comm.Connection;
import com.av.comm.NetworkDevice;

import java.util.HashMap;

public class MemNetworkAdapterB extends MemNetworkAdapter
{

    public MemNetworkAdapterB(String name, String address) 
    {
        super(name, address);
    }

	public static class ConnectionB extends MemConnection
	{
        public ConnectionB(NetworkDevice device, NetworkDevice remote, HashMap<String, Object> props) 
	    {
	        super(device,props);
	        mRemoteDevice = remote;
	    }
		
		public ConnectionB(Connection remote)
        {
        	super(remote.getRemoteDevice(), remote);
        }
	}

	@Override
	protected Connection createConnection(Connection remote) {
		return new ConnectionB(remote);
	}

	@Override
	protected Connection createConnection(NetworkDevice device, HashMap<String, Object> props) {
		return new ConnectionB(this, device, props);
	}

	@Override
	public Class getConnectionType()
	{
		return ConnectionB.class;
	}
}
