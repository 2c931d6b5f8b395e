/*
 * Shows connection progress with an elapsed-time counter. onCreate binds the views, starts a
 * CountdownTimer whose seconds appear as mm:ss, and registers for event bus messages;
 * onDetachedFromWindow unregisters and stops the timer. Each event type either moves the bar to a
 * fixed percent, sets the status line from a string resource or from the event's data, or
 * finishes: types 2, 229, 226, 243 and 225 fill the bar and close the dialog.
 */
package cn.sellavia.hxtws.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.utils.CountdownTimer;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectingDialog extends AlertDialog {
    private TextView durationView, progressText, statusView;
    private ProgressBar progressBar;

    // 计时器
    private CountdownTimer timer;

    public ConnectingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
    }

    /**
     * Splits seconds into whole minutes and the remainder, both zero-padded: 125 gives "02:05",
     * and minutes do not wrap, so 3600 gives "60:00".
     */
    private String formatDuration(int seconds) {
        if (seconds == 0) return "00:00";
        int minute = seconds / 60;
        int sec = seconds - 60 * minute;

        return StringUtils.format("%02d:%02d", minute, sec);
    }

    private void bindViews() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        durationView = findViewById(R.id.tvDuration);
        progressText = findViewById(R.id.tvProgress);

        ImageView ivSide = findViewById(R.id.ivSide);

        tvTitle.setText(R.string.connecting);
        ivSide.setImageResource(R.drawable.ic_left_connecting);

        statusView = findViewById(R.id.tvStatus);
        progressBar = findViewById(R.id.asbInit);
        // The bar shows 10 percent as soon as the views are bound.
        setProgress(10);
    }

    private void setStatus(String status) {
        // The status line keeps its layout visibility until the first status arrives.
        if (statusView.getVisibility() != View.VISIBLE) {
            statusView.setVisibility(View.VISIBLE);
        }

        statusView.setText(status);
    }

    private void setProgress(int _progress) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        }
        // Values above 100 are capped, so 120 shows as 100 percent; lower values pass through
        // unchanged.
        int progress = _progress > 100 ? 100 : _progress;
        progressBar.setProgress(progress);
        progressText.setText(ResUtil.getFormattedString(R.string.percent, progress));
    }

    private void startTimer() {
        timer.start(0, 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long seconds) {
                durationView.setText(formatDuration((int) seconds));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connecting);
        setCanceledOnTouchOutside(false);

        timer = new CountdownTimer();

        bindViews();
        startTimer();
        // Registering after bindViews means no event reaches the handler before the views it
        // writes to are set.
        EventBusPoster.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ToastUtil.log("ConnectingDialog onDetachedFromWindow---------------");
        // Once unregistered, the dialog gets no further events after it has left the window.
        EventBusPoster.unregister(this);
        timer.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus eventBus) {
        int eventType = eventBus.eventType;

        if (eventType == 2 || eventType == 229 || eventType == 226 || eventType == 243) {
            setProgress(100);
            dismiss();
        } else if (eventType == 53248) {
            setProgress(50);
            setStatus(ResUtil.getString(R.string.discover_service_ok_and_wait));
        } else if (eventType == 244) {
            setStatus(ResUtil.getString(R.string.allow_pairing_request));
        } else if (eventType == 61441) {
            setStatus(ResUtil.getString(R.string.reconnect_first));
        } else if (eventType == 61442) {
            setStatus(ResUtil.getString(R.string.reconnect_second));
        } else if (eventType == 235) {
            setProgress(60);
        } else if (eventType == 241) {
            // Type 241 must carry its status as a String and type 242 a progress value that
            // unboxes to int; other data types fail the cast.
            setStatus((String) eventBus.data);
        } else if (eventType == 242) {
            setProgress((int) eventBus.data);
        } else if (eventType == 225) {
            // 243 is posted on to other subscribers; this dialog is still registered, so it
            // handles 243 as completion as well.
            EventBusPoster.post(new MdlEventBus(243));

            setProgress(100);
            dismiss();
        }
    }
}
