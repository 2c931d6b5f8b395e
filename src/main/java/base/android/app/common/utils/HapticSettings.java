package base.android.app.common.utils;

import hearing.device.sdk.util.Preferences;

/**
 * The haptic-feedback switch and the app debug-mode switch, kept in the preferences.
 */
public class HapticSettings {
    public static boolean isEnabled() {
        return Preferences.getBoolean("_HAPTIC_ENABLED");
    }

    public static void setEnabled(boolean enabled) {
        Preferences.putBoolean("_HAPTIC_ENABLED", enabled);
    }

    public static boolean isAppDebugMode() {
        return Preferences.getBoolean("_APP_DEBUG_MODE");
    }

    public static void setAppDebugMode(boolean debug) {
        Preferences.putBoolean("_APP_DEBUG_MODE", debug);
    }
}
