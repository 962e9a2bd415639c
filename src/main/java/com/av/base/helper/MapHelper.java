/*
 * Returns the default only for an absent key; a key mapped to null yields null.
 */
package com.av.base.helper;

import java.util.HashMap;

public class MapHelper {
	public static <T> T get(HashMap<String, Object> map, String key, T defaultValue) {
		if (map.containsKey(key)) {
			return (T)map.get(key);
		}
		return defaultValue;
	}
}
