/*
 * Models one end of an in-memory byte pipe built on two RingBuffers. The props constructor creates
 * a fresh pair of buffers. The Connection constructor builds the matching end by taking the other
 * end's buffers crosswise and pointing each end's remote device at the other, so bytes written to
 * one end's output stream are read from the other end's input stream. Both ends hold the same
 * buffer objects, so closing either end closes the buffers of both.
 */
package com.av.comm.example.mem;

import com.av.comm.AbstractConnection;
import com.av.comm.Connection;
import com.av.comm.NetworkDevice;
import com.av.io.mem.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class MemConnection  extends AbstractConnection 
{
    private RingBuffer inputBuffer;
    private RingBuffer outputBuffer;
    protected NetworkDevice mRemoteDevice;
    private boolean inbound;
    
    public MemConnection(NetworkDevice device, HashMap<String, Object> props) 
    {
        super(device, false);
        
        // Size defaults to 8192 when props is null or has no "bufsize" entry.
        int size = 8192;
        if (props != null)
        {
            if (props.get("bufsize") != null)
            {
                size = (Integer) props.get("bufsize");
            }
        }
        inputBuffer = new RingBuffer(size);
        outputBuffer = new RingBuffer(size);
        // Ends built from props report inbound; ends built against a remote connection report
        // outbound.
        inbound = true;
        

    }

    public MemConnection(NetworkDevice device, Connection remote) 
    {
        super(device, false);
        this.mRemoteDevice = remote.getDevice();
        if (remote instanceof MemConnection)
        {
            MemConnection mc = (MemConnection)remote;
            mc.mRemoteDevice = device;
            // Crossing the buffers joins the two ends: for example, whatever the remote writes
            // into its outputBuffer is this end's inputBuffer.
            inputBuffer = mc.outputBuffer;
            outputBuffer = mc.inputBuffer;
        }
        inbound = false;
        ((MemConnection)remote).register();
        register();

    }
    
    @Override
    public NetworkDevice getRemoteDevice() 
    {
        return mRemoteDevice;
    }

    @Override
    public void close() throws IOException 
    {
    	super.close();
        if (inputBuffer == null) System.out.println("should never happen");
        if (inputBuffer != null) inputBuffer.close();
        if (outputBuffer != null) outputBuffer.close();
    }

    @Override
    public boolean isClosed() 
    {
        // Reports closed as soon as either buffer is closed, including when the peer end closed
        // the shared buffers.
        return inputBuffer == null || inputBuffer.isClosed() || outputBuffer == null || outputBuffer.isClosed();
    }

    @Override
    public boolean isInbound() 
    {
        return inbound;
    }

    @Override
    public InputStream getInputStream() 
    {
        return inputBuffer.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() 
    {
        return outputBuffer.getOutputStream();
    }
   
    public String toString()
    {
        return getDevice().toString() + " ==> "+ getRemoteDevice().toString()  ;
    }

    

}
