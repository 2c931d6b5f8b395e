/*
 * Shared base for the result presenters. build sorts test items by mode into per-ear hearing or
 * uncomfortable levels and derives the side, chart lines and averages. save posts every tested ear
 * and frequency, then keeps the returned record id and the result. uploadPrescription sends the
 * device's parameters with that id and ear type, so it must follow a save reply. A countdown timer
 * ticks into the subclass's onCountdown and stops when the view detaches.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.graphics.Color;
import android.util.SparseIntArray;

import com.github.mikephil.charting.data.Entry;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.android.app.common.utils.CountdownTimer;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOAudiometryResultItem;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.presenter.SettingPresenter;
import hearing.device.sdk.core.AudiometryLabels;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.util.DeviceBusyChecker;

/**
 * What the two result screens share: the result of a test's items, its upload, the prescription
 * upload and the countdown into calibration.
 */
abstract class ResultPresenter<V extends BaseView> extends HttpPresenter<V> {
    private final CountdownTimer timer = new CountdownTimer();
    /** the id the server gave the saved test */
    private Object recordId;
    /**
     * The result of the last save. uploadPrescription reads its side for the ear type, and it is
     * null until save runs.
     */
    private VOAudiometryFinalResult result;

    ResultPresenter(V view) {
        super(view);
    }

    /**
     * Each subclass forwards the tick to its own view method.
     */
    abstract void onCountdown(V view, int seconds);

    /** Ticks seconds, seconds-1, ... 0, one a second, the first at once. */
    public void startCountdown(final int seconds) {
        // The stop check runs before the display, so the tick that reaches seconds still shows 0.
        // A missing view stops the timer without displaying anything. Math.max keeps the shown
        // number from going below 0.
        timer.start(0, 1000, value -> {
            V v = view();
            if (v == null || value >= seconds) timer.stop();
            if (v != null) onCountdown(v, (int) Math.max(0, seconds - value));
        });
    }

    @Override
    public void detachView() {
        super.detachView();
        // Stops the ticks once the view is gone, instead of waiting for a tick to notice the
        // missing view.
        timer.stop();
    }

    /**
     * Items of modes 11/21 fill the hearing levels of the right/left ear, 12/22 the uncomfortable
     * levels. Chart lines [left, right] (null for an ear without items), averages [left, right] over
     * AVERAGE_FREQUENCIES with integer division, an untested frequency counting 0.
     */
    static MdlBaseHttpResp<VOAudiometryFinalResult> build(List<MdlAudiometryItem> items) {
        VOAudiometryFinalResult r = new VOAudiometryFinalResult();
        for (MdlAudiometryItem item : items == null ? new ArrayList<MdlAudiometryItem>() : items) {
            // Mode 21 gives 21/10 = 2, the left ear, and mode 11 gives 1, the right ear. Units 2
            // (modes 12 and 22) select the uncomfortable maps, and any other units digit selects
            // the hearing maps.
            boolean left = item.mode / 10 == 2;
            SparseIntArray db = item.mode % 10 == 2 ? (left ? r.leftUncomfortableDB : r.rightUncomfortableDB) : (left ? r.leftHearingDB : r.rightHearingDB);
            // A repeated frequency in the same mode overwrites the earlier level.
            db.put(item.frequency, item.db);
        }
        // levels prefers hearing levels. If either ear has any, both ears use hearing levels, so a
        // mixed item list charts only hearing levels.
        SparseIntArray left = levels(r, EarSide.Left), right = levels(r, EarSide.Right);
        // The side stays null when no ear has levels, which sets Code to -1 below.
        r.side = left.size() > 0 && right.size() > 0 ? EarSide.Both : left.size() > 0 ? EarSide.Left : right.size() > 0 ? EarSide.Right : null;
        // Index 0 is always left and index 1 always right, with null for an untested ear, so
        // readers can index by ear.
        r.chartDataList.add(left.size() > 0 ? DeviceBusyChecker.createDataSet(entries(left), Color.BLUE, ResUtil.getString(R.string.ear_left)) : null);
        r.chartDataList.add(right.size() > 0 ? DeviceBusyChecker.createDataSet(entries(right), Color.RED, ResUtil.getString(R.string.ear_right)) : null);
        r.averageList.add(average(left));
        r.averageList.add(average(right));
        MdlBaseHttpResp<VOAudiometryFinalResult> resp = new MdlBaseHttpResp<>();
        resp.Code = r.side == null ? -1 : 0;
        resp.Data = r;
        return resp;
    }

