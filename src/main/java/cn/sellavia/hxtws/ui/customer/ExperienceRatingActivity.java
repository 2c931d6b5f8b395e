/*
 * Collects a rating of the hearing experience: the user picks one of three ratings and fills in a
 * comment and a contact. clickSubmit checks these in order, builds the request map and hands it to
 * the presenter. A response with Code 0 shows a toast and closes the screen. While the contact
 * field has focus, a global layout listener measures the visible window and pads the bottom of the
 * scroll view by the keyboard height so the field can scroll above the keyboard.
 */
package cn.sellavia.hxtws.ui.customer;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.core.widget.NestedScrollView;

import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.customer.mvp.presenter.ExperienceRatingPresenter;
import cn.sellavia.hxtws.ui.customer.mvp.view.ExperienceRatingView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExperienceRatingActivity extends MVPBaseActivity<ExperienceRatingPresenter> implements ExperienceRatingView {

    /**
     * Receives the bottom padding set by layoutListener.
     */
    private NestedScrollView scrollView;
    /*评价类型*/
    private RadioGroup ratingGroup;
    /*评价内容*/
    private EditText contentInput;
    /*联系方式*/
    private EditText contactInput;
    /*键盘弹出时按键盘高度给滚动区域加底部留白*/
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            scrollView.getWindowVisibleDisplayFrame(rect);
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Keyboard height is the screen height minus the height of the visible frame.
            int keypadHeight = screenHeight - (rect.bottom - rect.top);

            // A gap under a fifth of the screen counts as no keyboard. With a 2000 px screen, a
            // 1200 px visible frame gives 800 > 400, so the padding is 800; a 1900 px frame gives
            // 100, so the padding is 0. Math.abs covers a frame taller than heightPixels.
            if (Math.abs(keypadHeight) > screenHeight / 5) {
                scrollView.setPadding(0, 0, 0, keypadHeight);
            } else {
                scrollView.setPadding(0, 0, 0, 0);
            }
        }
    };

    /**
     * Maps the checked radio id to its localized label, so the server receives text rather than an
     * id. An unknown id gives "", but clickSubmit rejects -1 first.
     */
    private String getEffectLabel(@IdRes int checkedId) {
        switch (checkedId) {
            case R.id.rbSatisfied:
                return ResUtil.getString(R.string.satisfied);
            case R.id.rbGeneral:
                return ResUtil.getString(R.string.general);
            case R.id.rbNotSatisfied:
                return ResUtil.getString(R.string.not_satisfied);

        }
        return "";
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_experience_rating;
    }

    @Override
    protected int getTitleResId() {
        return R.string.hearing_experience_score;
    }

    protected void showToolbarBack() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        showToolbarBack();

        scrollView = findView(R.id.scrollView);
        ratingGroup = findView(R.id.rgEffect);
        contentInput = findView(R.id.etFeedbackContent);
        contactInput = findView(R.id.etContactWay);
        // The listener is attached only while the contact field has focus. Removing it leaves
        // whatever padding was last applied.
        contactInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                } else {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            }
        });
    }

    @Override
    protected ExperienceRatingPresenter createPresenter() {
        return new ExperienceRatingPresenter(this);
    }

    @Override
    public void onSubmitResult(MdlBaseHttpResp response) {
        // With a non-zero Code, nothing is shown here and the form stays open with its input.
        if (response.Code == 0) {
            ToastUtil.show(R.string.submit_successful);

            finish();
        }
    }

    public void clickSubmit(View v) {
        // The checks stop at the first failure, in the order rating, comment, contact, each with
        // its own toast.
        if (ratingGroup.getCheckedRadioButtonId() == -1) {
            ToastUtil.show(R.string.effect_type_can_not_null);
            return;
        }

        String content = StringUtils.getText(contentInput);
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }
        String contactWay = StringUtils.getText(contactInput);
        if (TextUtils.isEmpty(contactWay)) {
            ToastUtil.show(R.string.contact_way_can_not_null);
            return;
        }

        Map<String, String> params = new HashMap();
        params.put("patientId", MyApp.instance.getUserInfo().uid);
        params.put("serviceStaffId", MyApp.instance.getUserInfo().serviceStaffId);
        // optionType is always the same localized label, and optionContent carries the chosen
        // rating's label.
        params.put("optionType", ResUtil.getString(R.string.hearing_experience));
        params.put("optionContent", getEffectLabel(ratingGroup.getCheckedRadioButtonId()));
        params.put("patientSuggestion", content);
        params.put("connectionWay", contactWay);
        // The creation time is the device's current time, formatted by StringUtils.formatDate.
        params.put("createdTime", StringUtils.formatDate(new Date()));
        presenter.submitRating(params);
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }
}
