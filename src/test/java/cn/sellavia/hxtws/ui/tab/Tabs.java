package cn.sellavia.hxtws.ui.tab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.sellavia.hxtws.service.Api18Service;
import cn.sellavia.hxtws.service.BaseBleService;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

/** What the tab tests share: the tabs screen over the simulated aids, clicks, waiting. */
final class Tabs {
    static List<SimulatedHearingAid> aids;
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private Tabs() {
    }

    /** The tabs screen with Bluetooth on, the aids of these sides advertising and the service running. */
    static TabActivity open(Intent intent, EarSide... sides) {
        aids = SimulatedHearingAid.install(RuntimeEnvironment.getApplication(), sides);
        TabActivity tab = start(TabActivity.class, intent);
        Robolectric.buildService(Api18Service.class).create().startCommand(0, 1);
        idle();
        return tab;
    }

    /** Starts a screen; reset() closes it, so no screen of one test hears the next test's events. */
    static <A extends android.app.Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the tabs and connects the first aid found through the home button and the 8 s auto-pick. */
    static TabActivity connected(Intent intent, EarSide side) {
        return connect(open(intent, side));
    }

    static void select(TabActivity tab, int tabId) {
        tab.selectTab(tabId);
        idle();
    }

    static TabActivity connect(TabActivity tab) {
        select(tab, cn.sellavia.diontws.android.R.id.rbHome);
        click(tab.findViewById(cn.sellavia.diontws.android.R.id.btnGo2Connect));
        wait(9);
        SimulatedHearingAid.settle();
        return tab;
    }

    /** The dialog on top now, if it is of that type and showing. */
    static <T extends android.app.Dialog> T dialog(Class<T> type) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return type.isInstance(d) && d.isShowing() ? type.cast(d) : null;
    }

    static void reset() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        screens.clear();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        idle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The first view of a type inside a tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