    /** The ear's hearing levels, or its uncomfortable levels for an uncomfortable-level result. */
    static SparseIntArray levels(VOAudiometryFinalResult r, EarSide ear) {
        // This is decided over both ears together. If only the right ear has hearing levels, the
        // left ear still gets its hearing map, even though it is empty.
        boolean hearing = r.leftHearingDB.size() + r.rightHearingDB.size() > 0;
        if (ear == EarSide.Left) return hearing ? r.leftHearingDB : r.leftUncomfortableDB;
        return hearing ? r.rightHearingDB : r.rightUncomfortableDB;
    }

    /**
     * Sums the levels at each averaging frequency, a missing one adding 0, and divides as
     * integers. With four averaging frequencies, levels 30, 40 and 50 plus one untested give 120/4
     * = 30.
     */
    static int average(SparseIntArray db) {
        int sum = 0;
        for (int f : ChartDefaults.AVERAGE_FREQUENCIES) {
            sum += db.get(f);
        }
        return sum / ChartDefaults.AVERAGE_FREQUENCIES.size();
    }

    /** "<mode name>: NdB" of a tested ear, else "". */
    static String thresholdText(VOAudiometryFinalResult r, EarSide ear, int mode) {
        SparseIntArray db = levels(r, ear);
        // An ear with no levels gives empty text, so the view can leave it out.
        return db.size() == 0 ? "" : StringUtils.format("%s: %ddB", AudiometryLabels.getModeName(mode), average(db));
    }

    /** Saves the test: per ear and frequency its hearing and uncomfortable levels. */
    void save(String path, VOAudiometryFinalResult r, final Reply<V, Object> reply) {
        // Kept so that uploadPrescription can send the ear type.
        result = r;
        List<VOAudiometryResultItem> details = new ArrayList<>();
        for (EarSide ear : new EarSide[]{EarSide.Left, EarSide.Right}) {
            SparseIntArray hearing = ear == EarSide.Left ? r.leftHearingDB : r.rightHearingDB;
            SparseIntArray ucl = ear == EarSide.Left ? r.leftUncomfortableDB : r.rightUncomfortableDB;
            // Only frequencies in ChartDefaults.frequencies are sent, in that order, left ear
            // first.
            for (int f : ChartDefaults.frequencies) {
                // A frequency is sent if it has either kind of level. The missing kind is sent as
                // 0, which is SparseIntArray.get's default.
                if (hearing.indexOfKey(f) < 0 && ucl.indexOfKey(f) < 0) continue;
                VOAudiometryResultItem item = new VOAudiometryResultItem();
                item.leftRight = ear == EarSide.Left ? BaseCommonConstants.EAR_LEFT : BaseCommonConstants.EAR_RIGHT;
                item.frequency = f;
                item.auditoryThreshold = hearing.get(f);
                item.uncomfortableLevel = ucl.get(f);
                details.add(item);
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("earType", earType(r.side));
        params.put("details", details);
        // recordId is taken from every reply, failed or not, before the view's reply runs. This
        // way a prescription upload that the reply starts already sees the id.
        post(path, params, Object.class, false, (V v, MdlBaseHttpResp<Object> resp) -> {
            recordId = resp.Data;
            reply.onReply(v, resp);
        });
    }

    /** The fitting now on the aids, as a prescription of the saved test. */
    void uploadPrescription(Reply<V, Object> reply) {
        // recordId is still null here if no save reply has arrived.
        Map<String, Object> params = SettingPresenter.deviceParams();
        params.put("recordId", recordId);
        // Without a saved result, the ear type is sent as null.
        params.put("earType", result == null ? null : earType(result.side));
        post("prescription/upload", params, Object.class, false, reply);
    }

    /**
     * Both and Left map to their constants, and every other value, including null, maps to the
     * right-ear constant.
     */
    private static String earType(EarSide side) {
        return side == EarSide.Both ? BaseCommonConstants.EAR_BOTH : side == EarSide.Left ? BaseCommonConstants.EAR_LEFT : BaseCommonConstants.EAR_RIGHT;
    }

    private static List<Entry> entries(SparseIntArray db) {
        List<Entry> entries = new ArrayList<>();
        // x is the frequency's 1-based position in ChartDefaults.frequencies, so an untested
        // frequency leaves a gap instead of shifting later points. For example, the third
        // frequency always plots at x=3.
        for (int i = 0; i < ChartDefaults.frequencies.length; i++) {
            int f = ChartDefaults.frequencies[i];
            if (db.indexOfKey(f) >= 0) entries.add(new Entry(i + 1, db.get(f)));
        }
        return entries;
    }
}
