/*
 * Drives the home tab of the tabs screen in Robolectric against a local BackendServer and
 * simulated hearing aids, then checks what the aid, the server and the screen show. setUp gives
 * each test a fresh server with a signed-in account. Most tests reach a connected right ear
 * through Tabs.connected, which opens the screen, presses the connect button and waits out the
 * auto-pick. Aid state is read after SimulatedHearingAid.settle(), and server uploads are awaited
 * with Screens.until, because both land after the click returns. tearDown destroys every screen
 * Tabs started before the server stops.
 */
package cn.sellavia.hxtws.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.BFSwitchDialog;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.Api18Service;
import cn.sellavia.hxtws.ui.MineActivity;
import cn.sellavia.hxtws.ui.Screens;
import cn.sellavia.hxtws.ui.UseCourseActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Created anew for each test; its uploads map holds, per request path, the JSON bodies the app
     * sent.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // Sign-in happens before any screen opens, so every screen in the test starts signed in.
        Screens.signIn(server, "13800000001");
    }

    @After
    public void tearDown() {
        // Screens are destroyed and the profiles and service instance cleared before the server
        // stops, so no screen of this test hears the next test's events.
        Tabs.reset();
        server.stop();
    }

    /**
     * A panel counts as disconnected when it contains an ivEar view, which the disconnected-ear
     * fragment's layout has; the asserts show a connected panel lacks it.
     */
    private static boolean disconnectedPanel(TabActivity tab, int panel) {
        return tab.findViewById(panel).findViewById(R.id.ivEar) != null;
    }

    @Test
    public void earPanelSetsVolumeMutesShowsBatteryAndBindsTheAidOnce() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        SimulatedHearingAid aid = Tabs.aids.get(0);
        View panel = tab.findViewById(R.id.viewRight);
        // The panel is read only once the device/bind upload has arrived; the expected battery
        // text starts with a space.
        Screens.until(() -> server.uploads.containsKey("device/bind"));
        assertEquals(" 80%", Tabs.text(panel.findViewById(R.id.tvBattery)));
        assertTrue(disconnectedPanel(tab, R.id.viewLeft));

        // Tabs.click runs a second of looper time before each press; after two presses the right
        // ear's volume reads 2.
        Tabs.click(panel.findViewById(R.id.ivVolumeUp));
        Tabs.click(panel.findViewById(R.id.ivVolumeUp));
        SimulatedHearingAid.settle();
        assertEquals(2, aid.volume(EarSide.Right));
        // Mute writes -10, and a second press restores 2, the volume from before muting.
        Tabs.click(panel.findViewById(R.id.tvMute));
        SimulatedHearingAid.settle();
        assertEquals(-10, aid.volume(EarSide.Right));
        Tabs.click(panel.findViewById(R.id.tvMute));
        SimulatedHearingAid.settle();
        assertEquals(2, aid.volume(EarSide.Right));
        Screens.until(() -> server.uploads.containsKey("device/params/upload"));

        // Once the aid's address is in the bonded set, an event of type 255 for the right ear is
        // posted and a second runs. The bind count staying at 1 shows this event does not bind the
        // aid again.
        Screens.until(() -> Preferences.getStringSet("_BONDED_ADDRESS").contains("00:11:22:33:44:02"));
        EventBusPoster.post(new MdlEventBus(255, EarSide.Right));
        Tabs.wait(1);
        assertEquals(1, server.uploads.get("device/bind").size());
    }

    @Test
    public void disconnectFromHomeAndALostLinkSwapThePanelsBack() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        assertFalse(disconnectedPanel(tab, R.id.viewRight));
        Tabs.aids.get(0).powerOff();
        SimulatedHearingAid.settle();
        assertTrue(disconnectedPanel(tab, R.id.viewRight));

        // Tabs.connect returns to the home tab, presses the button and waits nine seconds for the
        // auto-pick to connect again.
        Tabs.connect(tab);
        assertFalse(disconnectedPanel(tab, R.id.viewRight));
        // While connected, the same button disconnects, and its label then goes back to
        // connect_aid.
        Tabs.click(tab.findViewById(R.id.btnGo2Connect));
        SimulatedHearingAid.settle();
        assertTrue(disconnectedPanel(tab, R.id.viewRight));
        assertEquals(tab.getString(R.string.connect_aid), Tabs.text(tab.findViewById(R.id.btnGo2Connect)));
    }

    @Test
    public void bluetoothOffResetsThePanelsAndOnRestartsTheService() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        // Earlier service starts are cleared, so the next recorded start is one made after the
        // broadcasts below.
        shadowOf(tab.getApplication()).clearStartedServices();
        tab.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Tabs.idle();
        assertTrue(disconnectedPanel(tab, R.id.viewRight));
        assertEquals(tab.getString(R.string.close_ble_notice), ShadowToast.getTextOfLatestToast());

        // Turning Bluetooth back on must start Api18Service again.
        tab.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Tabs.idle();
        assertEquals(Api18Service.class.getName(), shadowOf(tab.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void toolbarOpensMeAndTheUsageCourse() {
        TabActivity tab = Tabs.open(new Intent());
        Tabs.click(tab.findViewById(R.id.toolbarLeft));
        assertEquals(MineActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        Tabs.click(tab.findViewById(R.id.toolbarRight));
        assertEquals(UseCourseActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    /** Swallows the aid's status answer, as an aid that does not know the query would. */
    public static class NoAnswer {
        /**
         * Priority 1 runs this before subscribers at the default priority 0, so cancelling type
         * 254 here keeps it from all of them; other types pass on.
         */
        @Subscribe(priority = 1)
        public void onEventBusMessage(MdlEventBus event) {
            if (event.eventType == 254) EventBus.getDefault().cancelEventDelivery(event);
        }
    }

    @Test
    public void sceneEntryAsksTheAidsStatusFirst() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        // The battery is lowered after connecting, so the toast shows that scene entry reads the
        // aid's state at the click.
        Tabs.aids.get(0).battery = 10;
        Tabs.click(tab.findViewById(R.id.tvScene));
        SimulatedHearingAid.settle();
        assertEquals(tab.getString(R.string.low_battery_no_do), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());

        NoAnswer noAnswer = new NoAnswer();
        // Registered only around the second click and unregistered before the asserts, so the
        // cancelling cannot reach other tests.
        EventBus.getDefault().register(noAnswer);
        Tabs.click(tab.findViewById(R.id.tvScene));
        SimulatedHearingAid.settle();
        // The not_support_protocol toast is expected only after six seconds of looper time with no
        // answer.
        Tabs.wait(6);
        EventBus.getDefault().unregister(noAnswer);
        assertEquals(tab.getString(R.string.not_support_protocol), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void scenesAreWrittenSavedAndRestoredOnClose() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        SimulatedHearingAid aid = Tabs.aids.get(0);
        Tabs.click(tab.findViewById(R.id.tvScene));
        SimulatedHearingAid.settle();
        Intent sceneIntent = shadowOf(tab).getNextStartedActivity();
        // Robolectric records the intent instead of launching, so SceneActivity is started from it
        // through Tabs.start, which also lets reset() destroy it.
        SceneActivity scene = Tabs.start(SceneActivity.class, sceneIntent);
        androidx.recyclerview.widget.RecyclerView list = scene.findViewById(R.id.recyclerView);
        Tabs.idle();
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 2 asks for confirmation first. Accepting writes 4 to the ear's param 776, and the
        // scene/save upload carries the same 4.
        Tabs.click(list.findViewHolderForAdapterPosition(2).itemView);
        CommonDialog ask = Tabs.dialog(CommonDialog.class);
        assertEquals(tab.getString(R.string.scene_from_default_2_other_notice), Tabs.text(ask.messageText));
        Tabs.click(ask.rightButton);
        SimulatedHearingAid.settle();
        assertEquals(4, aid.param(EarSide.Right, 776));
        Screens.until(() -> server.uploads.containsKey("scene/save"));
        assertEquals(4, server.uploads.get("scene/save").get(0).get("scene").getAsInt());

        // Closing shows a dialog whose right button reads recover; pressing it writes 0 back to
        // param 776.
        Tabs.click(scene.findViewById(R.id.tvClose));
        CommonDialog close = Tabs.dialog(CommonDialog.class);
        assertEquals(tab.getString(R.string.recover), Tabs.text(close.rightButton));
        Tabs.click(close.rightButton);
        SimulatedHearingAid.settle();
        assertEquals(0, aid.param(EarSide.Right, 776));
        // The saves are read once the screen is finishing, because the restore adds a later
        // scene/save whose scene is 0.
        Screens.until(scene::isFinishing);
        List<com.google.gson.JsonObject> saved = server.uploads.get("scene/save");
        assertEquals(0, saved.get(saved.size() - 1).get("scene").getAsInt());
    }

    @Test
    public void choosingStandardAgainAfterTvWritesIt() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        SimulatedHearingAid aid = Tabs.aids.get(0);
        Tabs.click(tab.findViewById(R.id.tvScene));
        SimulatedHearingAid.settle();
        SceneActivity scene = Tabs.start(SceneActivity.class, shadowOf(tab).getNextStartedActivity());
        androidx.recyclerview.widget.RecyclerView list = scene.findViewById(R.id.recyclerView);
        Tabs.idle();
        Tabs.click(list.findViewHolderForAdapterPosition(2).itemView);
        Tabs.click(Tabs.dialog(CommonDialog.class).rightButton);
        SimulatedHearingAid.settle();
        assertEquals(4, aid.param(EarSide.Right, 776));

        Tabs.click(list.findViewHolderForAdapterPosition(1).itemView);
        SimulatedHearingAid.settle();
        assertEquals(0, aid.param(EarSide.Right, 776));
    }

    @Test
    public void bfSwitchWritesTheEarAndWarnsWhenTurnedOn() {
        TabActivity tab = Tabs.connected(new Intent(), EarSide.Right);
        // Settings open the switch after the status query, which reads the whole profile first.
        Tabs.click(tab.findViewById(R.id.tvScene));
        SimulatedHearingAid.settle();
        // Built directly on the tab. Its tvRight writes 1 to the right ear's param 777, and a
        // CommonDialog showing afterwards is the warning.
        BFSwitchDialog bf = new BFSwitchDialog(tab);
        bf.show();
        Tabs.click(bf.findViewById(R.id.tvRight));
        SimulatedHearingAid.settle();
        assertEquals(1, Tabs.aids.get(0).param(EarSide.Right, 777));
        assertNotNull(Tabs.dialog(CommonDialog.class));
    }

    /** Collects what subscribers throw: EventBus logs it and goes on. */
    public static class Thrown {
        final List<Throwable> seen = new ArrayList<>();

        @Subscribe
        public void onEventBusMessage(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    @Test
    public void aVolumeEventForAnEarWithNoProfileIsIgnored() {
        Tabs.connected(new Intent(), EarSide.Right);
        ProfileManager.getInstance().reset();
        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);
        EventBusPoster.post(new MdlEventBus(245, EarSide.Right));
        // Unregistering right after post() relies on throws being reported within that call, as
        // for subscribers run on the posting thread.
        EventBus.getDefault().unregister(thrown);
        assertTrue(thrown.seen.isEmpty());
    }

    @Test
    public void aRecreatedLeftEarPanelShowsTheLeftEar() {
        ActivityController<TabActivity> host = Robolectric.buildActivity(TabActivity.class).setup();
        // Adds a left-ear DeviceDisconnectedFragment under the tag ear to a bare TabActivity, so
        // recreate() must restore it with its side intact.
        host.get().getSupportFragmentManager().beginTransaction().add(DeviceDisconnectedFragment.create(EarSide.Left), "ear").commitNow();
        host.recreate();
        View ear = host.get().getSupportFragmentManager().findFragmentByTag("ear").getView().findViewById(R.id.ivEar);
        int shown = shadowOf(ear.getBackground()).getCreatedFromResId();
        // Torn down by hand before asserting, since Tabs.reset() does not hold this controller and
        // a failing assert would leave it alive.
        host.pause().stop().destroy();
        assertEquals(R.drawable.ic_left_ear_disconnected, shown);
    }
}
