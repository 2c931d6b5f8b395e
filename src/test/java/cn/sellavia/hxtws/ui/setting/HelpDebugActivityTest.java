/*
 * Checks the help-and-debug menu. Each device entry refuses without a connected ear, while QC mode
 * still opens. The app debug toggle waits for storage permission. IEC mode is written to both ears
 * under one WriteParam2DeviceDialog. The static test checks the chip state and asks for a side
 * when two ears are connected. Tests that connect an aid rely on tearDown to unplug it.
 */
package cn.sellavia.hxtws.ui.setting;

import static cn.sellavia.hxtws.ui.setting.Aid.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import base.android.app.common.utils.HapticSettings;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.SelectSideDialog;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

@RunWith(RobolectricTestRunner.class)
public class HelpDebugActivityTest {

    /**
     * Unplugs after every test so a connected aid never reaches the next one.
     */
    @After
    public void tearDown() {
        Aid.unplug();
    }

    /**
     * Builds the menu through its whole lifecycle up to resumed and returns the activity.
     */
    private HelpDebugActivity open() {
        return Robolectric.buildActivity(HelpDebugActivity.class).setup().get();
    }

    @Test
    public void everyDeviceEntryIsRefusedWithoutAConnectedEar() {
        HelpDebugActivity a = open();
        int[] entries = {R.id.tvEngineerDebug, R.id.tvUserDebug, R.id.tvCmdDebug, R.id.tvCustomerAudiometry,
                R.id.tvPeriodScene, R.id.tvStaticAudiometry};
        for (int id : entries) {
            // Clearing toasts before each click makes the assertion read this entry's toast, not
            // one left by the previous entry.
            ShadowToast.reset();
            click(a.findViewById(id));
            assertEquals(a.getString(R.string.device_no_connected), ShadowToast.getTextOfLatestToast());
        }
        // IEC mode with no ear neither starts a screen nor shows a dialog.
        click(a.findViewById(R.id.tvIECMode));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // QC mode opens even without an ear; QcActivity then closes itself when none is connected.
        click(a.findViewById(R.id.tvQcMode));
        assertEquals(QcActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appDebugModeTogglesOnlyOnceStorageIsGranted() {
        // The flag is compared with its starting value, so the test holds whichever state earlier
        // tests left.
        boolean before = HapticSettings.isAppDebugMode();
        HelpDebugActivity a = open();
        // Without the storage permissions the tap leaves the flag unchanged.
        click(a.findViewById(R.id.tvAppDebugMode));
        assertEquals(before, HapticSettings.isAppDebugMode());

        // Granting both permissions lets the next tap flip the flag and mark the entry as
        // selected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        click(a.findViewById(R.id.tvAppDebugMode));
        assertEquals(!before, HapticSettings.isAppDebugMode());
        assertEquals(!before, a.findViewById(R.id.tvAppDebugMode).isSelected());
    }

    @Test
    public void iecModeIsWrittenToEachEarWithOneProgressDialog() {
        SimulatedHearingAid aid = Aid.connect(EarSide.Both);
        HelpDebugActivity a = open();
        click(a.findViewById(R.id.tvIECMode));
        // The dialog shows at once, and settling then lets both ears' writes finish before they
        // are counted.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WriteParam2DeviceDialog);
        SimulatedHearingAid.settle();

        // Each ear receives exactly one IEC_MODE frame, and after the Done toast the dialog is no
        // longer showing.
        assertEquals(1, Aid.count(aid, EarSide.Right, DeviceCommands.IEC_MODE));
        assertEquals(1, Aid.count(aid, EarSide.Left, DeviceCommands.IEC_MODE));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void staticTestRefusedWhenBusyAsksTheSideForTwoEarsElseOpensTheOne() {
        Aid.connect(EarSide.Both);
        HelpDebugActivity a = open();
        // A chipState of 2 on the left ear makes the static test refuse as busy.
        ProfileManager.getInstance().getProfile(EarSide.Left).chipState = 2;
        click(a.findViewById(R.id.tvStaticAudiometry));
        assertEquals(a.getString(R.string.device_busy_can_not_audiometry), ShadowToast.getTextOfLatestToast());

        // With the chip back at 0 and two ears connected, the side dialog appears, and choosing
        // right passes EarSide.Right in _HANDLE_POSITION.
        ProfileManager.getInstance().getProfile(EarSide.Left).chipState = 0;
        click(a.findViewById(R.id.tvStaticAudiometry));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectSideDialog);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvRight));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(StaticAudiometryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(EarSide.Right, started.getParcelableExtra("_HANDLE_POSITION"));
    }
}
