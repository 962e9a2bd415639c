/*
 * A thin static wrapper around the app's default SharedPreferences that holds the preference key
 * names and typed get and set helpers.
 */
package com.renribex.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    public static final String IS_RUNNING_FIRST_TIME = "isRunningFirstTime";
    public static final String AUTO_ENABLE_BLUETOOTH = "autoEnableBluetooth";
    public static final String SECURE_CONNECTIONS = "secureConnections";
    public static final String RUN_AS_SERVICE = "runAsService";
    public static final String USE_EXTERN_FILE_DIR = "useExternFileDir";
    public static final String USE_EXTERN_CHAT_DIR = "useExternChatDir";

    public static final String NEW_MESSAGE_NOTIFICATIONS = "notifications_new_message";
    public static final String NOTIFICATION_SOUND = "notifications_new_message_ringtone";
    public static final String VIBRATE_ON_NOTIFICATION = "notifications_new_message_vibrate";

    /**
     * Writes unconditionally, so calling it again overwrites any values the user changed for these
     * keys; it also marks the first run as done.
     */
    public static void setupDefaults(Context context) {
        set(context, IS_RUNNING_FIRST_TIME, false);
        set(context, USE_EXTERN_CHAT_DIR, true);
        set(context, USE_EXTERN_FILE_DIR, true);
    }

    public static SharedPreferences getPrefs(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

    public static boolean has(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static boolean get(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static boolean set(Context context, String key, boolean value) {
        // commit writes synchronously and returns whether the write succeeded, so these setters
        // block until the write completes.
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static String get(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static boolean set(Context context, String key, String value) {
        return getPrefs(context).edit().putString(key, value).commit();
    }
}
