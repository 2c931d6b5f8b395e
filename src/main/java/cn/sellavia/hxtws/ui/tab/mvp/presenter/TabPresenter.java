package cn.sellavia.hxtws.ui.tab.mvp.presenter;

import cn.sellavia.hxtws.ui.tab.mvp.view.TabView;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;

/**
 * The tabs screen talks to no server; its presenter only holds the view for the base.
 */
public class TabPresenter extends BasePresenter<TabView, BaseModel> {

    public TabPresenter(TabView view) {
        super(view);
    }
}
