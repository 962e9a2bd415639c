package com.av.base.exception.rt;

/**
 * Unchecked. Value and Val throw it for a string they can't parse.
 */
public class InvalidFormatException extends RuntimeException {
	public InvalidFormatException(String s) {
		super(s);
	}
}
