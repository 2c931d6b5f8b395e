/*
 * Shows the stored user's profile as read-only text and offers editing, medical history, and
 * setting or changing the password. initView fills the labels from the user in MyApp and then
 * works out the password state, first from a cached preference and otherwise through the
 * presenter. Editing opens ProfileEditActivity with request code 3; a RESULT_OK reply refreshes
 * the labels and marks the screen changed, so exitActivity reports RESULT_OK. The dialog's confirm
 * callback uses hasPassword to choose between setting a first password and changing one, and the
 * presenter's results update the label.
 */
package cn.sellavia.hxtws.ui.user;

import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.ResUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.ModifyPwdDialog;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.user.mvp.presenter.ProfileInfoPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileInfoView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:个人资料界面
 * <p>
 */
public class ProfileInfoActivity extends MVPBaseActivity<ProfileInfoPresenter> implements ProfileInfoView {
    private TextView nameView;
    private TextView genderView;
    private TextView ageView;
    private TextView phoneView;
    private TextView wechatView;
    private TextView wearingHaView;
    private TextView passwordView;
    /**
     * Starts as false. It decides both the dialog's mode and which request the confirm callback
     * sends.
     */
    private boolean hasPassword;
    private ModifyPwdDialog pwdDialog;
    /**
     * Set once the editor returns RESULT_OK; exitActivity then reports RESULT_OK to the
     * caller.
     */
    private boolean changed = false;

    @Override
    protected ProfileInfoPresenter createPresenter() {
        return new ProfileInfoPresenter(this);
    }

    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    private void dismissPwdDialog() {
        if (pwdDialog != null) {
            if (pwdDialog.isShowing()) {
                pwdDialog.dismiss();
            }
            pwdDialog = null;
        }
    }

    /**
     * Passes the stored uid as _ID, which the editor uses as the id in its requests. The reply is
     * handled under request code 3.
     */
    private void openProfileEditor() {
        Intent intent = new Intent(ProfileInfoActivity.this, ProfileEditActivity.class);
        intent.putExtra("_ID", MyApp.instance.getUserInfo().uid);
        startActivityForResult(intent, 3);
    }

    private void openMedicalHistory() {
        startActivity(new Intent(this, MedicalHistoryActivity.class));
    }

    /**
     * Replaces any earlier dialog with a new one, so the dialog's mode follows the current
     * hasPassword.
     */
    private void showPwdDialog() {
        dismissPwdDialog();
        pwdDialog = new ModifyPwdDialog(this, hasPassword, pwdListener);
        pwdDialog.show();
    }

    @Override
    public void onPwdStateResult(MdlBaseHttpResp<Boolean> resp) {
        // Only code 0 updates the state. The cached preference holds the result, but checkPwdState
        // skips the server only when it is true, so a false result is asked for again next time.
        if (resp.Code == 0) {
            hasPassword = resp.Data.booleanValue();
            if (hasPassword) {
                passwordView.setText(R.string.modify_pwd);
            } else {
                passwordView.setText(R.string.set_init_pwd);
            }
            Preferences.putBoolean("_PWD_HAS_BEEN_SET", hasPassword);
        }
    }

    @Override
    public void onPwdChangeResult(MdlBaseHttpResp resp) {
        if (resp.Code == 0) {
            ToastUtil.show(R.string.modi_pwd_succ);
        }
    }

    @Override
    public void onPwdSetResult(MdlBaseHttpResp resp) {
        if (resp.Code == 0) {
            hasPassword = true;
            passwordView.setText(R.string.modify_pwd);
        }
    }

    private ModifyPwdDialog.PwdChangeListener pwdListener = new ModifyPwdDialog.PwdChangeListener() {
        @Override
        public void onConfirm(String oldPassword, String newPassword) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", MyApp.instance.getUserInfo().uid);
            // With no password yet, the dialog's first field is sent as the new password and
            // newPassword is not used; otherwise both are sent for a change.
            if (!hasPassword) {
                params.put("password", oldPassword);
                presenter.setPassword(params);
            } else {
                params.put("oldPassword", oldPassword);
                params.put("newPassword", newPassword);
                presenter.modifyPassword(params);
            }
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * A cached true sets the state right away. Otherwise the presenter asks the server, and the
     * answer comes back through onPwdStateResult.
     */
    private void checkPwdState() {
        if (Preferences.getBoolean("_PWD_HAS_BEEN_SET")) {
            hasPassword = true;
            passwordView.setText(R.string.modify_pwd);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        presenter.checkPasswordState(params);
    }

    /**
     * Does nothing when there is no stored user. The WeChat row changes both its text and its
     * colour depending on whether a union id exists.
     */
    private void showProfile() {
        MdlUserInfo info = MyApp.instance.getUserInfo();
        if (info != null) {
            nameView.setText(info.name);
            ageView.setText(info.age);
            genderView.setText(DeviceBusyChecker.getSexLabel(info.sex));
            phoneView.setText(info.phone);
            if (TextUtils.isEmpty(info.wx_unionid)) {
                wechatView.setTextColor(ResUtil.getColor(R.color.color_2a));
                wechatView.setText(R.string.not_set);
            } else {
                wechatView.setTextColor(ResUtil.getColor(R.color.link_color));
                wechatView.setText(R.string.bonded);
            }
            wearingHaView.setText(info.haseWearingHAExperience ? R.string.wearing_ha_experience_yes : R.string.wearing_ha_experience_no);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile_detail;
    }

    @Override
    protected int getTitleResId() {
        return R.string.profile_info;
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
     * setResult has to come before super.exitActivity so the caller gets RESULT_OK once an edit
     * has been saved.
     */
    @Override
    protected void exitActivity() {
        if (changed) {
            setResult(Activity.RESULT_OK);
        }
        super.exitActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor stores the user before returning RESULT_OK, so showProfile reads the updated
        // values back from MyApp.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            changed = true;
            showProfile();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPwdDialog();
    }

    @Override
    protected void initView() {
        showBackButton();
        nameView = findView(R.id.tvName);
        genderView = findView(R.id.tvGender);
        ageView = findView(R.id.tvAge);
        phoneView = findView(R.id.tvCellphone);
        wechatView = findView(R.id.tvWechat);
        wearingHaView = findView(R.id.tvWearingHAExperience);
        passwordView = findView(R.id.tvSetPassword);

        passwordView.setOnClickListener(new ClickHandler());

        findView(R.id.tvMedicalHistory).setOnClickListener(new ClickHandler());
        findView(R.id.tvEditInfo).setOnClickListener(new ClickHandler());

        // The views must be found first, because showProfile and checkPwdState write into them.
        showProfile();
        checkPwdState();
    }

    /**
     * Each view gets its own instance, and the handler picks the action by view id. IDs with no
     * case are ignored.
     */
    private class ClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.tvEditInfo:
                    openProfileEditor();
                    break;

                case R.id.tvMedicalHistory:
                    openMedicalHistory();
                    break;

                case R.id.tvSetPassword:
                    showPwdDialog();
                    break;

                default:
                    break;
            }
        }
    }
}
