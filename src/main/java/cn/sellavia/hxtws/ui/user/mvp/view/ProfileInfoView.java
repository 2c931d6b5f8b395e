/*
 * Callbacks for the three password requests; only the state reply carries data, a Boolean.
 */
package cn.sellavia.hxtws.ui.user.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface ProfileInfoView extends BaseView {
    void onPwdStateResult(MdlBaseHttpResp<Boolean> resp);
    void onPwdSetResult(MdlBaseHttpResp resp);
    void onPwdChangeResult(MdlBaseHttpResp resp);
}
