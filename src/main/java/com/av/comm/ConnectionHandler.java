/*
 * Reads framed messages from a connection on its own thread, sends messages out, and reports both
 * through CommEvent listeners. init(thread) must run before run(): it records the thread and
 * fetches both streams, and it closes the connection if either stream fails. run walks incoming
 * bytes through the MappedData key trie. When a full key matches, readData reads the length header
 * and body into the shared buffer and fires EventDataReceived or ErrorInvalidData. send writes
 * only valid MappedData and fires EventDataSent or ErrorInvalidData.
 */
package com.av.comm;

import com.av.base.event.EventHandler;
import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.log.Log;
import com.av.base.types.TrieMap;
import com.av.comm.types.CommEvent;
import com.av.comm.types.MappedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection handler
 *
 */
public class ConnectionHandler implements EventHandler<CommEvent, MappedData>, Runnable {
	
	private final EventHandlerImpl<CommEvent, MappedData> eventHandler = new EventHandlerImpl<CommEvent, MappedData>(CommEvent.class);
	private final String logTag;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Connection connection;
	private Thread thread;
	/**
	 * Receive buffer shared with the MappedData instances. run creates it with 1024 bytes, and
	 * readData swaps in a larger one for longer messages.
	 */
	private byte[] buffer;
	
	public ConnectionHandler(Connection connection) {
		this.connection = connection;
		logTag = ConnectionHandler.class.getName();
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	protected void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	protected boolean isClosed() {
		return connection.isClosed();
	}
	
	/**
	 * Stays false until init has set the thread, so run on a handler that was never initialised
	 * ends at once. Closing the connection from any thread also ends the read loop.
	 */
	protected boolean isRunning() {
		return (thread != null && thread.isAlive() && !connection.isClosed());
	}
	
	protected InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}
	
