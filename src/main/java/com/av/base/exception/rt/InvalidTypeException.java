/*
 * Unchecked exception; EnumType's constructor throws it when an id is registered twice under one
 * key.
 */
package com.av.base.exception.rt;

public class InvalidTypeException extends RuntimeException {
	public InvalidTypeException() {
		super();
	}
	
	public InvalidTypeException(String s) {
		super(s);
	}
	
	public InvalidTypeException(String s, Throwable t) {
		super(s, t);
	}
}
