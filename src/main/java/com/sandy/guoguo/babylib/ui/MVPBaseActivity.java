/*
 * Adds a presenter to BaseActivity. beforeInitView creates it, so initView can already use it.
 * onDestroy detaches it, so late replies reach no view. showLoading and hideLoading go to the
 * activity's shared loading dialog.
 */
package com.sandy.guoguo.babylib.ui;

import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

/**
 * A screen with a presenter, made before initView() and detached when the screen goes.
 */
public abstract class MVPBaseActivity<P extends BasePresenter<? extends BaseView, ? extends BaseModel>> extends BaseActivity {
    protected P presenter;

    protected abstract P createPresenter();

    @Override
    void beforeInitView() {
        presenter = createPresenter();
    }

    @Override
    protected void onDestroy() {
        // The event bus is left first, then the presenter is detached; the null check covers
        // createPresenter returning null.
        super.onDestroy();
        if (presenter != null) presenter.detachView();
    }

    public void showLoading() {
        LoadingHelper.show(this);
    }

    public void hideLoading() {
        LoadingHelper.dismiss(this);
    }
}
