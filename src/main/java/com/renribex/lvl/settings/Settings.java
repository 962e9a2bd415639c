package com.renribex.lvl.settings;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renribex.lvl.Obfuscator;
import com.renribex.lvl.ValidationException;

public class Settings {

    private final static String LOG_TAG = "Settings";
    /**
     * This is zero-padded uppercase hex of the millisecond clock, exactly 16 characters for any
     * non-negative long, which the readers rely on when they cut at index 16.
     */
    private final static String OBFUSCATED_TIME = "%016X";

    public static void putBoolean(@NonNull SharedPreferences prefs, String key, boolean value, Obfuscator obfuscator) {
        SharedPreferences.Editor editor = prefs.edit();

        if (obfuscator != null) {
            String time = String.format(OBFUSCATED_TIME, System.currentTimeMillis());
            String bValue = time + Boolean.toString(value);

            String obfuscated = obfuscator.obfuscate(bValue, key);
            editor.putString(key, obfuscated);
        } else {
            editor.putBoolean(key, value);
        }
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public static boolean getBoolean(@NonNull SharedPreferences prefs, String key, boolean def_value,
                                     Obfuscator obfuscator) {
        if (prefs.contains(key)) {
            String result = null;
            try {
                if (obfuscator != null) {
                    result = prefs.getString(key, "");
                } else {
                    return prefs.getBoolean(key, def_value);
                }
            } catch (ClassCastException e) {
                Log.w(LOG_TAG, "Validation error while reading preference: " + key + "; value is " +
                        ((obfuscator != null) ? "NOT " : "") + "OBFUSCATED");
            }
            if (result != null && !result.isEmpty() && result.length() > 16) {
                try {
                    result = obfuscator.unobfuscate(result, key);
                    // Drops the 16-digit timestamp, so "00000000000000FFtrue" leaves "true"; any
                    // text other than "true" in some letter case parses as false.
                    result = result.substring(16);
                    return Boolean.parseBoolean(result);
                } catch (ValidationException e) {
                    Log.w(LOG_TAG, "Validation error while reading preference: " + key);
                }
            }
        }

        return def_value;
    }

    public static void putInt(@NonNull SharedPreferences prefs, String key, int value, Obfuscator obfuscator) {
        SharedPreferences.Editor editor = prefs.edit();

        if (obfuscator != null) {
            String time = String.format(OBFUSCATED_TIME, System.currentTimeMillis());
            // Integer.toString keeps a minus sign, so -7 is stored as the timestamp followed by
            // "-7".
            String bValue = time + Integer.toString(value);

            String obfuscated = obfuscator.obfuscate(bValue, key);
            editor.putString(key, obfuscated);
        } else {
            editor.putInt(key, value);
        }
        editor.commit();
    }

    public static int getInt(@NonNull SharedPreferences prefs, String key, int def_value, Obfuscator obfuscator) {
        if (prefs.contains(key)) {
            String result = null;
            try {
                if (obfuscator != null) {
                    result = prefs.getString(key, "");
                } else {
                    return prefs.getInt(key, def_value);
                }
            } catch (ClassCastException e) {
                Log.w(LOG_TAG, "Validation error while reading preference: " + key + "; value is " +
                        ((obfuscator != null) ? "NOT " : "") + "OBFUSCATED");
            }

            if (result != null && !result.isEmpty() && result.length() > 16) {
                try {
                    result = obfuscator.unobfuscate(result, key);
                    result = result.substring(16);
                    // Only ValidationException is caught, so a NumberFormatException from text
                    // that is not an int reaches the caller.
                    return Integer.parseInt(result);
                } catch (ValidationException e) {
                    Log.w(LOG_TAG, "Validation error while reading preference: " + key);
                }
            }
        }

        return def_value;
    }

    public static void putLong(@NonNull SharedPreferences prefs, String key, long value, Obfuscator obfuscator) {
        SharedPreferences.Editor editor = prefs.edit();

        if (obfuscator != null) {
            String time = String.format(OBFUSCATED_TIME, System.currentTimeMillis());
            // Same layout as the int case, using Long.toString of the full 64-bit value.
            String bValue = time + Long.toString(value);

            String obfuscated = obfuscator.obfuscate(bValue, key);
            editor.putString(key, obfuscated);
        } else {
            editor.putLong(key, value);
        }
        editor.commit();
    }

    public static long getLong(@NonNull SharedPreferences prefs, String key, long def_value, Obfuscator obfuscator) {
        if (prefs.contains(key)) {
            String result = null;
            try {
                if (obfuscator != null) {
                    result = prefs.getString(key, "");
                } else {
                    return prefs.getLong(key, def_value);
                }
            } catch (ClassCastException e) {
                Log.w(LOG_TAG, "Validation error while reading preference: " + key + "; value is " +
                        ((obfuscator != null) ? "NOT " : "") + "OBFUSCATED");
            }
            if (result != null && !result.isEmpty() && result.length() > 16) {
                try {
                    result = obfuscator.unobfuscate(result, key);
                    result = result.substring(16);
                    // As in getInt, a NumberFormatException from Long.parseLong is not caught
                    // here.
                    return Long.parseLong(result);
                } catch (ValidationException e) {
                    Log.w(LOG_TAG, "Validation error while reading preference: " + key);
                }
            }
        }

        return def_value;
    }

    public static void putFloat(@NonNull SharedPreferences prefs, String key, float value,
                                       Obfuscator obfuscator) {
        SharedPreferences.Editor editor = prefs.edit();

        if (obfuscator != null) {
            String time = String.format(OBFUSCATED_TIME, System.currentTimeMillis());
            // Float.toString and Float.parseFloat round-trip, so 1.5f is stored as "1.5" after the
            // timestamp.
            String bValue = time + Float.toString(value);

            String obfuscated = obfuscator.obfuscate(bValue, key);
            editor.putString(key, obfuscated);
        } else {
            editor.putFloat(key, value);
        }
        editor.commit();
    }

    public static float getFloat(@NonNull SharedPreferences prefs, String key, float def_value,
                                        Obfuscator obfuscator) {
        if (prefs.contains(key)) {
            String result = null;
            try {
                if (obfuscator != null) {
                    result = prefs.getString(key, "");
                } else {
                    return prefs.getFloat(key, def_value);
                }
            } catch (ClassCastException e) {
                Log.w(LOG_TAG, "Validation error while reading preference: " + key + "; value is " +
                        ((obfuscator != null) ? "NOT " : "") + "OBFUSCATED");
            }
            if (result != null && !result.isEmpty() && result.length() > 16) {
                try {
                    result = obfuscator.unobfuscate(result, key);
                    result = result.substring(16);
                    return Float.parseFloat(result);
                } catch (ValidationException e) {
                    Log.w(LOG_TAG, "Validation error while reading preference: " + key);
                }
            }
        }

        return def_value;
    }

    public static void putString(@NonNull SharedPreferences prefs, String key, String value,
                                 Obfuscator obfuscator) {
        SharedPreferences.Editor editor = prefs.edit();

        if (obfuscator != null) {
            String time = String.format(OBFUSCATED_TIME, System.currentTimeMillis());
            // String concatenation turns a null value into the text "null", which getString later
            // returns as "null".
            String bValue = time + value;

            String obfuscated = obfuscator.obfuscate(bValue, key);
            editor.putString(key, obfuscated);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static String getString(@NonNull SharedPreferences prefs, String key, String def_value,
                                   Obfuscator obfuscator) {
        // Unlike the typed getters, this checks presence through a null default and does no length
        // test before substring(16).
        String result = prefs.getString(key, null);
        if (result != null) {
            if (obfuscator != null) {
                try {
                    result = obfuscator.unobfuscate(result, key);
                    result = result.substring(16);
                    // A successfully decoded value replaces def_value; on a ValidationException
                    // the caller's default is kept.
                    def_value = result;
                } catch (ValidationException e) {
                    Log.w(LOG_TAG, "Validation error while reading preference: " + key);
                }
            } else {
                def_value = result;
            }
        }

        return def_value;
    }

    public static long getTimeOfLastUpdate(@NonNull SharedPreferences prefs, String key,
                                           Obfuscator obfuscator) {
        String lastResponse = prefs.getString(key, null);
        if (lastResponse != null && obfuscator != null) {
            try {
                String unobfuscated = obfuscator.unobfuscate(lastResponse, key);
                lastResponse = unobfuscated.substring(0, 16);
                return Long.parseLong(lastResponse, 16);
            } catch (ValidationException | NumberFormatException e) {
                Log.w(LOG_TAG, "Validation error while reading preference: " + key);
            }
        } else {
            return -1;
        }

        return 0;
    }

}
