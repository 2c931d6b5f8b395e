/*
 * Checks that AudiometryPresenter uploads hearing levels read from seek bars keyed by frequency,
 * and returns the server's gain guide to the view as text. A server signed in through
 * ResultPresentersTest answers the call, and RecordingView records what the presenter reports.
 */
package cn.sellavia.hxtws.ui.setting.mvp.presenter;

import android.util.SparseArray;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.ResultPresentersTest;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.setting.mvp.view.AudiometryView;
import hearing.device.sdk.core.EarSide;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StaticAudiometryPresenterTest {
    private final RecordingView rec = new RecordingView();

    @Test
    public void hearingLevelsComeBackAsTheGainGuide() throws Exception {
        BackendServer server = ResultPresentersTest.signIn(rec);
        try {
            SparseArray<AppCompatSeekBar> bars = new SparseArray<>();
            // Keys are 500 * (i + 1), giving bars at 500 Hz and 1000 Hz with progress 7 and 9.
            int[] progress = {7, 9};
            for (int i = 0; i < 2; i++) {
                AppCompatSeekBar bar = new AppCompatSeekBar(RuntimeEnvironment.getApplication());
                bar.setProgress(progress[i]);
                bars.put(500 * (i + 1), bar);
            }
            new AudiometryPresenter(rec.as(AudiometryView.class)).uploadHearingLevels(bars, EarSide.Left);
            // The result has one line per frequency in key order, each with its G35 and G95
            // values.
            assertEquals("500Hz G35:30 G95:15\n1000Hz G35:35 G95:17", rec.<String>await("onHearingLevelsResult").Data);
        } finally {
            // Stopping the server in finally shuts it down even when an assertion fails.
            server.stop();
        }
    }
}
