/*
 * Drives the Bluetooth service against a simulated hearing aid and checks the bus events, the
 * connection state and the per-ear profiles that result. The test instance subscribes to the event
 * bus and keeps every MdlEventBus it receives; assertions pick events by numeric type and compare
 * their payloads. Work the service posts runs only when the main looper is idled, so each command
 * is followed by idleMainLooper before its results are read. tearDown clears the profile manager
 * and the service singleton so each test starts unconnected.
 */
package cn.sellavia.hxtws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.sellavia.hxtws.entity.MdlScanNewDevice;
import cn.sellavia.hxtws.entity.VOSwitchSideObj;
import hearing.device.sdk.core.BleUuids;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sim.SimulatedHearingAid;

@RunWith(RobolectricTestRunner.class)
public class Api18ServiceTest {
    /**
     * Filled on whatever thread the bus delivers on; the tests read it only after idling the
     * looper.
     */
    private final List<MdlEventBus> events = new ArrayList<>();

    @Subscribe
    public void onEventBusMessage(MdlEventBus event) {
        events.add(event);
    }

    /**
     * Returns the payloads of all recorded events of one type in arrival order, or an empty list
     * if none came.
     */
    private List<Object> data(int type) {
        List<Object> list = new ArrayList<>();
        for (MdlEventBus e : events) if (e.eventType == type) list.add(e.data);
        return list;
    }

