/*
 * Checks the engineer and user debug screens against a simulated aid on the right ear by reading
 * what the aid stored or received after each tap. Each screen is filled first by clickRefresh.
 * Every action is followed by SimulatedHearingAid.settle() or an Aid.until poll, so the simulated
 * replies arrive before the assertions. tearDown unplugs the aid so no link carries over to the
 * next test. Reflection reaches a private listener and a popup that the view API doesn't expose,
 * and chart() pulls the plotted data sets out of a panel's LineChart.
 */
package cn.sellavia.hxtws.ui.setting;

import static cn.sellavia.hxtws.ui.setting.Aid.click;
import static cn.sellavia.hxtws.ui.setting.Aid.count;
import static cn.sellavia.hxtws.ui.setting.Aid.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sim.SimulatedHearingAid;

/** Engineer and user debug against the simulated aid (right ear). */
@RunWith(RobolectricTestRunner.class)
public class DeviceDebugScreensTest {

    /**
     * Runs after every test, pass or fail, so each test starts with no aid attached.
     */
    @After
    public void tearDown() {
        Aid.unplug();
    }

    /**
     * Looks the field up on class c, not on o's runtime class, so c must be the class that
     * declares the name; an unknown name throws NoSuchFieldException.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Puts one value in the section's all-channels box, copies it to every channel, then sends the
     * table and settles so the aid's replies are handled.
     */
    private static void sendTable(View section, String all) {
        ((EditText) section.findViewById(R.id.etAllChan)).setText(all);
        click(section.findViewById(R.id.tvSetAllChan));
        click(section.findViewById(R.id.tvSendChanValue));
        SimulatedHearingAid.settle();
    }

    @Test
    public void engineerRefreshesTablesSendsThemCheckedAndWritesSwitchAndStates() {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        EngineerDebugActivity a = Robolectric.buildActivity(EngineerDebugActivity.class).setup().get();
        a.clickRefresh(null);
        SimulatedHearingAid.settle();
        View init = a.findViewById(R.id.viewWDRCInit);
        // After refresh, each field shows the aid's stored entry as hex with no spaces.
        assertEquals("01F40A", ((EditText) init.findViewById(R.id.etChan8)).getText().toString());
        assertEquals("0314283C", ((EditText) a.findViewById(R.id.viewWDRCInflectionPointGain).findViewById(R.id.etChan1)).getText().toString());

        // Two bytes are one short for this table, so the send is refused with a toast.
        sendTable(init, "01F4");
        assertEquals("数据应该3个byte", ShadowToast.getTextOfLatestToast());
        // The count is still the 8 reads made by the refresh, so the refused send wrote nothing.
        assertEquals(0, count(aid, EarSide.Right, DeviceCommands.WDRC_INIT) - 8);
        // This table takes four bytes per entry, so two bytes are refused with its own message.
        sendTable(a.findViewById(R.id.viewWDRCInflectionPointLoudness), "0314");
        assertEquals("数据应该4个byte", ShadowToast.getTextOfLatestToast());

        // Spaces between bytes are accepted; the send shows the write dialog and raises the count
        // from 8 to 16.
        sendTable(init, "02 58 0B");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WriteParam2DeviceDialog);
        assertEquals(16, count(aid, EarSide.Right, DeviceCommands.WDRC_INIT));
        assertTrue(Aid.toasted("Done"));
        // The value stored under WDRC_INIT * 16 + 7 ends with the third typed byte, 0x0B.
        assertEquals(0x0B, aid.value(EarSide.Right, DeviceCommands.WDRC_INIT * 16 + 7)[2]);

        // The switch is on after refresh, so one tap writes 0 to the enable value.
        click(a.findViewById(R.id.ivWDRCEnable));
        SimulatedHearingAid.settle();
        assertEquals(0, aid.value(EarSide.Right, DeviceCommands.WDRC_ENABLE)[0]);

        ((Spinner) a.findViewById(R.id.spNR)).setSelection(2);
        // Spinner position 2 is written to parameter 774 as 2.
        SimulatedHearingAid.settle();
        assertEquals(2, aid.param(EarSide.Right, 774));

