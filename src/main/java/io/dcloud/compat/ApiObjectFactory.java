/*
 * Static factory and setter methods that hand their arguments straight to one Android platform
 * constructor or field each: notification builders, channels and groups, shortcut builders, EXIF
 * readers, locale lists and the window display-cutout mode. No method keeps state or depends on
 * another, so they can be called in any order. These constructors and the field exist only on
 * newer Android releases.
 */
package io.dcloud.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.media.ExifInterface;
import android.os.LocaleList;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ApiObjectFactory {

    /**
     * Notifications built here show on a device only if a channel with this id is registered with
     * the NotificationManager.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * importance takes one of the NotificationManager IMPORTANCE_* constants.
     */
    public static NotificationChannel newNotificationChannel(String channelId, CharSequence name,
                                                             int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static NotificationChannelGroup newNotificationChannelGroup(String groupId,
                                                                       CharSequence name) {
        return new NotificationChannelGroup(groupId, name);
    }

    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String shortcutId) {
        return new ShortcutInfo.Builder(context, shortcutId);
    }

    /**
     * Reads EXIF data from the stream's current position and throws IOException if reading fails.
     */
    public static ExifInterface newExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    /**
     * Array order is priority order; the platform rejects null elements and duplicate locales.
     */
    public static LocaleList newLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void noOp() {
    }

    /**
     * Expects one of the LayoutParams LAYOUT_IN_DISPLAY_CUTOUT_MODE_* constants.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }

    public static void noOp3() {
    }

    public static void noOp4() {
    }

    public static void noOp5() {
    }
}
