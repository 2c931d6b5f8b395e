/*
 * Runs AudioTestController against a SimulatedHearingAid. start() returns whether a run began, and
 * the callback's side changes, success or failure arrive once the main looper is idled. One test
 * checks that reading the ears fills ProfileManager's per-side profile (battery, address, eight
 * hearing values) and SceneStore's scene map. The other checks that an offline ear is refused and
 * that a dropped link ends in failure. tearDown resets ProfileManager and clears the
 * BaseBleService singleton so no state carries into the next test.
 */
package hearing.device.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SceneStore;
import hearing.device.sim.SimulatedHearingAid;

@RunWith(RobolectricTestRunner.class)
public class AudioTestControllerTest {
    private final List<String> calls = new ArrayList<>();
    private final AudioTestController.DeviceConnectionCallback callback = new AudioTestController.DeviceConnectionCallback() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }

        @Override
        public void onSideChanged(EarSide side) {
            calls.add(side.name());
        }
    };

    @After
    public void tearDown() {
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    @Test
    public void readsEveryOnlineEarRightFirstThenSucceeds() {
        SimulatedHearingAid aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Both);
        // The battery set on the simulated aid comes back as the left profile's battery.
        aid.battery = 55;
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

        assertTrue(new AudioTestController(activity, null, callback).start());
        ShadowLooper.idleMainLooper();

        // Right is read first, so the only side change reported is the switch to Left, followed by
        // one success.
        assertEquals("[Left, success]", calls.toString());
        ProfileValue left = ProfileManager.getInstance().getProfile(EarSide.Left);
        assertEquals(55, left.battery);
        assertEquals("00:11:22:33:44:03", left.address);
        assertEquals(8, left.wdrcHearing.size());
        // The right ear's scene was read and stored as 0.
        assertEquals(Integer.valueOf(0), SceneStore.getSceneMap().get(EarSide.Right));
    }

    @Test
    public void lostLinkFailsAndNoEarStartsNothing() {
        SimulatedHearingAid aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

        // With only Right connected, a run for Left returns false and calls back nothing. Powering
        // the aid off before the looper runs turns the pending Right run into a single failure and
        // clears the right connection state.
        assertFalse(new AudioTestController(activity, EarSide.Left, callback).start());
        assertTrue(new AudioTestController(activity, EarSide.Right, callback).start());
        aid.powerOff();
        ShadowLooper.idleMainLooper();

        assertEquals("[failure]", calls.toString());
        assertFalse(ConnectionState.isRightConnected());
    }
}
