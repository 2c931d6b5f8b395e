/*
 * Marker view for the tabs screen; it adds nothing to BaseView.
 */
package cn.sellavia.hxtws.ui.tab.mvp.view;

import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface TabView extends BaseView {
}
