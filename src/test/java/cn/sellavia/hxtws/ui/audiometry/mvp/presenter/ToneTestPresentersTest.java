package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import base.android.app.common.utils.HandlerHolder;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryView;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.UncomfortableThresholdView;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.EarSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToneTestPresentersTest {
    /** a listener's thresholds at 250..6000 Hz, per ear */
    private static final int[] RIGHT = {35, 50, 20, 65, 90, 115}, LEFT = {60, 45, 30, 25, 70, 100};
    private final RecordingView rec = new RecordingView();
    private TestAid aid;

    @After
    public void tearDown() {
        aid.remove();
    }

    /** Runs the clock until the view gets that callback; its arguments. */
    private Object[] waitFor(String callback) {
        for (int s = 0; s < 3000; s++) {
            int i = rec.names.indexOf(callback);
            if (i >= 0) {
                rec.names.set(i, "");
                return rec.calls.get(i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        throw new AssertionError("no " + callback + " in " + rec.names);
    }

    /** The listener presses half a second into each tone it can hear. */
    private void listen(Runnable press, int[] right, int[] left) {
        aid.onFrame = f -> {
            int[] tone = TestAid.tone(f);
            if (tone == null) return;
            int[] thresholds = tone[0] == EarSide.Left.mValue ? left : right;
            if (tone[2] >= thresholds[ChartDefaults.FREQUENCIES.indexOf(tone[1])]) {
                HandlerHolder.getHandler().postDelayed(press, 500);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static void assertStage(ArrayList<MdlAudiometryItem> items, int from, int mode, int[] thresholds) {
        for (int i = 0; i < ChartDefaults.FREQUENCIES.size(); i++) {
            MdlAudiometryItem item = items.get(from + i);
            assertEquals(mode, item.mode);
            assertEquals((int) ChartDefaults.FREQUENCIES.get(i), item.frequency);
            assertTrue(item + " vs " + thresholds[i], Math.abs(item.db - Math.max(20, thresholds[i])) <= 5);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thresholdTestFindsEachEarsThresholdsRightEarFirst() {
        aid = new TestAid(EarSide.Both);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        listen(presenter::startAudiometry, RIGHT, LEFT);
        presenter.prepare();
        presenter.onDeviceReady();

        Object[] right = waitFor("showResultDialog");
        assertEquals(Arrays.asList(11, 11), Arrays.asList(right[0], right[1]));
        assertStage((ArrayList<MdlAudiometryItem>) right[2], 0, 11, RIGHT);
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
        assertEquals(100.0, (double) progress.get(progress.size() - 1)[0], 0.01);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noResponseEndsEachFrequencyAtTheTopOfTheRange() {
        aid = new TestAid(EarSide.Right);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        presenter.prepare();
        presenter.onDeviceReady();
        for (MdlAudiometryItem item : (ArrayList<MdlAudiometryItem>) waitFor("showResultDialog")[2]) {
            assertEquals(120, item.db);
        }
        int tones = 0;
        for (byte[] f : aid.frames) if (TestAid.tone(f) != null) tones++;
        assertEquals(6 * ((120 - 40) / 5 + 1), tones);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tooLoudEndsTheFrequencyAtThatLevelAndLeftFollowsRight() {
        aid = new TestAid(EarSide.Both);
        UncomfortableThresholdPresenter presenter = new UncomfortableThresholdPresenter(rec.as(UncomfortableThresholdView.class));
        int[] loud = {80, 80, 80, 80, 80, 80};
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
            assertEquals(items.indexOf(item) < 6 ? 12 : 22, item.mode);
        }
    }

    @Test
    public void aDetachedTestPlaysNoMoreAndReachesNoView() {
        aid = new TestAid(EarSide.Right);
        AudiometryPresenter presenter = new AudiometryPresenter(rec.as(AudiometryView.class));
        presenter.prepare();
        presenter.onDeviceReady();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        presenter.detachView();
        int frames = aid.frames.size(), calls = rec.names.size();
        presenter.startAudiometry();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000));
        presenter.onDialogDismissed(11);
        assertEquals(frames, aid.frames.size());
        assertEquals(calls, rec.names.size());
    }
}
