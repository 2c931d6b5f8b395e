/*
 * Callbacks for binding a phone number, on top of the verification-code callbacks inherited from
 * CheckCodeView.
 */
package cn.sellavia.hxtws.ui.user.mvp.view;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

public interface BindingPhoneView extends CheckCodeView {
    void onBindResult(MdlBaseHttpResp<MdlLoginResponse> resp);
    void onPhoneStepDone(MdlBaseHttpResp<String> resp);
}
