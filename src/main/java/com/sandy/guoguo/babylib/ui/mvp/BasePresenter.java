package com.sandy.guoguo.babylib.ui.mvp;

/**
 * Holds its view until detachView(); after that, replies that arrive late reach no view.
 */
public class BasePresenter<V extends BaseView, M extends BaseModel> {
    private V view;
    protected M model;

    public BasePresenter(V view) {
        this.view = view;
    }

    /** The view while attached, else null: callers skip the callback when it is null. */
    protected V getView() {
        return view;
    }

    protected boolean isViewAttached() {
        return view != null;
    }

    public void detachView() {
        view = null;
    }
}
