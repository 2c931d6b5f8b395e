/*
 * Asks the user to pick the left or right ear and reports the choice through SideSelectListener.
 * onCreate sizes a centered window and calls initButtons, which binds both buttons to the same
 * handler. That handler reports the side and then dismisses the dialog.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import hearing.device.sdk.core.EarSide;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;

/**
 * 选择左右耳
 */
public class SelectSideDialog extends AlertDialog {

    private Context context;
    private SideSelectListener listener;

    public SelectSideDialog(@NonNull Context context, SideSelectListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.listener = listener;
    }

    private class SideClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.tvLeft:
                    listener.onSideSelected(EarSide.Left);
                    break;
                case R.id.tvRight:
                    listener.onSideSelected(EarSide.Right);
                    break;
            }
            // This runs for every click the handler receives, after the listener call, so the
            // dialog closes once a side is chosen.
            dismiss();
        }
    }

    private void initButtons() {
        findViewById(R.id.tvLeft).setOnClickListener(new SideClickHandler());
        findViewById(R.id.tvRight).setOnClickListener(new SideClickHandler());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setGravity(Gravity.CENTER);
        // The constructor's context must be an Activity for this cast to succeed.
        Activity activity = (Activity) context;
        DisplayMetrics d = StringUtils.getDisplayMetrics(activity);
        int padding = ResUtil.getDimensionPixelSize(R.dimen.dp_25);
        // Horizontal padding is a fixed 20 px; vertical padding comes from the dp_25 dimension.
        w.getDecorView().setPadding(20, padding, 20, padding);
        // Width is 88% of the screen, so 1080 px gives 950 px.
        w.setLayout((int) (d.widthPixels * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.dialog_select_side);
        setCanceledOnTouchOutside(false);
        initButtons();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface SideSelectListener {
        void onSideSelected(EarSide side);
    }
}
