/*
 * Sends the profile-editing screen's requests: the list of associated organizations, saving the
 * profile and binding WeChat, each reply going to its own ProfileEditView callback.
 */
package cn.sellavia.hxtws.ui.user.mvp.presenter;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlAssociatedOrg;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileEditView;

public class ProfileEditPresenter extends HttpPresenter<ProfileEditView> {

    public ProfileEditPresenter(ProfileEditView view) {
        super(view);
    }

    public void loadAssociatedOrgs() {
        // The request takes no parameters, so an empty map is posted. The TypeToken passes the
        // full generic type List<MdlAssociatedOrg>, which a plain class literal could not express.
        post("org/list", new HashMap<>(), new TypeToken<List<MdlAssociatedOrg>>() {}.getType(), false,
                ProfileEditView::onAssociatedOrgsLoaded);
    }

    public void saveProfile(Map<String, Object> params) {
        post("user/profile/save", params, Object.class, true, ProfileEditView::onSaveSuccess);
    }

    public void bindWeChat(Map<String, Object> params) {
        post("user/wechat/bind", params, MdlLoginResponse.class, true, ProfileEditView::onWechatBindResult);
    }
}
