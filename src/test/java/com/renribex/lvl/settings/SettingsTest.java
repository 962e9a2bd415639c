package com.renribex.lvl.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.renribex.lvl.AESObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("lvl", Context.MODE_PRIVATE);
    private final AESObfuscator obfuscator = new AESObfuscator(new byte[20], "com.renribex.chat", "device-1");

    @Test
    public void readsBackWhatItStored() {
        Settings.putInt(prefs, "lastResponse", 291, obfuscator);

        assertEquals(291, Settings.getInt(prefs, "lastResponse", -1, obfuscator));
    }

    @Test
    public void givesDefaultWhenStoredTextFailsValidation() {
        AESObfuscator otherDevice = new AESObfuscator(new byte[20], "com.renribex.chat", "device-2");
        // Only the device id differs from the reader's, and it is part of the derived key.
        Settings.putInt(prefs, "lastResponse", 291, otherDevice);

        assertEquals(-1, Settings.getInt(prefs, "lastResponse", -1, obfuscator));
    }
}
