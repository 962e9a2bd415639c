/*
 * Adapter variant whose dialed connections are ConnectionA ends owned by this adapter, with the
 * dialed device as their remote. The paired end built for a taken connection is also a
 * ConnectionA, and its device is the taken connection's remote device. getConnectionType reports
 * ConnectionA.class.
 */
package com.av.comm.example.mem;

import com.av.comm.Connection;
import com.av.comm.NetworkDevice;

import java.util.HashMap;

public class MemNetworkAdapterA extends MemNetworkAdapter
{

    public MemNetworkAdapterA(String name, String address) 
    {
        super(name, address);
    }

	public static class ConnectionA extends MemConnection
	{
        public ConnectionA(NetworkDevice device, NetworkDevice remote, HashMap<String, Object> props) 
	    {
	        super(device,props);
	        mRemoteDevice = remote;
	    }
		
		public ConnectionA(Connection remote)
        {
        	super(remote.getRemoteDevice(), remote);
        }
	}
	
	
	@Override
	public Class getConnectionType()
	{
		return ConnectionA.class;
	}

	@Override
	protected  Connection createConnection(Connection remote)
	{
		return new ConnectionA(remote);
	}

	@Override
	protected  Connection createConnection(NetworkDevice device, HashMap<String, Object> props)
	{
		return new ConnectionA(this, device, props);
	}
}
