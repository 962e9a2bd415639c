/*
 * Runs a console chat client over TCP. It builds a CommStack from a TCP adapter and a
 * ChatProtocol, prints the data of every received text or file event, and activates the server
 * side with the adapter's default parameters. It then reads commands from standard input until
 * exit, quit or end of input. Each command resolves its target either to the ID created at startup
 * or to an entry in the protocol's user list, and hands an item to the protocol's send. The stack
 * is shut down once the loop ends.
 */
package com.av.comm.example.tcp;

import com.av.base.event.EventListener;
import com.av.base.log.Level;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.FileItem;
import com.av.comm.proto.v1.Ping;
import com.av.comm.proto.v1.TextItem;
import com.av.comm.tcp.TcpNetworkAdapter;
import com.av.comm.tcp.TcpNetworkDevice;
import com.av.comm.types.CommEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TcpCommStackExample {


    private final CommStack commStack;

    public TcpCommStackExample(TcpNetworkAdapter networkAdapter) {
        commStack = new CommStack(networkAdapter, new ChatProtocol(ChatID.class, 8196));
    }

    public static void main(String[] args) {

        Log.setLogLevel("", Level.INFO);

        TcpNetworkDevice.getDefaultParameter(null);
        try {

            // args[0] is both the prefix for stored files, with "_" appended, and the adapter's
            // first argument. With fewer than two arguments the array access throws, and the outer
            // catch prints the stack trace.
            Persistency.setFileStorePrefix(args[0] + "_");

            TcpNetworkAdapter networkAdapter = new TcpNetworkAdapter(args[0], args[1]);            
         
            TcpCommStackExample example = new TcpCommStackExample(networkAdapter);

            // The ID created here is the default target: send and ping use it, and so does
            // sendfile when its target is "*".
            com.av.comm.proto.ChatID id = example.commStack.getProtocol().newChatID("*", "*");

            example.commStack.addListener(new EventListener<CommEvent, Object>() {
                @Override
                public boolean onEvent(CommEvent event, Object source, Object data, Object callerData, boolean progress) {
                    if (data != null) {
                        System.out.println(data.toString());
                    }              
                    
                    return false;
                }
            }, new CommEvent[]{ChatProtocol.EventTextReceived, ChatProtocol.EventFileReceived});

            HashMap<String, Object> parameters = TcpNetworkAdapter.getDefaultParameter(null);
            example.commStack.getServer().activate(parameters);

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Typing "exit" or the end of input ends the loop here. "quit" is handled inside the
            // loop.
            while ((line = reader.readLine()) != null && line.equals("exit") == false) {

            	
            	// Words are split on single spaces. A command missing its argument, such as
            	// "connect" alone, throws ArrayIndexOutOfBoundsException; the catch below prints
            	// it and the loop reads the next line.
            	String[] parts = line.split(" ");
            	
            	try {
            		// The loop condition stops only on a line that is exactly "exit". This branch
            		// also stops on "quit", or on "exit" followed by more words.
            		if (parts[0].equals("quit") || parts[0].equals("exit")) {
            			break;
            		} else if (parts[0].equals("connect")) {
            			
                		parameters = new HashMap<String, Object>();
                        
                        TcpNetworkDevice targetDevice = new TcpNetworkDevice(parts[1], parts[1], networkAdapter);
                        
                		targetDevice.connect(parameters);

            		} else if (parts[0].equals("send")) {
            			
            			// Everything after the first space is the message: "send hi there" gives
            			// pos 5 and the text "hi there". Without a space indexOf gives -1, pos is
            			// 0 and nothing is sent.
            			int pos = line.indexOf(' ') + 1;
            			if (pos > 0) {
            				TextItem item = new TextItem(id, line.substring(pos), true);            		
            				example.commStack.getProtocol().send(item, true);                    
            			}
            		} else if (parts[0].equals("sendto")) {
            			int pos1 = line.indexOf(' ') + 1;
            			// For "sendto bob hi", pos1 is 7 and the second space at 10 gives pos2 11,
            			// so the text is "hi". Without a second space pos2 becomes 0 and the line
            			// is ignored.
            			int pos2 = pos1 > 1 ? line.indexOf(' ', pos1) + 1 : pos1;
            			if (pos2 > 1) {
            				com.av.comm.proto.ChatID targetID = null;
                    		// The loop has no break, so if several users share the name, the last
                    		// match is used.
                    		for(ChatDataModel.UserEntry userEntry : ((ChatProtocol)example.commStack.getProtocol()).getDataModel().getUsers()) {
                    			if (userEntry.getID().getName().equals(parts[1])) {
                    				targetID = userEntry.getID();
                    			}
                    		}
                    		if (targetID != null) {
                				TextItem item = new TextItem(targetID, line.substring(pos2), true);
                				example.commStack.getProtocol().send(item, true);                    
                    		} else {
                    			System.out.println("no such user");
                    		}
            			}
                	} else if (parts[0].equals("ping")) {
         				example.commStack.getProtocol().send(new Ping(id, id.getRemote(), true), true);            			
            		} else if (parts[0].equals("sendfile")) {
                		com.av.comm.proto.ChatID targetID = null;
                		// "*" selects the startup ID. Any other name is looked up among the users,
                		// taking the first match, and parts[2] names the file to send.
                		if (parts[1].equals("*")) {
                			targetID = id;
                		}
                		if (targetID == null) {
                    		for(ChatDataModel.UserEntry userEntry : ((ChatProtocol)example.commStack.getProtocol()).getDataModel().getUsers()) {
                    			if (userEntry.getID().getName().equals(parts[1])) {
                    				targetID = userEntry.getID();
                    				break;
                    			}
                    		}
                		}
                		if (targetID != null) {
            				FileItem item = new FileItem(targetID, parts[2], true);
        					example.commStack.getProtocol().send(item, true);
        					
                		} else {
                			System.out.println("no such user");
                		}
            		} else {
            			System.out.println("no such command");
            		}
            	} catch(Exception e) {
        			System.out.println("ERROR: " + e.getMessage());
        			e.printStackTrace();
            	}
            }

            example.commStack.shutdown(0);

            
        } catch(Throwable e1) {
        	e1.printStackTrace();
        }
    }
}
