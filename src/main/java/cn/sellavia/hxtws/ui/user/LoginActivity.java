/*
 * Login screen offering code login by phone or email, password login and WeChat login, each
 * allowed only after the privacy box is ticked. Each path passes its parameters to the presenter,
 * and the results come back through the LoginView callbacks. A login response must carry the
 * PATIENT authority. It then either opens ProfileEditActivity or BindingPhoneActivity to fill in
 * missing data, or fetches the user info or the account state. Those screens report back through
 * onActivityResult with request codes 3, 4 and 15 to continue the same chain. gotoMain opens
 * UseCourseActivity and finishes this screen.
 */
package cn.sellavia.hxtws.ui.user;

import hearing.device.sdk.util.Preferences;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.ValidateUtil;
import lib.wechat.open.sdk.auth.WeChatAuthRequest;

import cn.sellavia.diontws.android.R;
import cn.sellavia.diontws.android.wxapi.entity.VOWeChatUserInfoBean;
import cn.sellavia.hxtws.dialog.PrivacyDialog;
import cn.sellavia.hxtws.entity.MdlGetCheckCodeResponse;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.UseCourseActivity;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;
import cn.sellavia.hxtws.widgets.ClearEditText;
import cn.sellavia.hxtws.widgets.UrlLinkSpan;

import com.sandy.guoguo.babylib.dialogs.CommonTipDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页
 */
public class LoginActivity extends MVPBaseActivity<LoginPresenter> implements LoginView {
    /**
     * Static reference to the current login screen: assigned in onCreate before super.onCreate
     * runs and reset to null in onDestroy, so it is null whenever no login screen exists.
     */
    public static LoginActivity instance;

    private TextView getCheckCodeButton;
    private EditText checkCodeInput;
    private EditText passwordInput;
    private ClearEditText phoneInput;
    private ClearEditText accountInput;//用户名(手机号或邮箱)

    /**
     * The selected state of phoneTab is what submitLogin and saveAccountAndGoMain read to tell
     * code login from password login.
     */
    private TextView phoneTab;
    private TextView accountTab;
    private LinearLayout phoneLoginLayout;
    private LinearLayout accountLoginLayout;

    /**
     * 隐私协议与同意服务协议
     */
    private CheckBox privacyCheckBox;

    /**
     * 手机登录的分隔符
     */
    private ImageView phoneTabIndicator;

    /**
     * 账号登录的分隔线
     */
    private ImageView accountTabIndicator;

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    @Override
    protected LoginPresenter createPresenter() {
        return new LoginPresenter(this);
    }

    /**
     * 提交微信用户信息
     *
     * @param uInfo 微信登录信息
     */
    public void submitWechatUserInfo(VOWeChatUserInfoBean uInfo) {
        // Channel 2 is sent for WeChat logins; submitLogin sends 1 for code login and 4 for
        // password login.
        Map<String, Object> params = new HashMap<>();
        params.put("channel", 2);
        params.put("openid", uInfo.getOpenid());
        params.put("unionid", uInfo.getUnionid());
        params.put("nickname", uInfo.getNickname());
        params.put("country", uInfo.getCountry());
        params.put("province", uInfo.getProvince());
        params.put("city", uInfo.getCity());
        params.put("sex", uInfo.getSex());
        params.put("headimgurl", uInfo.getHeadimgurl());
        params.put("registerChannel", "Example App");

        ToastUtil.log("微信登录--");
        presenter.loginByWeChat(params);
    }

    @Override
    public void onCheckCodeFailed() {
        resetCheckCodeButton();
    }

    @Override
    public void onUserInfoResult(MdlBaseHttpResp<MdlUserInfo> resp) {
        if (resp.Code == 0) {
            Preferences.saveUserInfo(resp.Data);
            if(TextUtils.isEmpty(resp.Data.phone)) {
                Intent intent = new Intent(this, BindingPhoneActivity.class);
                intent.putExtra("_ID", resp.Data.uid);

                startActivityForResult(intent, 15);
            } else {
                gotoMain();
            }
        }
    }

