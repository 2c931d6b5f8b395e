package cn.sellavia.hxtws.ui.customer;

import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Collections;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.ui.ScreenTest;
import hearing.device.sdk.core.EarSide;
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
        assertEquals("待开发^_^", toast());
    }

    @Test
    public void problemReportAndRatingAreCheckedThenSent() throws Exception {
        String uid = signIn("13800000030").uid;
        FeedbackActivity a = open(FeedbackActivity.class, null);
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

    private void prescribe(String uid, String product, int volume) {
        server.addPrescription(uid, map("id", "p" + volume, "productType", product,
                "prescriptionDetailDTOs", Collections.singletonList(map("leftRight", "2", "volume", volume))));
    }

    private static void update(CustomerServiceActivity a) {
        click(a, R.id.tvUpdateFittinParameters);
        confirm();
    }

    @Test
    public void remoteFittingWritesTheLatestPrescription() throws Exception {
        String uid = signIn("13800000031").uid;
        CustomerServiceActivity a = open(CustomerServiceActivity.class, null);
        update(a);
        assertToast(R.string.device_no_connected);

        SimulatedHearingAid aid = aid(EarSide.Right);
        prescribe(uid, "DionHX", 3);
        update(a);
        until(() -> dialog() instanceof WriteParam2DeviceDialog);
        untilToast(R.string.handle_success);
        assertEquals(3, aid.volume(EarSide.Right));
        until(() -> server.uploads.containsKey("prescription/applied"));
        update(a);
        untilToast(R.string.not_need_update_param);
    }
}
