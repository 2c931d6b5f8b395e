/*
 * Drives the customer service screens through the ScreenTest helpers and a local server: the
 * service menu, the two feedback forms and remote fitting. prescribe seeds a prescription on the
 * server, update asks for the fitting through the menu, and writes picks the write frames the
 * simulated aid received. The fitting tests check the toasts and what the aid was sent, including
 * the case where nothing has changed.
 */
package cn.sellavia.hxtws.ui.customer;

import android.os.Looper;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.ui.ScreenTest;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CustomerScreensTest extends ScreenTest {

    @Test
    public void menuDialsTheHotlineAndOpensTheForms() {
        CustomerServiceActivity a = open(CustomerServiceActivity.class, null);
        assertEquals("Hotline: 400-000-0000", text(a, R.id.tvCustomerServicePhone));
        click(a, R.id.tvCustomerServiceContact);
        assertEquals("tel:400-000-0000", shadowOf(a).getNextStartedActivity().getDataString());
        click(a, R.id.tvReportQuestion);
        assertEquals(FeedbackActivity.class.getName(), started(a));
        click(a, R.id.tvHandleQuestionResult);
        // The result entry answers only with this fixed toast text.
        assertEquals("待开发^_^", toast());
    }

    @Test
    public void problemReportAndRatingAreCheckedThenSent() throws Exception {
        String uid = signIn("13800000030").uid;
        FeedbackActivity a = open(FeedbackActivity.class, null);
        // Each submit shows the toast for the first empty field, in order: question type, then
        // content, then contact.
        click(a, R.id.btnSubmit);
        assertToast(R.string.question_type_can_not_null);
        ((RadioGroup) a.findViewById(R.id.rgQuestionType)).check(R.id.rbEffect);
        click(a, R.id.btnSubmit);
        assertToast(R.string.content_can_not_null);
        type(a, R.id.etQuestionContent, "Too loud");
        click(a, R.id.btnSubmit);
        assertToast(R.string.contact_way_can_not_null);
        type(a, R.id.etContactWay, "13800000030");
        click(a, R.id.btnSubmit);
        until(a::isFinishing);
        assertToast(R.string.submit_successful);
        JsonObject sent = server.uploads.get("feedback/issue").get(0);
        // The issue type is sent as the localized label of the checked radio button, not its id,
        // with the status Pending.
        assertEquals(s(R.string.effect_suggestion), sent.get("issueType").getAsString());
        assertEquals("Pending", sent.get("issueStatus").getAsString());

        ExperienceRatingActivity r = open(ExperienceRatingActivity.class, null);
        ((RadioGroup) r.findViewById(R.id.rgEffect)).check(R.id.rbGeneral);
        type(r, R.id.etFeedbackContent, "Fine");
        type(r, R.id.etContactWay, "13800000030");
        click(r, R.id.btnSubmit);
        until(r::isFinishing);
        assertEquals(s(R.string.general), server.uploads.get("feedback/rating").get(0).get("optionContent").getAsString());
    }

    /** Both ears: the volume, and per channel the same low and high gain, the last channel's given. */
    private void prescribe(String uid, String product, int volume, int lastGain) {
        List<Object> gains = new ArrayList<>();
        // Channels 0 to 6 get gains 10 to 16 and channel 7 gets lastGain, so calls with 17 and
        // with 30 differ in channel 7 only.
        for (int ch = 0; ch < 8; ch++) gains.add(map("value", String.valueOf(ch < 7 ? 10 + ch : lastGain)));
        List<Object> ears = new ArrayList<>();
        // Ears "1" and "2" both get the same volume and the same gain list for low and high level.
        for (String ear : new String[]{"1", "2"}) ears.add(map("leftRight", ear, "volume", volume, "lowLevelGain", gains, "highLevelGain", gains));
        // The id depends on lastGain, so each differing prescription is stored as a separate one.
        server.addPrescription(uid, map("id", "p" + lastGain, "productType", product, "prescriptionDetailDTOs", ears));
    }

    /** The write frames the aid received since the first `from`. */
    private static List<byte[]> writes(SimulatedHearingAid aid, int from) {
        List<byte[]> writes = new ArrayList<>();
        // Byte 4 holds the frame type; read and other frames are dropped.
        for (byte[] f : aid.received.subList(from, aid.received.size())) if (f[4] == DeviceCommands.TYPE_WRITE) writes.add(f);
        return writes;
    }

    private static void update(CustomerServiceActivity a) {
        click(a, R.id.tvUpdateFittinParameters);
        // The update asks for confirmation first; without confirm nothing is written.
        confirm();
    }

    @Test
    public void remoteFittingWritesTheLatestPrescription() throws Exception {
        String uid = signIn("13800000031").uid;
        CustomerServiceActivity a = open(CustomerServiceActivity.class, null);
        update(a);
        // Without a connected aid the update stops at this toast.
        assertToast(R.string.device_no_connected);

        SimulatedHearingAid aid = aid(EarSide.Both);
        prescribe(uid, "DionHX", 3, 17);
        update(a);
        until(() -> dialog() instanceof WriteParam2DeviceDialog);
        untilToast(R.string.handle_success);
        assertEquals(3, aid.volume(EarSide.Right));
        // Waiting for the applied report makes the next update compare against this prescription.
        until(() -> server.uploads.containsKey("prescription/applied"));
        int sent = aid.received.size();
        update(a);
        untilToast(R.string.not_need_update_param);
        // An unchanged prescription sends no write frames after the count taken above.
        assertTrue(writes(aid, sent).isEmpty());

        prescribe(uid, "DionHX", 3, 30);
        update(a);
        untilToast(R.string.handle_success);
        List<byte[]> writes = writes(aid, sent);
        // Only channel 7 changed, so one gain write per ear is sent, and byte 5 of each is 7.
        assertEquals(2, writes.size());
        for (byte[] f : writes) {
            assertEquals(DeviceCommands.WDRC_GAIN, (f[2] & 0xFF) << 8 | (f[3] & 0xFF));
            assertEquals(7, f[5]);
        }
    }

    @Test
    public void aWriteCutByALostLinkLeavesNoSideForTheNextUpdate() throws Exception {
        String uid = signIn("13800000032").uid;
        CustomerServiceActivity a = open(CustomerServiceActivity.class, null);
        aid(EarSide.Both);
        prescribe(uid, "DionHX", 3, 17);
        update(a);
        // One task at a time, so the link drops while the first side is being written.
        for (long end = System.currentTimeMillis() + 10000; !(dialog() instanceof WriteParam2DeviceDialog) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The event is posted before the looper runs any further, so it lands while the first side
        // is still being written.
        EventBusPoster.post(new MdlEventBus(229));
        until(() -> !ConnectionState.isBusy());
        update(a);
        // The update that follows the cut write ends with this toast.
        untilToast(R.string.not_need_update_param);
    }
}
