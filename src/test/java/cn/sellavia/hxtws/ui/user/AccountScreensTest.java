/*
 * Walks the account screens against the backend from ScreenTest. It covers code, password and
 * WeChat login, the profile editor, phone binding, password setting and medical history. Results
 * between screens are fed by hand from Robolectric's records of started activities. Helpers in the
 * file sign in, wait for codes the server issues and poll for the next screen. completeUser seeds
 * a full account through the presenters, then clears Preferences so the login screen starts signed
 * out.
 */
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

import static cn.sellavia.hxtws.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends ScreenTest {

    /**
     * Asks for a code, waits until the server has issued one and the captcha_receive toast shows,
     * then returns that code.
     */
    private String requestCode(Activity a, String phone) {
        type(a, R.id.etPhone, phone);
        click(a, R.id.tvGetCheckCode);
        until(() -> server.lastCode(phone) != null && s(R.string.captcha_receive).equals(toast()));
        return server.lastCode(phone);
    }

    /**
     * Waits for the screen to finish and returns the login response it left under _CONTENT in a
     * RESULT_OK result.
     */
    private static MdlLoginResponse bindResult(Activity a) {
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra("_CONTENT");
    }

    /** Binds a phone on the binding screen a screen opened, and hands its result back. */
    private void bindPhone(Activity from, ShadowActivity.IntentForResult bind, String phone) throws Exception {
        // Robolectric does not pass results between screens, so binding is opened from the
        // recorded intent and its result is handed back with receiveResult.
        BindingPhoneActivity b = open(BindingPhoneActivity.class, bind.intent);
        type(b, R.id.etCheckCode, requestCode(b, phone));
        click(b, R.id.btnBinding);
        bindResult(b);
        shadowOf(from).receiveResult(bind.intent, Activity.RESULT_OK, shadowOf(b).getResultIntent());
    }
    @Test
    public void phoneOfAnotherAccountIsBoundAfterConfirming() throws Exception {
        // The number signs in first on its own, so it already belongs to another account when bob
        // binds it. A CommonDialog asks, and after confirming the server maps the number to bob's
        // uid.
        signIn("13800000003");
        MdlUserInfo bob = signIn("bob@example.com");
        BindingPhoneActivity a = open(BindingPhoneActivity.class, new Intent().putExtra("_ID", bob.uid));
        type(a, R.id.etCheckCode, requestCode(a, "13800000003"));
        click(a, R.id.btnBinding);
        until(() -> dialog() instanceof CommonDialog);
        confirm();
        assertEquals("13800000003", bindResult(a).getCellPhoneNo());
        assertEquals(bob.uid, server.userIdOf("13800000003"));
    }

    private static Dialog pwdDialog(ProfileInfoActivity a) {
        click(a, R.id.tvSetPassword);
        return dialog();
    }

    private static void fill(Dialog d, String... pwds) {
        int[] ids = {R.id.etInitPwd, R.id.etSetPwd, R.id.etResetPwd};
        // Fills as many fields as values are given, in the order initial, new, repeat; a single
        // value is the first-time form.
        for (int i = 0; i < pwds.length; i++) ((TextView) d.findViewById(ids[i])).setText(pwds[i]);
        click(d, R.id.tvConfirm);
    }

    @Test
    public void passwordIsSetThenChangedAndForgottenOpensHelp() throws Exception {
        signIn("13800000004");
        ProfileInfoActivity a = open(ProfileInfoActivity.class, null);
        Dialog d = pwdDialog(a);
        fill(d, "pw1");
        // After the first password the label becomes modify_pwd, and the next dialog shows all
        // three fields.
        until(() -> s(R.string.modify_pwd).equals(text(a, R.id.tvSetPassword)));

        d = pwdDialog(a);
        assertEquals(View.VISIBLE, d.findViewById(R.id.etSetPwd).getVisibility());
        fill(d, "pw1", "pw2", "pw3");
        assertToast(R.string.confirm_password_same);
        fill(d, "pw1", "pw2", "pw2");
        untilToast(R.string.modi_pwd_succ);

        // A new screen reads the password state again, and its dialog's notice opens
        // ForgetInitPwdActivity.
        ProfileInfoActivity again = open(ProfileInfoActivity.class, null);
        until(() -> s(R.string.modify_pwd).equals(text(again, R.id.tvSetPassword)));
        click(pwdDialog(again), R.id.tvNotice);
        ForgetInitPwdActivity f = open(ForgetInitPwdActivity.class, shadowOf(again).getNextStartedActivity());
        assertNotNull(f);
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rvMedicalHistory);
        // Waits for all five rows, then lays the list out at exactly 1080 by 3000, since a
        // RecyclerView only creates row views during layout. EXACTLY holds only mode bits, so
        // OR-ing it with a size builds the spec.
        until(() -> rv.getAdapter().getItemCount() == 5);
        rv.measure(1080 | View.MeasureSpec.EXACTLY, 3000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1080, 3000);
        return rv;
    }

    private static int answer(RecyclerView rv, int row) {
        // Returns -1 when no answer is checked.
        return ((RadioGroup) rv.getChildAt(row).findViewById(R.id.rgSuffered)).getCheckedRadioButtonId();
    }

    @Test
    public void medicalHistoryIsAnsweredAndSaved() throws Exception {
        signIn("13800000007");
        ProfileInfoActivity info = open(ProfileInfoActivity.class, null);
        click(info, R.id.tvMedicalHistory);
        MedicalHistoryActivity a = open(MedicalHistoryActivity.class, shadowOf(info).getNextStartedActivity());
        RecyclerView rv = rows(a);
        // Row 0 is answered yes and row 1 no; after saving and reopening, row 0 is still yes and
        // the untouched row 2 gives -1.
        rv.getChildAt(0).findViewById(R.id.rbYes).performClick();
        rv.getChildAt(1).findViewById(R.id.rbNo).performClick();
        click(a, R.id.btnSave);
        until(a::isFinishing);
        assertToast(R.string.submit_successful);

        rv = rows(open(MedicalHistoryActivity.class, null));
        assertEquals(R.id.rbYes, answer(rv, 0));
        assertEquals(-1, answer(rv, 2));
    }

    private static ProfileEditActivity editor(String uid) {
        ProfileEditActivity a = open(ProfileEditActivity.class, new Intent().putExtra("_ID", uid));
        // A click listener on the organization row marks the editor as loaded.
        until(() -> a.findViewById(R.id.tvAssociatedOrg).hasOnClickListeners());
        return a;
    }

    private static LoginActivity login() {
        // Sets _CHECK_PRIVACY before opening; privacyDialogStaysUntilAccepted, which skips this,
        // meets the privacy dialog instead.
        Preferences.putBoolean("_CHECK_PRIVACY", true);
        return open(LoginActivity.class, null);
    }

    private void codeLogin(LoginActivity a, String account) {
        type(a, R.id.etPhone, account);
        click(a, R.id.tvGetCheckCode);
        until(() -> server.lastCode(account) != null);
        type(a, R.id.etCheckCode, server.lastCode(account));
        click(a, R.id.btnLogin);
    }

    private void completeUser(String account) throws Exception {
        // Saves a complete profile and a password through the presenters and waits for both
        // callbacks before clearing Preferences.
        String uid = signIn(account).uid;
        RecordingView rec = new RecordingView();
        new ProfileEditPresenter(rec.as(ProfileEditView.class)).saveProfile(map("id", uid, "nickname", "Fay", "sex", "F", "wornFlag", false, "associatedOrgId", 101L));
        new ProfileInfoPresenter(rec.as(ProfileInfoView.class)).setPassword(map("id", uid, "password", "pw"));
        rec.await("onSaveSuccess");
        rec.await("onPwdSetResult");
        Preferences.clear();
    }

    private static void toCourse(Activity a) {
        until(() -> {
            // Each getNextStartedActivity call consumes one record, so screens started before the
            // course are skipped while polling.
            Intent i = shadowOf(a).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(UseCourseActivity.class.getName()) && i.getBooleanExtra("_FROM_LOGIN", false);
        });
    }

    private ShadowActivity.IntentForResult next(Activity a, int request) {
        // Waits for a start-for-result and checks its request code; these tests see 3 for the
        // profile editor and 15 for phone binding.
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
        // Refusing shows need_agree_privacy and leaves the dialog up; only agreeing closes it.
        assertToast(R.string.need_agree_privacy);
        click(d, R.id.tvAgree);
        assertFalse(d.isShowing());
    }

    @Test
    public void newUserByCodeEditsTheProfileThenTakesTheCourse() {
        LoginActivity a = login();
        click(a, R.id.btnLogin);
        assertToast(R.string.illeglity_phone_number_or_email);
        codeLogin(a, "13800000040");
        // An empty account is refused first; a code login of an unknown number then opens the
        // editor for result.
        ShadowActivity.IntentForResult edit = next(a, 3);
        ProfileEditActivity e = editor(edit.intent.getStringExtra("_ID"));
        click(e, R.id.btnSave);
        assertToast(R.string.name_can_not_null);
        click(e, R.id.tvName);
        // The name arrives as the result under _CONTENT of the screen tvName opens, after saving
        // with no name was refused.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("_CONTENT", "Eve"));
        click(e, R.id.tvAge);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month 0 is January, so this picks the first of January 1950.
        picker.updateDate(1950, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((RadioGroup) e.findViewById(R.id.rgSex)).check(R.id.rbWoman);
        click(e, R.id.tvWechat);
        until(() -> s(R.string.bonded).equals(text(e, R.id.tvWechat)));
        click(e, R.id.btnSave);
        until(e::isFinishing);
        // The stored user must carry the name, the age text shown, organization 101 and a WeChat
        // union id. The editor's result then sends login on to the course.
        MdlUserInfo saved = MyApp.instance.getUserInfo();
        assertEquals("Eve", saved.name);
        assertEquals(text(e, R.id.tvAge), saved.age);
        assertEquals(101, saved.associatedOrgId);
        assertFalse(saved.wx_unionid.isEmpty());
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        toCourse(a);
    }

    @Test
    public void passwordLoginSignsInAndUploadsTheDevice() throws Exception {
        completeUser("13800000041");
        LoginActivity a = login();
        // Switches to account and password. An empty password is refused and a wrong one shows the
        // server's message; the right one reaches the course, stores the account and uploads
        // device info.
        click(a, R.id.tvAccount);
        type(a, R.id.etAccount, "13800000041");
        click(a, R.id.btnLogin);
        assertToast(R.string.password_cannot_be_empty);
        type(a, R.id.etPwd, "wrong");
        click(a, R.id.btnLogin);
        until(() -> "wrong account or password".equals(toast()));
        type(a, R.id.etPwd, "pw");
        click(a, R.id.btnLogin);
        toCourse(a);
        assertToast(R.string.login_successful);
        assertEquals("13800000041", Preferences.getString("_ACCOUNT"));
        assertNotNull(server.uploads.get("user/device-info"));
    }

    @Test
    public void userWithoutPhoneBindsOneBeforeTheCourse() throws Exception {
        completeUser("fay@example.com");
        LoginActivity a = login();
        codeLogin(a, "fay@example.com");
        // An email account without a phone is sent to binding, request 15, before the course; the
        // bound number is then stored with the user.
        ShadowActivity.IntentForResult bind = next(a, 15);
        bindPhone(a, bind, "13800000042");
        toCourse(a);
        assertEquals("13800000042", Preferences.getUserInfo().phone);
    }

    @Test
    public void weChatLoginOfANewUserOpensTheEditorAndANonPatientIsRefused() {
        LoginActivity a = login();
        click(a, R.id.tvLoginByWechat);
        // A new WeChat user gets a stored union id and the editor.
        ShadowActivity.IntentForResult edit = next(a, 3);
        assertFalse(Preferences.getUserInfo().wx_unionid.isEmpty());

        MdlBaseHttpResp<MdlLoginResponse> resp = new MdlBaseHttpResp<>();
        resp.Data = new MdlLoginResponse();
        resp.Data.setAuthority("DOCTOR");
        // Handed straight to the screen: a DOCTOR authority brings a dialog whose confirm finishes
        // login.
        a.onLoginResult(resp);
        click(dialog(), R.id.btnConfirm);
        assertTrue(a.isFinishing());
    }

    /** With no stored user, the editor keeps what it binds: WeChat, then (a new editor) a phone. */
    @Test
    public void editorWithoutAStoredUserKeepsWhatItBinds() throws Exception {
        String uid = signIn("bea@example.com").uid;
        // Each editor opens with no stored user, so it must keep what it binds itself.
        Preferences.saveUserInfo(null);
        ProfileEditActivity e = editor(uid);
        click(e, R.id.tvWechat);
        until(() -> s(R.string.bonded).equals(text(e, R.id.tvWechat)));

        Preferences.saveUserInfo(null);
        ProfileEditActivity p = editor(uid);
        type(p, R.id.tvName, "Bea");
        type(p, R.id.tvAge, "70");
        ((RadioGroup) p.findViewById(R.id.rgSex)).check(R.id.rbWoman);
        click(p, R.id.btnSave);
        // Saving without a phone opens binding, request 15. Once the result is back, a second save
        // finishes, and the app's user holds the phone.
        ShadowActivity.IntentForResult bind = next(p, 15);
        bindPhone(p, bind, "13800000043");
        click(p, R.id.btnSave);
        until(p::isFinishing);
        assertEquals("13800000043", MyApp.instance.getUserInfo().phone);
    }
}
