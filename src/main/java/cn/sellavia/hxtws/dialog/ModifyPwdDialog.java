/*
 * Collects passwords in a centered dialog and hands them to a PwdChangeListener. The mode flag
 * chooses between two forms: a one-field form where only the current password is entered, and a
 * three-field form that adds a new password and its confirmation. onCreate sizes the window,
 * inflates the layout and calls initViews, which binds the fields and the click handler. The click
 * handler then routes each tap to submit, cancel or the forgot-password screen. Submit and cancel
 * both hide the keyboard and dismiss before the listener is told.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.user.ForgetInitPwdActivity;

/**
 * 修改密码
 */
public class ModifyPwdDialog extends AlertDialog {

    /**
     * True shows the new and confirm fields and turns on the extra checks in submitChange; false
     * hides them, and confirming sends an empty new password.
     */
    private boolean modifyMode;
    private PwdChangeListener listener;

    private Activity activity;
    private EditText initPwdInput, setPwdInput, resetPwdInput;
    private TextView titleView;

    /**
     * The context must be an Activity: it is used to hide the keyboard, read display metrics and
     * start the forgot-password screen.
     */
    public ModifyPwdDialog(@NonNull Activity context, boolean modifyMode, PwdChangeListener listener) {
        super(context, R.style.dialog);
        this.activity = context;
        this.modifyMode = modifyMode;
        this.listener = listener;
    }

    private class ModifyPwdClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.tvConfirm:
                    submitChange();
                    break;
                case R.id.tvCancel:
                    cancelChange();
                    break;
                case R.id.tvNotice:
                    openForgotPwd();
                    break;
            }
        }
    }

    private void cancelChange() {
        StringUtils.hideKeyboard(activity);
        dismiss();
        // The listener is called only after the dialog has been dismissed.
        listener.onCancel();
    }

    /**
     * Checks run in order and stop at the first failure with a toast. First the current password
     * must not be empty; then, in modify mode only, the new and confirm fields must not be empty,
     * must match each other, and must differ from the current one. Example: current "a1", new
     * "b2", confirm "b2" passes, while new "a1" with confirm "a1" fails the last check.
     */
    private void submitChange() {
        String prePwd = StringUtils.getText(initPwdInput);
        if (TextUtils.isEmpty(prePwd)) {
            ToastUtil.show(ResUtil.getString(R.string.password_cannot_empty));
            return;
        }

        // Outside modify mode this stays empty, so onConfirm receives "" as newPwd.
        String setPwd = "";
        if (modifyMode) {
            setPwd = StringUtils.getText(setPwdInput);
            String cfmPwd = StringUtils.getText(resetPwdInput);
            if (TextUtils.isEmpty(setPwd) || TextUtils.isEmpty(cfmPwd)) {
                ToastUtil.show(ResUtil.getString(R.string.password_cannot_empty));
                return;
            }
            if (!TextUtils.equals(setPwd, cfmPwd)) {
                ToastUtil.show(R.string.confirm_password_same);
                return;
            }
            if (TextUtils.equals(setPwd, prePwd)) {
                ToastUtil.show(R.string.old_new_password_same);
                return;
            }
        }

        StringUtils.hideKeyboard(activity);
        dismiss();
        listener.onConfirm(prePwd, setPwd);
    }

    /**
     * The dialog is not dismissed here, so it is still showing when the user comes back from that
     * screen.
     */
    private void openForgotPwd() {
        Intent intent = new Intent(activity, ForgetInitPwdActivity.class);
        activity.startActivity(intent);
    }

    private void initViews() {
        initPwdInput = findViewById(R.id.etInitPwd);
        setPwdInput = findViewById(R.id.etSetPwd);
        resetPwdInput = findViewById(R.id.etResetPwd);
        titleView = findViewById(R.id.tvTitle);
        // This must run after the four views are found above, because applyMode writes to all of
        // them.
        applyMode(modifyMode);
        findViewById(R.id.tvNotice).setOnClickListener(new ModifyPwdClickHandler());
        findViewById(R.id.tvConfirm).setOnClickListener(new ModifyPwdClickHandler());
        findViewById(R.id.tvCancel).setOnClickListener(new ModifyPwdClickHandler());
    }

    private void applyMode(boolean modifyMode) {
        if (modifyMode) {
            initPwdInput.setHint(R.string.et_pre_pwd);
            titleView.setText(R.string.modify_pwd);
            resetPwdInput.setVisibility(View.VISIBLE);
            setPwdInput.setVisibility(View.VISIBLE);
        }else{
            initPwdInput.setHint(R.string.input_pwd_hint);
            titleView.setText(R.string.set_init_pwd);
            resetPwdInput.setVisibility(View.GONE);
            setPwdInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setGravity(Gravity.CENTER);
        DisplayMetrics d = StringUtils.getDisplayMetrics(activity);
        // Width is the screen width divided by 1.1, so 1080 px gives 981 px; height follows the
        // content.
        w.setLayout((int) (d.widthPixels / 1.1f), WindowManager.LayoutParams.WRAP_CONTENT);
        // An AlertDialog can carry this flag, which keeps the soft keyboard away from its fields;
        // clearing it lets the EditTexts take typed input.
        w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.dialog_modify_pwd);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    public interface PwdChangeListener {
        void onCancel();

        /**
         * initPwd is the text of the first field; newPwd is empty when the dialog is not in modify
         * mode.
         */
        void onConfirm(String initPwd, String newPwd);
    }
}
