package hearing.device.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;

/**
 * The app's saved settings (SharedPreferences). The signed-in user is kept as JSON, and once in
 * memory: every reader gets the same MdlUserInfo object.
 */
public class Preferences {
    private static final String USER_KEY = "_USER_INFO";
    private static MdlUserInfo userInfo;

    private static SharedPreferences sp() {
        return MyApp.instance.getSharedPreferences("hxtws", Context.MODE_PRIVATE);
    }

    public static synchronized MdlUserInfo getUserInfo() {
        if (userInfo == null) {
            String json = sp().getString(USER_KEY, null);
            if (json != null) userInfo = new Gson().fromJson(json, MdlUserInfo.class);
        }
        return userInfo;
    }

    /** Saves the user; null removes it. */
    public static synchronized void saveUserInfo(MdlUserInfo user) {
        userInfo = user;
        if (user == null) sp().edit().remove(USER_KEY).apply();
        else sp().edit().putString(USER_KEY, new Gson().toJson(user)).apply();
    }

    public static synchronized void clear() {
        userInfo = null;
        sp().edit().clear().apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static String getString(String key) {
        return sp().getString(key, null);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /** Any value, kept as its text. */
    public static void put(String key, Object value) {
        putString(key, String.valueOf(value));
    }

    public static boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    /** A copy of the saved set, empty when none, so the caller may change it. */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(sp().getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(String key, Set<String> value) {
        sp().edit().putStringSet(key, value).apply();
    }
}
