/*
 * Robolectric checks of the masking, timbre and Ling-sound screens against a simulated hearing aid
 * on the right ear. Each test compares the count of messages the aid has received before and after
 * a tap, which proves the screen talked to the aid. adjust() builds the intent the adjustment
 * screens read: the ear and the hearing and uncomfortable levels per band. tapRow() waits out the
 * row guard and then clicks a list row. tearDown resets the shared profile state and the service's
 * static instance, so the next test connects afresh.
 */
package cn.sellavia.hxtws.ui.adjustment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.Screens;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.audiometry.AudiometryScreensTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustmentScreensTest {
    /**
     * Only the right ear is connected, which is why the masking screen hides its left choice.
     */
    private final SimulatedHearingAid aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);

    @After
    public void tearDown() {
        ProfileManager.getInstance().reset();
        // Without this, the static instance would carry one test's service into the next.
        BaseBleService.instance = null;
    }

    private int sent() {
        // settle() lets the simulated aid take in what was sent, so the count is not read too
        // early.
        SimulatedHearingAid.settle();
        return aid.received.size();
    }

    private static Intent adjust(Class<?> screen) {
        // Each array holds five values, one per band; the ear extra is cast to Serializable so
        // that putExtra stores the enum itself.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("_HANDLE_POSITION", (Serializable) EarSide.Right)
                .putExtra("EXTRA_HEARING_ARRAY", new float[]{30, 40, 50, 60, 70})
                .putExtra("EXTRA_UNCOMFORTABLE_ARRAY", new float[]{100, 100, 100, 100, 100});
    }

    /** Taps a row once the screen's 1.5 s (wall clock) guard has passed. */
    private static void tapRow(RecyclerView rv, int row) throws InterruptedException {
        // The guard runs on the wall clock, which idling the looper does not move, so the test
        // really sleeps just past 1.5 s.
        Thread.sleep(1510);
        // Adapter positions are row + 1 because one item precedes the rows. So the timbre count of
        // 5 is four choices, and the tone count of 8 is seven sounds.
        rv.scrollToPosition(row + 1);
        // Idling lets the scroll lay out the row; without it findViewHolderForAdapterPosition has
        // no holder to return.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        rv.findViewHolderForAdapterPosition(row + 1).itemView.performClick();
    }

    @Test
    public void maskingHidesTheUnconnectedEarPlaysStopsAndChartsTheVolume() {
        TinnitusMaskingActivity a = Robolectric.buildActivity(TinnitusMaskingActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.rbLeft).getVisibility());
        assertEquals(R.id.rbRight, a.<RadioGroup>findViewById(R.id.rgDevice).getCheckedRadioButtonId());
        // Each step compares the received count with the one before, so playing and stopping must
        // each send at least one more message.
        int before = sent();
        Screens.click(a, R.id.tvDarkNoise);
        assertTrue(a.findViewById(R.id.tvDarkNoise).isSelected() && a.findViewById(R.id.ivPlay).isSelected());
        int played = sent();
        assertTrue(played > before);
        Screens.click(a, R.id.ivPlay);
        assertFalse(a.findViewById(R.id.ivPlay).isSelected());
        assertTrue(sent() > played);
        SeekBar volume = a.findViewById(R.id.sbVolume);
        // Setting half the bar's maximum shows that number as the volume and redraws the chart,
        // whose first point must then be about 40.
        volume.setProgress(volume.getMax() / 2);
        assertEquals(String.valueOf(volume.getMax() / 2), Screens.text(a, R.id.tvVolume));
        LineDataSet line = (LineDataSet) a.<LineChart>findViewById(R.id.chartData).getData().getDataSets().get(0);
        assertEquals(40f, line.getEntries().get(0).getY(), 0.5f);
    }

    @Test
    public void timbreShowsFourAppliesAChoiceAndCompleteWritesThenCloses() throws Exception {
        AdjustmentTimbreActivity a = Robolectric.buildActivity(AdjustmentTimbreActivity.class, adjust(AdjustmentTimbreActivity.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(5, rv.getAdapter().getItemCount());
        int before = sent();
        tapRow(rv, 2);
        assertTrue(sent() > before);
        // Complete opens the write dialog, and the screen closes only after that write runs, which
        // run() waits for.
        Screens.click(a, R.id.btnComplete);
        assertTrue(Screens.dialog() instanceof WriteParam2DeviceDialog);
        run(a::isFinishing);
    }

    @Test
    public void lingCheckNeedsStartThenPlaysEachSoundToTheEnd() throws Exception {
        AdjustmentToneActivity a = Robolectric.buildActivity(AdjustmentToneActivity.class, adjust(AdjustmentToneActivity.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(8, rv.getAdapter().getItemCount());
        // Before Start is pressed, a tap on a row is refused with a toast.
        tapRow(rv, 1);
        assertEquals(a.getString(R.string.need_click_start_first), Screens.toast());
        a.<SeekBar>findViewById(R.id.sbMainGain).setProgress(50);
        // The label is derived from the bar rather than copied from it: progress 50 shows a main
        // gain of 10.
        assertEquals("主增益：10", Screens.text(a, R.id.tvMainGain));
        a.<RadioGroup>findViewById(R.id.rgLoudnessLingsId).check(R.id.rbLoudnessHigh);
        Screens.click(a, R.id.btnStart);
        assertEquals(View.GONE, a.findViewById(R.id.btnStart).getVisibility());
        // Start hides itself and plays the first sound, so tapping rows 1 to 6 covers all seven
        // sounds and brings progress to 100%.
        for (int i = 1; i < 7; i++) tapRow(rv, i);
        assertEquals("100%", Screens.text(a, R.id.tvProgress));
        run(a::isFinishing);
    }
}
