/*
 * Launches the app under Robolectric against a local BackendServer and a SimulatedHearingAid on
 * both ears, then follows the chain of screens it starts and prints the last one's visible text
 * and any showing dialog. follow drives the loop: it builds each activity the current one starts,
 * starts requested services, and advances app time in 100 ms steps. It stops once 5 s pass with no
 * new screen or an intent leaves the app. launch stops the server whether or not following fails.
 */
package cn.sellavia.hxtws;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.host.BackendServer;
import hearing.device.sdk.core.EarSide;
import hearing.device.sim.SimulatedHearingAid;

import static org.robolectric.Shadows.shadowOf;

/** The app's launch run under Robolectric, its host (not a test; README.md gives the command). */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    public static void main(String[] args) {
        // The property is set before JUnitCore starts the Robolectric runner, which reads it when
        // preparing the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the port of the app's own server_url, so the app's requests reach
        // it.
        BackendServer server = new BackendServer().start(Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            SimulatedHearingAid.install(app, EarSide.Both);
            Activity screen = follow(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), System.out);
            if (screen != null) print(screen);
        } finally {
            server.stop();
        }
    }

    /** Starts the intent's activity and those it goes on to start; returns the last one (null: none started). */
    public static Activity follow(Application app, Intent intent, PrintStream out) throws Exception {
        Activity current = null;
        for (int quiet = 0; quiet < 50; quiet++) { // until 5 s of app time pass without a new screen
            if (intent != null) {
                Class<?> cls = load(intent, out);
                if (cls == null) break;
                out.println("starts " + cls.getName());
                // setup() takes the activity through create, start and resume. The counter then
                // restarts, so each new screen buys another 5 s.
                current = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
                quiet = 0;
            }
            // A service the app asked to start is created and given one start command with start
            // id 1.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && load(service, out) != null) {
                Robolectric.buildService(load(service, out).asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Thread.sleep(20); // replies of the server and the aid arrive from other threads
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The next activity the current screen started becomes the next intent; null counts as
            // one more quiet round.
            intent = shadowOf(current).getNextStartedActivity();
        }
        return current;
    }

    private static void print(Activity current) {
        // A finishing screen is still printed but marked, since the run may end just as it closes.
        System.out.println("screen: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView());
        // Only the most recent dialog is considered, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** The class an intent starts, or null (printed) when it leaves the app or is not in the build. */
    private static Class<?> load(Intent intent, PrintStream out) {
        // An intent without a component is implicit and is taken to leave the app, which ends the
        // follow loop.
        if (intent.getComponent() == null) {
            out.println("leaves the app: " + intent);
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            out.println(intent.getComponent().getClassName() + " is not in the build");
            return null;
        }
    }

    private static void print(View v) {
        // isShown needs the view and every ancestor to be visible, so text in hidden containers is
        // skipped. The walk is depth-first in child order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
