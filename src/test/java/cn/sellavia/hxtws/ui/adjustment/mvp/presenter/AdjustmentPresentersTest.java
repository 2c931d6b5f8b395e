/*
 * Drives TimbrePresenter and TonePresenter directly, with a RecordingView standing in for the
 * screen and a simulated right-ear aid taking the commands. Both presenters are set up with the
 * same five hearing levels and five uncomfortable levels. Each test lets the main looper run, then
 * reads back what the aid stored or received and what the view was told.
 */
package cn.sellavia.hxtws.ui.adjustment.mvp.presenter;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.adjustment.mvp.view.TimbreView;
import cn.sellavia.hxtws.ui.adjustment.mvp.view.ToneView;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustmentPresentersTest {
    /**
     * Each array holds five values, one per band, and both tests share them.
     */
    private static final float[] HEARING = {60, 65, 70, 75, 80}, UNCOMFORTABLE = {110, 110, 110, 95, 95};
    private final RecordingView rec = new RecordingView();
    private SimulatedHearingAid aid;

    @Before
    public void setUp() {
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
    }

    @After
    public void tearDown() {
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void completeWritesTheFittingWithTheChosenTimbre() {
        // rec.as supplies the TimbreView; the same recorder's names and calls lists are what the
        // tone test later reads back.
        TimbrePresenter presenter = new TimbrePresenter(rec.as(TimbreView.class));
        presenter.setup(EarSide.Right, HEARING, UNCOMFORTABLE);
        presenter.selectItem(1);
        run(1);
        // The chosen item is checked through the value the aid holds for parameter 778 on the
        // right ear.
        assertEquals(1, aid.param(EarSide.Right, 778));
        int before = aid.received.size();
        presenter.complete();
        run(1);
        // Complete sends exactly eight messages to the aid.
        assertEquals(8, aid.received.size() - before);
        // 250 Hz takes 500 Hz's 60 dB, no tilt; 6 kHz 80 dB with high's +6
        assertArrayEquals(new byte[]{3, 30, 20, 15}, aid.value(EarSide.Right, DeviceCommands.WDRC_GAIN * 16));
        assertArrayEquals(new byte[]{3, 46, 32, 26}, aid.value(EarSide.Right, DeviceCommands.WDRC_GAIN * 16 + 7));
    }

    @Test
    public void lingSoundsPlayAtTheChosenLoudnessUntilAllSevenAreDone() {
        TonePresenter presenter = new TonePresenter(rec.as(ToneView.class));
        presenter.setup(EarSide.Right, HEARING, UNCOMFORTABLE);
        presenter.setLoudness(R.id.rbLoudnessHigh);
        presenter.setMainGain(-10);
        presenter.start(0);
        run(1);
        // The last message the aid received is the tone just played.
        byte[] tone = aid.received.get(aid.received.size() - 1);
        // Bytes 5 and 6 hold the frequency, high byte first and masked as unsigned, giving 2000.
        // Byte 7 is 90, written as 70 + 30 - 10, where -10 is the main gain set above.
        assertEquals(2000, (tone[5] & 0xFF) << 8 | tone[6] & 0xFF);
        assertEquals(70 + 30 - 10, tone[7] & 0xFF);
        // start(0) already played the first sound, so sounds 1 to 6 complete all seven. The names
        // and calls lists are read in parallel to find the last progress value.
        for (int i = 1; i < 7; i++) presenter.playTone(i);
        assertEquals(100, rec.calls.get(rec.names.lastIndexOf("onProgressUpdated"))[0]);
        // The finish callback comes only after three more seconds of main-looper time.
        run(3);
        assertEquals("onTestFinished", rec.names.get(rec.names.size() - 1));
    }
}
