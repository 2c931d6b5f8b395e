/*
 * Drives the Test module's JS methods by name through UniHost and checks their results against a
 * Robolectric device that each test shapes first (location, permissions, battery, bonded Bluetooth
 * devices, audio source). Plain methods return a value or a JSONObject whose "res" holds the data.
 * Asynchronous ones answer through a UniHost.Callback, whose answers list collects one-off replies
 * and whose keptAlive list collects streamed chunks. host.answerPermissions settles a pending
 * permission request as allowed or denied.
 */
package cn.sellavia.diontws.android.txtl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.sellavia.diontws.android.txtl.lib.TctlCmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Test module's JS methods, called by name as the uni-app host calls them. */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    private Application app;
    private Activity activity;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(UniHost.HostActivity.class).setup().get();
        // Each test gets its own activity and host. TctlCmd.reset() puts TctlCmd back to its
        // starting state, so one test's calls leave nothing behind for the next.
        host = new UniHost(activity, Test.class);
        TctlCmd.reset();
    }

    /**
     * The JUnit annotation is written in full because the module class Test, in this same package,
     * takes the short name.
     */
    @org.junit.Test
    public void reportsPackageFlavorVersionAndFontSize() throws Exception {
        // The scale is set before any call, and a scale of 1.15 must come back as a size of 19.
        RuntimeEnvironment.setFontScale(1.15f);
        assertEquals(app.getPackageName(), host.call("getPackageName"));
        assertEquals("diontws", host.call("getFlavor"));
        assertEquals(19, host.call("systemFontSize"));
        // Version details come back as one JSONObject, and versionCode is compared as a long.
        JSONObject version = (JSONObject) host.call("getVersionInfo");
        assertEquals("4.4.00", version.get("versionName"));
        assertEquals(440000L, version.get("versionCode"));
        assertEquals(app.getPackageName(), version.get("pkgName"));
    }

    @org.junit.Test
    public void checksLocationSwitchAndNearbyPermissions() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        // checkLocationEnabled follows the system location switch both ways.
        assertEquals(false, host.call("checkLocationEnabled"));
        shadowOf(lm).setLocationEnabled(true);
        assertEquals(true, host.call("checkLocationEnabled"));

        assertEquals(true, host.call("checkNearByEnabled"));
        // Nearby access reads as allowed until the package's requested permissions include
        // BLUETOOTH_SCAN without it being granted; then it reads as false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.BLUETOOTH_SCAN};
        assertEquals(false, host.call("checkNearByEnabled"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, int[]> fitting(float[] left, float[] right, int formula, int binaural) throws Exception {
        // Arguments go in as left thresholds, right thresholds, formula, binaural flag and a last
        // value that every test here leaves at 0. The map under "res" is keyed by "pta", "ucl" and
        // the three gain bands.
        JSONObject json = (JSONObject) host.call("getFittingData", left, right, formula, binaural, 0);
        return (Map<String, int[]>) json.get("res");
    }

    @org.junit.Test
    public void fitsBothEarsIntoEightBandsOfGain() throws Exception {
        // Six thresholds per ear, the right ear 20 dB above the left at each point, with formula 1
        // and binaural 1.
        Map<String, int[]> res = fitting(new float[]{10, 20, 30, 40, 50, 60}, new float[]{30, 40, 50, 60, 70, 80}, 1, 1);
        // The audiogram holds the right ear, then the left.
        assertArrayEquals(new int[]{30, 40, 50, 60, 70, 80, 10, 20, 30, 40, 50, 60}, res.get("pta"));
        // ucl has one value per audiogram point, 12 for both ears. Each gain band has eight
        // values, and each must lie in 1..120.
        assertEquals(12, res.get("ucl").length);
        for (String key : new String[]{"lowGain", "middleGain", "highGain"}) {
            assertEquals(8, res.get(key).length);
            for (int g : res.get(key)) assertTrue(key + " " + g, g > 0 && g <= 120);
        }

        // Five thresholds start at 500 Hz; 250 Hz is 0.75 * 500 Hz + 0.25 * 1 kHz.
        res = fitting(new float[]{40, 20, 30, 40, 50}, new float[]{30, 40, 50, 60, 70, 80}, 1, 1);
        // Only the left ear, the last six of the twelve, is checked. 0.75 * 40 + 0.25 * 20 = 35
        // comes first, then the five given thresholds unchanged.
        assertArrayEquals(new int[]{35, 40, 20, 30, 40, 50}, Arrays.copyOfRange(res.get("pta"), 6, 12));
    }

    @org.junit.Test
    public void clampsGainsToZeroAndHundredTwenty() throws Exception {
        // Thresholds of 250 dB push low-band gain up to the cap of 120.
        float[] deaf = {250, 250, 250, 250, 250, 250};
        Map<String, int[]> res = fitting(deaf, deaf, 1, 1);
        assertEquals(120, Arrays.stream(res.get("lowGain")).max().getAsInt());
        float[] keen = {-20, -20, -20, -20, -20, -20};
        // Thresholds of -20 dB with formula 0 and binaural 0 drive every band down to 0 and no
        // lower.
        res = fitting(keen, keen, 0, 0);
        for (String key : new String[]{"lowGain", "middleGain", "highGain"}) {
            assertEquals(0, Arrays.stream(res.get(key)).min().getAsInt());
        }
    }

    @org.junit.Test
    public void readsBatteryLevelOnlyWithAStatus() throws Exception {
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // The capacity alone is not enough: the sticky battery broadcast must carry EXTRA_STATUS
        // for the level 77 to be reported.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(77, ((Map<?, ?>) ((JSONObject) host.call("getBatteryInfo")).get("res")).get("battery"));
        // A later sticky broadcast without a status replaces the first, and the level falls back
        // to -1.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(-1, ((Map<?, ?>) ((JSONObject) host.call("getBatteryInfo")).get("res")).get("battery"));
    }

    /**
     * Registers one bonded device with the given name, type and connection state. The same set is
     * handed back to the adapter each time, so devices accumulate across calls within a test.
     */
    private BluetoothDevice bonded(Set<BluetoothDevice> set, String mac, String name, int type, boolean connected) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        shadowOf(d).setConnected(connected);
        shadowOf(d).setCreatedBond(true);
        set.add(d);
        shadowOf(adapter).setBondedDevices(set);
        return d;
    }

    @org.junit.Test
    public void unbondsHearingAidLeDevicesOnly() throws Exception {
        Set<BluetoothDevice> set = new HashSet<>();
        bonded(set, "00:11:22:33:44:01", "Dion TWS-L", BluetoothDevice.DEVICE_TYPE_LE, false);
        bonded(set, "00:11:22:33:44:02", "Sara 2", BluetoothDevice.DEVICE_TYPE_LE, false);
        bonded(set, "00:11:22:33:44:03", "DION TWS", BluetoothDevice.DEVICE_TYPE_CLASSIC, false);
        bonded(set, "00:11:22:33:44:04", "Headset", BluetoothDevice.DEVICE_TYPE_LE, false);
        // The four bonded devices mix LE and classic types and differing names. Given the first
        // one's address, the call must answer 2.
        assertEquals(2, host.call("removeBondedBleDevice", "00:11:22:33:44:01"));
    }

    @org.junit.Test
    public void releasesScoBackToA2dp() throws Exception {
        // Releasing SCO returns true and leaves A2DP routing on.
        assertEquals(true, host.call("releaseBluetoothSco"));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothA2dpOn());
    }

    @org.junit.Test
    public void writesLogAndDeletesItPastTheSize() throws Exception {
        // The log lives in log.txt under the app's external files directory "log".
        File log = new File(app.getExternalFilesDir("log"), "log.txt");
        host.call("writeAppLog", "first line");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("first line"));
        // With a limit of 1, a small file is kept. After 1,048,576 more 'x' characters are
        // appended, the same check deletes it.
        host.call("checkAppLog", 1);
        assertTrue(log.exists());
        char[] big = new char[1024 * 1024];
        Arrays.fill(big, 'x');
        host.call("writeAppLog", new String(big));
        host.call("checkAppLog", 1);
        assertFalse(log.exists());
    }

    @org.junit.Test
    public void listsConnectedClassicHearingAidsOnceAllowed() throws Exception {
        Set<BluetoothDevice> set = new HashSet<>();
        bonded(set, "00:11:22:33:44:01", "ZTRIC-1", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
        bonded(set, "00:11:22:33:44:02", "AuraLink 2", BluetoothDevice.DEVICE_TYPE_CLASSIC, false);
        bonded(set, "00:11:22:33:44:03", "ZTRIC-LE", BluetoothDevice.DEVICE_TYPE_LE, true);
        bonded(set, "00:11:22:33:44:04", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);

        // Without Bluetooth scan and connect permissions the call raises a request; denying it
        // answers through the callback with errCode 5.
        UniHost.Callback denied = new UniHost.Callback();
        host.call("getConnectedA2DPDeviceMac", denied);
        host.answerPermissions(false);
        assertEquals(5, ((JSONObject) denied.answers.get(0)).get("errCode"));

        // Once both permissions are granted, the answer comes with no request to settle. Only the
        // first device is listed: it alone is classic, connected and not the one named Headset, so
        // the disconnected classic device and the connected LE one are left out too.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        UniHost.Callback granted = new UniHost.Callback();
        host.call("getConnectedA2DPDeviceMac", granted);
        JSONObject answer = (JSONObject) granted.answers.get(0);
        assertEquals(0, answer.get("errCode"));
        JSONObject[] list = (JSONObject[]) answer.get("A2DPList");
        assertEquals(1, list.length);
        assertEquals("ZTRIC-1", list[0].get("name"));
        assertEquals("00:11:22:33:44:01", list[0].get("address"));
    }

    @org.junit.Test
    public void opensBluetoothSettings() throws Exception {
        host.call("jump2BluetoothSettings");
        // The settings screen is started by action, so the action of the intent recorded on the
        // activity is checked rather than a class.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @org.junit.Test
    public void asksForTheMicrophone() throws Exception {
        // The same callback takes both answers, so the denial sits at index 0 and the grant at
        // index 1.
        UniHost.Callback cb = new UniHost.Callback();
        host.call("requestAudioStreamPermission", "", cb);
        host.answerPermissions(false);
        assertEquals(253, ((JSONObject) cb.answers.get(0)).get("errCode"));
        host.call("requestAudioStreamPermission", "", cb);
        host.answerPermissions(true);
        assertEquals(0, ((JSONObject) cb.answers.get(1)).get("errCode"));
    }

    @org.junit.Test
    public void streamsMicrophoneChunksUntilStopped() throws Exception {
        UniHost.Callback cb = new UniHost.Callback();
        host.call("startAudioStream", "", cb);
        // Without RECORD_AUDIO the stream fails at once with the same 253 that a refused request
        // gives.
        assertEquals(253, ((JSONObject) cb.answers.get(0)).get("errCode"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake source blocks 20 ms per read and reports every requested byte as read, so
        // chunks keep coming from the recording side.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        host.call("startAudioStream", "", cb);
        // Up to 100 rounds of 20 ms, about 2 s, wait for two chunks. Each round idles the main
        // looper so that any chunk posted there reaches the callback.
        for (int i = 0; i < 100 && cb.keptAlive.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cb.keptAlive.size() >= 2);
        for (Object chunk : cb.keptAlive) {
            // Every chunk's data field is Base64 without line wrapping and decodes to 1280 bytes.
            assertEquals(1280, Base64.decode(((JSONObject) chunk).getString("data"), Base64.NO_WRAP).length);
        }
        // Stopping answers with errCode 0 as the callback's second reply. 100 ms later, with the
        // looper idled again, no chunk may have been added.
        host.call("stopAudioStream", "", cb);
        assertEquals(0, ((JSONObject) cb.answers.get(1)).get("errCode"));
        int chunks = cb.keptAlive.size();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chunks, cb.keptAlive.size());
    }

    /** A recorder whose minimum buffer size cannot be had. */
    @Implements(AudioRecord.class)
    public static class BrokenAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return -1;
        }
    }

    @org.junit.Test
    @Config(shadows = BrokenAudioRecord.class)
    public void reportsRecorderFailure() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UniHost.Callback cb = new UniHost.Callback();
        host.call("startAudioStream", "", cb);
        // With permission granted but no usable buffer size, startAudioStream answers 252 and
        // never streams a chunk.
        assertEquals(252, ((JSONObject) cb.answers.get(0)).get("errCode"));
        assertTrue(cb.keptAlive.isEmpty());
    }
}
