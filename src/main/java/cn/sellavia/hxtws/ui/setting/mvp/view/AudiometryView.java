/*
 * Callbacks for AudiometryPresenter's replies: String data for the hearing-level upload, and
 * untyped replies for the test start and exit.
 */
package cn.sellavia.hxtws.ui.setting.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface AudiometryView extends BaseView {
    void onHearingLevelsResult(MdlBaseHttpResp<String> resp);

    void onInitResult(MdlBaseHttpResp resp);

    void onExitResult(MdlBaseHttpResp resp);
}
