/*
 * Callbacks for the profile-editing screen: the loaded organization list, the reply to saving the
 * profile, and the WeChat binding reply, which is typed as a login response.
 */
package cn.sellavia.hxtws.ui.user.mvp.view;

import cn.sellavia.hxtws.entity.MdlAssociatedOrg;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import java.util.List;

public interface ProfileEditView extends BaseView {
    void onAssociatedOrgsLoaded(MdlBaseHttpResp<List<MdlAssociatedOrg>> resp);
    void onSaveSuccess(MdlBaseHttpResp resp);
    void onWechatBindResult(MdlBaseHttpResp<MdlLoginResponse> resp);
}
