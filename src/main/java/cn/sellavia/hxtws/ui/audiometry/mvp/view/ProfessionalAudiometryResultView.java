/*
 * Callbacks for the hearing-threshold result: the built result, the diagnosis with per-ear
 * threshold texts, the save and prescription replies, and the countdown.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;

public interface ProfessionalAudiometryResultView extends BaseView {
    void onResultCalculated(MdlBaseHttpResp<VOAudiometryFinalResult> resp);

    void showDiagnose(String diagnose, String hearingThresholdLeft, String hearingThresholdRight);

    void onResultUploaded(MdlBaseHttpResp resp);

    void onPrescriptionSent(MdlBaseHttpResp resp);

    void onCountdown(int seconds);
}
