/*
 * Callbacks for a stored record: the rebuilt result, each tested ear's diagnosis and dB text, and
 * the fitting and delete replies.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import hearing.device.sdk.core.EarSide;

public interface TestRecordDetailView extends BaseView {
    void onLoadResult(MdlBaseHttpResp<VOAudiometryFinalResult> r);
    void showEarResult(EarSide ear, String txt, String db);
    void onUploadResult(MdlBaseHttpResp r);
    void onDeleteResult(MdlBaseHttpResp r);
}
