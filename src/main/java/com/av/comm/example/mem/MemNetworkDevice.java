/*
 * A plain in-memory network device. It holds a name and an address, forwards listener registration
 * to its own event handler, and compares devices by class and address. connect returns a new,
 * unpaired MemConnection sized from the props, with no remote device set. getDefaultParameter
 * supplies the props the examples start from.
 */
package com.av.comm.example.mem;

import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.comm.Connection;
import com.av.comm.NetworkDevice;
import com.av.comm.types.CommEvent;

import java.util.HashMap;

public class MemNetworkDevice implements NetworkDevice 
{
    private final String name;
    private final String address;
    private final EventHandlerImpl<CommEvent, Object> eventHandler;

    public static HashMap<String, Object> getDefaultParameter() 
    {
        // Builds a new map on each call, so a caller can change bufsize without affecting other
        // callers.
        HashMap<String, Object> props = new HashMap<String, Object>();
        
        props.put("secure", true);
        props.put("bufsize", 1024*32);
        return props;
    }
    
    public MemNetworkDevice(String name, String address) 
    {
        this.name = name;
        this.address = address;
        eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);
    }

    @Override
    public boolean addListener(EventListener<CommEvent, Object> listener, CommEvent... ids) 
    {
        return eventHandler.addListener(listener, ids);
    }

    @Override
    public boolean removeListener(EventListener<CommEvent, Object> listener, CommEvent... ids) 
    {
        return eventHandler.removeListener(listener, ids);
    }
    
    @Override
    public int hashCode() 
    {
    	// Hashes only the address, which matches equals.
    	return 469 + address.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) 
    {
    	boolean retval = false;
    	
    	if (this == obj)
    	{
    		retval = true;
    	}
    	else
    	{
    		if (obj != null)
    		{
    			// Devices of different classes are never equal, for example a MemNetworkAdapterA
    			// and a MemNetworkDevice that share an address.
    			if (getClass() == obj.getClass())
    			{
    				MemNetworkDevice other = (MemNetworkDevice) obj;
    				retval = address.equals(other.address);
    			}
    		}
    	}
    	
    	return retval;
    }

    public String toString()
    {
        return getAddress()+"["+getName()+"]";
                
    }

    @Override
    public String getName() 
    {
        return name;
    }

    @Override
    public String getAddress() 
    {
        return address;
    }

    @Override
    public Connection connect(HashMap<String,Object> props) 
    {
        return new MemConnection(this, props);
    }
}
