/*
 * Tests four audiometry-flow dialogs and a scene dialog inside a Robolectric activity, with each
 * dialog built directly against the host activity. Each test records callbacks as strings in a
 * shared list and asserts on the order of those strings. Computation-scheduler work runs on a
 * TestScheduler, so a countdown only moves when the test advances that clock. IO and main-thread
 * Rx work run inline on the trampoline scheduler. Looper-posted work, such as dismiss listeners,
 * runs only when the main looper is idled.
 */
package cn.sellavia.hxtws.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import hearing.device.sdk.core.AudiometryLabels;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudiometryDialogsTest {
    /**
     * Virtual clock for every computation-scheduler timer; time moves only through advanceTimeBy,
     * so countdown steps can be checked one second at a time.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Callback log shared by all dialogs in a test, compared as a whole through its toString form,
     * e.g. "[confirm, dismissed]".
     */
    private final List<String> calls = new ArrayList<>();
    private AppCompatActivity host;

    @Before
    public void setUp() {
        // The handlers must be installed before any dialog subscribes, because Rx reads them when
        // a scheduler is requested; tearDown resets them so other test classes get the real
        // schedulers.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // setup() runs the full create-to-resume lifecycle, so the activity can host dialogs; the
        // app theme is applied so the dialog layouts inflate with the attributes they reference.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * Builds a result dialog from mixed data: four items for the requested mode and four at mode +
     * 10 with 90 dB. The tests expect only the requested mode's values to reach the threshold text
     * and the chart.
     */
    private AudiometryResultDialog stageDialog(int mode) {
        ArrayList<MdlAudiometryItem> items = new ArrayList<>();
        // The frequencies and levels are paired by index; the levels average 147 / 4 = 36.75,
        // which the dialog shows as "36dB".
        int[] f = {500, 1000, 2000, 4000}, db = {30, 35, 40, 42};
        for (int i = 0; i < f.length; i++) {
            items.add(new MdlAudiometryItem(mode, f[i], db[i], db[i]));
            items.add(new MdlAudiometryItem(mode + 10, f[i], 90, 90));
        }
        // The two ints passed are the mode and 1, and the lambda is the confirm callback; the
        // dismiss listener is set before show so it also catches a dismissal caused by the timer.
        AudiometryResultDialog d = new AudiometryResultDialog(host, mode, 1, items, () -> calls.add("confirm"));
        d.setOnDismissListener(x -> calls.add("dismissed"));
        d.show();
        return d;
    }

    @Test
    public void stageResultShowsThisModesAverageAndClosesAfterFourSeconds() {
        AudiometryResultDialog d = stageDialog(11);
        assertEquals("36dB", ((TextView) d.findViewById(R.id.tvHearingThreshold)).getText().toString());
        assertEquals(AudiometryLabels.getModeName(11), ((TextView) d.findViewById(R.id.tvHearingThresholdLabel)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvDiagnose).getVisibility());
        LineChart chart = d.findViewById(R.id.chartData);
        assertEquals(4, ((LineDataSet) chart.getData().getDataSets().get(0)).getEntries().size());
        Button go = d.findViewById(R.id.btnGo);
        // The button label starts at the formatted countdown text for 4, so the label is compared
        // by prefix only.
        assertTrue(go.getText().toString().startsWith(host.getString(R.string.auto_audiometry, 4)));

        // Three virtual seconds bring the label down to 1 while the dialog stays open; the fourth
        // second closes it.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        assertTrue(go.getText().toString().startsWith(host.getString(R.string.auto_audiometry, 1)));
        assertTrue(d.isShowing());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertFalse(d.isShowing());
        // The dismiss listener is delivered through the main looper, so the log stays empty until
        // the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("[dismissed]", calls.toString());
    }

    @Test
    public void stageResultButtonConfirmsAndUncomfortableModeHasNoDiagnosis() {
        AudiometryResultDialog d = stageDialog(12);
        // Mode 12 hides the diagnosis line that mode 11 shows.
        assertEquals(View.GONE, d.findViewById(R.id.tvDiagnose).getVisibility());
        // Clicking the button runs the confirm callback before the dismissal, and the log order
        // checks that.
        d.findViewById(R.id.btnGo).performClick();
        assertFalse(d.isShowing());
        ShadowLooper.idleMainLooper();
        assertEquals("[confirm, dismissed]", calls.toString());
        // Advancing past the four-second countdown after the click adds no callback, so the timer
        // does not fire a second close once the dialog is gone.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(2, calls.size());
    }

    @Test
    public void congratulationNextHandsOnAndCloses() {
        // The message passed in is shown as given, and the next view runs the callback and closes
        // the dialog.
        CongratulationDialog d = new CongratulationDialog(host, "well done", () -> calls.add("next"));
        d.show();
        assertEquals("well done", ((TextView) d.findViewById(R.id.tvMsg)).getText().toString());
        d.findViewById(R.id.tvNext).performClick();
        assertFalse(d.isShowing());
        assertEquals("[next]", calls.toString());
    }

    @Test
    public void gifGuideStepsToCompleteOffersAgainAndFinishes() {
        int gif = R.drawable.gif_audiometry;
        // The titles and drawables are paired by index, three steps each; the same drawable is
        // reused because only the step logic is under test.
        ShowGifDialog d = new ShowGifDialog(host, new String[]{"one", "two", "three"}, new int[]{gif, gif, gif}, () -> calls.add("finished"));
        d.show();
        TextView title = d.findViewById(R.id.toolbarTitle);
        Button next = d.findViewById(R.id.btnNext), again = d.findViewById(R.id.btnAgain);
        next.performClick();
        assertEquals("two", title.getText().toString());
        // A second of main-looper time passes before each later click, so the dialog's looper work
        // for the previous step has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next.performClick();
        assertEquals("three", title.getText().toString());
        // On the last step the next button reads as the complete string and the again button
        // appears; again returns to step one and hides itself.
        assertEquals(host.getString(R.string.complete), next.getText().toString());
        assertEquals(View.VISIBLE, again.getVisibility());
        again.performClick();
        assertEquals("one", title.getText().toString());
        assertEquals(View.GONE, again.getVisibility());
        // Three more next clicks walk one, two and three, and the third click finishes the guide,
        // which is logged exactly once.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            next.performClick();
        }
        assertFalse(d.isShowing());
        assertEquals("[finished]", calls.toString());
    }

    @Test
    public void sceneDialogShowsTheSceneTheAidReports() {
        SceneDialog dialog = new SceneDialog(host);
        dialog.show();
        TextView name = dialog.findViewById(R.id.tvSceneName);
        // A raw frame arrives on the event bus as event type 240; the dialog is expected to show
        // the third entry (index 2) of the scene name array for this frame.
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 1, 0x04, 0x0B, (byte) 0x82, 2}));
        assertEquals(host.getResources().getStringArray(R.array.algorithm_state_scene)[2], name.getText().toString());
        dialog.dismiss();
    }
}
