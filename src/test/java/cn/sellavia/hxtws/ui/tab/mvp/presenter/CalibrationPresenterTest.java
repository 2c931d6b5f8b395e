/*
 * Runs CalibrationPresenter against a signed-in backend and a connected simulated right aid. It
 * builds a repair for one too-soft point, writes and reports it, then revokes it and reads the
 * curve back. Gains are checked in the GAIN frames the aid received, so the asserts cover what
 * reached the device.
 */
package cn.sellavia.hxtws.ui.tab.mvp.presenter;

import android.os.Looper;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import cn.sellavia.hxtws.entity.VODeviceParam4Calibration;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.ResultPresentersTest;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.tab.mvp.view.CalibrationView;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationPresenterTest {
    private final RecordingView rec = new RecordingView();
    private BackendServer server;
    private SimulatedHearingAid aid;

    @After
    public void tearDown() {
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
        server.stop();
    }

    /** The gains the aid's GAIN frames set last, per channel. */
    private int[][] gains() {
        // Frames are scanned in order, so a later GAIN frame for a channel replaces an earlier
        // one. Bytes 2 and 3 form the command, byte 5 the channel from 0 to 7, and bytes 6 to 8
        // the three gains, read as signed bytes.
        int[][] gains = new int[8][];
        for (byte[] f : aid.received) {
            if ((f[2] << 8 | f[3] & 0xFF) == DeviceCommands.GAIN) gains[f[5]] = new int[]{f[6], f[7], f[8]};
        }
        return gains;
    }

    private void write(VODeviceParam4Calibration param) {
        DeviceCommands.writeGain(param.gain, param.side);
        // One second of looper time lets the written frames reach the simulated aid before gains()
        // reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aRepairThenItsRevokeRestoresTheEarsGains() throws Exception {
        server = ResultPresentersTest.signIn(rec);
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
        CalibrationPresenter presenter = new CalibrationPresenter(rec.as(CalibrationView.class));
        boolean[] tooSoft = {false, false, false, true};
        // Returns null while the profile has no gain table.
        assertNull(presenter.buildRepairParam(EarSide.Right, tooSoft)); // the gain table is not read yet
        for (int ch = 0; ch < 8; ch++) {
            // Every channel gets the same entry; its last three bytes, 30, 20 and 15, are what the
            // revoke must bring back.
            ProfileManager.getInstance().getProfile(EarSide.Right).wdrcInflectionPointGain.put(ch, new byte[]{3, 30, 20, 15});
        }

        write(presenter.buildRepairParam(EarSide.Right, tooSoft));
        // The repair raises channel 0 from 30, 20, 15 to 35, 23, 18, that is by 5, 3 and 3.
        assertArrayEquals(new int[]{35, 23, 18}, gains()[0]);
        presenter.reportRepair(1, 3);
        assertEquals(0, rec.await("showUploadResult").Code);
        // The point index given to reportRepair, 3, is uploaded as index.
        assertEquals(3, server.uploads.get("calibration/report").get(0).get("index").getAsInt());

        write(presenter.buildRevokeParam(EarSide.Right, tooSoft));
        for (int ch = 0; ch < 8; ch++) {
            assertArrayEquals(new int[]{30, 20, 15}, gains()[ch]);
        }
        presenter.reportRepair(2, 3);
        rec.await("showUploadResult");
        presenter.querySide(EarSide.Right);
        // calls and names run in parallel, so lastIndexOf finds the arguments of the latest
        // showLineData; its first curve's fourth point reads 20.
        List<ILineDataSet> curves = (List<ILineDataSet>) rec.calls.get(rec.names.lastIndexOf("showLineData"))[0];
        assertEquals(20f, ((LineDataSet) curves.get(0)).getEntries().get(3).getY(), 0);
    }
}
