package cn.sellavia.hxtws.ui.user.mvp.presenter;

import java.util.Map;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.ui.user.mvp.view.BindingPhoneView;

/**
 * Binding answers 0 (bound), 209 (already this account's number) or 210 (another account's number,
 * which forceBindPhone then moves to this account).
 */
public class BindingPhonePresenter extends CheckCodePresenter<BindingPhoneView> {

    public BindingPhonePresenter(BindingPhoneView view) {
        super(view);
    }

    public void getCheckCode(Map<String, Object> params) {
        requestCheckCode("sms/code", params);
    }

    public void bindPhone(Map<String, Object> params) {
        post("user/phone/bind", params, MdlLoginResponse.class, true, BindingPhoneView::onBindResult);
    }

    public void forceBindPhone(Map<String, Object> params) {
        post("user/phone/force-bind", params, MdlLoginResponse.class, true, BindingPhoneView::onBindResult);
    }
}
