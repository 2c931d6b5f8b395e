/*
 * View for QcPresenter; it declares nothing beyond BaseView.
 */
package cn.sellavia.hxtws.ui.setting.mvp.view;

import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface QcView extends BaseView {
}
