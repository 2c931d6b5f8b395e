/*
 * Receives the reply to an issue posted by FeedbackPresenter.submitFeedback.
 */
package cn.sellavia.hxtws.ui.customer.mvp.view;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface FeedbackView extends BaseView {
    void onSubmitResult(MdlBaseHttpResp response);
}
