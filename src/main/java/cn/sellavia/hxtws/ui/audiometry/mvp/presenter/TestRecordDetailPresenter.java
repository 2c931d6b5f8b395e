package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.android.app.common.utils.ResUtil;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlTestRecordItem;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordDetailView;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import hearing.device.sdk.core.AudiometryLabels;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;

/**
 * One stored hearing test: its audiogram per ear, the diagnosis, deleting it, and reporting that it
 * was written to the device as the fitting.
 */
public class TestRecordDetailPresenter extends HttpPresenter<TestRecordDetailView> {
    /** Hearing-threshold test mode codes of the right and left ear. */
    private static final int MODE_RIGHT = 11, MODE_LEFT = 21;
    private List<MdlTestRecordItem> details;

    public TestRecordDetailPresenter(TestRecordDetailView view) {
        super(view);
    }

    /** The record's items as thresholds per ear and frequency, with a chart line and average per ear. */
    public void parseDetails(List<MdlTestRecordItem> items) {
        details = items;
        VOAudiometryFinalResult r = new VOAudiometryFinalResult();
        for (MdlTestRecordItem item : items == null ? new ArrayList<MdlTestRecordItem>() : items) {
            boolean left = TextUtils.equals(BaseCommonConstants.EAR_LEFT, item.leftRight);
            (left ? r.leftHearingDB : r.rightHearingDB).put(item.frequency, item.auditoryThreshold);
            if (item.uncomfortableLevel > 0) {
                (left ? r.leftUncomfortableDB : r.rightUncomfortableDB).put(item.frequency, item.uncomfortableLevel);
            }
        }
        boolean hasLeft = r.leftHearingDB.size() > 0, hasRight = r.rightHearingDB.size() > 0;
        r.side = hasLeft && hasRight ? EarSide.Both : hasLeft ? EarSide.Left : hasRight ? EarSide.Right : null;
        r.chartDataList.add(hasLeft ? line(r.leftHearingDB, Color.BLUE, ResUtil.getString(R.string.ear_left)) : null);
        r.chartDataList.add(hasRight ? line(r.rightHearingDB, Color.RED, ResUtil.getString(R.string.ear_right)) : null);
        r.averageList.add(average(r.leftHearingDB));
        r.averageList.add(average(r.rightHearingDB));

        MdlBaseHttpResp<VOAudiometryFinalResult> resp = new MdlBaseHttpResp<>();
        resp.Code = r.side == null ? -1 : 0;
        resp.Data = r;
        if (view() != null) {
            view().onLoadResult(resp);
        }
    }

    /** Shows each tested ear's diagnosis and average threshold. */
    public void analyzeResult(VOAudiometryFinalResult r) {
        if (view() == null) {
            return;
        }
        if (r.leftHearingDB.size() > 0) {
            view().showEarResult(EarSide.Left, SessionManager.getDiagnosis(AudiometryLabels.getModeName(MODE_LEFT), r.averageList.get(0)), r.averageList.get(0) + "dB");
        }
        if (r.rightHearingDB.size() > 0) {
            view().showEarResult(EarSide.Right, SessionManager.getDiagnosis(AudiometryLabels.getModeName(MODE_RIGHT), r.averageList.get(1)), r.averageList.get(1) + "dB");
        }
    }

    /** The ear if the result holds its thresholds, else null. */
    public EarSide checkEar(EarSide ear, VOAudiometryFinalResult r) {
        SparseIntArray hearing = ear == EarSide.Left ? r.leftHearingDB : r.rightHearingDB;
        return hearing.size() > 0 ? ear : null;
    }

    /** params: "id" = the record's id */
    public void deleteRecord(Map<String, Object> params) {
        post("record/delete", params, Object.class, false, TestRecordDetailView::onDeleteResult);
    }

    /** Tells the server this record's thresholds are now the device's fitting. */
    public void uploadFitting() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("testSheetId", details == null || details.isEmpty() ? null : details.get(0).testSheetId);
        params.put("details", details);
        post("record/fitting", params, Object.class, false, TestRecordDetailView::onUploadResult);
    }

    private static LineDataSet line(SparseIntArray db, int color, String label) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < ChartDefaults.frequencies.length; i++) {
            int f = ChartDefaults.frequencies[i];
            if (db.indexOfKey(f) >= 0) {
                entries.add(new Entry(i + 1, db.get(f)));
            }
        }
        LineDataSet set = new LineDataSet(entries, label);
        set.setColor(color);
        return set;
    }

    /** Mean over the average frequencies; a missing one counts as 0, as in the test's result dialog. */
    private static int average(SparseIntArray db) {
        int sum = 0;
        for (int f : ChartDefaults.AVERAGE_FREQUENCIES) {
            sum += db.get(f);
        }
        return sum / ChartDefaults.AVERAGE_FREQUENCIES.size();
    }
}
