package com.av.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Interface for a connection between two devices.
 *
 */
public interface Connection {

	/**
	 * Close connection and deactivate
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;

	/**
	 * Check if closed
	 * 
	 * @return true if closed
	 */
	boolean isClosed();

	/**
	 * Whether the connection was initialized from remote peer
	 *
	 * @return if connection was initialized from remote peer (=true)
	 */
	boolean isInbound();

	/**
	 * startTransmissionTask starts the handling of communication of data when connected.
	 * 
	 * The handler must be started within this method.
	 * 
	 * @param handler
	 *            reference to handler for data receiption
	 */
	boolean startTransmissionTask(ConnectionHandler handler);

	/**
	 * getInputStream method needed for handler.
	 * 
	 * @return input stream to receive data
	 * @throws IOException
	 */
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;
	/**
	 * Local device
	 * 
	 * @return local device
	 */
	NetworkDevice getDevice();
	
	/**
	 * Remote device
	 * 
	 * @return remote device
	 */
	NetworkDevice getRemoteDevice();

	/**
	 * Transmission task referenced previously in startTransmissionTask
	 * 
	 * @return transmission task
	 */
	ConnectionHandler getTransmissionTask();

	/**
	 * If this connection has been registered in the apps list of connections
	 * 
	 * @return registration state
	 */
	boolean isRegistered();

}