    /**
     * Registers before connecting so the connection events are recorded too; the returned aid lets
     * a test read and change the device side.
     */
    private SimulatedHearingAid connect(EarSide side) {
        EventBusPoster.register(this);
        return SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), side);
    }

    @After
    public void tearDown() {
        EventBusPoster.unregister(this);
        // Without these resets a later test would see the last test's profiles and service
        // instance, and would report an ear as already connected.
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    @Test
    public void scanReportsTheAidWithItsSideOnce() {
        SimulatedHearingAid.install(RuntimeEnvironment.getApplication(), EarSide.Right);
        // The aid is installed before the service is created, so the service finds it when
        // scanning.
        Robolectric.buildService(Api18Service.class).create().startCommand(0, 1);
        // Registers only after the service starts, so only scan-time events are counted.
        EventBusPoster.register(this);
        BaseBleService.instance.prepareScan();
        BaseBleService.instance.setScanning(true);
        // Scanning is switched on twice; the test expects exactly one event 224 and a scanning
        // flag that stays true.
        BaseBleService.instance.setScanning(true);

        List<Object> found = data(224);
        assertEquals(1, found.size());
        assertEquals(EarSide.Right, ((MdlScanNewDevice) found.get(0)).side);
        assertEquals("00:11:22:33:44:02", ((MdlScanNewDevice) found.get(0)).device.getAddress());
        assertTrue(BaseBleService.instance.scanning);
    }

    @Test
    public void connectMakesTheEarReady() {
        SimulatedHearingAid aid = connect(EarSide.Left);

        // Event 235 carries the BluetoothDevice, while events 225 and 253 carry the side that
        // connected. Event 229 must not appear during a clean connect.
        assertEquals(aid.address, ((android.bluetooth.BluetoothDevice) data(235).get(0)).getAddress());
        assertEquals(EarSide.Left, data(225).get(0));
        assertEquals(EarSide.Left, data(253).get(0));
        assertTrue(ConnectionState.isLeftConnected());
        assertFalse(ConnectionState.isRightConnected());
        assertTrue(data(229).isEmpty());
    }

    @Test
    public void volumeSetReachesTheAidAndReadsBack() {
        SimulatedHearingAid aid = connect(EarSide.Left);

        // The set command is queued; the aid only holds -3 after the looper has run.
        DeviceCommands.setVolume(EarSide.Left, -3);
        ShadowLooper.idleMainLooper();
        assertEquals(-3, aid.volume(EarSide.Left));

        events.clear();
        // Overwrites the cached profile volume to -5 so the read-back is visible: after readVolume
        // the profile holds the aid's -3 again, and event 245 names the ear.
        ProfileManager.getInstance().getProfile(EarSide.Left).volume = -5;
        DeviceCommands.readVolume(EarSide.Left);
        ShadowLooper.idleMainLooper();
        assertEquals(EarSide.Left, data(245).get(0));
        assertEquals(-3, ProfileManager.getInstance().getProfile(EarSide.Left).volume);
    }

    @Test
    public void twoEarWritePostsEachStepTheSideSwitchAndOneEnd() {
        SimulatedHearingAid aid = connect(EarSide.Both);
        // An 8 by 3 gain table that is zero except for one cell.
        double[][] gain = new double[8][3];
        gain[2][1] = 12;

        events.clear();
        // The right-ear write, the side switch and the left-ear write are all queued before the
        // looper runs, so the busy flag is set until the whole queue drains.
        DeviceCommands.writeGain(gain, EarSide.Right);
        DeviceCommands.prepareWrite(EarSide.Left);
        DeviceCommands.writeGain(gain, EarSide.Left);
        assertTrue(ConnectionState.isBusy());
        ShadowLooper.idleMainLooper();

        List<Integer> order = new ArrayList<>();
        // Keeps only types 247 to 250 inclusive, in order. The expected 18 are eight right-ear
        // steps, the switch (250) at index 8, eight left-ear steps and one end event (247) at
        // index 17, while the aid receives 16 writes.
        for (MdlEventBus e : events) if (e.eventType >= 247 && e.eventType <= 250) order.add(e.eventType);
        assertEquals(18, order.size());
        assertEquals(Integer.valueOf(250), order.get(8));
        assertEquals(EarSide.Left, ((VOSwitchSideObj) data(250).get(0)).side);
        assertEquals(1, data(247).size());
        assertEquals(Integer.valueOf(247), order.get(17));
        assertEquals(16, aid.received.size());
        assertFalse(ConnectionState.isBusy());
    }

    @Test
    public void statusQueryAnswersLowBattery() {
        SimulatedHearingAid aid = connect(EarSide.Right);

        // The first status reply, at the aid's starting battery, reports FALSE on event 254; after
        // battery is set to 10 the second reply reports TRUE.
        DeviceCommands.requestStatus(EarSide.Right);
        ShadowLooper.idleMainLooper();
        aid.battery = 10;
        DeviceCommands.requestStatus(EarSide.Right);
        ShadowLooper.idleMainLooper();

        assertEquals(2, data(254).size());
        assertEquals(Boolean.FALSE, data(254).get(0));
        assertEquals(Boolean.TRUE, data(254).get(1));
    }

    @Test
    public void disconnectClearsTheEar() {
        connect(EarSide.Left);
        events.clear();

        // disconnect acts at once, with no looper idle: one event 226, event 252 carrying Left,
        // the left flag cleared and the left profile removed.
        BaseBleService.instance.disconnect();

        assertEquals(1, data(226).size());
        assertEquals(EarSide.Left, data(252).get(0));
        assertFalse(ConnectionState.isLeftConnected());
        assertNull(ProfileManager.getInstance().getProfile(EarSide.Left));
    }

    @Test
    public void shortFramesAndMisshapenSideReportsChangeNothing() {
        SimulatedHearingAid aid = connect(EarSide.Left);
        events.clear();

        // Three frames of 3, 8 and 6 bytes are sent; none may post an event or change which ears
        // count as connected.
        aid.notifyApp(new byte[]{(byte) 0xA5, 1, 1});
        aid.notifyApp(new byte[]{(byte) 0xA5, 1, (byte) 0xFF, 0x02, 0, 0, (byte) 0xFF, 0});
        aid.notifyApp(new byte[]{(byte) 0xA5, 1, (byte) 0xFF, 0x02, 0, 0});

        assertTrue(events.isEmpty());
        assertTrue(ConnectionState.isLeftConnected());
        assertFalse(ConnectionState.isRightConnected());
    }

    @Test
    public void aFiveByteAckOfParameter780KeepsTheQueueGoing() {
        SimulatedHearingAid aid = connect(EarSide.Left);

        // A parameter request for 780 is answered first; the later volume set must still reach the
        // aid, which shows the command queue was not stalled by that answer.
        DeviceCommands.requestParam(EarSide.Left, 780);
        ShadowLooper.idleMainLooper();
        DeviceCommands.setVolume(EarSide.Left, -3);
        ShadowLooper.idleMainLooper();
        assertEquals(-3, aid.volume(EarSide.Left));
    }

    /** Connects to an aid that offers only this service, the app's own way; returns its link. */
    private static BluetoothGatt connectOffering(EarSide side, BluetoothGattService service) {
        // Only the first aid from install is used.
        SimulatedHearingAid aid = SimulatedHearingAid.install(RuntimeEnvironment.getApplication(), side).get(0);
        // A one-element array so the interceptor lambda can hand the GATT object back.
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // The interceptor records the GATT, offers only the given service for discovery and posts
        // the connection callback to the main looper, so the callback arrives through the same
        // looper as on a real link.
        shadowOf(aid.device).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            shadowOf(g).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(aid.address));
        });
        // Reuses a running service, so the second call in a test connects through the same
        // instance.
        if (BaseBleService.instance == null) Robolectric.buildService(Api18Service.class).create().startCommand(0, 1);
        BaseBleService.instance.connect(aid.address);
        // Several settle rounds let connect, discovery and setup callbacks, each posted by the one
        // before, run in turn.
        for (int i = 0; i < 5; i++) SimulatedHearingAid.settle();
        return gatt[0];
    }

    @Test
    public void aLinkWithoutTheServiceOrItsNotifyCharacteristicCanBeClosed() {
        // A service with a random UUID does not match, and the test expects that link to be
        // closed.
        BluetoothGatt other = connectOffering(EarSide.Left, new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertTrue(shadowOf(other).isClosed());

        // The expected service UUID with no characteristics leaves the link open until disconnect
        // closes it.
        BluetoothGatt bare = connectOffering(EarSide.Right, new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertFalse(shadowOf(bare).isClosed());
        BaseBleService.instance.disconnect();
        assertTrue(shadowOf(bare).isClosed());
    }
}
