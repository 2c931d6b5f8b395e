/*
 * Checks strings against two fixed patterns; null never matches.
 */
package base.android.app.common.utils;

import java.util.regex.Pattern;

/**
 * Input checks: mainland mobile numbers and e-mail addresses.
 */
public class ValidateUtil {
    /**
     * Exactly 11 digits with a leading 1; spaces, dashes or a country code fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /**
     * The last domain label needs two or more letters.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }
}
