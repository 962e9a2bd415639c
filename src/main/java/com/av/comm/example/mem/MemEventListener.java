package com.av.comm.example.mem;

import com.av.base.event.EventListener;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.types.CommEvent;
import com.av.comm.types.MappedData;

/**
 * Logs every CommEvent by name and adds detail for opened connections and received data. ret_code
 * is returned unchanged.
 */
public class MemEventListener implements  EventListener<CommEvent, Object>
{

    @Override
    public boolean onEvent(CommEvent id, Object sender, Object payload, Object info, boolean ret_code) 
    {
        String txt = "CommStack Event "+id.getName();
        switch (id.getId())
        {
            case CommStack.EVENT_CONNECTION_OPENED: // payload is the connection
            {
                // Any connection type that is not a MemConnection throws ClassCastException here.
                MemConnection conn = (MemConnection)payload;
                txt += ": "+conn.getDevice().toString()+" ==> "+conn.getRemoteDevice().toString();
                break;
            }
            case CommStack.EVENT_DATA_RECEIVED: // payload is the received data
            {
                MappedData data = (MappedData)payload;
                // Received data goes to stdout, not into the log line.
                System.out.println(data.getDataAsString());
                break;
            }
            default:
                break;
        }
        Log.d("MemEventListener",txt);
        return ret_code;
    }

    
}
