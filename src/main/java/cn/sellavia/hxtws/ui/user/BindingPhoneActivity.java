/*
 * Links a phone number to the user whose id arrives in the "_ID" extra and hands the server's
 * login data back to the caller. Asking for a verification code sends the number to the presenter
 * and starts a 60-second countdown, which the presenter reports back through onCountdownTick.
 * Submitting stops that countdown and sends the id, number and code. A success result returns the
 * login data in the "_CONTENT" extra with RESULT_OK. If the number is already bound to another
 * account, a confirm dialog lets the user request a forced bind that carries no code.
 */
package cn.sellavia.hxtws.ui.user;

import hearing.device.sdk.util.DeviceBusyChecker;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.ValidateUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlGetCheckCodeResponse;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.ui.user.mvp.presenter.BindingPhonePresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.BindingPhoneView;
import cn.sellavia.hxtws.widgets.ClearEditText;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机号
 */
public class BindingPhoneActivity extends MVPBaseActivity<BindingPhonePresenter> implements BindingPhoneView {
    private ClearEditText phoneInput;
    private EditText checkCodeInput;
    private TextView getCheckCodeButton;
    /**
     * Holds the "already bound" dialog only while it may be showing; dismissDialog sets it back to
     * null, so the dismiss in onDestroy happens at most once.
     */
    private CommonDialog confirmDialog;
    /**
     * Taken from the "_ID" extra and sent with both the normal and the forced bind request; it is
     * null if the caller put no such extra.
     */
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_binding_phone;
    }

    @Override
    protected int getTitleResId() {
        return R.string.binding_phone;
    }

    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected BindingPhonePresenter createPresenter() {
        return new BindingPhonePresenter(this);
    }

    @Override
    protected void initViews() {
        showBackButton();
        userId = getIntent().getStringExtra("_ID");
        findView(R.id.hLine0).setSelected(true);
        phoneInput = findView(R.id.etPhone);
        getCheckCodeButton = findView(R.id.tvGetCheckCode);
        getCheckCodeButton.setOnClickListener(new GetCheckCodeClickListener());
        checkCodeInput = findView(R.id.etCheckCode);
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    /**
     * Takes a View so it can serve as a click handler. It checks the number first and then for a
     * non-empty code, shows a toast and stops at the first failure.
     */
    public void clickBinding(View v) {
        if (!ValidateUtil.isPhoneNumber(StringUtils.getText(phoneInput))) {
            ToastUtil.show(R.string.illeglity_phone_number);
            return;
        }

        String checkCode = StringUtils.getText(checkCodeInput);
        if (TextUtils.isEmpty(checkCode)) {
            ToastUtil.show(R.string.check_out_consistent_with_text_message);
            return;
        }

        // Stops any running countdown and re-enables the code button before sending, so the user
        // can ask for a new code if this bind fails.
        resetCheckCodeButton();

        Map<String, Object> params = new HashMap<>();
        params.put("id", userId);//用户id
        params.put("cellPhoneNo", StringUtils.getText(phoneInput));
        params.put("verificationCode", checkCode);//手机验证码
        presenter.bindPhone(params);
    }

    @Override
    public void onBindResult(MdlBaseHttpResp<MdlLoginResponse> resp) {
        // Codes 0 and 209 both return the data to the caller and close the screen. 210 asks for
        // confirmation. Any other code is ignored and leaves the screen open.
        switch (resp.Code) {
            case 0://绑定成功
                Intent boundData = new Intent();
                boundData.putExtra("_CONTENT", resp.Data);
                setResult(RESULT_OK, boundData);
                finish();
                break;
            case 209:
                Intent alreadyBoundData = new Intent();
                alreadyBoundData.putExtra("_CONTENT", resp.Data);
                setResult(RESULT_OK, alreadyBoundData);
                finish();
                break;
            case 210://手机号已绑定
                confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.phone_bound_with_other), ResUtil.getString(R.string.phone_bound_with_other_notice), new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onCancel() {
                        dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        dismissDialog();
                        // The dialog is dismissed before the forced request is sent, so no dialog
                        // reference is left behind.
                        requestBindPhone();
                    }
                });

                confirmDialog.show();
                break;
        }
    }

    @Override
    public void onCheckCodeSent(MdlBaseHttpResp<MdlGetCheckCodeResponse> resp) {
        if (resp.Code == 0) {
            ToastUtil.show(R.string.captcha_receive);
        }
    }

    @Override
    public void onPhoneStepDone(MdlBaseHttpResp<String> resp) {
        if (resp.Code == 0) {
            DeviceBusyChecker.check(this);
        }
    }

    /**
     * Re-enables the code button and stops the countdown so that a failed send can be retried.
     */
    @Override
    public void onCheckCodeFailed() {
        resetCheckCodeButton();
    }

    /**
     * The presenter calls this on each countdown step. For example, sec = 42 shows the count_down
     * string formatted with 42.
     */
    @Override
    public void onCountdownTick(int sec) {
        getCheckCodeButton.setText(ResUtil.getFormattedString(R.string.count_down, sec));
    }

    /**
     * Sends only the number. Right after the request goes to the presenter, the button is
     * disabled, focus moves to the code field and a 60-second countdown starts. The button stays
     * disabled until resetCheckCodeButton runs.
     */
    private void requestCheckCode() {
        String phone = StringUtils.getText(phoneInput);
        if (!ValidateUtil.isPhoneNumber(phone)) {
            ToastUtil.show(R.string.illeglity_phone_number);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("cellPhoneNo", StringUtils.getText(phoneInput));
        presenter.getCheckCode(params);

        getCheckCodeButton.setEnabled(false);
        checkCodeInput.requestFocus();

        getCheckCodeButton.setEnabled(false);

        presenter.startCountdown(60);
    }

    /**
     * Checks the view id, so only the code button triggers a request.
     */
    private class GetCheckCodeClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tvGetCheckCode) {
                requestCheckCode();
            }
        }
    }

    private void dismissDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }

            confirmDialog = null;
        }
    }

    /**
     * The forced bind sends the user id and the number but no verification code.
     */
    private void requestBindPhone() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", userId);//用户id
        params.put("cellPhoneNo", StringUtils.getText(phoneInput));
        presenter.forceBindPhone(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still open so it does not outlive the activity.
        dismissDialog();
    }

    /**
     * Stops the presenter's countdown before touching the view. The null check covers calls made
     * before initViews has found the button.
     */
    private void resetCheckCodeButton(){
        presenter.stopCountdown();

        if(getCheckCodeButton == null) {
            return;
        }

        getCheckCodeButton.setText(R.string.get_check_code);
        getCheckCodeButton.setEnabled(true);
    }
}
