/*
 * Keeps chat history on disk through static state only. Each chat is an append-only text file
 * under chatDir named from its ChatID, plus an empty ".unseen" marker file while it has unseen
 * items. chatDir stays null, and isChatPersistent false, until enableChatPersistency accepts a
 * directory. Failed reads and writes fire CommStack.ErrorReadAccess or ErrorWriteAccess on the
 * class's own handler, and the operation is retried once when a listener returns true.
 * EventChatLoaded reports each successful chat load.
 */
package com.av.comm.proto;

import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.types.CommEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class Persistency {

	protected final static String mLogTag = "Persistency";
		

	public static boolean addListener(EventListener<CommEvent, Object> eventListener, CommEvent ... events) {
		return eventHandler.addListener(eventListener, events);
	}
	
	public static boolean removeListener(EventListener<CommEvent, Object> eventListener, CommEvent ... events) {
		return eventHandler.removeListener(eventListener, events);
	}
	
	/**
	 * Events are always fired with progress false; callers use the returned value to decide
	 * whether to retry.
	 */
	private static boolean fireEvent(CommEvent event, Object source, Object data, Object callerData) {
		return eventHandler.fireEvent(event, source, data, callerData, false);
	}
			
	public final static int EVENT_CHAT_LOADED = 10100;	
	public final static CommEvent EventChatLoaded = new CommEvent(EVENT_CHAT_LOADED, "EVENT_CHAT_LOADED");
	
	private static final EventHandlerImpl<CommEvent, Object> eventHandler = new EventHandlerImpl<CommEvent, Object>(CommEvent.class);


	
    public static String getChatFileExt() {
    	return chatFileExt;
    }


	private static String fileStorePrefix = "";
	private static String chatDir = null;
    private static String chatFileExt = ".txt";

	public static void setFileStorePrefix(String prefix) {
		if (prefix != null) {
			fileStorePrefix = prefix;
		}
	}
	
	public static String getFileStorePrefix() {
		return fileStorePrefix;
	}
	
	/**
	 * Any earlier directory is dropped first, so a failed call turns persistence off. "chats"
	 * becomes "chats" plus the separator and is created when missing. An empty string is accepted
	 * as is, so file names get no directory part.
	 */
	public static boolean enableChatPersistency(String dir) {
		File dirFile = null;
		chatDir = null;
		if (dir != null) {
			dirFile = new File(dir);
		}
		if (dirFile != null) {			
			if (dir.isEmpty() == false && dir.endsWith(File.separator) == false) {
				dir = dir + File.separator;
			}
			if (dir.isEmpty() == false && dirFile.exists() == false) {
				dirFile.mkdirs();
			}
			if (dir.isEmpty() || dirFile.exists() && dirFile.isDirectory()) {
				chatDir = dir;
			}
		}
		return chatDir != null;
	}
	
	public static String getChatDir() {
		return chatDir;
	}

	public static boolean isChatPersistent() {
		return chatDir != null;
	}
	
	public static String getChatFilename(ChatID id) {
		String baseName;
		// The result has no extension; callers add the chat extension or ".unseen". With name "bob
		// smith" and a peer address of "host:4000", the base name is "bob_smith_host4000", and
		// slashes and backslashes become underscores.
		if (id.getName().equals("*")) {
			baseName = "group";
		} else {        		
			String remote = id.getRemote();
			remote = ChatStringHelper.getPeerAddress(remote).replaceAll(":", "");
			baseName = (id.getName().replaceAll("\\s", "_") + "_" + remote).replaceAll("[\\\\/]", "_");
		}
		return chatDir + baseName;
	}
	
	public static String[] getChatFileNames(final String ext) {
		String[] retval = new String[0];
		
		File file = new File(chatDir).getAbsoluteFile();
		if (file.exists() && file.isDirectory()) {
			retval = file.list(new FilenameFilter() {				
				@Override
				public boolean accept(File dir, String filename) {
					// Empty files are left out, unlike in loadChatNames.
					return filename.endsWith(ext) && new File(dir, filename).length() > 0;
				}
			});
		}
		
		return retval;
	}
		
	public static void setMessagesSeen(ChatID chatID, boolean seen) {
		File file = new File(getChatFilename(chatID)+".unseen");
		if (seen) {
			if (file.exists()) {
				// The event is fired only when the first delete fails, and the delete is retried
				// once only if a listener returns true.
				if (file.delete() == false && fireEvent(CommStack.ErrorWriteAccess, chatID, file, seen)) {
					if (file.delete() == false) {
						Log.e(mLogTag, "unable to delete 'message seen' flag for " + chatID.getName());				
					}
				}
			}
		} else if (file.exists() == false) {
			try {
				if (file.createNewFile() == false && fireEvent(CommStack.ErrorWriteAccess, chatID, file, seen)) {
					if (file.createNewFile() == false) {
						Log.e(mLogTag, "unable to create 'message seen' flag for " + chatID.getName());				
					}
				}
			} catch (IOException e) {
				Log.e(mLogTag, "unable to create 'message seen' flag for " + chatID.getName());				
			}
		}	
	}
	

	public static boolean hasUnseenMessages(ChatID chatID) {
		File file = new File(getChatFilename(chatID)+".unseen");        				
		return file.exists();
	}	
	

	public static boolean hasUnseenMessages() {
		return getUnseenMessages().length > 0;
	}
	

	public static String [] getUnseenMessages() {
		// Returns bare file names, not paths, of every marker file in chatDir.
		return new File(chatDir).getAbsoluteFile().list(new FilenameFilter() {				
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".unseen");
			}
		});
	}
	
	
	public static boolean saveChatItem(ChatItem chatItem, String chatFileExt) {
		boolean retval = true;
		// Every saved item, sent or received, marks its chat as unseen before the text is
		// appended.
		setMessagesSeen(chatItem.getChatID(), false);

		File file = new File(getChatFilename(chatItem.getChatID()) + chatFileExt);

		FileOutputStream fos = null;
		try {
			// Append mode makes each call add one record at the end; an error on close is ignored
			// once the write is done.
			fos = new FileOutputStream(file, true);
			fos.write(ChatStringHelper.toText(0, chatItem).getBytes("UTF-8"));
		} catch(IOException e) {
			Log.e(mLogTag, "unable to save " + file.toString() + ", reason: " + e.getMessage());
			retval = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch(IOException e1) {
				}
			}
		}
		return retval;
	}
	

	private static ArrayList<ChatItem> loadChatItems(File file, ArrayList<ChatItem> chat) throws IOException {
		BufferedReader reader = null;
		try {
		    reader = new BufferedReader(new FileReader(file));
			ChatItem chatItem;
			// loadFromReader skips malformed records itself and returns null only at end of file,
			// which ends this loop.
			while ((chatItem = AbstractChatItem.loadFromReader(file, reader)) != null) {
				chat.add(chatItem);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
				}
			}
		}
		return chat;
	}
	
	
	/**
	 * Returns null when no chat file exists. After an IOException, ErrorReadAccess is fired and
	 * the load is retried once into the same list, emptied first, if a listener returns true.
	 * EventChatLoaded carries the chatID and is fired only on success. On failure the partly
	 * filled list is still returned.
	 */
	public static ArrayList<ChatItem> loadChat(ChatID chatID) {
		ArrayList<ChatItem> chat = null;		
		boolean loaded = true;
		final String fileExt = getChatFileExt();
		final File file = new File(getChatFilename(chatID) + fileExt);
		if (file.exists()) {
			chat = new ArrayList<ChatItem>();
			try {
		        loadChatItems(file, chat);
			} catch (IOException e) {
				if (fireEvent(CommStack.ErrorReadAccess, chatID, file, null)) {
					try {
						chat.clear();
				        loadChatItems(file, chat);
					} catch (IOException e2) {
						Log.e(mLogTag, "unable to load chat from " + file.toString());
						loaded = false;
					}
				} else {
					loaded = false;
				}
			}
			if (loaded) {            			
	            fireEvent(EventChatLoaded, null, chatID, null);
			}
		}
		return chat;
	}

	
	public static String[] loadChatNames() {
		return new File(chatDir).getAbsoluteFile().list(new FilenameFilter() {				
			@Override
			public boolean accept(File dir, String filename) {	            
				// Unlike getChatFileNames, this also lists empty files.
				return filename.endsWith(getChatFileExt());
			}
		});
	}
	

	public static boolean createDir(String dir, Object callerData) {
		return createDir(new File(dir), callerData);
	}
	
	/**
	 * Succeeds at once when the path exists; otherwise mkdirs runs. If that fails,
	 * ErrorWriteAccess is fired with callerData, and one more attempt is made if a listener
	 * returns true.
	 */
	public static boolean createDir(File dir, Object callerData) {		
		boolean ok = dir.exists();
		if (ok == false) {
			ok = dir.mkdirs();
		}
		if (ok == false && fireEvent(CommStack.ErrorWriteAccess, null, dir, callerData)) {
			ok = dir.mkdirs();
			if (ok == false) {
				Log.e(mLogTag, "unable to create directory "+dir);
			}
		}
		return ok;	
	}
			
}
