package cn.sellavia.hxtws.ui.adjustment.mvp.presenter;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;

import cn.sellavia.hxtws.ui.adjustment.mvp.view.TimbreView;
import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;

/**
 * Timbre on one aid: choosing one sets the aid's tone parameter (778) to it; skip and complete
 * write the fitting of the static test's levels, 8 frames, complete with the chosen timbre's tilt.
 */
public class TimbrePresenter extends BasePresenter<TimbreView, BaseModel> {
    /** Frequencies of the level arrays the screens receive. */
    static final int[] FREQUENCIES = {500, 1000, 2000, 4000, 6000};
    /** Level index of each of the 8 channels (250, 500, 1k, 1k, 2k, 2k, 4k, 6k; 250 takes 500's). */
    private static final int[] CHANNEL_LEVEL = {0, 0, 1, 1, 2, 2, 3, 4};
    /** dB per channel added by soft, high, middle and low. */
    static final int[][] TIMBRES = {
            {-3, -3, -3, -3, -3, -3, -3, -3},
            {0, 0, 0, 2, 4, 6, 6, 6},
            {0, 2, 4, 4, 4, 2, 0, 0},
            {6, 6, 4, 2, 0, 0, 0, 0}};
    private EarSide side;
    private float[] hearing;
    private int selected = -1;

    public TimbrePresenter(TimbreView view) {
        super(view);
    }

    public void setup(EarSide side, float[] hearing, float[] uncomfortable) {
        this.side = side;
        this.hearing = hearing;
    }

    public void selectItem(int index) {
        selected = index;
        DeviceCommands.setParameter(side, 778, index);
    }

    public void skip() {
        writeGains(side, hearing, null);
    }

    public void complete() {
        writeGains(side, hearing, selected < 0 ? null : TIMBRES[selected]);
    }

    /** The level at a frequency of FREQUENCIES order, def when the array lacks it. */
    static int level(float[] levels, int index, int def) {
        return levels == null || index >= levels.length ? def : Math.round(levels[index]);
    }

    /**
     * Per channel the knee-point gains for soft, medium and loud input: half, a third and a quarter
     * of the hearing level (as DeviceCommands.writeParams), plus the tilt.
     */
    static void writeGains(EarSide side, float[] hearing, int[] tilt) {
        for (int ch = 0; ch < 8; ch++) {
            int hl = level(hearing, CHANNEL_LEVEL[ch], 0);
            int extra = tilt == null ? 0 : tilt[ch];
            byte[] gains = new byte[3];
            for (int i = 0; i < 3; i++) {
                gains[i] = (byte) Math.max(0, hl / (i + 2) + extra);
            }
            DeviceCommands.setWdrcInflectionPointGain(side, ch, 3, gains);
        }
    }
}
