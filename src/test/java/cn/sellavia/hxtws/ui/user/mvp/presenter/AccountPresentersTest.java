/*
 * Runs the account presenters against a local BackendServer over HTTP, with HttpManager pointed at
 * the server before each test. LoginPresenter, ProfileInfoPresenter, BindingPhonePresenter and
 * ProfileEditPresenter all report to views made by one RecordingView, whose await returns the
 * response passed to the named view callback. Most tests begin with codeLogin, which requests a
 * check code and logs in with the code the server last issued, leaving a token in TokenStore that
 * later user calls depend on. Tests also read server state directly, through lastCode and
 * userIdOf, to confirm what a presenter changed.
 */
package cn.sellavia.hxtws.ui.user.mvp.presenter;

import android.os.Looper;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import base.android.app.common.utils.TokenStore;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.view.BindingPhoneView;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileEditView;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileInfoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPresentersTest {
    private BackendServer server;
    private final RecordingView rec = new RecordingView();
    private LoginPresenter login;

    @Before
    public void setUp() throws Exception {
        // The base URL is built from server.port(), so requests go to whatever port start(0) left
        // the server on, and each test gets a fresh server that tearDown stops.
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        // The login presenter and every presenter made later share rec, so await sees callbacks
        // from any of them.
        login = new LoginPresenter(rec.as(LoginView.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a request map from alternating keys and values, so map("id", 5, "nickname", "x")
     * gives {id=5, nickname=x}. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException when kv[i + 1] is read for the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Code request and code login; returns the login reply. */
    private MdlLoginResponse codeLogin(String account) throws Exception {
        // An account with an @ goes down the mail code path and any other account down the phone
        // path. The login below sends either kind under cellPhoneNo with channel 1.
        if (account.contains("@")) {
            login.getMailCheckCode(map("mail", account));
        } else {
            login.getPhoneCheckCode(map("cellPhoneNo", account));
        }
        assertEquals(0, rec.await("onCheckCodeSent").Code);
        // The code is read back from the server, so this login only succeeds if the code request
        // above reached it.
        login.loginByCheckCode(map("channel", 1, "cellPhoneNo", account, "verificationCode", server.lastCode(account), "registerChannel", "Example App"));
        MdlBaseHttpResp<MdlLoginResponse> resp = rec.await("onPhoneLoginResult");
        assertEquals(0, resp.Code);
        return resp.Data;
    }

    @Test
    public void codeLoginKeepsTheTokenAndFetchesTheUser() throws Exception {
        // A code that was never issued must be refused before the real code login runs.
        login.loginByCheckCode(map("channel", 1, "cellPhoneNo", "13800000001", "verificationCode", "000000"));
        assertNotEquals(0, rec.await("onPhoneLoginResult").Code);

        MdlLoginResponse user = codeLogin("13800000001");
        assertEquals("PATIENT", user.getAuthority());
        assertEquals(0, user.getUserState());
        assertFalse(TokenStore.getToken().isEmpty());

        login.getUserInfo(map("id", user.getId()));
        MdlBaseHttpResp<MdlUserInfo> info = rec.await("onUserInfoFetched");
        assertEquals(0, info.Code);
        assertEquals("13800000001", info.Data.phone);

        // With the token cleared, the account-state call must fail, which shows the earlier calls
        // succeeded because of the stored token.
        HttpManager.getInstance().setToken("");
        login.getAccountState(map("id", user.getId()));
        assertNotEquals(0, rec.await("onUserInfoResult").Code);
    }

    @Test
    public void passwordLoginNeedsTheRightPassword() throws Exception {
        MdlLoginResponse user = codeLogin("ann@example.com");
        ProfileInfoPresenter info = new ProfileInfoPresenter(rec.as(ProfileInfoView.class));
        // The account made by code login gets a password here. The password logins below use
        // channel 4 and send the mail address under the key cellphoneNo.
        info.setPassword(map("id", user.getId(), "password", "secret1"));
        assertEquals(0, rec.await("onPwdSetResult").Code);

        login.loginByPassword(map("channel", 4, "cellphoneNo", "ann@example.com", "password", "wrong"));
        assertNotEquals(0, rec.await("onLoginResult").Code);
        login.loginByPassword(map("channel", 4, "cellphoneNo", "ann@example.com", "password", "secret1"));
        assertEquals(user.getId(), rec.<MdlLoginResponse>await("onLoginResult").Data.getId());
    }

    @Test
    public void phoneOfAnotherAccountIsBoundAfterConfirming() throws Exception {
        // The phone number first gets its own account, so binding it to the mail account is
        // answered with code 210. forceBindPhone then moves the number without a new code, and the
        // server maps it to the mail user's id.
        codeLogin("13800000002");
        MdlLoginResponse mailUser = codeLogin("bob@example.com");
        BindingPhonePresenter binding = new BindingPhonePresenter(rec.as(BindingPhoneView.class));

        binding.getCheckCode(map("cellPhoneNo", "13800000002"));
        rec.await("onCheckCodeSent");
        binding.bindPhone(map("id", mailUser.getId(), "cellPhoneNo", "13800000002", "verificationCode", server.lastCode("13800000002")));
        assertEquals(210, rec.await("onBindResult").Code);

        binding.forceBindPhone(map("id", mailUser.getId(), "cellPhoneNo", "13800000002"));
        MdlBaseHttpResp<MdlLoginResponse> bound = rec.await("onBindResult");
        assertEquals(0, bound.Code);
        assertEquals("13800000002", bound.Data.getCellPhoneNo());
        assertEquals(mailUser.getId(), server.userIdOf("13800000002"));
    }

    @Test
    public void savedProfileShowsInUserInfo() throws Exception {
        MdlLoginResponse user = codeLogin("13800000003");
        ProfileEditPresenter edit = new ProfileEditPresenter(rec.as(ProfileEditView.class));
        // The birth date is today minus 70 years, so the age that comes back is "70" on any day
        // the test runs. wornFlag true shows up in user info as haseWearingHAExperience.
        edit.saveProfile(map("id", user.getId(), "nickname", "Ann", "sex", "female", "wornFlag", true,
                "associatedOrgId", 102L, "birthDate", LocalDate.now().minusYears(70).toString(), "city", "Hangzhou"));
        assertEquals(0, rec.await("onSaveSuccess").Code);

        login.getUserInfo(map("id", user.getId()));
        MdlUserInfo info = rec.<MdlUserInfo>await("onUserInfoFetched").Data;
        assertEquals("Ann", info.name);
        assertEquals("70", info.age);
        assertEquals("Hangzhou", info.city);
        assertTrue(info.haseWearingHAExperience);
        assertEquals(102L, info.associatedOrgId);
    }

    @Test
    public void countdownTicksThenFreesTheCodeButton() {
        // Idling the main looper for 3 seconds lets a 2-second countdown run out. The view gets
        // ticks with 2 and then 1, then onCheckCodeFailed. rec.calls holds each callback's
        // arguments in order, so element 0 of the first two is the seconds left.
        login.startCountdown(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("onCountdownTick", "onCountdownTick", "onCheckCodeFailed"), rec.names);
        assertEquals(Arrays.asList(2, 1), Arrays.asList(rec.calls.get(0)[0], rec.calls.get(1)[0]));
    }
}
