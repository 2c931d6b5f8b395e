/*
 * Presents the hearing-threshold result. calculateResult builds the chart and averages from the
 * test items, and loadDiagnose turns each ear's average into a diagnosis and a threshold text.
 * uploadResult saves the result to record/save, and sendPrescription then uploads the device's
 * fitting against the record id that save kept. The shared countdown reaches the view through
 * onCountdown.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import android.text.TextUtils;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOProfileCollectionUser;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.ProfessionalAudiometryResultView;
import hearing.device.sdk.core.AudiometryLabels;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;

/**
 * The hearing-threshold result: its audiogram and diagnosis, saving it, the prescription upload
 * once it is on the aids, the countdown into calibration.
 */
public class ProfessionalAudiometryResultPresenter extends ResultPresenter<ProfessionalAudiometryResultView> {
    private static final int MODE_RIGHT = 11, MODE_LEFT = 21;

    public ProfessionalAudiometryResultPresenter(ProfessionalAudiometryResultView view) {
        super(view);
    }

    public void calculateResult(ArrayList<MdlAudiometryItem> items) {
        if (view() != null) view().onResultCalculated(build(items));
    }

    /** The diagnosis of each tested ear (right first) and its average threshold. */
    public void loadDiagnose(VOAudiometryFinalResult r, VOProfileCollectionUser profile) {
        if (view() == null) return;
        // averageList holds [left, right], so index 1 is the right ear. An ear without hearing
        // levels gets an empty diagnosis.
        String right = r.rightHearingDB.size() == 0 ? "" : SessionManager.getDiagnosis(AudiometryLabels.getModeName(MODE_RIGHT), r.averageList.get(1));
        String left = r.leftHearingDB.size() == 0 ? "" : SessionManager.getDiagnosis(AudiometryLabels.getModeName(MODE_LEFT), r.averageList.get(0));
        // The newline goes in only when both texts are non-empty. With only one ear tested, the
        // text is just that ear's diagnosis.
        String diagnose = TextUtils.isEmpty(right) || TextUtils.isEmpty(left) ? right + left : right + "\n" + left;
        view().showDiagnose(diagnose, thresholdText(r, EarSide.Left, MODE_LEFT), thresholdText(r, EarSide.Right, MODE_RIGHT));
    }

    public void uploadResult(VOAudiometryFinalResult r) {
        save("record/save", r, ProfessionalAudiometryResultView::onResultUploaded);
    }

    public void sendPrescription() {
        uploadPrescription(ProfessionalAudiometryResultView::onPrescriptionSent);
    }

    @Override
    void onCountdown(ProfessionalAudiometryResultView view, int seconds) {
        view.onCountdown(seconds);
    }
}
