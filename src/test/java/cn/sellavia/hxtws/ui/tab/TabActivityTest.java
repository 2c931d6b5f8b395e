package cn.sellavia.hxtws.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ConnectedTipDialog;
import cn.sellavia.hxtws.dialog.ConnectingDialog;
import cn.sellavia.hxtws.dialog.ScanDeviceDialog;
import hearing.device.sdk.core.EarSide;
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
        assertEquals(1, Preferences.getInt("_FIRST_GO_2_APP_V9"));
        Tabs.click(tab.findViewById(R.id.btnGo2Connect));

        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan instanceof ScanDeviceDialog);
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals("Right", Tabs.text(row.itemView.findViewById(R.id.tvSide)));
        assertEquals("-52", Tabs.text(row.itemView.findViewById(R.id.tvRssi)));
        Tabs.click(row.itemView);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectingDialog);
        assertEquals("00:11:22:33:44:02;DION TWS R", Preferences.getString("_DEVICE_DION_TWS"));
        hearing.device.sim.SimulatedHearingAid.settle();
        assertTrue(ConnectionState.isRightConnected());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ConnectedTipDialog);
        assertEquals("Right hearing aid connected", Tabs.text(tip.findViewById(R.id.tvMsg)));
        assertEquals("Disconnect", Tabs.text(tab.findViewById(R.id.btnGo2Connect)));

        Tabs.click(tip.findViewById(R.id.tvGo2Next));
        assertTrue(((RadioButton) tab.findViewById(R.id.rbAudiometry)).isChecked());
        assertTrue(tab.findViewById(R.id.tvHearingTest).isShown());
    }
}
