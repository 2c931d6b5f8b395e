package cn.sellavia.hxtws.ui.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.MyApp;

import static cn.sellavia.hxtws.ui.Screens.click;
import static cn.sellavia.hxtws.ui.Screens.dialog;
import static cn.sellavia.hxtws.ui.Screens.signIn;
import static cn.sellavia.hxtws.ui.Screens.text;
import static cn.sellavia.hxtws.ui.Screens.toast;
import static cn.sellavia.hxtws.ui.Screens.type;
import static cn.sellavia.hxtws.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = cn.sellavia.hxtws.ui.Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String s(int res) {
        return MyApp.instance.getString(res);
    }

    private BindingPhoneActivity binder(String uid) {
        return Robolectric.buildActivity(BindingPhoneActivity.class, new Intent().putExtra("_ID", uid)).setup().get();
    }

    /** Asks for a code on the binding screen; returns the code the server sent. */
    private String requestCode(Activity a, String phone) {
        type(a, R.id.etPhone, phone);
        click(a, R.id.tvGetCheckCode);
        until(() -> server.lastCode(phone) != null && s(R.string.captcha_receive).equals(toast()));
        return server.lastCode(phone);
    }

    private static MdlLoginResponse bindResult(Activity a) {
        until(a::isFinishing);
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        return sa.getResultIntent().getParcelableExtra("_CONTENT");
    }

    @Test
    public void bindPhoneWithCode() throws Exception {
        MdlUserInfo u = signIn(server, "ann@example.com");
        BindingPhoneActivity a = binder(u.uid);
        String code = requestCode(a, "13800000002");
        assertFalse(a.findViewById(R.id.tvGetCheckCode).isEnabled());

        type(a, R.id.etCheckCode, "000000".equals(code) ? "111111" : "000000");
        a.findViewById(R.id.btnBinding).performClick();
        until(() -> a.findViewById(R.id.tvGetCheckCode).isEnabled());
        assertFalse("a wrong code binds nothing", a.isFinishing());

        type(a, R.id.etCheckCode, code);
        a.findViewById(R.id.btnBinding).performClick();
        assertEquals("13800000002", bindResult(a).getCellPhoneNo());
    }

    @Test
    public void codeButtonComesBackAfterTheCountdown() throws Exception {
        BindingPhoneActivity a = binder(signIn(server, "cat@example.com").uid);
        type(a, R.id.etPhone, "12345");
        click(a, R.id.tvGetCheckCode);
        assertEquals(s(R.string.illeglity_phone_number), toast());
        requestCode(a, "13800000005");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertFalse(a.findViewById(R.id.tvGetCheckCode).isEnabled());
        assertTrue(text(a, R.id.tvGetCheckCode).matches("3[01]s"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertTrue(a.findViewById(R.id.tvGetCheckCode).isEnabled());
        assertEquals(s(R.string.get_check_code), text(a, R.id.tvGetCheckCode));
    }

    @Test
    public void phoneOfAnotherAccountIsBoundAfterConfirming() throws Exception {
        signIn(server, "13800000003");
        MdlUserInfo bob = signIn(server, "bob@example.com");
        BindingPhoneActivity a = binder(bob.uid);
        type(a, R.id.etCheckCode, requestCode(a, "13800000003"));
        a.findViewById(R.id.btnBinding).performClick();
        until(() -> dialog() instanceof CommonDialog);
        assertEquals(s(R.string.phone_bound_with_other_notice), ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString());
        dialog().findViewById(R.id.btnConfirm).performClick();
        MdlLoginResponse r = bindResult(a);
        assertEquals(bob.uid, r.getId());
        assertEquals("13800000003", r.getCellPhoneNo());
        assertEquals(bob.uid, server.userIdOf("13800000003"));
    }

    private Dialog pwdDialog(ProfileInfoActivity a) {
        click(a, R.id.tvSetPassword);
        Dialog d = dialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void fill(Dialog d, String... pwds) {
        int[] ids = {R.id.etInitPwd, R.id.etSetPwd, R.id.etResetPwd};
        for (int i = 0; i < pwds.length; i++) ((TextView) d.findViewById(ids[i])).setText(pwds[i]);
        click(d, R.id.tvConfirm);
    }

    @Test
    public void passwordIsSetThenChanged() throws Exception {
        signIn(server, "13800000004");
        ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        Dialog d = pwdDialog(a);
        assertEquals(View.GONE, d.findViewById(R.id.etSetPwd).getVisibility());
        fill(d, "pw1");
        until(() -> s(R.string.modify_pwd).equals(text(a, R.id.tvSetPassword)));

        d = pwdDialog(a);
        assertEquals("a set password is changed next", View.VISIBLE, d.findViewById(R.id.etSetPwd).getVisibility());
        fill(d, "pw1", "pw2", "pw3");
        assertEquals(s(R.string.confirm_password_same), toast());
        fill(d, "pw1", "pw1", "pw1");
        assertEquals(s(R.string.old_new_password_same), toast());
        fill(d, "wrong", "pw2", "pw2");
        assertFalse(d.isShowing());
        fill(pwdDialog(a), "pw1", "pw2", "pw2");
        until(() -> s(R.string.modi_pwd_succ).equals(toast()));

        ProfileInfoActivity again = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        until(() -> s(R.string.modify_pwd).equals(text(again, R.id.tvSetPassword)));
    }

    @Test
    public void forgottenPasswordScreenOpensFromThePasswordDialog() throws Exception {
        signIn(server, "13800000006");
        ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        click(pwdDialog(a), R.id.tvNotice);
        Intent next = shadowOf(a).getNextStartedActivity();
        ForgetInitPwdActivity f = Robolectric.buildActivity(ForgetInitPwdActivity.class, next).setup().get();
        assertEquals(s(R.string.forget_pwd), text(f, R.id.toolbarTitle));
        click(f, R.id.toolbarLeft);
        assertTrue(f.isFinishing());
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rvMedicalHistory);
        until(() -> rv.getAdapter().getItemCount() == 5);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 3000);
        return rv;
    }

    @Test
    public void medicalHistoryIsAnsweredAndSaved() throws Exception {
        signIn(server, "13800000007");
        ProfileInfoActivity info = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        click(info, R.id.tvMedicalHistory);
        Intent next = shadowOf(info).getNextStartedActivity();
        MedicalHistoryActivity a = Robolectric.buildActivity(MedicalHistoryActivity.class, next).setup().get();
        RecyclerView rv = rows(a);
        assertEquals(-1, ((RadioGroup) rv.getChildAt(0).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId());
        rv.getChildAt(0).findViewById(R.id.rbYes).performClick();
        rv.getChildAt(1).findViewById(R.id.rbNo).performClick();
        a.findViewById(R.id.btnSave).performClick();
        until(a::isFinishing);
        assertEquals(s(R.string.submit_successful), toast());

        rv = rows(Robolectric.buildActivity(MedicalHistoryActivity.class).setup().get());
        assertEquals(R.id.rbYes, ((RadioGroup) rv.getChildAt(0).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId());
        assertEquals(R.id.rbNo, ((RadioGroup) rv.getChildAt(1).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId());
        assertEquals(-1, ((RadioGroup) rv.getChildAt(2).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId());
    }

    private ProfileEditActivity editor(String uid) {
        ProfileEditActivity a = Robolectric.buildActivity(ProfileEditActivity.class, new Intent().putExtra("_ID", uid)).setup().get();
        until(() -> a.findViewById(R.id.tvAssociatedOrg).hasOnClickListeners());
        return a;
    }

    @Test
    public void profileIsEditedAndSaved() throws Exception {
        MdlUserInfo u = signIn(server, "13800000008");
        ProfileEditActivity a = editor(u.uid);
        assertEquals("Ann", text(a, R.id.tvName));
        assertEquals(R.id.rbWoman, ((RadioGroup) a.findViewById(R.id.rgSex)).getCheckedRadioButtonId());

        click(a, R.id.tvName);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(s(R.string.name_label), edit.intent.getStringExtra("_TITLE"));
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "Beth"));
        click(a, R.id.tvAge);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(1950, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !text(a, R.id.tvAge).isEmpty());
        ((RadioGroup) a.findViewById(R.id.rgSex)).check(R.id.rbMan);
        a.findViewById(R.id.btnSave).performClick();

        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(u.uid, shadowOf(a).getResultIntent().getStringExtra("_ID"));
        MdlUserInfo saved = MyApp.instance.getUserInfo();
        assertEquals("Beth", saved.name);
        assertEquals("M", saved.sex);
        assertEquals(text(a, R.id.tvAge), saved.age);
        assertEquals("a user without an organization keeps the default one", 101, saved.associatedOrgId);
    }

    @Test
    public void saveChecksNameThenAsksForAPhone() throws Exception {
        MdlUserInfo u = signIn(server, "dan@example.com");
        u.name = null;
        MyApp.instance.setUserInfo(u);
        ProfileEditActivity a = editor(u.uid);
        a.findViewById(R.id.btnSave).performClick();
        assertEquals(s(R.string.name_can_not_null), toast());

        type(a, R.id.tvName, "Dan");
        type(a, R.id.tvAge, "40");
        a.findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindingPhoneActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(15, bind.requestCode);
        MdlLoginResponse bound = new MdlLoginResponse();
        bound.setId(u.uid);
        bound.setCellPhoneNo("13800000009");
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", bound));
        assertEquals("13800000009", text(a, R.id.tvCellphone));
    }

    @Test
    public void weChatIsBoundFromTheEditor() throws Exception {
        MdlUserInfo u = signIn(server, "13800000010");
        ProfileEditActivity a = editor(u.uid);
        assertEquals(s(R.string.binding), text(a, R.id.tvWechat));
        click(a, R.id.tvWechat);
        until(() -> s(R.string.bonded).equals(text(a, R.id.tvWechat)));
        assertFalse(MyApp.instance.getUserInfo().wx_unionid.isEmpty());
    }
}
