/*
 * Reads strings, arrays, colours, drawables and dimensions from the application's resources
 * through MyApp.instance, so it works without a Context at hand but only after MyApp.onCreate has
 * set that instance. Two helpers place drawables around a TextView's text.
 */
package base.android.app.common.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import cn.sellavia.hxtws.ui.MyApp;

/**
 * Resources of the application context.
 */
public class ResUtil {
    private static Resources res() {
        return MyApp.instance.getResources();
    }

    public static String getString(int resId) {
        return res().getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return res().getString(resId, args);
    }

    public static String[] getStringArray(int resId) {
        return res().getStringArray(resId);
    }

    public static List<CharSequence> getTextList(int arrayRes) {
        // Arrays.asList gives a fixed-size list over the array: set works, but add and remove
        // throw.
        return Arrays.asList(res().getTextArray(arrayRes));
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(MyApp.instance, resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return ContextCompat.getColorStateList(MyApp.instance, resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(MyApp.instance, resId);
    }

    public static int getDimensionPixelSize(int resId) {
        // Rounds to whole pixels, and a non-zero size gives at least 1 pixel.
        return res().getDimensionPixelSize(resId);
    }

    /** A text-size dimension in sp, for TextView.setTextSize(float). */
    public static float getFontSize(int resId) {
        // getDimension gives pixels, and dividing by scaledDensity turns them back into sp; for
        // example, 32 px at a scaledDensity of 2 gives 16 sp.
        return res().getDimension(resId) / res().getDisplayMetrics().scaledDensity;
    }

    /** Drawable resources around the text at their own size; 0 is none. */
    public static void setDrawables(TextView view, int left, int top, int right, int bottom) {
        // The ids are resolved to drawables, and each drawable's bounds are set to its intrinsic
        // size.
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /** Drawables whose bounds the caller has set. */
    public static void setCompoundDrawables(TextView view, Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A drawable with empty bounds is not visible.
        view.setCompoundDrawables(left, top, right, bottom);
    }
}
