/*
 * Reads values from the global settings table through the content resolver and falls back to the
 * caller's default when a key is absent.
 */
package settings;

import android.content.Context;
import android.provider.Settings;

// The device's settings (bst.*), kept in its global settings; a boolean is stored as "true" or "false".
public final class BstSettings {

    public static String getString(Context context, String key, String defaultValue) {
        String value = Settings.Global.getString(context.getContentResolver(), key);
        return value != null ? value : defaultValue;
    }

    /**
     * Any stored text other than "true" (in any case) parses as false; only a missing key returns
     * defaultValue.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = getString(context, key, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
