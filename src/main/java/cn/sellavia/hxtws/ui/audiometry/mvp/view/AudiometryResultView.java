package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;

public interface AudiometryResultView extends BaseView {
    void onResult(MdlBaseHttpResp<VOAudiometryFinalResult> resp);

    void showThresholds(String left, String right);

    /** The save reply: starts the write to the aids. */
    void onResultSaved(MdlBaseHttpResp resp);

    /** The prescription reply: ends the chain. */
    void onPrescriptionSent(MdlBaseHttpResp resp);

    void onCountdown(int seconds);
}
