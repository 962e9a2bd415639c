// Stand-in for the licensing library's ValidationException: only what this app calls.
package com.renribex.lvl;

/**
 * Thrown by an {@link Obfuscator} when a stored text can't be read back.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
