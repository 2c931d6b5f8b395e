/*
 * Receives the reply to the version check that MinePresenter.checkUpdate posts.
 */
package cn.sellavia.hxtws.ui.mvp.view;

import cn.sellavia.hxtws.entity.MdlAppVersion;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface MineView extends BaseView {
    void onCheckUpdateResult(MdlBaseHttpResp<MdlAppVersion> resp);
}
