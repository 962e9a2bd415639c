/*
 * Parses stored chat items back from a text file, one record per call. A record is a header line
 * naming the item class, a nested ChatID block, a direction-and-time line, a data line and a
 * closing brace. The item is built by reflection through its (ChatID, String, boolean)
 * constructor. Records that don't fit are skipped and reading goes on, so null comes back only at
 * end of input.
 */
package com.av.comm.proto;

import com.av.base.log.Log;
import com.av.comm.proto.v1.FileItem;
import com.av.comm.proto.v1.TextItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class AbstractChatItem implements ChatItem {

	protected long mTimestamp;
	protected boolean mViewed;
	
	/**
	 * New items are stamped with the current time; loadFromReader overwrites this with the stored
	 * time.
	 */
	protected AbstractChatItem() {
		mTimestamp = System.currentTimeMillis();
		mViewed = false;
	}

	@Override
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public static ChatItem loadFromReader(File file, BufferedReader reader) throws IOException {
		AbstractChatItem retval = null;
		
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	    String line;
		String className;
		boolean sent;
		long timestamp;
		String data;
	    
		while ((line = reader.readLine()) != null) {
			if (line.isEmpty() || Character.isWhitespace(line.charAt(0))) {
				// skip empty introductionary lines
				continue;
			}
			// For "pkg.TextItem {" the brace is at 13 and pos is 12, so the name is the text
			// before the space. A line starting with "{" gives -1 and is skipped.
			int pos = line.indexOf("{") - 1;
			if (pos < 0) {
				// line must contain the class name of the chat item class
				continue;
			}
			className = line.substring(0, pos).trim();
			if (className.isEmpty()) {
				continue;
			}
			// the error message reports the last field that was read
			line = className;
			try {

				Class<?> clazz = java.lang.Class.forName(className);
				
				ChatID chatID = com.av.comm.proto.v1.ChatID.loadFromStream(reader);
				
				if (chatID == null) {
					continue;
				}
				
				// "<" marks a received item and ">" a sent one, and substring(2) drops the marker
				// and the character after it. A missing line makes readLine return null; the
				// resulting NullPointerException is logged like a parse error.
				line = reader.readLine().trim(); 
				if (line.startsWith("<")) {
					sent = false;
				} else if (line.startsWith(">")) {
					sent = true;
				} else {
					continue;
				}
				line = line.substring(2).trim();			
				timestamp = dateFormat.parse(line).getTime();
				
				data = reader.readLine().trim();
				line = data;
				
				if (reader.readLine().trim().equals("}") == false) {
					continue;
				}
				
				Object object = clazz.getConstructor(new Class[]{ChatID.class, String.class, boolean.class}).newInstance(chatID, data, sent);
				if (object == null) {
					continue;
				}
				retval = (AbstractChatItem)object;
				retval.mTimestamp = timestamp;
				
				if (retval instanceof FileItem) {
					try {
						// check whether complete is true:
						String filename = ((FileItem)retval).getFileName();
						File file2 = new File(filename);
						if (file2.exists() && file2.length() > 0) {
							((FileItem)retval).setComplete(true);
						}
					} catch(Throwable e1) {
					}
				}
								
				break;
			} catch (ClassNotFoundException 
					| NoSuchMethodException 
					| InstantiationException 
					| IllegalAccessException 
					| IllegalArgumentException 
					| InvocationTargetException
					| ParseException 
					| NullPointerException
					| SecurityException e) {
				// A caught error skips only the current record; IOException is not caught and
				// reaches the caller.
				Log.e(TextItem.class.getSimpleName(), "unable to load ChatItem (line " + line + " in " + file.toString() + "), reason: " + e.getMessage());
			}			
		}

		return retval;
	}
}
