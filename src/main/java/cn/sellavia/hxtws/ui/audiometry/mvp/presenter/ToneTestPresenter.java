package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import java.util.ArrayList;
import java.util.List;

import base.android.app.common.utils.HandlerHolder;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

/**
 * A test by single tones on the aids: one stage per connected ear, right first; in each stage every
 * frequency of ChartDefaults.FREQUENCIES in turn. A tone plays TONE_SECONDS; a press within
 * WINDOW_MS of its start is the answer to it, the next tone follows PAUSE_MS after. The stage code
 * is the tens digit the ear (1 right, 2 left) and the units the test; after each stage the view
 * shows its result and the stage's dismissal goes on with the next ear.
 */
abstract class ToneTestPresenter<V extends BaseView> extends BasePresenter<V, BaseModel> {
    static final int MIN_DB = 20, MAX_DB = 120, STEP_DB = 5, TONE_SECONDS = 2;
    static final long WINDOW_MS = 3000, PAUSE_MS = 2000;

    protected final ArrayList<MdlAudiometryItem> items = new ArrayList<>();
    private final List<EarSide> ears = new ArrayList<>();
    private final int test;
    private int earIndex, freqIndex;
    /** the level of the tone now playing, and the first level answered at this frequency (-1: none yet) */
    protected int level, firstDb;
    private boolean listening;

    private final Runnable present = new Runnable() {
        @Override
        public void run() {
            if (getView() == null) return;
            DeviceCommands.playTone(ear(), frequency(), level, TONE_SECONDS, Preferences.getBoolean("_RUBBER_STOPPER_TULIPS"));
            listening = true;
            HandlerHolder.getHandler().postDelayed(silence, WINDOW_MS);
        }
    };
    private final Runnable silence = new Runnable() {
        @Override
        public void run() {
            answered(false);
        }
    };

    ToneTestPresenter(V view, int test) {
        super(view);
        this.test = test;
    }

    /** The level a frequency starts at. */
    abstract int startLevel();

    /** After a tone: the result of the frequency, or -1 to play the tone again at the level set here. */
    abstract int next(boolean answered);

    abstract void showProgress(V view, double percent);

    abstract void showStageResult(V view, int stage);

    abstract void finish(V view, ArrayList<MdlAudiometryItem> items);

    /** Starts with the right ear if connected. */
    void begin() {
        ears.clear();
        items.clear();
        if (ConnectionState.isRightConnected()) ears.add(EarSide.Right);
        if (ConnectionState.isLeftConnected()) ears.add(EarSide.Left);
        earIndex = 0;
        if (!ears.isEmpty()) startStage();
    }

    /** A press: the answer to the tone whose window is open; at any other time it counts for nothing. */
    void press() {
        if (!listening) return;
        HandlerHolder.getHandler().removeCallbacks(silence);
        answered(true);
    }

    /** The stage's result was seen: the next ear's stage, or the end of the test. */
    void stageSeen(int stage) {
        V v = getView();
        if (v == null || ears.isEmpty() || stage != stage()) return;
        if (++earIndex < ears.size()) startStage();
        else finish(v, items);
    }

    int stage() {
        return (ear() == EarSide.Right ? 10 : 20) + test;
    }

    @Override
    public void detachView() {
        super.detachView();
        listening = false;
        HandlerHolder.getHandler().removeCallbacks(present);
        HandlerHolder.getHandler().removeCallbacks(silence);
    }

    private EarSide ear() {
        return ears.get(Math.min(earIndex, ears.size() - 1));
    }

    private int frequency() {
        return ChartDefaults.FREQUENCIES.get(freqIndex);
    }

    private void startStage() {
        freqIndex = 0;
        startFrequency(0);
    }

    private void startFrequency(long delay) {
        level = startLevel();
        firstDb = -1;
        progress();
        HandlerHolder.getHandler().postDelayed(present, delay);
    }

    private void answered(boolean answered) {
        listening = false;
        V v = getView();
        if (v == null) return;
        if (answered && firstDb < 0) firstDb = level;
        int result = next(answered);
        if (result < 0) {
            HandlerHolder.getHandler().postDelayed(present, PAUSE_MS);
            return;
        }
        items.add(new MdlAudiometryItem(stage(), frequency(), result, firstDb < 0 ? result : firstDb));
        if (++freqIndex < ChartDefaults.FREQUENCIES.size()) {
            startFrequency(PAUSE_MS);
        } else {
            progress();
            showStageResult(v, stage());
        }
    }

    private void progress() {
        V v = getView();
        int count = ChartDefaults.FREQUENCIES.size();
        if (v != null) showProgress(v, 100.0 * (earIndex * count + freqIndex) / (ears.size() * count));
    }
}
