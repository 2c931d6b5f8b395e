/*
 * Runs the custom tone, period scene, QC and static audiometry screens against a simulated aid on
 * the right ear, checking the frames the aid receives. Many effects arrive after a delay, so the
 * tests poll with Aid.until and settle the simulator instead of asserting at once. tearDown
 * unplugs the aid after each test. Screens that start a test session are left with back, which
 * must send one TEST_STOP and finish the screen.
 */
package cn.sellavia.hxtws.ui.setting;

import static cn.sellavia.hxtws.ui.setting.Aid.click;
import static cn.sellavia.hxtws.ui.setting.Aid.count;
import static cn.sellavia.hxtws.ui.setting.Aid.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.adjustment.AdjustmentToneActivity;
import hearing.device.sdk.core.AppState;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sim.SimulatedHearingAid;

/** Custom tones, scene polling, QC and the static test against the simulated aid (right ear). */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    @After
    public void tearDown() {
        Aid.unplug();
    }

    @Test
    public void customAudiometryInitsPlaysTypedTonesAndLeavesThroughTheCalibrator() {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        CustomAudiometryActivity a = Robolectric.buildActivity(CustomAudiometryActivity.class).setup().get();
        // The screen reads the firmware once on opening; the test waits for that read and settles
        // its reply before tapping.
        assertTrue(Aid.until(() -> count(aid, EarSide.Right, DeviceCommands.FIRMWARE) == 1));
        SimulatedHearingAid.settle();

        // An empty frequency is refused with a toast.
        click(a.findViewById(R.id.btnPlayTone));
        assertTrue(Aid.toasted("频率不能为空"));
        ((EditText) a.findViewById(R.id.etHZ)).setText("1000");
        ((SeekBar) a.findViewById(R.id.sbVolume)).setProgress(3);
        ((SeekBar) a.findViewById(R.id.sbDuration)).setProgress(1);
        click(a.findViewById(R.id.btnPlayTone));
        assertTrue(Aid.until(() -> last(aid, DeviceCommands.TONE) != null));
        // Bytes 5 to 9 of the last tone frame hold the settings. 0x03 0xE8 is 1000 big-endian, the
        // typed frequency, followed by 40, 2 and 1 for volume progress 3 and duration progress 1.
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8, 40, 2, 1}, java.util.Arrays.copyOfRange(last(aid, DeviceCommands.TONE), 5, 10));

        // Leaving by back sends exactly one TEST_STOP before the screen finishes.
        a.onBackPressed();
        assertTrue(Aid.until(a::isFinishing));
        assertEquals(1, count(aid, EarSide.Right, DeviceCommands.TEST_STOP));
    }

    @Test
    public void periodScenePollsAtThePeriodShowsTheSceneAndStops() throws Exception {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        PeriodSceneActivity a = Robolectric.buildActivity(PeriodSceneActivity.class).setup().get();
        // Once polling starts, the scene reply shows as value 1 with the second name in
        // algorithm_state_scene.
        click(a.findViewById(R.id.rbStart));
        assertTrue(Aid.until(() -> ((TextView) a.findViewById(R.id.tvShow)).getText().toString().endsWith("[数值:1][" + a.getResources().getStringArray(R.array.algorithm_state_scene)[1] + "]")));
        click(a.findViewById(R.id.rbStop));
        // The count after stopping is the baseline. The 1.3 s real sleep would let a still-running
        // poll timer fire, so an unchanged count shows polling has stopped.
        int polled = count(aid, EarSide.Right, DeviceCommands.SCENE);
        Thread.sleep(1300);
        SimulatedHearingAid.settle();
        assertEquals(polled, count(aid, EarSide.Right, DeviceCommands.SCENE));
    }

    @Test
    public void qcReadsTheEarWritesQcModeRecoverAndFactoryAudiogramAndClosesOnLostLink() {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        QcActivity a = Robolectric.buildActivity(QcActivity.class).setup().get();
        // The screen reads the ear on opening, and the firmware line fills in when the reply
        // arrives.
        assertTrue(Aid.until(() -> ((TextView) a.findViewById(R.id.tvFirmwareVersion)).getText().toString().equals("固件版本号:1.0.0")));

        // The enable switch starts on, so one tap writes 0.
        click(a.findViewById(R.id.ivWDRCEnable));
        assertTrue(Aid.until(() -> aid.value(EarSide.Right, DeviceCommands.WDRC_ENABLE)[0] == 0));

        // QC mode and its recovery each send one QC_MODE frame, and byte 5 of the recovery frame
        // is 0.
        a.clickQcMode(null);
        assertTrue(Aid.until(() -> count(aid, EarSide.Right, DeviceCommands.QC_MODE) == 1));
        a.clickQcModeRecover(null);
        assertTrue(Aid.until(() -> count(aid, EarSide.Right, DeviceCommands.QC_MODE) == 2));
        assertEquals(0, last(aid, DeviceCommands.QC_MODE)[5]);

        // Factory reset asks for confirmation; its right button starts the factory audiogram
        // write, eight WDRC_HEARING writes followed by Done.
        a.clickResetFactory(null);
        click(((CommonDialog) ShadowDialog.getLatestDialog()).rightButton);
        assertTrue(Aid.until(() -> Aid.writes(aid, EarSide.Right, DeviceCommands.WDRC_HEARING) == 8));
        assertTrue(Aid.toasted("Done"));

        // Powering the aid off drops the link, and the screen closes itself.
        aid.powerOff();
        assertTrue(Aid.until(a::isFinishing));
    }

    @Test
    public void qcClosesWhenNoEarIsConnected() {
        // Without a connected ear the QC screen finishes during setup.
        assertTrue(Robolectric.buildActivity(QcActivity.class).setup().get().isFinishing());
    }

    @Test
    public void staticTestPlaysBarLevelsWritesTheAudiogramOpensAdjustmentsAndLeavesThroughTheCalibrator() {
        SimulatedHearingAid aid = Aid.connect(EarSide.Right);
        // A user is set on the app before the static test opens, and the ear is passed in
        // _HANDLE_POSITION as a Parcelable.
        MdlUserInfo user = new MdlUserInfo();
        user.uid = "1";
        MyApp.instance.setUserInfo(user);
        Intent intent = new Intent().putExtra("_HANDLE_POSITION", (android.os.Parcelable) EarSide.Right);
        StaticAudiometryActivity a = Robolectric.buildActivity(StaticAudiometryActivity.class, intent).setup().get();
        View hearing = a.findViewById(R.id.illHearing);
        View ucl = a.findViewById(R.id.illUncomfortable);
        // The 1 kHz hearing bar starts at 65 dB.
        assertEquals("1KHZ:【65dB】", ((TextView) hearing.findViewById(R.id.tv1KDB)).getText().toString());
        // Opening is waited for until both the app-wide context is set and the single firmware
        // read has been made.
        assertTrue(Aid.until(() -> AppState.getInstance().context != null && count(aid, EarSide.Right, DeviceCommands.FIRMWARE) == 1));
        SimulatedHearingAid.settle();

        click(hearing.findViewById(R.id.tvTone1K));
        assertTrue(Aid.until(() -> last(aid, DeviceCommands.TONE) != null));
        // Byte 7 of the tone frame equals the bar's dB: 65 here, and 115 after the change below.
        assertEquals(65, last(aid, DeviceCommands.TONE)[7]);
        ((SeekBar) ucl.findViewById(R.id.sb4KDB)).setProgress(13);
        // Progress 13 on the 4 kHz discomfort bar shows 115 dB.
        assertEquals("4KHZ:【115dB】", ((TextView) ucl.findViewById(R.id.tv4KDB)).getText().toString());
        click(ucl.findViewById(R.id.tvTone4K));
        assertTrue(Aid.until(() -> last(aid, DeviceCommands.TONE)[7] == 115));

        // Adjustment is refused until the audiogram has been written.
        a.clickAdjustmentTone(null);
        assertTrue(Aid.toasted("Write the audiogram first"));
        a.clickWriteParam(null);
        // Writing the audiogram sends eight WDRC_HEARING writes, after which the entry at
        // WDRC_HEARING * 16 + 6 holds 115 in byte 1.
        assertTrue(Aid.until(() -> Aid.writes(aid, EarSide.Right, DeviceCommands.WDRC_HEARING) == 8));
        assertTrue(Aid.toasted("Done"));
        assertEquals(115, aid.value(EarSide.Right, DeviceCommands.WDRC_HEARING * 16 + 6)[1]);

        a.clickAdjustmentTone(null);
        Intent tone = shadowOf(a).getNextStartedActivity();
        assertEquals(AdjustmentToneActivity.class.getName(), tone.getComponent().getClassName());
        // The adjustment screen receives the five hearing levels and the discomfort levels, the
        // fourth of which is the 115 set above.
        assertArrayEquals(new float[]{60, 65, 70, 75, 80}, tone.getFloatArrayExtra("EXTRA_HEARING_ARRAY"), 0);
        assertEquals(115f, tone.getFloatArrayExtra("EXTRA_UNCOMFORTABLE_ARRAY")[3], 0);

        // Back sends one TEST_STOP, finishes the screen and clears the app-wide context.
        a.onBackPressed();
        assertTrue(Aid.until(a::isFinishing));
        assertEquals(1, count(aid, EarSide.Right, DeviceCommands.TEST_STOP));
        assertNull(AppState.getInstance().context);
    }
}
