/*
 * Lets two in-memory devices meet through a single rendezvous slot. connectToDevice creates the
 * dialing connection, parks it in connectionSlot and waits. connect waits for a parked connection,
 * takes it, wakes the dialer and builds the paired end. Only one connection can be parked at a
 * time, and a dial returns only after connect or cancelConnect empties the slot. Subclasses change
 * which connection classes are made by overriding both createConnection methods and
 * getConnectionType.
 */
package com.av.comm.example.mem;

import com.av.base.types.Value;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.NetworkDevice;
import com.av.comm.types.CommAction;
import com.av.comm.types.CommState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemNetworkAdapter extends MemNetworkDevice implements NetworkAdapter
{
    /**
     * Holds at most one parked connection; its monitor guards the slot and carries every wait and
     * wake-up between dialer and acceptor.
     */
    private final Value connectionSlot = new Value(Object.class);

    public MemNetworkAdapter(String name, String address) 
    {
        super(name, address);
    }

    @Override
    public boolean init() 
    {
        return true;
    }

    @Override
    public boolean shutdown() 
    {
        return true;
    }

    protected  Connection createConnection(Connection remote)
    {
	  	return new MemConnection(this, remote);
    }
    
    protected  Connection createConnection(NetworkDevice device, HashMap<String, Object> props)
    {
	  	// connect() pairs the connection through its remote device, which is this adapter
	  	MemConnection connection = new MemConnection(device, props);
	  	connection.mRemoteDevice = this;
	  	return connection;
    }

    public Connection connectToDevice(NetworkDevice remote, HashMap<String, Object> props) 
    {
    	Connection client = createConnection(remote, props);

    	synchronized(connectionSlot)
    	{
    		// Another dial is already parked, so this one waits until that connection is taken. An
    		// interrupt does not end the wait; the loop checks again.
    		while (connectionSlot.getObject(this) != null)
    		{
    			try 
    			{
					connectionSlot.wait();
				} 
    			catch (InterruptedException e) 
    			{

				}
    		}
    		connectionSlot.setObject(client, this);
    	}
    	
    	synchronized(connectionSlot)
    	{
    		// Wakes a connect() that is waiting for the slot to fill.
    		connectionSlot.notifyAll();
    		
    	  	// Returns only after connect() or cancelConnect() has cleared the slot.
    	  	while (connectionSlot.getObject(this) != null)
    		{
    			try 
    			{
					connectionSlot.wait();
				} 
    			catch (InterruptedException e) 
    			{

				}
    		}
    	}
    	
    	return client;
    }
    
	@Override
	public boolean isStatus(CommState state) 
	{
		// Only the StateAdapterEnabled state is reported as true.
		return state == CommState.StateAdapterEnabled;
	}

	@Override
	public boolean performAction(CommAction action, HashMap<String, Object> props) 
	{
		return false;
	}

	@Override
	public void cancelConnect() 
	{
    	connectionSlot.setObject(null, this);
    	
    	synchronized(connectionSlot)
    	{
    		connectionSlot.notifyAll();
    	}		
	}

	@Override
	public Connection connect(HashMap<String, Object> props) 
	{

		Connection client = null;

		synchronized(connectionSlot)
		{
			// With nothing parked, the slot is marked invalid, so the loop below waits until a
			// connection is parked or the slot becomes valid again.
			if (connectionSlot.getObject(this) == null)
			{
				connectionSlot.setValid(Value.ValidState.INVALID, this);
			}
			while (connectionSlot.getObject(this) == null && !connectionSlot.isValid())
			{
				try 
				{
					connectionSlot.wait();
					
				} 
				catch (InterruptedException ex) 
				{
					Logger.getLogger(MemNetworkAdapter.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			client = (Connection) connectionSlot.getObject(this);
			connectionSlot.setObject(null, this);
		}
			
    	synchronized(connectionSlot)
    	{
    		connectionSlot.notifyAll();
    	}
    	
    	if (client != null)
    	{
    		// the counterpart is created by the peer adapter, or is a plain connection of a plain peer
    		NetworkDevice peer = client.getRemoteDevice();
    		// In the subclasses the client's remote device is the dialed peer. For example,
    		// A.connectToDevice(B) parks a ConnectionA whose remote is B, so connect() on A asks B
    		// for a ConnectionB paired with it and returns that end.
    		client = (peer instanceof MemNetworkAdapter ? ((MemNetworkAdapter) peer).createConnection(client)
    				: new MemConnection(peer, client));
    	}
		
		return client;
	}

	@Override
	public HashSet<Connection> getConnections()
	{
        return MemConnection.getConnections(getConnectionType());
	}
	
	@Override
	public Class getConnectionType()
	{
		return Connection.class;
	}
}
