package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.UncomfortableThresholdView;

/**
 * The uncomfortable-level test (stages 12 and 22): each frequency rises from START_DB in 5-dB steps
 * until "too loud", which ends it at that level; MAX_DB unanswered ends it at MAX_DB.
 */
public class UncomfortableThresholdPresenter extends ToneTestPresenter<UncomfortableThresholdView> {
    static final int START_DB = 50;

    public UncomfortableThresholdPresenter(UncomfortableThresholdView view) {
        super(view, 2);
    }

    public void startTest() {
        begin();
    }

    public void onTooNoisy() {
        press();
    }

    public void continueTest(int stage) {
        stageSeen(stage);
    }

    @Override
    int startLevel() {
        return START_DB;
    }

    @Override
    int next(boolean tooLoud) {
        if (tooLoud || level >= MAX_DB) return level;
        level = Math.min(MAX_DB, level + STEP_DB);
        return -1;
    }

    @Override
    void showProgress(UncomfortableThresholdView view, double percent) {
        view.updateProgress(percent);
    }

    @Override
    void showStageResult(UncomfortableThresholdView view, int stage) {
        view.showResultDialog(stage, stage, new ArrayList<>(items));
    }

    @Override
    void finish(UncomfortableThresholdView view, ArrayList<MdlAudiometryItem> items) {
        view.onTestFinish(new ArrayList<>(items));
    }
}
