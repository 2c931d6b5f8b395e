/*
 * Posts the user's experience rating to the server path feedback/rating while the view shows
 * loading, and passes the reply to ExperienceRatingView only while it stays attached.
 */
package cn.sellavia.hxtws.ui.customer.mvp.presenter;

import java.util.Map;

import cn.sellavia.hxtws.ui.customer.mvp.view.ExperienceRatingView;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;

public class ExperienceRatingPresenter extends HttpPresenter<ExperienceRatingView> {

    public ExperienceRatingPresenter(ExperienceRatingView view) {
        super(view);
    }

    public void submitRating(Map<String, String> params) {
        post("feedback/rating", params, Object.class, true, ExperienceRatingView::onSubmitResult);
    }
}
