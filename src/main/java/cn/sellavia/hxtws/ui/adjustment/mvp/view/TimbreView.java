/*
 * Lets the timbre screen show and hide a loading indicator.
 */
package cn.sellavia.hxtws.ui.adjustment.mvp.view;

import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface TimbreView extends BaseView {
    void onShowLoading();

    void onHideLoading();
}
