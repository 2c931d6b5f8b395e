/*
 * Sends the profile screen's password requests: whether a password exists, setting a first
 * password and changing an existing one, each reply going to its own ProfileInfoView callback.
 */
package cn.sellavia.hxtws.ui.user.mvp.presenter;

import java.util.Map;

import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileInfoView;

public class ProfileInfoPresenter extends HttpPresenter<ProfileInfoView> {

    public ProfileInfoPresenter(ProfileInfoView view) {
        super(view);
    }

    /** Data: whether the user has a password. */
    public void checkPasswordState(Map<String, Object> params) {
        // The reply data is typed as Boolean, so the view gets an MdlBaseHttpResp<Boolean>.
        post("user/password/state", params, Boolean.class, true, ProfileInfoView::onPwdStateResult);
    }

    public void setPassword(Map<String, Object> params) {
        post("user/password/set", params, Object.class, true, ProfileInfoView::onPwdSetResult);
    }

    public void modifyPassword(Map<String, Object> params) {
        post("user/password/change", params, Object.class, true, ProfileInfoView::onPwdChangeResult);
    }
}
