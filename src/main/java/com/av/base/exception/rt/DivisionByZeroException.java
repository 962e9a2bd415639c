/*
 * Unchecked exception with an optional message and no cause constructor.
 */
package com.av.base.exception.rt;

public class DivisionByZeroException extends RuntimeException {
	public DivisionByZeroException() {
		super();
	}
	
	public DivisionByZeroException(String s) {
		super(s);
	}
}