    @Override
    public void onPhoneLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp) {
        if (resp.Code == 0) {
            handleWechatLoginResponse(resp.Data);
        }
    }

    @Override
    public void onLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp) {
        if (resp.Code == 0) {
            handleLoginResponse(resp.Data);
        }
    }

    @Override
    public void onUserInfoFetched(MdlBaseHttpResp<MdlUserInfo> resp) {
        if (resp.Code == 0) {
            Preferences.saveUserInfo(resp.Data);

            //上傳信息
            uploadDeviceInfo();
        }
    }

    @Override
    public void onLoginSuccess(MdlBaseHttpResp resp) {
        if (resp.Code == 0) {
            ToastUtil.show(R.string.login_successful);
            saveAccountAndGoMain();
        }
    }

    @Override
    public void onWechatLoginResult(MdlBaseHttpResp<MdlLoginResponse> resp) {
        if(resp.Code == 0) {
            handleWechatLoginResponse(resp.Data);
        }
    }

    @Override
    public void onCheckCodeSent(MdlBaseHttpResp<MdlGetCheckCodeResponse> resp) {
        if (resp.Code == 0) {
            ToastUtil.show(R.string.captcha_receive);
        }
    }

    @Override
    public void onCountdownTick(int sec) {
        getCheckCodeButton.setText(ResUtil.getFormattedString(R.string.count_down, sec));
    }

    /**
     * Email is tested before phone, so input that passes both validators gets a mail code. For
     * example, a valid address is sent under "mail" to getMailCheckCode, and a valid number under
     * "cellPhoneNo" to getPhoneCheckCode. The button is disabled and a 60-second countdown starts
     * right after the request; onCheckCodeFailed undoes this.
     */
    private void requestLoginCheckCode() {
        String phoneNumOrEmail = StringUtils.getText(phoneInput);
        if(TextUtils.isEmpty(phoneNumOrEmail)
                || (!ValidateUtil.isPhoneNumber(phoneNumOrEmail) && !ValidateUtil.isEmail(phoneNumOrEmail))) {
            ToastUtil.show(R.string.illeglity_phone_number_or_email);
            return;
        }

        ToastUtil.log("获取验证码->phoneNumOrEmail:%s len:%d 电话:%s 邮箱:%s"
                , phoneNumOrEmail, phoneNumOrEmail.length(), ValidateUtil.isPhoneNumber(phoneNumOrEmail), ValidateUtil.isEmail(phoneNumOrEmail));
        Map<String, Object> params = new HashMap<>();
        if(ValidateUtil.isEmail(phoneNumOrEmail)) {//邮箱登录
            params.put("mail",phoneNumOrEmail);
            presenter.getMailCheckCode(params);
        } else if(ValidateUtil.isPhoneNumber(phoneNumOrEmail)) {//手机号码登录
            params.put("cellPhoneNo",phoneNumOrEmail);
            presenter.getPhoneCheckCode(params);
        }

        checkCodeInput.requestFocus();

        getCheckCodeButton.setEnabled(false);

        presenter.startCountdown(60);
    }

    /**
     * 提交登录事件
     */
    private void submitLogin() {
        // Consent is checked before any input validation, and nothing is sent without it.
        if (!privacyCheckBox.isChecked()) {
            ToastUtil.show(R.string.check_agree_privacy);
            return;
        }

        //隐藏键盘
        StringUtils.hideKeyboard(this);

        Map<String, Object> params = new HashMap<>();
        // Account saved by the last successful login; it is compared below with what was typed in.
        String cellPhoneNoPre = Preferences.getString("_ACCOUNT");
        // The selected tab decides the mode: code login sends channel 1 with the code, and
        // password login sends channel 4 with the password.
        if(phoneTab.isSelected()) {
            String phoneNumOrEmail = StringUtils.getText(phoneInput);
            String checkCode = StringUtils.getText(checkCodeInput);
            if(TextUtils.isEmpty(phoneNumOrEmail)
                    || (!ValidateUtil.isPhoneNumber(phoneNumOrEmail) && !ValidateUtil.isEmail(phoneNumOrEmail))) {
                ToastUtil.show(R.string.illeglity_phone_number_or_email);
                return;
            }

            ToastUtil.log("验证码登录->phoneNumOrEmail:%s len:%d 电话:%s 邮箱:%s", phoneNumOrEmail, phoneNumOrEmail.length()
                    , ValidateUtil.isPhoneNumber(phoneNumOrEmail), ValidateUtil.isEmail(phoneNumOrEmail));
            if (TextUtils.isEmpty(checkCode)) {
                ToastUtil.show(R.string.check_out_consistent_with_text_message);
                return;
            }

            // The countdown is stopped before sending, so a failed login leaves the code button
            // usable.
            resetCheckCodeButton();

            // Logging in as a different account first empties the HTTP token and clears
            // Preferences. When no account was saved, as on a first login, this step is skipped.
            if(!TextUtils.isEmpty(cellPhoneNoPre) && !TextUtils.equals(cellPhoneNoPre, phoneNumOrEmail)) {
                HttpManager.getInstance().setToken("");
                Preferences.clear();//清除缓存
            }

            params.put("channel", 1);
            params.put("cellPhoneNo",phoneNumOrEmail);
            params.put("verificationCode", checkCode);//手机验证码
            params.put("registerChannel", "Example App");//注册渠道
            presenter.loginByCheckCode(params);
        } else {
            String account = StringUtils.getText(accountInput);
            if(TextUtils.isEmpty(account)
                    || (!ValidateUtil.isPhoneNumber(account) && !ValidateUtil.isEmail(account))) {
                ToastUtil.show(R.string.illeglity_phone_number_or_email);
                return;
            }


            ToastUtil.log("密码登录->account:%s len:%d 电话:%s 邮箱:%s", account, account.length()
                    , ValidateUtil.isPhoneNumber(account), ValidateUtil.isEmail(account));
            String password = StringUtils.getText(passwordInput);
            if (TextUtils.isEmpty(password)) {
                ToastUtil.show(R.string.password_cannot_be_empty);
                return;
            }

            // Same account-switch reset as in code login, done here before the countdown is
            // stopped.
            if(!TextUtils.isEmpty(cellPhoneNoPre) && !TextUtils.equals(cellPhoneNoPre, account)) {
                HttpManager.getInstance().setToken("");
                Preferences.clear();//清除缓存
            }

            resetCheckCodeButton();

            params.put("channel", 4);
            params.put("cellphoneNo",account);
            params.put("password",password);
            params.put("registerChannel", "Example App");//注册渠道
            presenter.loginByPassword(params);
        }
    }

    /**
     * 微信登录
     */
    private void loginWithWechat() {
        // Needs consent and an installed WeChat app. It only sends an authorization request with
        // the snsapi_userinfo scope; nothing in this method waits for the reply.
        if (!privacyCheckBox.isChecked()) {
            ToastUtil.show(R.string.check_agree_privacy);
            return;
        }

        if (!MyApp.instance.weChatApi.isWeChatInstalled()) {
            ToastUtil.show(R.string.wechat_app_not_installed);
            return;
        }

        WeChatAuthRequest req = new WeChatAuthRequest();
        req.scope = "snsapi_userinfo";
        req.state = "ha_wx_login";
        MyApp.instance.weChatApi.sendRequest(req);
    }

    private void fetchUserInfo(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);//用户id
        presenter.getUserInfo(params);
    }

    private void fetchAccountState(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);//用户id
        presenter.getAccountState(params);
    }

    /**
     * 处理登录结果
     *
     * @param resp 登录接口返回
     */
    private void handleLoginResponse(MdlLoginResponse resp) {
        // A null response only writes a log line. Any authority other than PATIENT shows a dialog
        // whose confirm button finishes the login screen.
        if (resp == null) {
            ToastUtil.log("登录好像没有成功");
            return;
        } else if (!TextUtils.equals(resp.getAuthority(), "PATIENT")) {// 患者：PATIENT
            showAuthorityError();
            return;
        }

        //userState = 0 时需完善个人信息
        if (resp.getUserState() == 0) {
            // Stores a partial profile with just the uid and WeChat union id before opening the
            // editor. Its OK result under request 4 then fetches the full user info.
            MdlUserInfo userInfoOfPhone = new MdlUserInfo();
            userInfoOfPhone.wx_unionid = resp.getUnionId();
            userInfoOfPhone.uid = resp.getId();
            Preferences.saveUserInfo(userInfoOfPhone);

            Intent intent = new Intent(this, ProfileEditActivity.class);
            intent.putExtra("_ID", resp.getId());

            startActivityForResult(intent, 4);
        } else {
            fetchUserInfo(resp.getId());
        }
    }

    /**
     * 处理登录结果
     *
     * @param resp 登录接口返回
     */
    private void handleWechatLoginResponse(MdlLoginResponse resp) {
        if (resp == null) {
            ToastUtil.log("登录好像没有成功");
            return;
        } else if (!TextUtils.equals(resp.getAuthority(), "PATIENT")) {// 患者：PATIENT
            showAuthorityError();
            return;
        }

        // 新用户或昵称为空时需完善个人信息
        if (resp.getUserState() == 0 || TextUtils.isEmpty(resp.getNickname())) {
            // Stores the uid, phone and union id. When the editor returns OK under request 3, the
            // account state is fetched.
            MdlUserInfo mdlUserInfo = new MdlUserInfo();
            mdlUserInfo.uid = resp.getId();
            mdlUserInfo.phone = resp.getCellPhoneNo();
            mdlUserInfo.wx_unionid = resp.getUnionId();
            Preferences.saveUserInfo(mdlUserInfo);

            Intent intent = new Intent(this, ProfileEditActivity.class);
            intent.putExtra("_ID", resp.getId());
            startActivityForResult(intent, 3);
        } else {
            fetchAccountState(resp.getId());
        }
    }

    /**
     * 显示账号身份错误
     */
    private void showAuthorityError() {
        // Confirming this dialog closes the login screen; the title and content are set after
        // show() is called.
        CommonTipDialog dialog = new CommonTipDialog(this, new CommonTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });

        dialog.show();
        dialog.setTipTitle(ResUtil.getString(R.string.authority_error));
        dialog.setTipContent(ResUtil.getString(R.string.phone_num_has_been_registered));
    }

    /**
     * 进入主页
     */
    private void gotoMain() {
        // Finishing after the start means Back from the main screen does not return to login.
        Intent intent = new Intent(LoginActivity.this, UseCourseActivity.class);
        intent.putExtra("_FROM_LOGIN", true);
        startActivity(intent);

        finish();
    }

    /**
     * 上传手机信息
     */
    private void uploadDeviceInfo() {
        // Depends on a saved user info. Example: Android 13, app 1.2.0 and firmware string F give
        // systemVersion "android:13_app:1.2.0_firmware:F", and phoneModel reads
        // "band:<brand>_model:<model>". The firmware part is whatever is stored under
        // "_FIRMWARE_VERSION".
        Map<String, Object> params = new HashMap<>();
        params.put("id", Preferences.getUserInfo().uid);
        params.put("phoneModel", StringUtils.format("band:%s_model:%s"
                , Build.BRAND, Build.MODEL));

        String firmwareVersion = Preferences.getString("_FIRMWARE_VERSION");
        params.put("systemVersion", StringUtils.format("android:%s_app:%s_firmware:%s"
                , Build.VERSION.RELEASE, StringUtils.getVersionName(), firmwareVersion));

        presenter.uploadDeviceInfo(params);
    }

    /**
     * 设置 服务协议和隐私政策 文字
     */
    private void setupAgreementText() {
        // Finds both agreement titles inside the checkbox's own text and gives each a link span
        // and a color. For example, in "Agree to Service Agreement and Privacy Policy" the first
        // title starts at index 9 and has 17 characters, so its span covers 9 to 26. The text must
        // contain both titles, because indexOf returns -1 for a missing one and setSpan rejects
        // negative positions.
        String source = StringUtils.getText(privacyCheckBox);
        ForegroundColorSpan agreementColor = new ForegroundColorSpan(Color.RED);
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(Color.BLUE);
        SpannableStringBuilder ssb = new SpannableStringBuilder(source);
        String agreement = ResUtil.getString(R.string.service_agreement);
        String privacy = ResUtil.getString(R.string.privacy_agreement);
        int agreementStart = source.indexOf(agreement);
        int agreementEnd = agreementStart + agreement.length();
        int privacyStart = source.indexOf(privacy);
        int privacyEnd = privacyStart + privacy.length();
        UrlLinkSpan agreementLink = new UrlLinkSpan(ResUtil.getString(R.string.server_agreement_url));
        UrlLinkSpan privacyLink = new UrlLinkSpan(ResUtil.getString(R.string.privacy_agreement_url));
        ssb.setSpan(agreementLink, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyLink, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(agreementColor, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色为红色
        ssb.setSpan(privacyColor, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色为蓝色

        // Without LinkMovementMethod the link spans would not receive clicks.
        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        privacyCheckBox.setText(ssb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sub-screen changes nothing, and the user stays on the login screen.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Back from BindingPhoneActivity: userState 0 in its "_CONTENT" response leads to
            // profile editing under request 3; anything else fetches the account state. A missing
            // response shows a binding-failed toast.
            case 15:
                MdlLoginResponse resp = data == null ? null : data.getParcelableExtra("_CONTENT");
                if(resp == null) {
                    ToastUtil.show(R.string.binding_failed);
                    return;
                }

                if (resp.getUserState() == 0) {
                    Intent intent = new Intent(this, ProfileEditActivity.class);
                    intent.putExtra("_ID", resp.getId());
                    startActivityForResult(intent, 3);
                } else {
                    fetchAccountState(resp.getId());
                }
                break;
            // From the editor that handleLoginResponse opened: user info is fetched with the "_ID"
            // it returns.
            case 4:
                fetchUserInfo(data.getStringExtra("_ID"));
                break;
            // From the editor opened by the WeChat path or after binding: the account state is
            // fetched.
            case 3:
                fetchAccountState(data.getStringExtra("_ID"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    @Override
    protected void initViews() {
        // Hook for subclasses that runs before any view is looked up.
        onPreInit();

        //读取上次登录手机号码or邮箱(username)
        String cellPhoneNoPre = Preferences.getString("_ACCOUNT");

        TextView tvPhoneLabel = findView(R.id.tvPhoneNumLabel);
        phoneInput = findView(R.id.etPhone);
        // With a saved account, both inputs are filled in and the cursor goes to the end. Without
        // one, the hint and label follow the language string: "cn" asks for a phone number and any
        // other value asks for an email.
        if(!TextUtils.isEmpty(cellPhoneNoPre)) {
            phoneInput.setText(cellPhoneNoPre);
            phoneInput.setSelection(cellPhoneNoPre.length());
        } else {
            if (TextUtils.equals(ResUtil.getString(R.string.language), "cn")) {
                phoneInput.setHint(R.string.input_mobile_num_hint);
                tvPhoneLabel.setText(R.string.phone_num);
            } else {
                phoneInput.setHint(R.string.input_email_hint);
                tvPhoneLabel.setText(R.string.email);
            }
        }
        checkCodeInput = findView(R.id.etCheckCode);
        accountInput = findView(R.id.etAccount);
        if(!TextUtils.isEmpty(cellPhoneNoPre)) {
            accountInput.setText(cellPhoneNoPre);
            accountInput.setSelection(cellPhoneNoPre.length());
        }
        passwordInput = findView(R.id.etPwd);

        getCheckCodeButton = findView(R.id.tvGetCheckCode);
        getCheckCodeButton.setOnClickListener(new LoginClickListener());

        // Each view gets its own listener instance, and each instance dispatches on the view id.
        findView(R.id.btnLogin).setOnClickListener(new LoginClickListener());
        findView(R.id.tvLoginByWechat).setOnClickListener(new LoginClickListener());

        phoneLoginLayout = findView(R.id.llLoginByCheckCode);
        accountLoginLayout = findView(R.id.clLoginByPwd);

        phoneTabIndicator = findView(R.id.hLineCheckCode);
        accountTabIndicator = findView(R.id.hLinePwd);
        // Phone code login is the starting mode, so its tab and indicator start selected.
        phoneTabIndicator.setSelected(true);

        phoneTab = findView(R.id.tvPhone);
        accountTab = findView(R.id.tvAccount);
        phoneTab.setSelected(true);
        phoneTab.setOnClickListener(new TabSwitchClickListener());
        accountTab.setOnClickListener(new TabSwitchClickListener());

        privacyCheckBox = findView(R.id.cbPrivacy);
        // Consent is saved across launches, and the dialog below opens on each setup while it is
        // unchecked.
        boolean privacyChecked = Preferences.getBoolean("_CHECK_PRIVACY");
        privacyCheckBox.setChecked(privacyChecked);
        ToastUtil.log("===============cb:%s", privacyCheckBox.isChecked());
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("_CHECK_PRIVACY", isChecked);
            }
        });

        if(!privacyChecked) {
            showPrivacyDialog();
        }

        setupAgreementText();

        Preferences.putBoolean("_CONNECTED_AUTO_GO_2_AUDIOMETRY", false);
        Preferences.putBoolean("_SHOW_POWER_OFF_STEPS", false);
    }

    private void showPrivacyDialog() {
        // Neither choice changes the checkbox or the saved consent; declining only shows a toast,
        // so the user still has to tick the box.
        PrivacyDialog privacyDialog = new PrivacyDialog(this, new PrivacyDialog.AgreementListener() {

            @Override
            public void onDecline() {
                ToastUtil.show(R.string.need_agree_privacy);
            }

            @Override
            public void onAccept() {

            }
        });

        privacyDialog.show();
    }

    /**
     * Saves the text of the input for the active tab. submitLogin later compares against it to
     * detect an account switch, and initViews uses it to fill in the inputs.
     */
    private void saveAccountAndGoMain() {
        Preferences.putString("_ACCOUNT",
                StringUtils.getText(phoneTab.isSelected()? phoneInput : accountInput));

        gotoMain();
    }

    /**
     * 在initViews开始时调用
     */
    protected void onPreInit() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getTitleResId() {
        return R.string.login;
    }

    @Override
    public void onEventBusMessage(MdlEventBus message) {
    }

    /**
     * Shared handler for the code button, the login button and the WeChat entry.
     */
    private class LoginClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tvGetCheckCode) {
                requestLoginCheckCode();
            } else if (id == R.id.tvLoginByWechat) {
                loginWithWechat();
            } else if (id == R.id.btnLogin) {
                submitLogin();
            }
        }
    }

    /**
     * Same reset as on the binding screen: the countdown is stopped first, and the null check
     * covers calls made before initViews.
     */
    private void resetCheckCodeButton(){
        presenter.stopCountdown();

        if(getCheckCodeButton == null) {
            return;
        }

        getCheckCodeButton.setText(R.string.get_check_code);
        getCheckCodeButton.setEnabled(true);
    }

    private class TabSwitchClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.tvAccount:
                    accountTab.setSelected(true);
                    phoneTab.setSelected(false);
                    phoneLoginLayout.setVisibility(View.GONE);
                    accountLoginLayout.setVisibility(View.VISIBLE);

                    accountTabIndicator.setSelected(true);
                    phoneTabIndicator.setSelected(false);
                    break;
                case R.id.tvPhone:
                    phoneTab.setSelected(true);
                    accountTab.setSelected(false);
                    phoneLoginLayout.setVisibility(View.VISIBLE);
                    accountLoginLayout.setVisibility(View.GONE);

                    phoneTabIndicator.setSelected(true);
                    accountTabIndicator.setSelected(false);
                    break;
            }
        }
    }
}
