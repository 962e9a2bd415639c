/*
 * Resolves a class by its fully qualified name through Class.forName.
 */
package com.av.base;

public class Loader {

	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

}
