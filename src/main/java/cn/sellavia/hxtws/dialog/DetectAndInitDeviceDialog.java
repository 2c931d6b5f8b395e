/*
 * Shows step-by-step preparation progress for one ear side, driven entirely by event bus messages
 * received while the dialog is attached. Event 248 counts one finished step and turns the count
 * into a percentage of totalSteps. Event 250 switches to the side carried in a VOSwitchSideObj and
 * restarts the count, 241 sets the status text, and 2, 229, 225 and 226 close the dialog.
 */
package cn.sellavia.hxtws.dialog;

import hearing.device.sdk.core.EarSide;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.VOSwitchSideObj;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetectAndInitDeviceDialog extends AlertDialog {
    private TextView titleView, progressText, statusView;
    private ImageView sideImage;
    private ProgressBar progressBar;

    private EarSide side;
    private int progressCount;
    /**
     * Number of 248 events that make up 100 percent for one side.
     */
    private int totalSteps;

    public interface DetectCallback {

    }


    public DetectAndInitDeviceDialog(@NonNull Context context, EarSide _side, int _totalSteps, DetectCallback _callback) {
        super(context, R.style.dialog);
        side = _side;
        totalSteps = _totalSteps;
    }


    private void bindViews() {
        titleView = findViewById(R.id.tvTitle);
        progressText = findViewById(R.id.tvProgress);

        sideImage = findViewById(R.id.ivSide);

        statusView = findViewById(R.id.tvStatus);
        progressBar = findViewById(R.id.asbInit);

        setSide(side);
    }

    /**
     * Any side other than Left is shown as the right side. The step count and the bar also reset
     * to zero, so each switch starts a fresh run.
     */
    private void setSide(EarSide _side) {
        if (_side == EarSide.Left) {
            titleView.setText(StringUtils.format("%s%s", ResUtil.getString(R.string.ear_left), ResUtil.getString(R.string.device_prepare)));
            sideImage.setImageResource(R.drawable.ic_left_connecting);
        } else {
            titleView.setText(StringUtils.format("%s%s", ResUtil.getString(R.string.ear_right), ResUtil.getString(R.string.device_prepare)));
            sideImage.setImageResource(R.drawable.ic_right_connecting);
        }
        progressCount = 0;
        setProgress(0);
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(ResUtil.getFormattedString(R.string.percent, progress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_detect_and_init_device);
        setCanceledOnTouchOutside(false);

        bindViews();

        // Registered after bindViews, so events only reach views that are already bound.
        EventBusPoster.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusPoster.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus eventBus) {
        int type = eventBus.eventType;

        if (type == 2 || type == 229 || type == 225 || type == 226) {
            dismiss();
        } else if (type == 241) {
            setStatus((String) eventBus.data);
        } else if (type == 248) {
            // The counter rises before the check, so events beyond totalSteps are still counted
            // but leave the bar where it is.
            progressCount++;
            if (progressCount > totalSteps) return;

            // The percent is truncated: with 3 steps, counts 1, 2 and 3 give 33, 66 and 100.
            setProgress((int) (progressCount * 1.0 / totalSteps * 100.0));
        } else if (type == 250) {
            VOSwitchSideObj obj = (VOSwitchSideObj) eventBus.data;
            setSide(obj.side);
        }
    }
}
