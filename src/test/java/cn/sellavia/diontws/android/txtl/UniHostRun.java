/*
 * Runs one scripted session of the Test module through UniHost and prints each call's return
 * value, every callback and each streamed chunk's size, to be read by eye rather than asserted.
 * main hands Play to JUnitCore so that the Robolectric runner builds the Android environment. Play
 * then prepares the device and calls the methods in a fixed order, answering any permission
 * request after each call.
 */
package cn.sellavia.diontws.android.txtl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host for the Test module under Robolectric: calls each JS method by name on the
 * thread it asks for and prints what it returns or calls back. The user allows every permission
 * asked for; the phone has a battery report and a silent microphone.
 */
public class UniHostRun {
    public static void main(String[] args) {
        // JUnitCore runs Play because only the Robolectric runner sets up the Android classes. A
        // failure prints its trace and makes the process exit with 1.
        Result result = JUnitCore.runClasses(Play.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "host run finished" : "host run failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        private Activity activity;
        private UniHost host;

        @org.junit.Test
        public void play() throws Exception {
            activity = Robolectric.buildActivity(UniHost.HostActivity.class).setup().get();
            host = new UniHost(activity, Test.class);
            // The status extra is what lets getBatteryInfo report the level of 80.
            activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // Each read blocks 40 ms and claims the whole requested size, so the
                        // stream yields chunks at a steady pace.
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return size;
                }
            });
            call("getPackageName");
            call("checkLocationEnabled");
            call("checkNearByEnabled");
            call("getFlavor");
            call("systemFontSize");
            // The right ear has five thresholds, so the run takes the path whose audiogram starts
            // at 500 Hz.
            call("getFittingData", new float[]{20, 30, 40, 50, 60, 70}, new float[]{30, 40, 50, 60, 70}, 0, 1, 0);
            call("getBatteryInfo");
            // No device is bonded in this run, so this shows the answer for an address that is not
            // there.
            call("removeBondedBleDevice", "00:11:22:33:44:55");
            call("releaseBluetoothSco");
            call("writeAppLog", "written by the host run");
            call("checkAppLog", 5);
            call("getConnectedA2DPDeviceMac", callback("getConnectedA2DPDeviceMac"));
            call("jump2BluetoothSettings");
            // Nothing runs the settings intent, so it is printed from the activity's record of
            // started activities.
            System.out.println("  started: " + shadowOf(activity).getNextStartedActivity());
            call("getVersionInfo");
            call("requestAudioStreamPermission", "", callback("requestAudioStreamPermission"));
            call("startAudioStream", "", callback("startAudioStream"));
            // The 300 ms wait lets chunks be produced; idling the main looper then delivers them
            // before the stream is stopped.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            call("stopAudioStream", "", callback("stopAudioStream"));
        }

        private void call(String name, Object... args) throws Exception {
            Object result = host.call(name, args);
            System.out.println(name + " -> " + result);
            // Any permission request the call made is allowed at once. answerPermissions returns
            // the permissions asked for, or null when none were asked.
            String[] asked = host.answerPermissions(true);
            if (asked != null) {
                System.out.println("  asked for " + Arrays.toString(asked) + ": allowed");
            }
        }

        private UniJSCallback callback(String name) {
            return new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println("  " + name + " called back: " + data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    // Only the decoded size of each chunk is printed, not its contents.
                    String chunk = ((com.alibaba.fastjson.JSONObject) data).getString("data");
                    System.out.println("  " + name + " chunk: " + Base64.decode(chunk, Base64.NO_WRAP).length + " bytes");
                }
            };
        }
    }
}
