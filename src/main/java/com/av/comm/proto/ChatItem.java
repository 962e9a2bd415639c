/*
 * A chat message: its chat, direction, data, time, and merging a later item.
 */
package com.av.comm.proto;

public interface ChatItem {

    public ChatID getChatID();
	
    public boolean isSent();

    public String getData();

    public long getDataLength();    
    
    public boolean append(ChatItem item);
    
    public long getTimestamp();
}
