/*
 * Lets the user switch one device setting on or off for each ear. A side's toggle is visible only
 * if that side is connected when the dialog is built, and it starts from the bfState in that
 * side's profile. A tap flips the toggle and sends parameter 777 as 1 or 0 to that side. Turning a
 * side on also opens a notice dialog; it is held in noticeDialog so that only one notice is open
 * at a time, and any open notice closes when this dialog leaves the window. The toolbar button
 * closes the dialog.
 */
package cn.sellavia.hxtws.dialog;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.ConnectionState;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;

public class BFSwitchDialog extends AlertDialog {
    /**
     * Must be an Activity: onCreate casts it to read the display metrics, and the notice dialog is
     * built on it.
     */
    private Context context;
    private TextView leftView, rightView;
    private CommonDialog noticeDialog;

    public BFSwitchDialog(@NonNull Context _context) {
        super(_context, R.style.dialog);
        context = _context;
    }

    /**
     * Closes the notice if it is still showing and drops the reference either way, which is why
     * the notice's own buttons can call it too.
     */
    private void dismissNotice() {
        if (noticeDialog != null) {
            if (noticeDialog.isShowing()) {
                noticeDialog.dismiss();
            }
            noticeDialog = null;
        }
    }

    private void setupViews() {
        leftView = findViewById(R.id.tvLeft);
        leftView.setVisibility(ConnectionState.isLeftConnected() ? View.VISIBLE : View.GONE);

        if (ConnectionState.isLeftConnected()) {
            ProfileValue profile = ProfileManager.getInstance().getProfile(EarSide.Left);
            // With no profile, only a log entry is written and the toggle keeps its layout's
            // selected state while it stays visible.
            if (profile == null) {
                ToastUtil.log("对象为空，不能修改");
            } else {
                // Any non-zero bfState counts as on.
                leftView.setSelected(profile.bfState != 0);
            }
        }

        rightView = findViewById(R.id.tvRight);
        rightView.setVisibility(ConnectionState.isRightConnected() ? View.VISIBLE : View.GONE);

        if (ConnectionState.isRightConnected()) {
            ProfileValue profile = ProfileManager.getInstance().getProfile(EarSide.Right);
            if (profile == null) {
                ToastUtil.log("对象为空，不能修改");
            } else {
                rightView.setSelected(profile.bfState != 0);
            }
        }

        // One listener class serves both toggles and the close button, choosing the action by view
        // id.
        leftView.setOnClickListener(new SideClickListener());
        rightView.setOnClickListener(new SideClickListener());
        findViewById(R.id.toolbarRight).setOnClickListener(new SideClickListener());
    }

    private void showNotice() {
        // Closing any earlier notice first keeps a quick second switch-on from stacking two
        // notices.
        dismissNotice();
        noticeDialog = new CommonDialog(context, ResUtil.getString(R.string.notice), ResUtil.getString(R.string.scene_from_default_2_other_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dismissNotice();
            }

            @Override
            public void onCancel() {
                dismissNotice();
            }
        });

        noticeDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        DisplayMetrics dm = StringUtils.getDisplayMetrics((Activity) context);

        window.getDecorView().setPadding(20, ResUtil.getDimensionPixelSize(R.dimen.dp_25), 20, ResUtil.getDimensionPixelSize(R.dimen.dp_25));
        // Width is 88 percent of the screen, truncated: a screen 1080 pixels wide gives 950.
        window.setLayout((int) (dm.widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_bf_switch);
        setCanceledOnTouchOutside(false);

        setupViews();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissNotice();
    }

    private class SideClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tvLeft) {
                leftView.setSelected(!leftView.isSelected());
                // The value sent is read after the flip, so it matches what the toggle now shows;
                // switching off sends 0 and opens no notice.
                DeviceCommands.setParameter(EarSide.Left, 777, leftView.isSelected() ? 1 : 0);

                if (leftView.isSelected()) {
                    showNotice();
                }
            } else if (id == R.id.tvRight) {
                rightView.setSelected(!rightView.isSelected());
                DeviceCommands.setParameter(EarSide.Right, 777, rightView.isSelected() ? 1 : 0);

                if (rightView.isSelected()) {
                    showNotice();
                }
            } else if (id == R.id.toolbarRight) {
                dismiss();
            }
        }
    }
}
