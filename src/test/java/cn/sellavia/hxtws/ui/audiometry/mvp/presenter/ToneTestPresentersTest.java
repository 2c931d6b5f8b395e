/*
 * Drives the threshold and uncomfortable-level presenters against a SimulatedHearingAid with a
 * scripted listener. waitFor advances the main looper in 250 ms steps and scans the frames the aid
 * received since the last scan. When a tone reaches the listener's level for that ear and
 * frequency, it posts the chosen press runnable half a second later. tearDown resets
 * ProfileManager and clears BaseBleService.instance, so the next test connects a fresh aid.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import base.android.app.common.utils.HandlerHolder;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryView;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.UncomfortableThresholdView;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToneTestPresentersTest {
    /** a listener's thresholds at 250..6000 Hz, per ear */
    private static final int[] RIGHT = {35, 50, 20, 65, 90, 115}, LEFT = {60, 45, 30, 25, 70, 100};
    private final RecordingView rec = new RecordingView();
    private SimulatedHearingAid aid;
    /**
     * Index of the next received frame waitFor has not inspected yet; it only grows, so each tone
     * triggers at most one press.
     */
    private int seen;
    /** what the listener presses, and the levels it hears from at 250..6000 Hz per ear */
    private Runnable press;
    private int[] right, left;

    @After
    public void tearDown() {
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    /** A tone frame's ear, frequency and level; null for any other frame. */
    private static int[] tone(byte[] f) {
        // The command id is bytes 2 and 3 read big-endian; byte 1 is the ear, bytes 5 and 6 the
        // frequency (1000 Hz arrives as 0x03, 0xE8) and byte 7 the level, read unsigned.
        if ((f[2] << 8 | f[3] & 0xFF) != DeviceCommands.TONE) return null;
        return new int[]{f[1], (f[5] & 0xFF) << 8 | f[6] & 0xFF, f[7] & 0xFF};
    }

    /** Runs the clock until the view gets that callback; its arguments. The listener presses a moment into each tone it hears. */
    private Object[] waitFor(String callback) {
        // 12000 steps of 250 ms let up to 3000 simulated seconds pass before the test fails.
        for (int s = 0; s < 12000; s++) {
            int i = rec.names.indexOf(callback);
            if (i >= 0) {
                // The name is blanked so a second wait for the same callback finds the next
                // occurrence.
                rec.names.set(i, "");
                return rec.calls.get(i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (; seen < aid.received.size(); seen++) {
                int[] tone = tone(aid.received.get(seen));
                // With press left null, as when listen is never called, the listener never
                // responds and every tone goes unanswered.
                if (tone == null || press == null) continue;
                // Any ear value other than left is checked against the right-ear levels.
                int[] levels = tone[0] == EarSide.Left.mValue ? left : right;
                // A tone at a frequency missing from ChartDefaults.FREQUENCIES would make indexOf
                // return -1 and the array access throw.
                if (tone[2] >= levels[ChartDefaults.FREQUENCIES.indexOf(tone[1])]) {
                    // Posting through the app's handler puts the press on the same main looper the
                    // loop advances, so it runs during a later idleFor.
                    HandlerHolder.getHandler().postDelayed(press, 500);
                }
            }
        }
        throw new AssertionError("no " + callback + " in " + rec.names);
    }

    private void listen(Runnable press, int[] right, int[] left) {
        this.press = press;
        this.right = right;
        this.left = left;
    }

    @SuppressWarnings("unchecked")
    private static void assertStage(ArrayList<MdlAudiometryItem> items, int from, int mode, int[] thresholds) {
        for (int i = 0; i < ChartDefaults.FREQUENCIES.size(); i++) {
            MdlAudiometryItem item = items.get(from + i);
            assertEquals(mode, item.mode);
            assertEquals((int) ChartDefaults.FREQUENCIES.get(i), item.frequency);
            // Each result may sit within 5 dB of the threshold, which is raised to 20 if lower:
            // RIGHT at 1000 Hz is 20, so 15 to 25 passes; RIGHT at 6000 Hz is 115, so 110 to 120
            // passes.
            assertTrue(item + " vs " + thresholds[i], Math.abs(item.db - Math.max(20, thresholds[i])) <= 5);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thresholdTestFindsEachEarsThresholdsRightEarFirst() {
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Both);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        // A heard tone makes the listener call startAudiometry, the presenter's response entry
        // point.
        listen(presenter::startAudiometry, RIGHT, LEFT);
        presenter.prepare();
        presenter.onDeviceReady();

        Object[] right = waitFor("showResultDialog");
        // The right ear's stage is reported with mode 11 in both of the first two arguments; the
        // left ear follows as 21.
        assertEquals(Arrays.asList(11, 11), Arrays.asList(right[0], right[1]));
        assertStage((ArrayList<MdlAudiometryItem>) right[2], 0, 11, RIGHT);
        // Dismissing the dialog is what moves the test on to the next ear, and after the left one
        // to onResultReady.
        presenter.onDialogDismissed(11);
        Object[] left = waitFor("showResultDialog");
        assertEquals(21, left[0]);
        presenter.onDialogDismissed(21);

        ArrayList<MdlAudiometryItem> items = (ArrayList<MdlAudiometryItem>) waitFor("onResultReady")[0];
        assertEquals(12, items.size());
        assertStage(items, 0, 11, RIGHT);
        assertStage(items, 6, 21, LEFT);
        List<Object[]> progress = new ArrayList<>();
        for (int i = 0; i < rec.names.size(); i++) if (rec.names.get(i).equals("showProgress")) progress.add(rec.calls.get(i));
        // The final progress value has to reach 100 percent.
        assertEquals(100.0, (double) progress.get(progress.size() - 1)[0], 0.01);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noResponseEndsEachFrequencyAtTheTopOfTheRange() {
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        presenter.prepare();
        presenter.onDeviceReady();
        for (MdlAudiometryItem item : (ArrayList<MdlAudiometryItem>) waitFor("showResultDialog")[2]) {
            assertEquals(120, item.db);
        }
        int tones = 0;
        for (byte[] f : aid.received) if (tone(f) != null) tones++;
        // With no presses, each of six frequencies plays every level from 40 to 120 in 5 dB steps:
        // (120-40)/5+1 = 17 tones, 102 in all, and each item ends at 120.
        assertEquals(6 * ((120 - 40) / 5 + 1), tones);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tooLoudEndsTheFrequencyAtThatLevelAndLeftFollowsRight() {
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Both);
        UncomfortableThresholdPresenter presenter = new UncomfortableThresholdPresenter(rec.as(UncomfortableThresholdView.class));
        int[] loud = {80, 80, 80, 80, 80, 80};
        // Both ears are set to complain at 80 dB, so each frequency stops at 80 once onTooNoisy is
        // pressed.
        listen(presenter::onTooNoisy, loud, loud);
        presenter.startTest();
        Object[] right = waitFor("showResultDialog");
        assertEquals(12, right[1]);
        presenter.continueTest(12);
        assertEquals(22, waitFor("showResultDialog")[1]);
        presenter.continueTest(22);
        ArrayList<MdlAudiometryItem> items = (ArrayList<MdlAudiometryItem>) waitFor("onTestFinish")[0];
        assertEquals(12, items.size());
        for (MdlAudiometryItem item : items) {
            assertEquals(item.toString(), 80, item.db);
            // The first six items belong to the right ear with mode 12 and the rest to the left
            // with mode 22.
            assertEquals(items.indexOf(item) < 6 ? 12 : 22, item.mode);
        }
    }

    @Test
    public void aDetachedTestPlaysNoMoreAndReachesNoView() {
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        presenter.prepare();
        presenter.onDeviceReady();
        // Ten simulated seconds put the test mid-way before the detach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        presenter.detachView();
        // Frame and callback counts are taken right after detaching; nothing later may add to
        // either.
        int frames = aid.received.size(), calls = rec.names.size();
        presenter.startAudiometry();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000));
        // Neither a new start nor a dismiss after detach may reach the aid or the view.
        presenter.onDialogDismissed(11);
        assertEquals(frames, aid.received.size());
        assertEquals(calls, rec.names.size());
    }
}
