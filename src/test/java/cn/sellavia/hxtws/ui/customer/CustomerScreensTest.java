package cn.sellavia.hxtws.ui.customer;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.sandy.guoguo.babylib.dialogs.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.service.BaseBleService;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.Screens;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sim.SimulatedHearingAid;

import static cn.sellavia.hxtws.ui.Screens.click;
import static cn.sellavia.hxtws.ui.Screens.dialog;
import static cn.sellavia.hxtws.ui.Screens.signIn;
import static cn.sellavia.hxtws.ui.Screens.text;
import static cn.sellavia.hxtws.ui.Screens.toast;
import static cn.sellavia.hxtws.ui.Screens.type;
import static cn.sellavia.hxtws.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {
    private BackendServer server;
    private MdlUserInfo user;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        user = signIn(server, "13800000030");
    }

    @After
    public void tearDown() {
        server.stop();
        ProfileManager.getInstance().reset();
        BaseBleService.instance = null;
    }

    private static String s(int res) {
        return MyApp.instance.getString(res);
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuDialsTheHotlineAndOpensTheForms() {
        CustomerServiceActivity a = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        assertEquals("Hotline: 400-000-0000", text(a, R.id.tvCustomerServicePhone));
        for (int id : new int[]{R.id.tvCustomerServicePhone, R.id.tvCustomerServiceContact}) {
            click(a, id);
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:400-000-0000", dial.getDataString());
        }
        click(a, R.id.tvReportQuestion);
        assertEquals(FeedbackActivity.class.getName(), started(a));
        click(a, R.id.tvExperienceMark);
        assertEquals(ExperienceRatingActivity.class.getName(), started(a));
        click(a, R.id.tvHandleQuestionResult);
        assertEquals("待开发^_^", toast());
    }

    @Test
    public void problemReportIsCheckedThenSent() {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(s(R.string.question_type_can_not_null), toast());
        ((RadioGroup) a.findViewById(R.id.rgQuestionType)).check(R.id.rbEffect);
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(s(R.string.content_can_not_null), toast());
        type(a, R.id.etQuestionContent, "Too loud");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(s(R.string.contact_way_can_not_null), toast());
        type(a, R.id.etContactWay, "13800000030");
        a.findViewById(R.id.btnSubmit).performClick();
        until(a::isFinishing);
        assertEquals(s(R.string.submit_successful), toast());
        JsonObject sent = server.uploads.get("feedback/issue").get(0);
        assertEquals(user.uid, sent.get("patientId").getAsString());
        assertEquals(s(R.string.effect_suggestion), sent.get("issueType").getAsString());
        assertEquals("Pending", sent.get("issueStatus").getAsString());
        assertEquals("Too loud", sent.get("issueDetails").getAsString());
    }

    @Test
    public void ratingIsCheckedThenSent() {
        ExperienceRatingActivity a = Robolectric.buildActivity(ExperienceRatingActivity.class).setup().get();
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(s(R.string.effect_type_can_not_null), toast());
        ((RadioGroup) a.findViewById(R.id.rgEffect)).check(R.id.rbGeneral);
        type(a, R.id.etFeedbackContent, "Fine");
        type(a, R.id.etContactWay, "13800000030");
        a.findViewById(R.id.btnSubmit).performClick();
        until(a::isFinishing);
        JsonObject sent = server.uploads.get("feedback/rating").get(0);
        assertEquals(s(R.string.hearing_experience), sent.get("optionType").getAsString());
        assertEquals(s(R.string.general), sent.get("optionContent").getAsString());
    }

    private void prescribe(String product, int volume) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("leftRight", "2");
        detail.put("volume", volume);
        Map<String, Object> p = new HashMap<>();
        p.put("id", "p" + volume);
        p.put("productType", product);
        p.put("prescriptionDetailDTOs", Collections.singletonList(detail));
        server.addPrescription(user.uid, p);
    }

    private static void update(CustomerServiceActivity a) {
        click(a, R.id.tvUpdateFittinParameters);
        assertTrue(dialog() instanceof CommonDialog);
        dialog().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void remoteFittingWritesTheLatestPrescription() {
        CustomerServiceActivity a = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        update(a);
        assertEquals(s(R.string.device_no_connected), toast());

        SimulatedHearingAid aid = SimulatedHearingAid.connect(RuntimeEnvironment.getApplication(), EarSide.Right);
        prescribe("Other", 3);
        update(a);
        until(() -> s(R.string.data_not_match).equals(toast()));

        prescribe("DionHX", 3);
        update(a);
        until(() -> dialog() instanceof WriteParam2DeviceDialog);
        for (int i = 0; i < 30 && !s(R.string.handle_success).equals(toast()); i++) SimulatedHearingAid.settle();
        assertEquals(s(R.string.handle_success), toast());
        assertEquals(3, aid.volume(EarSide.Right));
        until(() -> server.uploads.containsKey("prescription/applied"));

        update(a);
        until(() -> s(R.string.not_need_update_param).equals(toast()));
    }
}
