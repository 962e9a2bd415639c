/*
 * Holds chats in memory, keyed by ChatID, together with the known users and the connection address
 * each came from. Chats are loaded lazily through Persistency. When persistence is on, new items
 * are written to disk first. In memory an item is merged into the chat's last item when that
 * item's append accepts it, and is otherwise added as a new entry. Users are unique by ChatID,
 * whose equality compares names only.
 */
package com.av.comm.proto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ChatDataModel {

    /**
     * A LinkedHashMap, so getChatIDs and getChatIDSet list chats in the order they were first
     * added.
     */
    private final HashMap<ChatID, ArrayList<ChatItem>> chats = new LinkedHashMap<ChatID, ArrayList<ChatItem>>();
    private final ArrayList<UserEntry> users = new ArrayList<UserEntry>();
    
    public static class UserEntry {
        
    	private final ChatID id;
    	private final String connAddr;

    	public UserEntry(ChatID id, String connAddr) {
        	this.id = id;
        	this.connAddr = connAddr;
        }
        
        public ChatID getID() {
        	return id;
        }
        public String getConnAddr() {
        	return connAddr;
        }
		
        @Override
        public int hashCode() {
            // Depends only on the ID, matching equals, so a probe entry with any address finds the
            // stored one.
            return id.hashCode() + 237;
        }

        @Override
        public boolean equals(Object o) {
            boolean retval = false;
            if (this == o) {
                retval = true;
            } else if (o != null && this.getClass() == o.getClass()) {
                retval = id.equals(((UserEntry)o).id);
            }
            return retval;
        }
	}	
	
    /**
     * Reads the cache only; unlike the three-argument form it never touches disk or creates a
     * chat.
     */
    public ArrayList<ChatItem> getChat(ChatID chatID) {
        return chats.get(chatID);
    }
    
    /**
     * Disk is read only when the chat is not cached. An empty loaded chat is cached only with
     * create, so with create false the next call reads the file again.
     */
    public ArrayList<ChatItem> getChat(ChatID chatID, boolean create, boolean tryPersistent) {
        ArrayList<ChatItem> retval = null;
        if (chats.containsKey(chatID)) {
            retval = chats.get(chatID);
        } else if (tryPersistent) {
        	retval = Persistency.loadChat(chatID);
        	if (retval != null && (retval.isEmpty() == false || create)) {
        		chats.put(chatID, retval);
        	}
        }
        if (retval == null && create) {
        	chats.put(chatID, retval = new ArrayList<ChatItem>());
        }
        return retval;
    }

    public boolean containsChat(ChatID id) {
        return chats.containsKey(id);
    }

    public void addChatItem(ChatItem item) {
    	
    	// The item is saved before the in-memory merge. This method doesn't read the saved file,
    	// so an uncached chat starts as a new list holding only this item.
    	if (Persistency.isChatPersistent()) {
    		Persistency.saveChatItem(item, Persistency.getChatFileExt());
    	}
        if (containsChat(item.getChatID()) == false) {
            chats.put(item.getChatID(), new ArrayList<ChatItem>());
        }
        ArrayList<ChatItem> chat = chats.get(item.getChatID());
        if (chat.isEmpty()) {
            chat.add(item);
        } else if (chat.get(chat.size() - 1).append(item) == false) {
            chat.add(item);
        }
    }

    public ChatID[] getChatIDs() {
        return chats.keySet().toArray(new ChatID[chats.size()]);
    }

    public Set<ChatID> getChatIDSet() {
        return chats.keySet();
    }


    public boolean clearUsers() {
        boolean nonempty = users.isEmpty() == false;
        users.clear();
        return nonempty;
    }

    public boolean containsUser(ChatID chatID) {
    	boolean contained = false;
    	for(UserEntry entry : users) {
    		if (entry.getID().equals(chatID)) {
    			contained = true;
    			break;
    		}
    	}
        return contained;
    }

    public boolean addUser(ChatID chatID, String connAddr) {
        boolean result = false;
        if (containsUser(chatID) == false) {
            users.add(new UserEntry(chatID, connAddr));
            result = true;
        }
        return result;
    }

    public boolean removeUser(ChatID chatID) {
        boolean result = false;
        if (containsUser(chatID) == false) {
            // do nothing
        } else {
            // entries are equal when their IDs are equal
            users.remove(new UserEntry(chatID, null));
        	result = true;
        }
        return result;
    }

    public boolean removeUsersByConnection(String connAddr) {
        boolean result = false;
    	
        // Iterates over a copy because removeUser removes from the live list during the loop.
        for(UserEntry entry : users.toArray(new UserEntry[users.size()])) {
        	if (entry.connAddr.equals(connAddr)) {
        		result |= removeUser(entry.getID());
        	}
        }
        return result;
    }

    /**
     * Returns the live list, so callers see and can change the model's users directly.
     */
    public ArrayList<UserEntry> getUsers() {
        return users;
    }
        
}
