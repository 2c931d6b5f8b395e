/*
 * Shows one hearing-test result: items of the dialog's test mode become line-chart points, and an
 * integer average over the averaging frequencies becomes the score that drives an optional
 * diagnosis line and a threshold row. onCreate must run buildEntries before setupViews, since
 * setupViews reads score, draws the chart and starts a four-second countdown on the button. When
 * the countdown runs out, the dialog closes without calling the listener; only a tap on the button
 * calls confirm first. The timer's Disposable is shared by the countdown, cancelTimer and
 * onDetachedFromWindow.
 */
package cn.sellavia.hxtws.dialog;

import hearing.device.sdk.core.AudiometryLabels;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudiometryResultDialog extends AlertDialog {
    /**
     * Chart points for the current mode, filled by buildEntries and handed to the chart's data
     * set.
     */
    private List<Entry> entries = new ArrayList<>();
    private Button goButton;
    private ConfirmListener listener;
    private List<MdlAudiometryItem> items;
    private int testMode;
    private int score;
    /**
     * Holds the running countdown subscription; while it is non-null, startCountdown refuses to
     * start a second one.
     */
    private Disposable disposable;
    private int earSide;

    public interface ConfirmListener {
        void confirm();
    }

    public AudiometryResultDialog(@NonNull Context context, int _testMode, int _earSide, List<MdlAudiometryItem> _items, ConfirmListener _listener) {
        super(context, R.style.dialog);
        listener = _listener;
        items = _items;
        testMode = _testMode;
        earSide = _earSide;
    }

    /**
     * Stops the countdown and clears the handle so a later startCountdown can begin again; called
     * on error, on completion and on detach.
     */
    private void cancelTimer() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * Fills entries and score from items of the selected mode only; items of any other mode are
     * skipped entirely.
     */
    private void buildEntries() {
        int sum = 0;
        for (MdlAudiometryItem item : items) {
            if (item.mode == testMode) {
                // The x position is the frequency's index in FREQUENCIES plus one, so the first
                // listed frequency sits at x 1 and a frequency not in the list lands at x 0.
                int x = ChartDefaults.FREQUENCIES.indexOf(item.frequency) + 1;
                Entry entry = new Entry(x, item.db, ResUtil.getDrawable(R.drawable.ic_mode_right_hearing));
                entries.add(entry);
                if (ChartDefaults.AVERAGE_FREQUENCIES.contains(item.frequency)) {
                    sum += item.db;
                }
            }
        }
        // Divides by the size of the averaging set, not by the number of matching items, so a
        // missing frequency counts as zero; values 30, 40, 50 and 45 over four averaging
        // frequencies give 165 / 4 = 41.
        score = sum / ChartDefaults.AVERAGE_FREQUENCIES.size();
    }

    private void setupChart() {
        LineChart chart = findViewById(R.id.chartData);
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 20, 120, true);

        ILineDataSet dataSet = DeviceBusyChecker.createDataSet(entries, ResUtil.getColor(R.color.blue), ResUtil.getString(R.string.data));
        LineData data = new LineData(dataSet);
        chart.setData(data);
    }

    private void setupViews() {
        String audType = AudiometryLabels.getModeName(testMode);

        TextView tvDiagnose = findViewById(R.id.tvDiagnose);

        // only modes 11 and 21 show a diagnosis text
        if (testMode == 11 || testMode == 21) {
            // The diagnosis is looked up by mode name and score; an empty result hides the text
            // view.
            String diagnosis = SessionManager.getDiagnosis(audType, score);
            if (!TextUtils.isEmpty(diagnosis)) {
                tvDiagnose.setVisibility(View.VISIBLE);
                tvDiagnose.setText(diagnosis);
            } else {
                tvDiagnose.setVisibility(View.GONE);
            }
        } else {
            tvDiagnose.setVisibility(View.GONE);
        }

        // The threshold row is made visible only for a score SessionManager accepts; otherwise it
        // keeps the layout's own visibility.
        if (SessionManager.isValidThreshold(score)) {
            findViewById(R.id.llHearingDB).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvHearingThreshold)).setText(score + "dB");
            ((TextView) findViewById(R.id.tvHearingThresholdLabel)).setText(audType);
        }

        goButton = findViewById(R.id.btnGo);
        goButton.setOnClickListener(new ConfirmClickListener());

        setupChart();
        startCountdown(4);
    }

    private void showCountdown(int second) {
        String suffix = AudiometryLabels.getSideName(earSide);
        // The button text is the formatted countdown string followed by the ear side's name.
        goButton.setText(ResUtil.getFormattedString(R.string.auto_audiometry, second) + suffix);
    }

    private void startCountdown(final int duration) {
        if (disposable != null) return;

        // The starting value is shown at once, so the button text is set before the first tick
        // reaches the main thread.
        showCountdown(duration);

        // interval emits 0, 1, 2 and so on, starting now and once per second; map turns each into
        // the seconds left, and take keeps duration + 1 values, so with 4 the button shows 4, 3,
        // 2, 1, 0 and then onComplete closes the dialog.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return duration - aLong.intValue();
                    }
                }).take(duration + 1)
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        showCountdown(integer);
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelTimer();
                    }

                    @Override
                    public void onComplete() {
                        cancelTimer();
                        dismiss();
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        // 20 px of horizontal padding keeps the full-width dialog off the screen edges.
        window.getDecorView().setPadding(20, 0, 20, 0);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.dialog_audiometry_result);

        buildEntries();
        setupViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here stops ticks that would otherwise keep updating the button and call
        // dismiss after the dialog has left the window.
        cancelTimer();
    }

    private class ConfirmClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.btnGo) {
                // The listener runs before dismiss, and the detach that follows stops the
                // countdown, so the countdown cannot update or close the dialog again.
                listener.confirm();
                dismiss();
            }
        }
    }
}
