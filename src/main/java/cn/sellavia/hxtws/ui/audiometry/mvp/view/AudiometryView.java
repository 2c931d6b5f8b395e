/*
 * Callbacks for the hearing-threshold test: progress, the per-stage result dialog, the final items
 * and request outcomes.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;

public interface AudiometryView extends BaseView {
    /**
     * AudiometryPresenter passes the stage code as both mode and stage.
     */
    void showResultDialog(int mode, int stage, ArrayList<MdlAudiometryItem> items);

    void showProgress(double percent);

    void onResultReady(ArrayList<MdlAudiometryItem> items);

    void onRequestError(int code);

    void onRequestFailed(MdlBaseHttpResp resp);

    void onRequestSuccess(MdlBaseHttpResp resp);
}
