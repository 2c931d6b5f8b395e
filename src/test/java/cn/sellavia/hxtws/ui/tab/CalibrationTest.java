/*
 * Exercises the calibration tab of TabActivity with a simulated right ear and an account signed in
 * on a test server. A repair picks an answer row and taps its repair button. Guided repairs show
 * animated steps, then write to the aid, report to calibration/report and can be revoked. Repair
 * counts are kept in preferences for each answer and device address, and a problem that reaches
 * three repairs has its question disabled. Leaving the tab shows a power-off notice once,
 * remembered in the _SHOW_POWER_OFF_STEPS preference.
 */
package cn.sellavia.hxtws.ui.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonObject;
import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.dialogs.OneButtonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ShowGifDialog;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.Screens;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private BackendServer server;

    /**
     * Each test starts its own server and signs in a fixed number.
     */
    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13800000002");
    }

    /**
     * Resets Tabs and stops the server after every test, pass or fail.
     */
    @After
    public void tearDown() {
        Tabs.reset();
        server.stop();
    }

    /**
     * Adapter positions run one ahead of answer numbers, so answer 0 is at position 1.
     */
    private static View row(TabActivity tab, int answer) {
        RecyclerView list = tab.findViewById(R.id.recyclerViewAnswer);
        return list.findViewHolderForAdapterPosition(answer + 1).itemView;
    }

    /**
     * Reads the repair count for one answer on the current device, keyed by answer number and
     * session MAC.
     */
    private static int fixes(int answer) {
        return Preferences.getInt("_CALIBRATION_FIX_ITEM_TIMES_ITEM_" + answer + "_MAC_" + SessionManager.getDeviceMac());
    }

    /**
     * Opens the tab with a right ear connected, selects calibration and settles so the aid's
     * replies arrive.
     */
    private static TabActivity calibrating() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        Tabs.select(tab, R.id.rbCalibration);
        SimulatedHearingAid.settle();
        return tab;
    }

    /** Picks an answer and taps its repair button. */
    private static void repair(TabActivity tab, int answer) {
        Tabs.click(row(tab, answer));
        Tabs.click(row(tab, answer).findViewById(R.id.tvRepair));
    }

    @Test
    public void aGuidedRepairIsWrittenReportedAndCanBeRevoked() {
        TabActivity tab = calibrating();
        // The chart must hold at least one curve before any repair.
        int curves = ((LineChart) tab.findViewById(R.id.chartData)).getData().getDataSets().size();
        assertTrue(curves > 0);

        repair(tab, 1);
        ShowGifDialog guide = Tabs.dialog(ShowGifDialog.class);
        // The guide has three steps, and the third Next leads to the question of whether the
        // problem is solved.
        for (int i = 0; i < 3; i++) Tabs.click(guide.findViewById(R.id.btnNext));
        CommonDialog solved = Tabs.dialog(CommonDialog.class);
        assertEquals(tab.getString(R.string.problem_been_solved), Tabs.text(solved.messageText));
        Tabs.click(solved.rightButton);
        // Confirming writes the repair, and settling lets the write finish before the done dialog
        // is checked.
        SimulatedHearingAid.settle();

        CommonDialog done = Tabs.dialog(CommonDialog.class);
        assertEquals(tab.getString(R.string.repair_ok_notice), Tabs.text(done.messageText));
        // One guided repair raises the count for answer 1 to 1 and uploads a report.
        assertEquals(1, fixes(1));
        Screens.until(() -> server.uploads.containsKey("calibration/report"));
        Tabs.click(done.rightButton);
        // Closing the done dialog returns to the home tab.
        assertTrue(((RadioButton) tab.findViewById(R.id.rbHome)).isChecked());

        Tabs.select(tab, R.id.rbCalibration);
        // Back on calibration the prompt offers to revoke; tapping it resets the count to 0 and
        // sends a second report.
        assertEquals(tab.getString(R.string.revoke_repair), Tabs.text(tab.findViewById(R.id.tvAsk)));
        Tabs.click(tab.findViewById(R.id.tvAsk));
        SimulatedHearingAid.settle();
        assertEquals(0, fixes(1));
        Screens.until(() -> server.uploads.get("calibration/report").size() == 2);
        List<JsonObject> reports = server.uploads.get("calibration/report");
        // The first report has stage 1 and index 1, matching answer 1, and the revoke report has
        // stage 2.
        assertEquals(1, reports.get(0).get("stage").getAsInt());
        assertEquals(1, reports.get(0).get("index").getAsInt());
        assertEquals(2, reports.get(1).get("stage").getAsInt());
        assertEquals(tab.getString(R.string.click_need_repair_question), Tabs.text(tab.findViewById(R.id.tvAsk)));
    }

    @Test
    public void aProblemIsRepairedAtMostThreeTimesPerDevice() {
        TabActivity tab = calibrating();
        // A stored count of 2 makes this the third repair, which skips the guide and writes at
        // once.
        Preferences.putInt("_CALIBRATION_FIX_ITEM_TIMES_ITEM_0_MAC_" + SessionManager.getDeviceMac(), 2);
        repair(tab, 0);
        assertNull(Tabs.dialog(ShowGifDialog.class));
        SimulatedHearingAid.settle();
        // The count reaches 3, and the left button closes the result dialog.
        assertEquals(3, fixes(0));
        Tabs.click(Tabs.dialog(CommonDialog.class).leftButton);

        // At three repairs the question is disabled, and tapping the row shows the limit message.
        assertFalse(row(tab, 0).findViewById(R.id.tvQuestion).isEnabled());
        Tabs.click(row(tab, 0));
        OneButtonDialog limit = Tabs.dialog(OneButtonDialog.class);
        assertEquals(tab.getString(R.string.fix_times_greater_than_3), Tabs.text(limit.findViewById(R.id.tvMessage)));
    }

    @Test
    public void theTabOpenedBeforeTheAidConnectsRepairsFromTheAidsGainsWithinTheLimit() {
        // The flag is set beforehand, in the state the power-off steps leave once they have been
        // seen.
        Preferences.putBoolean("_SHOW_POWER_OFF_STEPS", true);
        TabActivity tab = Tabs.open(new Intent(), EarSide.Right);
        Tabs.select(tab, R.id.rbCalibration);
        SimulatedHearingAid aid = Tabs.aids.get(0);
        // The limit is stored under the simulated aid's address before it connects; the disabled
        // question after connecting shows the tab reads counts under that address.
        Preferences.putInt("_CALIBRATION_FIX_ITEM_TIMES_ITEM_1_MAC_" + aid.address, 3);
        Tabs.connect(tab);
        Tabs.select(tab, R.id.rbCalibration);
        SimulatedHearingAid.settle();
        assertFalse(row(tab, 1).findViewById(R.id.tvQuestion).isEnabled());

        // Frames already received are skipped, so only frames from the repair are searched.
        int sent = aid.received.size();
        repair(tab, 0);
        SimulatedHearingAid.settle();
        // The command id is read big-endian from bytes 2 and 3, with the low byte masked to
        // 0..255.
        byte[] first = aid.received.stream().skip(sent).filter(f -> (f[2] << 8 | f[3] & 0xFF) == DeviceCommands.GAIN).findFirst().get();
        // The first GAIN frame after the repair has 0, 17, 37 and 55 in bytes 5 to 8.
        assertArrayEquals(new byte[]{0, 17, 37, 55}, Arrays.copyOfRange(first, 5, 9));
    }

    @Test
    public void thePowerOffNoticeShowsOnceWhenLeavingTheTab() {
        // With no ear side given, leaving calibration for home shows the power-off notice; OK
        // opens the two-step guide, and finishing it sets _SHOW_POWER_OFF_STEPS.
        TabActivity tab = Tabs.open(new Intent());
        Tabs.select(tab, R.id.rbCalibration);
        Tabs.select(tab, R.id.rbHome);
        OneButtonDialog notice = Tabs.dialog(OneButtonDialog.class);
        assertEquals(tab.getString(R.string.power_off_notice), Tabs.text(notice.findViewById(R.id.tvMessage)));
        Tabs.click(notice.button);
        ShowGifDialog steps = Tabs.dialog(ShowGifDialog.class);
        Tabs.click(steps.findViewById(R.id.btnNext));
        Tabs.click(steps.findViewById(R.id.btnNext));
        assertTrue(Preferences.getBoolean("_SHOW_POWER_OFF_STEPS"));

        Tabs.select(tab, R.id.rbCalibration);
        Tabs.select(tab, R.id.rbHome);
        // With the flag set, leaving the tab again shows no notice.
        assertNull(Tabs.dialog(OneButtonDialog.class));
    }
}
