package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.util.SparseIntArray;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryView;

/**
 * The pure-tone hearing-threshold test (stages 11 and 21), levels MIN_DB..MAX_DB in 5-dB steps.
 */
public class AudiometryPresenter extends ToneTestPresenter<AudiometryView> {
    static final int START_DB = 40;
    /** responses on ascending presentations, by level */
    private final SparseIntArray ascendingHits = new SparseIntArray();
    private boolean ascending;

    public AudiometryPresenter(AudiometryView view) {
        super(view, 1);
    }

    public void prepare() {
        items.clear();
        if (getView() != null) getView().showProgress(0);
    }

    /** The aids are ready: the tones start. */
    public void onDeviceReady() {
        begin();
    }

    /** "I heard". */
    public void startAudiometry() {
        press();
    }

    public void onDialogDismissed(int stage) {
        stageSeen(stage);
    }

    @Override
    int startLevel() {
        ascendingHits.clear();
        ascending = false;
        return START_DB;
    }

    // Simplified Hughson-Westlake: down 10 dB after a response, up 5 dB after none; the threshold is
    // the first level answered twice on ascending presentations (a response at MIN_DB counts as one);
    // no response at MAX_DB ends the frequency there.
    @Override
    int next(boolean heard) {
        if (heard) {
            if (ascending || level == MIN_DB) {
                ascendingHits.put(level, ascendingHits.get(level) + 1);
                if (ascendingHits.get(level) >= 2) return level;
            }
            level = Math.max(MIN_DB, level - 2 * STEP_DB);
            ascending = false;
        } else {
            if (level >= MAX_DB) return MAX_DB;
            level = Math.min(MAX_DB, level + STEP_DB);
            ascending = true;
        }
        return -1;
    }

    @Override
    void showProgress(AudiometryView view, double percent) {
        view.showProgress(percent);
    }

    @Override
    void showStageResult(AudiometryView view, int stage) {
        view.showResultDialog(stage, stage, new ArrayList<>(items));
    }

    @Override
    void finish(AudiometryView view, ArrayList<MdlAudiometryItem> items) {
        view.onResultReady(new ArrayList<>(items));
    }
}
