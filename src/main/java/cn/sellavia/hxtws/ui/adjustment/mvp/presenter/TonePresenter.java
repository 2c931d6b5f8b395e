package cn.sellavia.hxtws.ui.adjustment.mvp.presenter;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;

import java.util.BitSet;

import base.android.app.common.utils.HandlerHolder;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.adjustment.mvp.view.ToneView;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

/**
 * The Ling-sound check: the seven sounds (i, a, s, sh, m, u, none) each as a tone at the sound's
 * main frequency, the loudness chosen above the ear's hearing level plus the main gain, never past
 * its uncomfortable level; "none" plays nothing. Once every sound has been played the check is done;
 * a lost ear aborts it.
 */
public class TonePresenter extends BasePresenter<ToneView, BaseModel> {
    private static final int COUNT = 7, NONE = 6, TONE_SECONDS = 2;
    private static final int[] FREQUENCY = {2000, 1000, 6000, 4000, 250, 500};
    /** the index in TimbrePresenter.FREQUENCIES whose levels each sound takes */
    private static final int[] LEVEL_INDEX = {2, 1, 4, 3, 0, 0};
    private EarSide side;
    private float[] hearing, uncomfortable;
    private final BitSet played = new BitSet(COUNT);
    /** dB above the hearing level: low, middle, high loudness */
    private int loudness = 20, mainGain;
    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) getView().onTestFinished();
        }
    };

    public TonePresenter(ToneView view) {
        super(view);
    }

    public void setup(EarSide side, float[] hearing, float[] uncomfortable) {
        this.side = side;
        this.hearing = hearing;
        this.uncomfortable = uncomfortable;
    }

    public void start(int index) {
        played.clear();
        playTone(index);
    }

    public void playTone(int index) {
        if (getView() == null) return;
        if (!ConnectionState.isConnected(side)) {
            getView().onTestAborted();
            return;
        }
        if (index != NONE) {
            int hl = TimbrePresenter.level(hearing, LEVEL_INDEX[index], 0);
            int level = Math.max(0, Math.min(TimbrePresenter.level(uncomfortable, LEVEL_INDEX[index], 120), hl + loudness + mainGain));
            DeviceCommands.playTone(side, FREQUENCY[index], level, TONE_SECONDS, Preferences.getBoolean("_RUBBER_STOPPER_TULIPS"));
        }
        played.set(index);
        getView().onProgressUpdated(played.cardinality() * 100 / COUNT);
        if (played.cardinality() == COUNT) HandlerHolder.getHandler().postDelayed(done, TONE_SECONDS * 1000);
    }

    public void setMainGain(int db) {
        mainGain = db;
    }

    /** The checked loudness button's id. */
    public void setLoudness(int checkedId) {
        if (checkedId == R.id.rbLoudnessLow) loudness = 10;
        else if (checkedId == R.id.rbLoudnessMiddle) loudness = 20;
        else if (checkedId == R.id.rbLoudnessHigh) loudness = 30;
    }

    @Override
    public void detachView() {
        super.detachView();
        HandlerHolder.getHandler().removeCallbacks(done);
    }
}
