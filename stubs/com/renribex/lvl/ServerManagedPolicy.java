// Stand-in for the licensing library's ServerManagedPolicy: only what this app calls.
package com.renribex.lvl;

import android.content.Context;
import android.content.SharedPreferences;

import com.renribex.lvl.settings.Settings;

/**
 * Keeps the last server response, obfuscated, in the app's shared preferences.
 */
public class ServerManagedPolicy implements Policy {
    private static final String PREFS_FILE = "com.renribex.lvl.ServerManagedPolicy";
    private static final String LAST_RESPONSE = "lastResponse";

    private final SharedPreferences prefs;
    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    public void processServerResponse(int response) {
        Settings.putInt(prefs, LAST_RESPONSE, response, obfuscator);
    }
}
