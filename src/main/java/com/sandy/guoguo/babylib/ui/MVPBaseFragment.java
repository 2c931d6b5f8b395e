/*
 * Fragment counterpart of MVPBaseActivity. BaseFragment's onActivityCreated runs beforeInitView,
 * which makes the presenter before initView(root). onDestroy detaches it. Loading calls go to the
 * host activity's dialog.
 */
package com.sandy.guoguo.babylib.ui;

import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

/**
 * A tab page with a presenter, made before initView(root) and detached when the page goes.
 */
public abstract class MVPBaseFragment<P extends BasePresenter<? extends BaseView, ? extends BaseModel>> extends BaseFragment {
    protected P presenter;

    protected abstract P createPresenter();

    @Override
    void beforeInitView() {
        presenter = createPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) presenter.detachView();
    }

    public void showLoading() {
        // A page not attached to an activity passes null, which LoadingHelper.show ignores.
        LoadingHelper.show(getActivity());
    }

    public void hideLoading() {
        LoadingHelper.dismiss(getActivity());
    }
}
