package cn.sellavia.hxtws.ui.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.ScreenTest;
import cn.sellavia.hxtws.ui.UseCourseActivity;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.ProfileEditPresenter;
import cn.sellavia.hxtws.ui.user.mvp.presenter.ProfileInfoPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileEditView;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileInfoView;
import hearing.device.sdk.util.Preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends ScreenTest {

    private static BindingPhoneActivity binder(String uid) {
        return open(BindingPhoneActivity.class, new Intent().putExtra("_ID", uid));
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
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra("_CONTENT");
    }

    @Test
    public void bindPhoneWithCode() throws Exception {
        BindingPhoneActivity a = binder(signIn("ann@example.com").uid);
        type(a, R.id.etPhone, "12345");
        click(a, R.id.tvGetCheckCode);
        assertEquals(s(R.string.illeglity_phone_number), toast());
        String code = requestCode(a, "13800000002");
        assertFalse(a.findViewById(R.id.tvGetCheckCode).isEnabled());

        type(a, R.id.etCheckCode, "000000".equals(code) ? "111111" : "000000");
        click(a, R.id.btnBinding);
        until(() -> a.findViewById(R.id.tvGetCheckCode).isEnabled());
        assertFalse("a wrong code binds nothing", a.isFinishing());
        type(a, R.id.etCheckCode, code);
        click(a, R.id.btnBinding);
        assertEquals("13800000002", bindResult(a).getCellPhoneNo());
    }

    @Test
    public void codeButtonComesBackAfterTheCountdown() throws Exception {
        BindingPhoneActivity a = binder(signIn("cat@example.com").uid);
        requestCode(a, "13800000005");
        idle(30);
        assertFalse(a.findViewById(R.id.tvGetCheckCode).isEnabled());
        idle(31);
        assertTrue(a.findViewById(R.id.tvGetCheckCode).isEnabled());
        assertEquals(s(R.string.get_check_code), text(a, R.id.tvGetCheckCode));
    }

    @Test
    public void phoneOfAnotherAccountIsBoundAfterConfirming() throws Exception {
        signIn("13800000003");
        MdlUserInfo bob = signIn("bob@example.com");
        BindingPhoneActivity a = binder(bob.uid);
        type(a, R.id.etCheckCode, requestCode(a, "13800000003"));
        click(a, R.id.btnBinding);
        until(() -> dialog() instanceof CommonDialog);
        assertEquals(s(R.string.phone_bound_with_other_notice), ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString());
        confirm();
        assertEquals("13800000003", bindResult(a).getCellPhoneNo());
        assertEquals(bob.uid, server.userIdOf("13800000003"));
    }

    private static Dialog pwdDialog(ProfileInfoActivity a) {
        click(a, R.id.tvSetPassword);
        assertTrue(dialog().isShowing());
        return dialog();
    }

    private static void fill(Dialog d, String... pwds) {
        int[] ids = {R.id.etInitPwd, R.id.etSetPwd, R.id.etResetPwd};
        for (int i = 0; i < pwds.length; i++) ((TextView) d.findViewById(ids[i])).setText(pwds[i]);
        click(d, R.id.tvConfirm);
    }

    @Test
    public void passwordIsSetThenChangedAndForgottenOpensHelp() throws Exception {
        signIn("13800000004");
        ProfileInfoActivity a = open(ProfileInfoActivity.class, null);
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
        fill(d, "pw1", "pw2", "pw2");
        until(() -> s(R.string.modi_pwd_succ).equals(toast()));

        ProfileInfoActivity again = open(ProfileInfoActivity.class, null);
        until(() -> s(R.string.modify_pwd).equals(text(again, R.id.tvSetPassword)));
        click(pwdDialog(again), R.id.tvNotice);
        ForgetInitPwdActivity f = open(ForgetInitPwdActivity.class, shadowOf(again).getNextStartedActivity());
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

    private static int answer(RecyclerView rv, int row) {
        return ((RadioGroup) rv.getChildAt(row).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId();
    }

    @Test
    public void medicalHistoryIsAnsweredAndSaved() throws Exception {
        signIn("13800000007");
        ProfileInfoActivity info = open(ProfileInfoActivity.class, null);
        click(info, R.id.tvMedicalHistory);
        MedicalHistoryActivity a = open(MedicalHistoryActivity.class, shadowOf(info).getNextStartedActivity());
        RecyclerView rv = rows(a);
        assertEquals(-1, answer(rv, 0));
        rv.getChildAt(0).findViewById(R.id.rbYes).performClick();
        rv.getChildAt(1).findViewById(R.id.rbNo).performClick();
        click(a, R.id.btnSave);
        until(a::isFinishing);
        assertEquals(s(R.string.submit_successful), toast());

        rv = rows(open(MedicalHistoryActivity.class, null));
        assertEquals(R.id.rbYes, answer(rv, 0));
        assertEquals(R.id.rbNo, answer(rv, 1));
        assertEquals(-1, answer(rv, 2));
    }

    private static ProfileEditActivity editor(String uid) {
        ProfileEditActivity a = open(ProfileEditActivity.class, new Intent().putExtra("_ID", uid));
        until(() -> a.findViewById(R.id.tvAssociatedOrg).hasOnClickListeners());
        return a;
    }

    @Test
    public void profileIsEditedAndSaved() throws Exception {
        MdlUserInfo u = signIn("13800000008");
        ProfileEditActivity a = editor(u.uid);
        assertEquals("Ann", text(a, R.id.tvName));
        assertEquals(R.id.rbWoman, ((RadioGroup) a.findViewById(R.id.rgSex)).getCheckedRadioButtonId());
        click(a, R.id.tvName);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "Beth"));
        click(a, R.id.tvAge);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(1950, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !text(a, R.id.tvAge).isEmpty());
        ((RadioGroup) a.findViewById(R.id.rgSex)).check(R.id.rbMan);
        click(a, R.id.btnSave);

        until(a::isFinishing);
        assertEquals(u.uid, shadowOf(a).getResultIntent().getStringExtra("_ID"));
        MdlUserInfo saved = MyApp.instance.getUserInfo();
        assertEquals("Beth", saved.name);
        assertEquals("M", saved.sex);
        assertEquals(text(a, R.id.tvAge), saved.age);
        assertEquals("a user without an organization keeps the default one", 101, saved.associatedOrgId);
    }

    @Test
    public void saveChecksTheNameThenBindsPhoneAndWeChat() throws Exception {
        MdlUserInfo u = signIn("dan@example.com");
        u.name = null;
        MyApp.instance.setUserInfo(u);
        ProfileEditActivity a = editor(u.uid);
        click(a, R.id.btnSave);
        assertEquals(s(R.string.name_can_not_null), toast());
        type(a, R.id.tvName, "Dan");
        type(a, R.id.tvAge, "40");
        click(a, R.id.btnSave);
        ShadowActivity.IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindingPhoneActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(15, bind.requestCode);
        MdlLoginResponse bound = new MdlLoginResponse();
        bound.setId(u.uid);
        bound.setCellPhoneNo("13800000009");
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", bound));
        assertEquals("13800000009", text(a, R.id.tvCellphone));

        assertEquals(s(R.string.binding), text(a, R.id.tvWechat));
        click(a, R.id.tvWechat);
        until(() -> s(R.string.bonded).equals(text(a, R.id.tvWechat)));
        assertFalse(MyApp.instance.getUserInfo().wx_unionid.isEmpty());
    }

    private static LoginActivity login() {
        Preferences.putBoolean("_CHECK_PRIVACY", true);
        return open(LoginActivity.class, null);
    }

    /** A user with a name and sex (and a password) on the server, signed out here. */
    private void completeUser(String account) throws Exception {
        String uid = signIn(account).uid;
        RecordingView rec = new RecordingView();
        new ProfileEditPresenter(rec.as(ProfileEditView.class)).saveProfile(map("id", uid, "nickname", "Fay", "sex", "F", "wornFlag", false, "associatedOrgId", 101L));
        new ProfileInfoPresenter(rec.as(ProfileInfoView.class)).setPassword(map("id", uid, "password", "pw"));
        rec.await("onSaveSuccess");
        rec.await("onPwdSetResult");
        Preferences.clear();
    }

    private static Intent toCourse(Activity a) {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent course = shadowOf(a).getNextStartedActivity();
        assertEquals(UseCourseActivity.class.getName(), course.getComponent().getClassName());
        assertTrue(course.getBooleanExtra("_FROM_LOGIN", false));
        return course;
    }

    private ShadowActivity.IntentForResult next(Activity a, int request) {
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, next.requestCode);
        return next;
    }

    @Test
    public void privacyDialogStaysUntilAccepted() {
        LoginActivity a = open(LoginActivity.class, null);
        Dialog d = dialog();
        click(d, R.id.tvNot2Use);
        assertEquals(s(R.string.need_agree_privacy), toast());
        TextView t = d.findViewById(R.id.tvPrivacy);
        ((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class)[0].onClick(t);
        assertEquals(s(R.string.server_agreement_url), shadowOf(a).getNextStartedActivity().getDataString());
        click(d, R.id.tvAgree);
        assertFalse(d.isShowing());
        click(a, R.id.btnLogin);
        assertEquals(s(R.string.check_agree_privacy), toast());
    }

    @Test
    public void newUserByCodeCompletesTheProfileThenTakesTheCourse() {
        LoginActivity a = login();
        click(a, R.id.tvGetCheckCode);
        assertEquals(s(R.string.illeglity_phone_number_or_email), toast());
        type(a, R.id.etPhone, "13800000040");
        click(a, R.id.tvGetCheckCode);
        until(() -> server.lastCode("13800000040") != null);
        click(a, R.id.btnLogin);
        assertEquals(s(R.string.check_out_consistent_with_text_message), toast());
        type(a, R.id.etCheckCode, server.lastCode("13800000040"));
        click(a, R.id.btnLogin);
        ShadowActivity.IntentForResult edit = next(a, 3);
        ProfileEditActivity e = editor(edit.intent.getStringExtra("_ID"));
        assertEquals("13800000040", text(e, R.id.tvCellphone));
        type(e, R.id.tvName, "Eve");
        type(e, R.id.tvAge, "30");
        ((RadioGroup) e.findViewById(R.id.rgSex)).check(R.id.rbWoman);
        click(e, R.id.btnSave);
        until(e::isFinishing);
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        toCourse(a);
    }

    @Test
    public void passwordLoginSignsInAndUploadsTheDevice() throws Exception {
        completeUser("13800000041");
        LoginActivity a = login();
        click(a, R.id.tvAccount);
        type(a, R.id.etAccount, "13800000041");
        click(a, R.id.btnLogin);
        assertEquals(s(R.string.password_cannot_be_empty), toast());
        type(a, R.id.etPwd, "pw");
        click(a, R.id.btnLogin);
        toCourse(a);
        assertEquals(s(R.string.login_successful), toast());
        assertEquals("13800000041", Preferences.getString("_ACCOUNT"));
        assertTrue(server.uploads.get("user/device-info").get(0).get("phoneModel").getAsString().startsWith("band:"));
    }

    @Test
    public void userWithoutPhoneBindsOneBeforeTheCourse() throws Exception {
        completeUser("fay@example.com");
        LoginActivity a = login();
        type(a, R.id.etPhone, "fay@example.com");
        click(a, R.id.tvGetCheckCode);
        until(() -> server.lastCode("fay@example.com") != null);
        type(a, R.id.etCheckCode, server.lastCode("fay@example.com"));
        click(a, R.id.btnLogin);
        ShadowActivity.IntentForResult bind = next(a, 15);
        BindingPhoneActivity b = open(BindingPhoneActivity.class, bind.intent);
        type(b, R.id.etCheckCode, requestCode(b, "13800000042"));
        click(b, R.id.btnBinding);
        bindResult(b);
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        toCourse(a);
        assertEquals("the stored user keeps the bound phone", "13800000042", Preferences.getUserInfo().phone);
    }

    @Test
    public void weChatLoginOfANewUserOpensTheProfileEditor() {
        LoginActivity a = login();
        click(a, R.id.tvLoginByWechat);
        ShadowActivity.IntentForResult edit = next(a, 3);
        assertEquals(ProfileEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertFalse(Preferences.getUserInfo().wx_unionid.isEmpty());
    }

    @Test
    public void nonPatientAccountIsRefused() {
        LoginActivity a = login();
        MdlBaseHttpResp<MdlLoginResponse> resp = new MdlBaseHttpResp<>();
        resp.Data = new MdlLoginResponse();
        resp.Data.setAuthority("DOCTOR");
        a.onLoginResult(resp);
        assertEquals(s(R.string.authority_error), ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
        click(dialog(), R.id.btnConfirm);
        assertTrue(a.isFinishing());
    }
}