        // At battery 10 the ASC change is refused with a toast, and the spinner falls back to
        // position 0.
        aid.battery = 10;
        ((Spinner) a.findViewById(R.id.spASC)).setSelection(3);
        SimulatedHearingAid.settle();
        assertTrue(Aid.toasted("Battery too low to change ASC"));
        assertEquals(0, ((Spinner) a.findViewById(R.id.spASC)).getSelectedItemPosition());
        // At 80 the same kind of change goes through; the write is polled for with Aid.until
        // rather than checked once.
        aid.battery = 80;
        ((Spinner) a.findViewById(R.id.spASC)).setSelection(4);
        SimulatedHearingAid.settle();
        assertTrue(Aid.until(() -> aid.param(EarSide.Right, 776) == 4));
    }

    @Test
    public void userDebugShowsTheEarSetsVolumeSwitchStatesAndChartsItsTables() throws Exception {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        UserDebugActivity a = Robolectric.buildActivity(UserDebugActivity.class).setup().get();
        a.clickRefresh(null);
        SimulatedHearingAid.settle();
        assertEquals("固件版本号:1.0.0", ((TextView) a.findViewById(R.id.tvFirmwareVersion)).getText().toString());

        SeekBar volume = a.findViewById(R.id.sbVolume);
        // SeekBar.setProgress reports fromUser as false, so the test takes the bar's own listener
        // from the private framework field and calls it the way a drag would: a change marked as
        // from the user, then the end of tracking.
        SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) field(volume, SeekBar.class, "mOnSeekBarChangeListener");
        volume.setProgress(13);
        drag.onProgressChanged(volume, 13, true);
        drag.onStopTrackingTouch(volume);
        SimulatedHearingAid.settle();
        // Progress 13 reaches the aid as volume 3, and the bar still shows 13.
        assertEquals(3, aid.volume(EarSide.Right));
        assertEquals(13, volume.getProgress());

        click(a.findViewById(R.id.ivWDRCEnable));
        SimulatedHearingAid.settle();
        // On this screen the enable write is checked in the last WDRC_ENABLE frame received, whose
        // byte 5 is 0.
        assertEquals(0, last(aid, DeviceCommands.WDRC_ENABLE)[5]);

        // Tapping the NR label opens the algorithm popup; item 1 writes parameter 774 as 1 and the
        // label changes to Low.
        click(a.findViewById(R.id.tvNR));
        ((ListPopupWindow) field(a, UserDebugActivity.class, "algorithmPopup")).performItemClick(1);
        SimulatedHearingAid.settle();
        assertEquals(1, aid.param(EarSide.Right, 774));
        assertEquals("Low", ((TextView) a.findViewById(R.id.tvNR)).getText().toString());

        // Each call opens one panel, and a single idle after all three builds their charts.
        a.clickWdrcHearing(null);
        a.clickWdrcInflectionPointGain(null);
        a.clickWdrcInflectionPointLoudness(null);
        Aid.idle();
        List<ILineDataSet> hearing = chart(a, R.id.flWDRCHearingContainer);
        // The hearing chart has two curves: the eighth point of the first is 30, and the first
        // point of the second is 100.
        assertEquals(2, hearing.size());
        assertEquals(30f, hearing.get(0).getEntries().get(7).getY(), 0);
        assertEquals(100f, hearing.get(1).getEntries().get(0).getY(), 0);
        List<ILineDataSet> gain = chart(a, R.id.flWDRCInflectionPointGainContainer);
        // Both inflection-point charts have three curves, and the third gain curve has eight
        // points.
        assertEquals(3, gain.size());
        assertEquals(8, gain.get(2).getEntries().size());
        assertEquals(60f, gain.get(2).getEntries().get(0).getY(), 0);
        assertEquals(3, chart(a, R.id.flWDRCInflectionPointLoudnessContainer).size());

        // A second click on an open panel closes it and leaves its container empty.
        a.clickWdrcHearing(null);
        Aid.idle();
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.flWDRCHearingContainer)).getChildCount());
    }

    @Test
    public void userDebugChecksBatteryBeforeAscAndReloadsThePanelLeftOpen() throws Exception {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        UserDebugActivity a = Robolectric.buildActivity(UserDebugActivity.class).setup().get();
        a.clickRefresh(null);
        SimulatedHearingAid.settle();
        // Low battery must stop the ASC choice before anything is written, so parameter 776 stays
        // 0 and the string-resource toast shows.
        aid.battery = 10;
        click(a.findViewById(R.id.tvASC));
        ((ListPopupWindow) field(a, UserDebugActivity.class, "algorithmPopup")).performItemClick(3);
        assertTrue(Aid.toasted(a.getString(R.string.can_not_modify_asc_because_battery)));
        assertEquals(0, aid.param(EarSide.Right, 776));

        // Opening hearing, then gain, then closing hearing leaves only the gain panel open for the
        // reload check.
        a.clickWdrcHearing(null);
        a.clickWdrcInflectionPointGain(null);
        a.clickWdrcHearing(null);
        Aid.idle();
        // The gain table is changed directly on the aid, outside the screen, so only a refresh can
        // bring it onto the chart.
        DeviceCommands.setWdrcInflectionPointGain(EarSide.Right, 0, 3, new byte[]{20, 40, 70});
        SimulatedHearingAid.settle();
        a.clickRefresh(null);
        // The refresh redraws the panel left open; the third curve's first point becomes 70,
        // matching the last byte written.
        assertTrue(Aid.until(() -> chart(a, R.id.flWDRCInflectionPointGainContainer).get(2).getEntries().get(0).getY() == 70f));
    }

    /**
     * The panel must already be open with its chart filled, because the data sets are read
     * straight from the chart's data.
     */
    private static List<ILineDataSet> chart(UserDebugActivity a, int container) {
        LineChart chart = a.findViewById(container).findViewById(R.id.chartData);
        return chart.getData().getDataSets();
    }
}
