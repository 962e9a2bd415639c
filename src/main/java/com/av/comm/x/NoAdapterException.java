package com.av.comm.x;

/**
 * Unchecked. Thrown when the device has no adapter for the network it should use.
 */
public class NoAdapterException extends RuntimeException {
	public NoAdapterException(String s) {
		super(s);
	}
}
