/*
 * Checked exception, so callers must catch or declare it; message and cause are optional.
 */
package com.av.base.exception;

public class RangeException extends Exception {
	public RangeException() {
		super();
	}
	
	public RangeException(String s) {
		super(s);
	}
	
	public RangeException(String s, Throwable t) {
		super(s, t);
	}
}
