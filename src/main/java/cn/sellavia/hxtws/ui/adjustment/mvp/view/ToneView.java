/*
 * View callbacks for a test's end or abort, its percent progress and a loading indicator.
 */
package cn.sellavia.hxtws.ui.adjustment.mvp.view;

import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface ToneView extends BaseView {
    void onTestFinished();

    void onTestAborted();

    void onProgressUpdated(int percent);

    void onShowLoading();

    void onHideLoading();
}
