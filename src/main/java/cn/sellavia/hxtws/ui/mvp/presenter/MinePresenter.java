package cn.sellavia.hxtws.ui.mvp.presenter;

import java.util.HashMap;
import java.util.Map;

import cn.sellavia.diontws.android.BuildConfig;
import cn.sellavia.hxtws.entity.MdlAppVersion;
import cn.sellavia.hxtws.ui.mvp.view.MineView;

public class MinePresenter extends HttpPresenter<MineView> {

    public MinePresenter(MineView view) {
        super(view);
    }

    /** The latest app version; the installed one when the server has nothing newer. */
    public void checkUpdate() {
        Map<String, Object> params = new HashMap<>();
        params.put("versionCode", BuildConfig.VERSION_CODE);
        post("app/version", params, MdlAppVersion.class, true, MineView::onCheckUpdateResult);
    }
}
