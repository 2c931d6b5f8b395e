package cn.sellavia.hxtws.ui.tab.mvp.presenter;

import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.android.app.common.utils.ResUtil;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.VODeviceParam4Calibration;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.CalibrationView;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.DeviceBusyChecker;

/**
 * Fine-tuning by the four problem answers (too loud, dull, whistling, too soft). An ear's gains are
 * 8 channels x {soft, medium, loud} input, first as its profile reported them (the knee-point gains),
 * then as the last finished write left them. A repair adds the answer's change to them; a revoke
 * writes back what the repair started from. The chart shows the medium-input gain per frequency of
 * each ear, and beside it the gains a selected answer would give.
 */
public class CalibrationPresenter extends HttpPresenter<CalibrationView> {
    /** the change of an answer: dB per channel plus dB per input level */
    private static final int[][] CHANNEL_DB = {
            {-3, -3, -3, -3, -3, -3, -3, -3},
            {0, 0, 0, 0, 4, 4, 4, 4},
            {0, 0, 0, 0, 0, -5, -5, -5},
            {3, 3, 3, 3, 3, 3, 3, 3}};
    private static final int[][] LEVEL_DB = {{0, 0, -2}, {0, 0, 0}, {0, 0, 0}, {2, 0, 0}};
    /** the first channel of each chart frequency (250, 500, 1k, 2k, 4k, 6k) */
    private static final int[] FREQUENCY_CHANNEL = {0, 1, 2, 4, 6, 7};
    private final Map<EarSide, double[][]> written = new EnumMap<>(EarSide.class);
    private final Map<EarSide, double[][]> pending = new EnumMap<>(EarSide.class);
    private final Map<EarSide, double[][]> beforeRepair = new EnumMap<>(EarSide.class);
    private final Map<EarSide, Integer> previews = new EnumMap<>(EarSide.class);

    public CalibrationPresenter(CalibrationView view) {
        super(view);
    }

    /** The write of a repair by the checked answer, or null (no answer, ear not online). */
    public VODeviceParam4Calibration buildRepairParam(EarSide side, boolean[] answers) {
        int answer = checked(answers);
        double[][] gains = gains(side);
        if (answer < 0 || gains == null) return null;
        beforeRepair.put(side, gains);
        return param(side, change(gains, answer, 1));
    }

    /** The write that undoes the repair by the checked answer, or null. */
    public VODeviceParam4Calibration buildRevokeParam(EarSide side, boolean[] answers) {
        int answer = checked(answers);
        double[][] gains = gains(side);
        if (answer < 0 || gains == null) return null;
        double[][] before = beforeRepair.get(side);
        return param(side, before != null ? before : change(gains, answer, -1));
    }

    /** The write has finished (stage 1 repair, 2 revoke): its gains are the ears' now; tells the server. */
    public void reportRepair(int stage, int index) {
        written.putAll(pending);
        if (stage == 2) {
            for (EarSide side : pending.keySet()) beforeRepair.remove(side);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("mac", SessionManager.getDeviceMac());
        params.put("stage", stage);
        params.put("index", index);
        Map<String, double[][]> gains = new HashMap<>();
        for (Map.Entry<EarSide, double[][]> e : pending.entrySet()) gains.put(e.getKey().name(), e.getValue());
        params.put("gains", gains);
        pending.clear();
        post("calibration/report", params, Object.class, false, CalibrationView::showUploadResult);
    }

    public void selectAnswer(EarSide side, int index, boolean selected) {
        if (selected) previews.put(side, index);
        else previews.remove(side);
        querySide(side);
    }

    public void selectAnswerBothSides(int index, boolean selected) {
        for (EarSide side : new EarSide[]{EarSide.Left, EarSide.Right}) {
            if (selected) previews.put(side, index);
            else previews.remove(side);
        }
        queryBothSides();
    }

    public void querySide(EarSide side) {
        showCurves(side);
    }

    public void queryBothSides() {
        showCurves(EarSide.Left, EarSide.Right);
    }

    private void showCurves(EarSide... sides) {
        List<ILineDataSet> sets = new ArrayList<>();
        for (EarSide side : sides) {
            double[][] gains = gains(side);
            if (gains == null) continue;
            int color = side == EarSide.Left ? Color.BLUE : Color.RED;
            String label = ResUtil.getString(side == EarSide.Left ? R.string.ear_left : R.string.ear_right);
            sets.add(DeviceBusyChecker.createDataSet(entries(gains), color, label));
            Integer answer = previews.get(side);
            if (answer != null) {
                sets.add(DeviceBusyChecker.createDataSet(entries(change(gains, answer, 1)), Color.GRAY, label + " *"));
            }
        }
        if (view() != null) view().showLineData(sets);
    }

    /** The ear's gains now, or null when it is not online. */
    private double[][] gains(EarSide side) {
        ProfileValue profile = ProfileManager.getInstance().getProfile(side);
        double[][] known = written.get(side);
        if (profile == null || known == null && profile.wdrcInflectionPointGain.size() < 8) return null; // table not read
        double[][] gains = new double[8][3];
        for (int ch = 0; ch < 8; ch++) {
            byte[] reported = profile.wdrcInflectionPointGain.get(ch, new byte[0]); // count, then the gains
            for (int i = 0; i < 3; i++) {
                gains[ch][i] = known != null ? known[ch][i] : i + 1 < reported.length ? reported[i + 1] & 0xFF : 0;
            }
        }
        return gains;
    }

    private static double[][] change(double[][] gains, int answer, int sign) {
        double[][] changed = new double[8][3];
        for (int ch = 0; ch < 8; ch++) {
            for (int i = 0; i < 3; i++) {
                changed[ch][i] = Math.max(0, gains[ch][i] + sign * (CHANNEL_DB[answer][ch] + LEVEL_DB[answer][i]));
            }
        }
        return changed;
    }

    private VODeviceParam4Calibration param(EarSide side, double[][] gains) {
        VODeviceParam4Calibration param = new VODeviceParam4Calibration();
        param.side = side;
        param.gain = gains;
        pending.put(side, gains);
        return param;
    }

    private static int checked(boolean[] answers) {
        for (int i = 0; i < answers.length; i++) {
            if (answers[i]) return i;
        }
        return -1;
    }

    private static List<Entry> entries(double[][] gains) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < FREQUENCY_CHANNEL.length; i++) {
            entries.add(new Entry(i + 1, (float) gains[FREQUENCY_CHANNEL[i]][1]));
        }
        return entries;
    }
}
