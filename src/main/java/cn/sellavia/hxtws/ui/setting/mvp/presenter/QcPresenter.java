package cn.sellavia.hxtws.ui.setting.mvp.presenter;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;

import cn.sellavia.hxtws.ui.setting.mvp.view.QcView;

/**
 * The QC screen's presenter: the screen drives the device itself and asks nothing of it.
 */
public class QcPresenter extends BasePresenter<QcView, BaseModel> {
    public QcPresenter(QcView view) {
        super(view);
    }
}
