/*
 * Offers an app update: the message is shown, the confirm button starts an AppDownloader for the
 * given version, and the cancel button hands control to the CancelListener. During the download,
 * confirm is disabled and the progress bar and percentage become visible. The downloader's
 * progress callbacks feed updateProgress, and its finish callback sets 100 percent, re-enables
 * confirm and shows the finished message.
 */
package cn.sellavia.hxtws.dialog;

import hearing.device.sdk.util.AppDownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlAppVersion;

public class CheckUpdateDialog extends AlertDialog {

    private String message;
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private CancelListener cancelListener;
    private TextView confirmView;
    private TextView messageView;
    private MdlAppVersion version;
    private Activity activity;

    /**
     * The same Activity is kept as context, for the display metrics, and as activity, for the
     * downloader.
     */
    public CheckUpdateDialog(@NonNull Activity _context, String msg, MdlAppVersion _version, CancelListener _cancelListener) {
        super(_context, R.style.dialog);
        message = msg;
        context = _context;
        cancelListener = _cancelListener;
        activity = _context;
        version = _version;
    }

    private void startDownload() {
        // Disabling confirm stops repeated taps from starting parallel downloads; once onFinish
        // re-enables it, another tap starts a new download.
        confirmView.setEnabled(false);
        messageView.setText(R.string.downloading_app);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        AppDownloader downloader = new AppDownloader(activity, new AppDownloader.DownloadListener() {
            @Override
            public void onFinish() {
                // Set to 100 so the bar ends full even if the last reported progress was lower.
                updateProgress(100);
                confirmView.setEnabled(true);
                messageView.setText(R.string.download_app_ok);
            }

            @Override
            public void onProgress(int progress) {
                updateProgress(progress);
            }
        });
        downloader.download(version);
    }

    private void bindViews() {
        progressBar = findViewById(R.id.pbProgress);
        progressText = findViewById(R.id.tvProgress);
        messageView = findViewById(R.id.tvMsg);
        messageView.setText(message);
        confirmView = findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(new ButtonClickListener());
        findViewById(R.id.tv_cancel).setOnClickListener(new ButtonClickListener());
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The doubled percent sign prints a literal one, so 45 shows as "45%".
        progressText.setText(StringUtils.format("%d%%", progress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        DisplayMetrics dm = StringUtils.getDisplayMetrics((Activity) context);
        // Width is the screen width divided by 1.2, truncated: 1080 pixels gives 900.
        window.setLayout((int) (dm.widthPixels / 1.2f), ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_check_update);
        // Only the buttons close the dialog, so the cancel listener always decides what follows.
        setCancelable(false);

        bindViews();
    }


    private class ButtonClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_cancel) {
                // The dialog does not close itself here; what follows a cancel is left to the
                // listener.
                cancelListener.onCancel();
            } else if (id == R.id.tv_confirm) {
                startDownload();
            }
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}
