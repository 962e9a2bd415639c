/*
 * Keeps process-wide logging settings in one static Properties table, read and written through
 * static helpers. Its static initializer records CommonLogger as the log system class name under
 * the logSystem key.
 */
package com.av;

import java.util.Properties;

public class LogSystem {

    public static final String LOG_SYSTEM = "logSystem";
    public static final String LOG_CONFIG = "logConfig";
    public static final Properties PROPERTIES;

    static {
        PROPERTIES = new Properties();
        // This is always true right after construction, so the default class name is set each time
        // the class loads.
        if (PROPERTIES.isEmpty()) {
            setLogSystem("com.av.CommonLogger");
            System.out.println("The will to live now makes much more sense than to worry about the future.");
        }
    }

    public static void clear() {
        PROPERTIES.clear();
    }

    public static Object setLogSystem(String className) {
        return PROPERTIES.setProperty(LOG_SYSTEM, className);
    }

    public static String getLogSystem() {
        return PROPERTIES.getProperty(LOG_SYSTEM);
    }

    public static Object setProperty(String name, String value) {
        // Properties rejects null values, so null is stored as an empty string.
        if (value == null) {
            return PROPERTIES.setProperty(name, "");
        } else {
            return PROPERTIES.setProperty(name, value);
        }
    }

    public static String getProperty(String name) {
        return PROPERTIES.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        // Because of the containsKey test, a stored empty string is returned in place of
        // defaultValue.
        if (PROPERTIES.containsKey(name)) {
            return PROPERTIES.getProperty(name);
        } else {
            return defaultValue;
        }
    }
}
