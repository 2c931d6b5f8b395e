/*
 * Posts a feedback issue's fields to feedback/issue with the loading state shown; a failure's
 * message is toasted, and the reply reaches FeedbackView only while attached.
 */
package cn.sellavia.hxtws.ui.customer.mvp.presenter;

import java.util.Map;

import cn.sellavia.hxtws.ui.customer.mvp.view.FeedbackView;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;

public class FeedbackPresenter extends HttpPresenter<FeedbackView> {

    public FeedbackPresenter(FeedbackView view) {
        super(view);
    }

    public void submitFeedback(Map<String, String> params) {
        post("feedback/issue", params, Object.class, true, FeedbackView::onSubmitResult);
    }
}
