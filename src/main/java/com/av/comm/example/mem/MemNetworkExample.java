/*
 * Shows a raw handoff on one MemNetworkAdapter without a CommStack. A background thread dials in
 * with a plain remote device, writes nine short messages and closes. The main thread accepts with
 * connect() and prints what it reads until the stream ends. connect() blocks until the thread
 * parks its connection, so the reader can start first.
 */
package com.av.comm.example.mem;

import com.av.comm.Connection;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;

public class MemNetworkExample 
{
    public static void main(String[] args) 
    {
        final HashMap<String, Object> parameters;
        
        try 
        {
            parameters = MemNetworkDevice.getDefaultParameter();
            // Ring buffers of size 32 are smaller than the 99 bytes written in total, which is
            // nine messages of 11 bytes.
            parameters.put("bufsize", 32);
            
            final MemNetworkAdapter adapter = new MemNetworkAdapter("local", "0:0:0:0:0");
   
            new Thread(new Runnable() 
            {
                @Override
                public final void run()
                {
                    try 
                    { 
                        // The delay usually leaves the main thread already waiting in connect().
                        // The handoff also works if the dial comes first, because connect() then
                        // finds the slot filled and skips the wait.
                        Thread.sleep(100); 
                    } catch (InterruptedException ex) { }
                    
                    MemNetworkDevice d = new  MemNetworkDevice("remote", "1:1:1:1:1");
                    Connection client = adapter.connectToDevice(d, parameters);
                    
                    for (int i=0;i<9;i++)
                    {
                        try 
                        {
                            client.getOutputStream().write(("greetings "+i).getBytes(Charset.defaultCharset()));
                            
                            } catch (IOException e1) 
                            {
                                System.out.println(e1.getMessage());
                            }
                        }
                    
                    try 
                    {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) 
                    {
                        // do nothing  
                    }
                    
                    try 
                    {
                        client.close();
                    } catch (IOException ex) 
                    {
                        System.out.println("Error when closing connection");
                    }
                
                }
            }).start();
            
            int bytes;
            String str;
            // 11 bytes fits one message exactly: "greetings 0" is 10 characters plus one digit. A
            // read may still return fewer bytes, so a printed line can hold part of a message, or
            // the end of one and the start of the next.
            byte[] buf = new byte[11];
            Connection server = adapter.connect(parameters);
            
            
            do
            {
                bytes = server.getInputStream().read(buf);
                // A negative count from read means end of stream and ends the loop.
                if (bytes < 0) 
                    break;

                str = new String(buf, 0, bytes, Charset.defaultCharset());
                System.out.println(str);
                
            } 
            while (true);
            
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        } 
    }
}
