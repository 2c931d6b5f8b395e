package cn.sellavia.hxtws.ui.user.mvp.view;

import cn.sellavia.hxtws.entity.MdlGetCheckCodeResponse;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface CheckCodeView extends BaseView {
    void onCheckCodeSent(MdlBaseHttpResp<MdlGetCheckCodeResponse> resp);
    /** The code request failed, or the countdown reached 0: the code button may be used again. */
    void onCheckCodeFailed();
    void onCountdownTick(int sec);
}
