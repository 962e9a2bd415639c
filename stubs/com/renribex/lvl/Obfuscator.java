// Stand-in for the licensing library's Obfuscator: only what this app calls.
package com.renribex.lvl;

/**
 * Turns a stored value into text that only this obfuscator, under the same key, reads back.
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
