/*
 * Wires up to three in-memory adapters, each wrapped in a CommStack with its own ChatProtocol, and
 * runs a short chat demo between them. The constructor builds the stacks. main activates each
 * stack's server, links adapter A to B and to C, and then sends a text from the primary stack and
 * one from the tertiary stack. Stacks must exist before their servers are activated, and adapters
 * must be linked before anything is sent. shutdownStacks runs in the finally block, so it releases
 * whatever stacks were built even if a later step failed.
 */
package com.av.comm.example.mem;

import com.av.base.log.Level;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.NetworkAdapter;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.TextItem;

import java.util.HashMap;

public class MemCommStackExample 
{
    /**
     * Set by the constructor from the adapter list; a field stays null when fewer adapters were
     * given.
     */
    private CommStack primaryStack = null;
    private CommStack secondaryStack = null;
    private CommStack tertiaryStack = null;
    
    public MemCommStackExample(NetworkAdapter ... adapters)
    {
        // Cases fall through: three adapters build all three stacks, two build secondary and
        // primary, and one builds only primary. Zero adapters, or more than three, throw.
        switch (adapters.length)
        {
            case 3:
                tertiaryStack = new CommStack(adapters[2], new ChatProtocol(ChatID.class, 1024));
            case 2:
                secondaryStack = new CommStack(adapters[1], new ChatProtocol(ChatID.class, 1024));    
            case 1:
                primaryStack = new CommStack(adapters[0], new ChatProtocol(ChatID.class, 1024));
                break;
            
            default: throw new RuntimeException("invalid number of adapters");
        }
    }
    
    private void shutdownStacks()
    {
        // Each existing stack gets the same 5*1000 shutdown argument; null stacks are skipped.
        if (primaryStack != null) primaryStack.shutdown(5*1000);
        if (secondaryStack != null) secondaryStack.shutdown(5*1000);
        if (tertiaryStack != null) tertiaryStack.shutdown(5*1000);

    }
    
    public static void main(String[] args) 
    throws Exception
    {
        Log.setLogLevel("", Level.DEBUG);

        // setup connection parameters
        HashMap<String, Object> parameters = MemNetworkDevice.getDefaultParameter();
        // Replaces the default bufsize of 1024*32 with 256, so the ring buffers of each linked
        // connection are created with size 256.
        parameters.put("bufsize", 256);

        MemNetworkAdapterA adapterA = null;
        MemNetworkAdapterB adapterB = null;
        MemNetworkAdapterC adapterC = null;
        MemCommStackExample commstacks = null;
        try
        {

            // setup adapters
            adapterA = new MemNetworkAdapterA("commStackAdapterA", "0:0:0:0:0");
            adapterB = new MemNetworkAdapterB("CommStackAdapterB", "1:1:1:1:1");
            adapterC = new MemNetworkAdapterC("CommStackAdapterC", "2:2:2:2:2");

            commstacks = new MemCommStackExample(adapterA, adapterB, adapterC);

            HashMap<String, Object> parametersAdapter = MemNetworkAdapter.getDefaultParameter();


            // activate adapters
            if (commstacks.primaryStack != null)
                commstacks.primaryStack.getServer().activate(parametersAdapter);
            if (commstacks.secondaryStack != null)
                commstacks.secondaryStack.getServer().activate(parametersAdapter);
            if (commstacks.tertiaryStack != null)
                commstacks.tertiaryStack.getServer().activate(parametersAdapter);

            // Each call blocks until a connect() on adapterA takes the pending connection out of
            // adapterA's slot. A ends up linked to both B and C, but B and C are not linked to
            // each other.
            adapterA.connectToDevice(adapterB, parameters);
            adapterA.connectToDevice(adapterC, parameters);
            
            Thread.sleep(500);

            TextItem item = new TextItem(commstacks.primaryStack.getProtocol().newChatID("*", "*"), "hello world!", true);
            commstacks.primaryStack.getProtocol().send(item, false);

            TextItem item2 = new TextItem(commstacks.tertiaryStack.getProtocol().newChatID("*", "*"), "hello guys!", true);
            commstacks.tertiaryStack.getProtocol().send(item2, false);

            // Gives the sent items 3 seconds before the finally block shuts the stacks down.
            Thread.sleep(3*1000);
            System.out.println("done");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // commstacks stays null if an adapter or stack constructor threw, and then there is
            // nothing to shut down.
            if (commstacks!= null)
            {
                commstacks.shutdownStacks();
            }
        }

        
    }

    
 
}
