/*
 * Shows a modal progress dialog for one ear side and moves it forward only in response to event
 * bus messages. onCreate sizes the window, inflates the layout and binds the views, and only then
 * registers for events. onDetachedFromWindow unregisters. A count event moves completedCount
 * forward against totalCount. A side-switch event resets the counter and swaps the ear label and
 * image, and several other event types close the dialog.
 */
package cn.sellavia.hxtws.dialog;

import hearing.device.sdk.core.EarSide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class WriteParam2DeviceDialog extends AlertDialog {
    private Context context;
    private TextView percentText;
    private TextView titleText;
    private ImageView sideImage;
    private ProgressBar progressBar;
    private EarSide side;
    /**
     * Number of type-248 events received since the last side change; updateSide sets it back to 0.
     */
    private int completedCount;
    /**
     * Denominator for the percentage; set by the constructor and replaced on a side switch only
     * when the new count is positive.
     */
    private int totalCount;

    /**
     * Only stores the arguments; the views are bound later in onCreate, so no view-updating method
     * works before the dialog is created.
     */
    public WriteParam2DeviceDialog(@NonNull Context context, EarSide side, int totalCount) {
        super(context, R.style.dialog);
        this.context = context;
        this.side = side;
        this.totalCount = totalCount;
    }

    private void initViews() {
        titleText = findViewById(R.id.tvTitle);
        percentText = findViewById(R.id.tvProgress);
        sideImage = findViewById(R.id.ivSide);
        progressBar = findViewById(R.id.asbInit);
        // Runs after the views are bound, so the label, image and 0% bar show the side given to
        // the constructor.
        updateSide(side);
    }

    /**
     * Any side other than Left, including null, shows the right-ear label and image.
     */
    private void updateSide(EarSide side) {
        if (side == EarSide.Left) {
            titleText.setText(R.string.ear_left);
            sideImage.setImageResource(R.drawable.ic_left_connecting);
        } else {
            titleText.setText(R.string.ear_right);
            sideImage.setImageResource(R.drawable.ic_right_connecting);
        }
        completedCount = 0;
        updateProgress(0);
    }

    /**
     * Values above 100 are clamped to 100; progressBar and percentText must already be bound.
     */
    public void updateProgress(int progressValue) {
        if (progressValue > 100) progressValue = 100;
        progressBar.setProgress(progressValue);
        percentText.setText(ResUtil.getFormattedString(R.string.percent, progressValue));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // Dialog width is the screen width divided by 1.1, so 1080 px gives 981; context must be
        // an Activity or this cast throws ClassCastException.
        int width = (int) (StringUtils.getDisplayMetrics((Activity) context).widthPixels / 1.1f);
        window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_write_param_2_device);
        setCanceledOnTouchOutside(false);
        initViews();

        // Registered last so that no event reaches the handler before the views exist.
        EventBusPoster.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here stops events from updating views of a dialog that is no longer
        // attached.
        EventBusPoster.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus msg) {
        // Event types not listed fall out of the switch and are ignored.
        switch (msg.eventType) {
            case 248:
                completedCount++;
                // Truncated integer percent: with totalCount 8, the third event gives 3 / 8 =
                // 0.375, so 37.5, shown as 37. A totalCount of 0 gives Infinity, which casts to
                // Integer.MAX_VALUE and is then clamped to 100.
                updateProgress((int) ((completedCount * 1.0 / totalCount) * 100));
                break;
            case 247:
                updateProgress(100);
                // falls through to dismiss
            case 2:
            case 229:
            case 225:
            case 226:
                dismiss();
                break;
            case 250:
                // msg.data must be a VOSwitchSideObj for this event type, otherwise the cast
                // throws.
                VOSwitchSideObj obj = (VOSwitchSideObj) msg.data;
                //左右耳切换的时候没有总数，所以要重新赋值
                if (obj.workCount > 0) totalCount = obj.workCount;
                // updateSide also zeroes completedCount and the bar, so counting restarts for the
                // new side.
                updateSide(obj.side);
                break;
        }
    }
}