	protected OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}
	
	protected void send(byte[] buffer, int offset, int byteCount) throws IOException {
		// Senders that get the same stream object take turns here, so the bytes of two messages do
		// not interleave.
		synchronized (connection.getOutputStream()) {
			connection.getOutputStream().write(buffer, offset, byteCount);
		}
	}

	/**
	 * Receives the data from a mapped data subclass and gives it to a listener.
	 * 
	 * @param data
	 */
	protected void notifyReceived(MappedData data) {
		fireEvent(CommStack.EventDataReceived, data, null, false);
	}
	
	/**
	 * Sends the data encoded as an array of binary through the connection.
	 * 
	 * A predefined event is send to all {@link EventListener} to handle event of {@link MappedData} send to a destination {@link Connection} 
	 *   
	 * @param data
	 * @throws IOException
	 */
	public void send(MappedData data) throws IOException {
		
		// Invalid data is never written. Listeners get it with ErrorInvalidData instead, and no
		// exception is thrown.
		if (data.isValid() == MappedData.State.VALID) {
			send(data.getBuffer(), 0, data.getSize());
			Log.i(logTag, "data sent (" + connection.getDevice() + " ==> "
					+ connection.getRemoteDevice() + ") " + data.toString());
			fireEvent(CommStack.EventDataSent, data, connection, false);
		} else {
			Log.e(logTag, "canceled sending invalid data, reason: " + data.isValid().name() + " (" + connection.getDevice() + " ==> "
					+ connection.getRemoteDevice() + ") ");
			fireEvent(CommStack.ErrorInvalidData, data, connection, false);
		}
	}
	
	public void init(Thread thread) {
		this.thread = thread;
		try {
			inputStream = getInputStream();
		} catch (IOException e) {
			Log.e(logTag, "unable to start protocol for "
					+ getConnection().getRemoteDevice().toString() + ", reason: can't get input stream", e);
			try {
				getConnection().close();
			} catch (IOException e1) {
			}
			// Returning here skips fetching the output stream, since the connection is already
			// closed.
			return;
		}
		try {
			outputStream = getOutputStream();
		} catch (IOException e) {
			Log.e(logTag, "unable to start protocol for "
					+ getConnection().getRemoteDevice().toString() + ", reason: can't get output stream", e);
			try {
				getConnection().close();
			} catch (IOException e1) {
			}
		}
	}
	
	/**
	 * offset is the number of key bytes already in buffer. Example: with offset 4, the loop reads
	 * 4 header bytes up to offset 8. If data then reports length 20, the 12 body bytes go into
	 * buffer[8..19], and 16 is returned.
	 */
	protected int readData(Class cls, int offset) throws IOException {
		MappedData data = MappedData.createInstance(cls, buffer);
		int len = 4; // number of header bytes still to read
		int total = 0; // number of bytes read overall
		
		// Read head
		while (true) {
			int read = inputStream.read(buffer, offset, len);
			total += read;
			if (read == -1) {
				break;
			}
			offset += read;
			len -= read;
			if (len <= 0) {
				// Head is complete, read body:
				
				len = data.getLength();
				
				// A length under 8 cannot cover the header and is rejected. The IOException makes
				// run close the connection.
				if (len < 8) {
					throw new IOException("invalid message length " + len + " from "
							+ getConnection().getRemoteDevice().toString());
				}
				
				// A longer message gets a buffer of exactly its length. data is pointed at it so
				// later decoding reads the new array, and the field keeps it for the messages that
				// follow.
				if (len > buffer.length) {
					// create new buffer
					byte[] newBuffer = new byte[len];
					
					// copy header bytes
					System.arraycopy(buffer, 0, newBuffer, 0, 8);
					buffer = newBuffer;
					
					// attach new buffer to data object
					data.setBuffer(buffer, false);
				}
				
				len -= 8; // remaining bytes to transfer
				
				if (len > buffer.length - offset) {
					throw new IOException("message length " + data.getLength()
							+ " exceeds buffer from " + getConnection().getRemoteDevice().toString());
				}
				
				do {
					read = inputStream.read(buffer, offset, len);
					total += read;
					if (read == -1) {
						// stream ended before the body was complete
						Log.w(logTag,
								"connection to " + getConnection().getRemoteDevice().toString()
										+ " returned EOF unexpectedly");
						
						return -1;
					}
					len -= read;
					offset += read;
				} while (len > 0);
				
				if (len == 0) {
					// Body is complete
					try {
						// Listener failures are caught below, so one failing handler does not end
						// the read loop. mConn is set on both paths so listeners can tell which
						// connection the data came from.
						if (data.isValid() == MappedData.State.VALID) {
							data.mConn = getConnection();
							Log.i(logTag, "data received (" + data.mConn.getDevice() + " <== "
									+ data.mConn.getRemoteDevice() + ") " + data.toString());
							notifyReceived(data);
						} else {
							
							data.mConn = getConnection();
							Log.e(logTag, "invalid data received, reason: " + data.isValid().name()
									 + " (" + data.mConn.getDevice() + " <== " + data.mConn.getRemoteDevice() + ") ");
							  
							fireEvent(CommStack.ErrorInvalidData, data, data.mConn, false);
						}
					} catch (Throwable t) {
						Log.e(logTag, "error in " + getClass().getName() + " for " + getConnection().getRemoteDevice().toString() + ", reason: " + t.getMessage(), t);
					}
				}
				return total;
			}
		}
		
		// stream ended before the header was complete
		Log.w(logTag, "connection to " + getConnection().getRemoteDevice().toString()
				+ " returned EOF unexpectedly");
		// -1 tells run to stop reading.
		return -1;
	}
	
	@Override
	public void run() {
		
		// Each byte advances one level in the key trie. An unknown byte resets to the root and is
		// dropped, not retried as the first byte of a new key. A node with a value marks a
		// complete key, and that value is the MappedData class used to decode the message.
		TrieMap iTrie = MappedData.getTrie(); // iterated Trie
		int index = 0;
		buffer = new byte[1024];

		while (isRunning()) {
			try {
				if (inputStream.read(buffer, index, 1) == -1) {
					break;
				}

				
				iTrie = iTrie.getTrie((char)buffer[index]);

				if (iTrie == null) {
					index = 0;
					iTrie = MappedData.getTrie();
				} else {
					++index;
					if (iTrie.getValue() != null) {
						if (readData((Class)iTrie.getValue(), index) == -1) {
							break;
						}
						
						// After each message, the next key starts at the front of the buffer
						// again.
						index = 0;
						iTrie = MappedData.getTrie();
					}
				}
				
			} catch (IOException e) {
				// a broken stream fails again on each read: close the connection, which ends the loop
				if (!isClosed()) {
					Log.e(logTag, "connection to " + getConnection().getRemoteDevice().toString()
							+ " failed, reason: " + e.getMessage());
					try {
						getConnection().close();
					} catch (IOException e1) {
					}
				}
				// Matching restarts from the root after any error.
				index = 0;
				iTrie = MappedData.getTrie();
			}
		}		
	}
	
	@Override
	public boolean addListener(EventListener listener, CommEvent... catalog) {
		return eventHandler.addListener(listener, catalog);
	}
	
	@Override
	public boolean removeListener(EventListener listener, CommEvent... catalog) {
		return eventHandler.removeListener(listener, catalog);
	}
	
	/**
	 * The MappedData goes into the listener's dest slot and dest into its data slot, with this
	 * handler as the source.
	 */
	protected boolean fireEvent(CommEvent eventId, MappedData data, Object dest, boolean result) {
		return eventHandler.fireEvent(eventId, this, data, dest, result);
	}
}
