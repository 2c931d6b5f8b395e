package base.android.app.common.utils;

import hearing.device.sdk.util.Preferences;

/**
 * The sign-in token, kept in the preferences; "" when there is none.
 */
public class TokenStore {
    private static final String KEY = "_TOKEN";

    public static String getToken() {
        String token = Preferences.getString(KEY);
        return token == null ? "" : token;
    }

    public static void setToken(String token) {
        Preferences.putString(KEY, token);
    }
}
