/*
 * Static, stateless helpers for text, bytes, the screen and small system tasks. Resource and
 * package lookups go through ResUtil or MyApp.instance, so they only work once the application has
 * been created. The keyboard, metrics, sign-in and location helpers need a live Activity.
 */
package base.android.app.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sandy.guoguo.babylib.dialogs.GifDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.sellavia.hxtws.ui.user.LoginActivity;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.MyApp;

/**
 * Text, byte, screen and small system helpers.
 */
public class StringUtils {

    /** Formats only when arguments are given, so a text with a literal % and no arguments stays as is. */
    public static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) return fmt;
        // Locale.US keeps digits and decimal points the same in every device language, so %.1f of
        // 1.5 gives 1.5 and not 1,5.
        return String.format(Locale.US, fmt, args);
    }

    /** The view's text, trimmed; never null. */
    public static String getText(TextView view) {
        CharSequence text = view == null ? null : view.getText();
        return text == null ? "" : text.toString().trim();
    }

    /**
     * The sizes are dimension resource ids and the colours are colour resource ids, both resolved
     * through ResUtil; main must not be null, because its length is read.
     */
    public static CharSequence buildSpannable(String main, String extra, int mainSize, int extraSize, int mainColor, int extraColor) {
        // main is laid out first, so its spans cover 0 up to main.length() and extra's spans cover
        // the rest; for example, "12" and "dB" give spans 0-2 and 2-4.
        SpannableString spannable = new SpannableString(main + extra);
        int mainLength = main.length();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        spannable.setSpan(new AbsoluteSizeSpan(ResUtil.getDimensionPixelSize(mainSize)), 0, mainLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ResUtil.getColor(mainColor)), 0, mainLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(ResUtil.getDimensionPixelSize(extraSize)), mainLength, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ResUtil.getColor(extraColor)), mainLength, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private static PackageInfo packageInfo() {
        try {
            return MyApp.instance.getPackageManager().getPackageInfo(MyApp.instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to close the keyboard with, so nothing
        // happens.
        if (focus != null && imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Whole years from the date to today. */
    public static String formatAge(Date birth) {
        Calendar now = Calendar.getInstance(), born = Calendar.getInstance();
        born.setTime(birth);
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // A birthday not yet reached this year takes one year off; for example, born on day 200 of
        // a year 30 years back, with today being day 100, gives 30 - 1 = 29.
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--;
        // Math.max turns a future date's negative age into 0.
        return String.valueOf(Math.max(age, 0));
    }

    public static String formatDate(Date date) {
        // The text uses 24-hour time, so 9 pm shows as 21.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** Opens the sign-in screen in a new task. */
    public static void goLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK ends every activity of the task, so back cannot return
        // to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Takes two hex digits per byte; for example, "0AFF" gives {10, -1}. An odd last digit is
     * dropped, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives a value from 0 to 255, and the cast wraps 128-255 into negative
            // bytes.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF turns a negative byte into 0-255, so it prints as two upper-case
        // digits; for example, -1 gives FF.
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static String toHexSpaced(byte[] bytes) {
        // Puts a space after every pair except the last, with the lookahead stopping a trailing
        // space; for example, "0AFF10" gives "0A FF 10".
        return toHex(bytes).replaceAll("(..)(?!$)", "$1 ");
    }

    public static int toUnsigned(byte b) {
        // For example, (byte) 0xF0, which is -16, gives 240.
        return b & 0xFF;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is set again so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The view's id name and text, for log lines. */
    public static String describe(View view) {
        if (view == null) return "null";
        // getResourceEntryName gives the id's bare name, without its package and type.
        String name = view.getId() == View.NO_ID ? "no-id" : view.getResources().getResourceEntryName(view.getId());
        return view instanceof TextView ? name + "[" + ((TextView) view).getText() + "]" : name;
    }

    public static boolean isLocationOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location being enabled counts as on.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Asks the user to turn location on; confirm opens the location settings for result 2. */
    public static GifDialog showLocationDialog(Activity activity) {
        GifDialog dialog = new GifDialog(activity, ResUtil.getString(R.string.open_location_title), ResUtil.getString(R.string.open_location_msg), new GifDialog.ButtonListener() {
            @Override
            public void onCancel() {
                ToastUtil.show(R.string.open_location_msg);
            }

            @Override
            public void onConfirm() {
                // Request code 2 is what the activity's onActivityResult receives on return from
                // the settings screen.
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
            }

            @Override
            public boolean continueOnCancel() {
                return true;
            }
        });
        dialog.show();
        dialog.setGif(R.drawable.gif_open_location);
        return dialog;
    }
}
