/*
 * Robolectric tests of the audiometry flow: choosing an ear tip, the threshold and uncomfortable
 * tests, their result screens, and a fitting done from a stored record. Time runs on two clocks.
 * RxJava computation work, such as countdowns, moves only when the TestScheduler is advanced; io
 * and main-thread Rx work runs at once on the calling thread, while run() steps the main looper. A
 * simulated right-ear aid answers the device traffic, and the tests that upload start a local
 * server and sign in first. AtTheWriteEnd hooks the event bus so a test can act at the moment the
 * write to the aid ends.
 */
package cn.sellavia.hxtws.ui.audiometry;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.AudiometryResultDialog;
import cn.sellavia.hxtws.dialog.CongratulationDialog;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.entity.MdlTestRecordItem;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.Screens;
import cn.sellavia.hxtws.ui.tab.TabActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.util.Preferences;
import hearing.device.sim.SimulatedHearingAid;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudiometryScreensTest {
    /**
     * Replaces the computation scheduler, so countdown steps happen only on triggerActions or
     * advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    private SimulatedHearingAid aid;
    private BackendServer server;
    private AtTheWriteEnd atTheWriteEnd;

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Trampoline runs io and main-thread Rx work synchronously where it is scheduled, which
        // keeps the results in step with the looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
    }

    @After
    public void tearDown() {
        // The scheduler hooks are global, so they are reset before the next test.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
        // Once it fires, the subscriber removes itself; this line handles the case where event 247
        // never came.
        if (atTheWriteEnd != null) EventBusPoster.unregister(atTheWriteEnd);
        if (server != null) server.stop();
    }

    /** Runs the main clock (and the aid's replies) until the condition holds. */
    public static void run(BooleanSupplier done) {
        // Runs at most 20000 steps of 100 ms, about 2000 s of main-looper time. The last toast
        // goes into the failure message to show where the flow stopped.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out, last toast " + Screens.toast(), done.getAsBoolean());
    }

    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Some screens start the next one for a result, so that queue is read when the plain one
        // is empty.
        return i == null ? shadowOf(a).getNextStartedActivityForResult().intent : i;
    }

    private SelectRubberStopperActivity tipScreen(boolean uncomfortable) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectRubberStopperActivity.class);
        Preferences.saveUserInfo(new MdlUserInfo());
        return Robolectric.buildActivity(SelectRubberStopperActivity.class, i.putExtra("EXTRA_WANT_GO_2_UNCOMFORTABLE", uncomfortable)).setup().get();
    }

    @Test
    public void tipCountdownOpensTheNoticeWhichStoresTheTipAndOpensTheTest() {
        SelectRubberStopperActivity a = tipScreen(false);
        // Runs what is due at time zero, so the button shows the first count of 5.
        clock.triggerActions();
        assertEquals(a.getString(R.string.confirm_temp, 5), Screens.text(a, R.id.btnGo2Audiometry));
        // The count drops by one each second: after 4 s the label shows 1, and at 5 s it shows the
        // plain confirm and the notice opens without a tap.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.confirm_temp, 1), Screens.text(a, R.id.btnGo2Audiometry));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.confirm), Screens.text(a, R.id.btnGo2Audiometry));
        CommonDialog notice = (CommonDialog) Screens.dialog();
        assertTrue(notice.isShowing());
        a.<android.widget.RadioButton>findViewById(R.id.rbNormal).setChecked(true);
        // Presetting true shows that confirming with the normal tip stores false.
        Preferences.putBoolean("_RUBBER_STOPPER_TULIPS", true);
        notice.rightButton.performClick();
        assertFalse(Preferences.getBoolean("_RUBBER_STOPPER_TULIPS"));
        assertEquals(ProfessionalAudiometryActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapStopsTheCountdownAndTheNoticeRefusesWithoutALink() {
        SelectRubberStopperActivity a = tipScreen(true);
        clock.triggerActions();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        // A tap at 2 s stops the count, and ten more seconds leave the label at 3.
        Screens.click(a, R.id.btnGo2Audiometry);
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.confirm_temp, 3), Screens.text(a, R.id.btnGo2Audiometry));
        CommonDialog notice = (CommonDialog) Screens.dialog();
        // With the aid off, the notice's confirm only shows a toast and the notice stays open.
        // After the same address reconnects, confirm proceeds; since this screen was built for the
        // uncomfortable test, it opens that test and stores true.
        aid.powerOff();
        SimulatedHearingAid.settle();
        notice.rightButton.performClick();
        assertEquals(a.getString(R.string.device_no_connected), Screens.toast());
        assertTrue(notice.isShowing() && !a.isFinishing());
        BaseBleService.instance.connect(aid.address);
        SimulatedHearingAid.settle();
        notice.rightButton.performClick();
        assertTrue(Preferences.getBoolean("_RUBBER_STOPPER_TULIPS"));
        assertEquals(UncomfortableThresholdActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void thresholdTestRefusesFastTapsShowsEachStageAndOpensTheResult() {
        ProfessionalAudiometryActivity a = Robolectric.buildActivity(ProfessionalAudiometryActivity.class).setup().get();
        Button heard = a.findViewById(R.id.btnIHeard);
        // The button starts disabled and is enabled only after the looper has run.
        assertFalse(heard.isEnabled());
        run(heard::isEnabled);
        Screens.click(a, R.id.btnIHeard);
        // The two taps come with no time between them, so the second is refused with a toast.
        Screens.click(a, R.id.btnIHeard);
        assertEquals(a.getString(R.string.click_too_fast), Screens.toast());
        run(() -> Screens.dialog() instanceof AudiometryResultDialog && Screens.dialog().isShowing());
        assertTrue(Screens.text(a, R.id.tvProgress).endsWith("%"));
        // The result dialog waits on the Rx clock; 4 s later the screen finishes and opens the
        // result screen.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        run(a::isFinishing);
        Intent result = next(a);
        assertEquals(ProfessionalAudiometryResultActivity.class.getName(), result.getComponent().getClassName());
        ArrayList<MdlAudiometryItem> items = result.getParcelableArrayListExtra("_CONTENT");
        // There is one item per tested frequency, six in all, and the first has mode 11.
        assertEquals(6, items.size());
        assertEquals(11, items.get(0).mode);
    }

    @Test
    public void leavingRunsTheCalibratorFirstAndLostLinkOrBusyAidEndsTheTest() {
        ProfessionalAudiometryActivity a = Robolectric.buildActivity(ProfessionalAudiometryActivity.class).setup().get();
        run(() -> a.findViewById(R.id.btnIHeard).isEnabled());
        // Back does not close the screen at once; it closes only after more main-looper time.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        run(a::isFinishing);

        ProfessionalAudiometryActivity b = Robolectric.buildActivity(ProfessionalAudiometryActivity.class).setup().get();
        run(() -> b.findViewById(R.id.btnIHeard).isEnabled());
        // Posting event 249 with value 2 makes the screen show the busy toast and then close.
        EventBusPoster.post(new MdlEventBus(249, 2));
        assertEquals(b.getString(R.string.device_busy_can_not_audiometry), Screens.toast());
        run(b::isFinishing);

        UncomfortableThresholdActivity c = Robolectric.buildActivity(UncomfortableThresholdActivity.class).setup().get();
        run(() -> c.findViewById(R.id.btnIHeard).isEnabled());
        // Losing the aid partway through also closes the uncomfortable test.
        aid.powerOff();
        run(c::isFinishing);
    }

    /** Runs an action once, as the write to the aid ends (247), while the result screen's chain still runs. */
    public static class AtTheWriteEnd {
        private final Runnable action;

        AtTheWriteEnd(Runnable action) {
            this.action = action;
        }

        @Subscribe
        public void onEvent(MdlEventBus e) {
            if (e.eventType != 247) return;
            // Unregistering before the action keeps it to a single run, even if the action leads
            // to another 247 event.
            EventBusPoster.unregister(this);
            action.run();
        }
    }

    @Test
    public void resultIsUploadedWrittenPrescribedCongratulatedThenCountsIntoCalibration() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13900000002");
        ArrayList<MdlAudiometryItem> items = new ArrayList<>();
        int[] f = {250, 500, 1000, 2000, 4000, 6000};
        // 250 and 500 Hz get 70 and 60; the other four frequencies get 40 and 40.
        for (int i = 0; i < f.length; i++) items.add(new MdlAudiometryItem(11, f[i], i < 2 ? 70 : 40, i < 2 ? 60 : 40));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfessionalAudiometryResultActivity.class);
        ActivityController<ProfessionalAudiometryResultActivity> screen = Robolectric.buildActivity(ProfessionalAudiometryResultActivity.class,
                i.putParcelableArrayListExtra("_CONTENT", items));
        // A one-slot array lets the lambda record its outcome. Null would mean the hook never ran,
        // so asserting FALSE shows the hook ran and that back did not close the screen at that
        // moment.
        Boolean[] leftAtTheWriteEnd = {null};
        atTheWriteEnd = new AtTheWriteEnd(() -> {
            // screen.get() is read inside the lambda because the activity exists only after
            // setup() below.
            screen.get().onBackPressed();
            leftAtTheWriteEnd[0] = screen.get().isFinishing();
        });
        EventBusPoster.register(atTheWriteEnd);
        ProfessionalAudiometryResultActivity a = screen.setup().get();
        assertEquals(a.getString(R.string.re_audiometry_notice, 2), Screens.text(a, R.id.tvReAudiometryNotice));
        assertEquals(a.getString(R.string.right_audiometry_result), Screens.text(a, R.id.tvAudiometryKind));
        // Waits until the result screen's chain reaches the congratulation dialog.
        Screens.until(() -> Screens.dialog() instanceof CongratulationDialog);
        assertEquals(Boolean.FALSE, leftAtTheWriteEnd[0]);
        assertEquals(1, server.uploads.get("prescription/upload").size());
        // Before Next, the button reads as plain calibration. Next starts a countdown from 5,
        // after which the screen closes and opens the tabs with the calibration tab's id as
        // _CONTENT.
        assertEquals(a.getString(R.string.tab_item_calibration), Screens.text(a, R.id.btnGo2Calibration));
        Screens.click(Screens.dialog(), R.id.tvNext);
        assertEquals(a.getString(R.string.auto_go_2_calibration, 5), Screens.text(a, R.id.btnGo2Calibration));
        run(a::isFinishing);
        Intent tab = next(a);
        assertEquals(TabActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(R.id.rbCalibration, tab.getIntExtra("_CONTENT", 0));
    }

    private static ProfessionalAudiometryResultActivity rightEarResult() {
        ArrayList<MdlAudiometryItem> items = new ArrayList<>();
        // Six frequencies, each at 40 and 40.
        for (int f : new int[]{250, 500, 1000, 2000, 4000, 6000}) items.add(new MdlAudiometryItem(11, f, 40, 40));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfessionalAudiometryResultActivity.class);
        return Robolectric.buildActivity(ProfessionalAudiometryResultActivity.class, i.putParcelableArrayListExtra("_CONTENT", items)).setup().get();
    }

    @Test
    public void resultWithNoAidToWriteToLetsTheUserOnToCalibration() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13900000005");
        // With the aid off before the screen opens, the calibration button still appears and back
        // leads to the tabs.
        aid.powerOff();
        SimulatedHearingAid.settle();
        ProfessionalAudiometryResultActivity a = rightEarResult();
        Screens.until(() -> a.findViewById(R.id.btnGo2Calibration).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.tab_item_calibration), Screens.text(a, R.id.btnGo2Calibration));
        a.onBackPressed();
        assertEquals(TabActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void linkLostAfterTheWriteStillSendsThePrescriptionAndCongratulates() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13900000006");
        // The link drops as the write ends, before the Calibrator after it confirms.
        atTheWriteEnd = new AtTheWriteEnd(aid::powerOff);
        EventBusPoster.register(atTheWriteEnd);
        rightEarResult();
        Screens.until(() -> Screens.dialog() instanceof CongratulationDialog);
        assertEquals(1, server.uploads.get("prescription/upload").size());
    }

    @Test
    public void uncomfortableResultThatFailsToLoadLetsBackLeave() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UncomfortableThresholdResultActivity.class);
        // An empty list gives the screen nothing to load, and back must still close it.
        UncomfortableThresholdResultActivity r = Robolectric.buildActivity(UncomfortableThresholdResultActivity.class,
                i.putParcelableArrayListExtra("_CONTENT", new ArrayList<MdlAudiometryItem>())).setup().get();
        r.onBackPressed();
        assertTrue(r.isFinishing());
    }

    @Test
    public void fittingFromARecordDerives250HzAnd6kHzWritesAndReports() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13900000003");
        MdlTestRecord r = new MdlTestRecord();
        r.details = new ArrayList<>();
        // Only 500 to 4000 Hz are given, under leftRight "2", which the test reads back as the
        // right ear. The screen fills in 250 Hz and 6 kHz, expected as 45 and 66 dB.
        int[] f = {500, 1000, 2000, 4000}, db = {40, 60, 50, 70};
        for (int i = 0; i < f.length; i++) {
            MdlTestRecordItem item = new MdlTestRecordItem();
            item.leftRight = "2";
            item.frequency = f[i];
            item.auditoryThreshold = db[i];
            r.details.add(item);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TestRecordDetailActivity.class).putExtra("_CONTENT", r);
        TestRecordDetailActivity a = Robolectric.buildActivity(TestRecordDetailActivity.class, i).setup().get();
        Screens.click(a, R.id.toolbarRight);
        Screens.until(() -> a.getString(R.string.handle_success).equals(Screens.toast()));
        // finalResult is private, so it is read by reflection once the success toast has shown.
        Field result = TestRecordDetailActivity.class.getDeclaredField("finalResult");
        result.setAccessible(true);
        SparseIntArray right = ((VOAudiometryFinalResult) result.get(a)).rightHearingDB;
        assertEquals(45, right.get(250));
        assertEquals(66, right.get(6000));
        assertEquals(1, server.uploads.get("record/fitting").size());
    }

    @Test
    public void uncomfortableTestOpensItsResultWhichSavesWritesPrescribesAndCongratulates() throws Exception {
        server = Screens.startServer();
        Screens.signIn(server, "13900000004");
        UncomfortableThresholdActivity a = Robolectric.buildActivity(UncomfortableThresholdActivity.class).setup().get();
        // In the uncomfortable test, the button is labelled as too noisy.
        assertEquals(a.getString(R.string.too_noisy), Screens.text(a, R.id.btnIHeard));
        run(() -> Screens.dialog() instanceof AudiometryResultDialog && Screens.dialog().isShowing());
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        run(a::isFinishing);
        // The result screen is built from the intent the test screen started, which carries its
        // items.
        UncomfortableThresholdResultActivity r = Robolectric.buildActivity(UncomfortableThresholdResultActivity.class, next(a)).setup().get();
        Screens.until(() -> Screens.dialog() instanceof CongratulationDialog);
        assertEquals(1, server.uploads.get("prescription/upload").size());
        // The dialog's message is the right-ear uncomfortable tip, and tapping Next from it closes
        // the screen and leads to the tabs.
        assertEquals(a.getString(R.string.congratulation_tip_right_uncomfortable), ((TextView) Screens.dialog().findViewById(R.id.tvMsg)).getText().toString());
        Screens.click(Screens.dialog(), R.id.tvNext);
        run(r::isFinishing);
        assertEquals(TabActivity.class.getName(), next(r).getComponent().getClassName());
    }
}
