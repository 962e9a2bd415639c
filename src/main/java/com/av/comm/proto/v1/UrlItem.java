/*
 * A chat item that stands for a URL-backed file in a chat. It keeps the chat ID, whether the item
 * was sent, and the URL, and reports the URL's name as both its data and its file name and the
 * URL's length as its data length. It never merges with another item. Its completion flag and
 * current length start at false and 0, and nothing here changes them afterwards.
 */
package com.av.comm.proto.v1;

import com.av.comm.proto.AbstractChatItem;
import com.av.comm.proto.AbstractUrl;
import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;

public class UrlItem extends AbstractChatItem {

	public class InvalidFileItemException extends RuntimeException {
		public InvalidFileItemException(String msg) {
			super(msg);
		}
	}

	private final ChatID ChatId;
	private final boolean Sent;
	protected boolean mIsComplete;
	protected long mCurrentLength;
	private final long expectedLength;
	private final AbstractUrl Url;
	
	public UrlItem(ChatID chatid, AbstractUrl url, boolean isSent) {
		ChatId = chatid;
		Sent = isSent;
		mIsComplete = false;
		mCurrentLength = 0;
		// url must not be null; its length is read once here, while getDataLength asks the URL
		// again on every call.
		expectedLength = url.getLength();
		Url = url; 
	}

	public boolean isComplete() {
		return mIsComplete;
	}

	@Override
	public ChatID getChatID() {
		return ChatId;
	}

	@Override
	public String getData() {
		return Url.getName();
	}

	@Override
	public long getDataLength() {
		return Url.getLength();
	}

	public long getExpectedLength() {
		return expectedLength;
	}

	public long getCurrentLength() {
		return mCurrentLength;
	}

	@Override
	public boolean append(ChatItem append) {
		return false;
	}

	@Override
	public boolean isSent() {
		return Sent;
	}
	
	public String getFileName() {
		return Url.getName();
	}
	
	@Override
	public String toString() {
		return ChatId + "=" + getData();
	}
}
