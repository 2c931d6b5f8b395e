/*
 * Checks how the tabs screen scans for and connects a simulated aid, and what the tabs allow
 * afterwards. It covers the scan rows, the connecting and tip dialogs, the one-time jump to
 * audiometry, and scan timeout and cancel. It also covers opening a tab by new intent and the
 * guards before an audiometry test. Screens come from the shared Tabs helper, and tearDown resets
 * it so nothing started here outlives its test.
 */
package cn.sellavia.hxtws.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ConnectedTipDialog;
import cn.sellavia.hxtws.dialog.ConnectingDialog;
import cn.sellavia.hxtws.dialog.ScanDeviceDialog;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.audiometry.SelectRubberStopperActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @After
    public void tearDown() {
        Tabs.reset();
    }

    @Test
    public void pickingTheScannedAidConnectsItAndTheTipLeadsToAudiometry() {
        TabActivity tab = Tabs.open(new Intent(), EarSide.Right);
        // Opening the screen has already set this first-run flag to 1.
        assertEquals(1, Preferences.getInt("_FIRST_GO_2_APP_V9"));
        Tabs.click(tab.findViewById(R.id.btnGo2Connect));

        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan instanceof ScanDeviceDialog);
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals("Right", Tabs.text(row.itemView.findViewById(R.id.tvSide)));
        assertEquals("-52", Tabs.text(row.itemView.findViewById(R.id.tvRssi)));
        // Picking the right aid stores its address and name joined by a semicolon while the
        // connecting dialog still shows. Once settled, the tip names the right ear, and the button
        // turns to disconnect.
        Tabs.click(row.itemView);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectingDialog);
        assertEquals("00:11:22:33:44:02;DION TWS R", Preferences.getString("_DEVICE_DION_TWS"));
        hearing.device.sim.SimulatedHearingAid.settle();
        assertTrue(ConnectionState.isRightConnected());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ConnectedTipDialog);
        assertEquals(tab.getString(R.string.congratulation_tip_right_connected), Tabs.text(tip.findViewById(R.id.tvMsg)));
        assertEquals(tab.getString(R.string.disconnect_aid), Tabs.text(tab.findViewById(R.id.btnGo2Connect)));

        // The tip's next step checks the audiometry tab and shows its hearing test entry.
        Tabs.click(tip.findViewById(R.id.tvGo2Next));
        assertTrue(((RadioButton) tab.findViewById(R.id.rbAudiometry)).isChecked());
        assertTrue(tab.findViewById(R.id.tvHearingTest).isShown());
    }

    @Test
    public void autoPickJumpsOnceToAudiometryWhenTheCourseEarConnects() {
        // The extra key "_DATA " ends in a space. With value 1, connecting jumps to audiometry
        // without the tip dialog and sets the auto-go preference. intentData then reads -1, so the
        // jump is not repeated.
        TabActivity tab = Tabs.connected(new Intent().putExtra("_DATA ", 1), EarSide.Right);

        assertTrue(((RadioButton) tab.findViewById(R.id.rbAudiometry)).isChecked());
        assertNull(Tabs.dialog(ConnectedTipDialog.class));
        assertTrue(Preferences.getBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY"));
        assertEquals(-1, tab.intentData);
    }

    @Test
    public void scanTimeoutClosesADialogThatFoundNothing() {
        // No side is passed, so no aid advertises; 21 seconds of looper time close the dialog with
        // scan_no_device_found.
        TabActivity tab = Tabs.open(new Intent());
        Tabs.click(tab.findViewById(R.id.btnGo2Connect));
        assertNotNull(Tabs.dialog(ScanDeviceDialog.class));

        Tabs.wait(21);
        assertNull(Tabs.dialog(ScanDeviceDialog.class));
        assertEquals(tab.getString(R.string.scan_no_device_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheScanAndTheRememberedAidIsListed() {
        Preferences.putString("_DEVICE_DION_TWS", "00:11:22:33:44:09;Old aid");
        TabActivity tab = Tabs.open(new Intent(), EarSide.Left);
        Tabs.click(tab.findViewById(R.id.btnGo2Connect));
        ScanDeviceDialog scan = Tabs.dialog(ScanDeviceDialog.class);
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        // The three rows include the remembered entry stored before opening.
        assertEquals(3, list.getAdapter().getItemCount());

        // Cancel closes the dialog and stops the service's scan. Nine seconds later, past the
        // auto-pick wait Tabs.connect uses, the left ear is still not connected.
        Tabs.click(scan.findViewById(R.id.btnCancel));
        assertFalse(scan.isShowing());
        assertFalse(BaseBleService.instance.scanning);
        Tabs.wait(9);
        assertFalse(ConnectionState.isLeftConnected());
    }

    @Test
    public void calibrationTabOpensFromAnotherScreen() {
        TabActivity tab = Tabs.open(new Intent());
        // A radio button's id under _CONTENT selects that tab; idle() lets the switch finish
        // before the checks.
        tab.onNewIntent(new Intent().putExtra("_CONTENT", R.id.rbCalibration));
        Tabs.idle();
        assertTrue(((RadioButton) tab.findViewById(R.id.rbCalibration)).isChecked());
        assertTrue(tab.findViewById(R.id.tvAsk).isShown());
    }

    @Test
    public void audiometryTabChecksTheEarAndTheDeviceBeforeATest() {
        TabActivity tab = Tabs.open(new Intent(), EarSide.Right);
        Tabs.select(tab, R.id.rbAudiometry);
        Tabs.click(tab.findViewById(R.id.tvHearingTest));
        // With no connected ear, the test is refused with device_no_connected.
        assertEquals(tab.getString(R.string.device_no_connected), ShadowToast.getTextOfLatestToast());

        Tabs.connect(tab);
        // Tabs.connect leaves the home tab selected, so audiometry is selected again.
        Tabs.select(tab, R.id.rbAudiometry);
        Tabs.click(tab.findViewById(R.id.tvUncomfortableThresholdTest));
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(SelectRubberStopperActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_WANT_GO_2_UNCOMFORTABLE", false));

        // chipState 2 on the ear's profile blocks a test with device_busy_can_not_audiometry and
        // starts nothing.
        ProfileManager.getInstance().getProfile(EarSide.Right).chipState = 2;
        Tabs.click(tab.findViewById(R.id.tvHearingTest));
        assertEquals(tab.getString(R.string.device_busy_can_not_audiometry), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }
}
