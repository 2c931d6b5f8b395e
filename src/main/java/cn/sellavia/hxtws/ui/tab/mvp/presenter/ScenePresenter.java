package cn.sellavia.hxtws.ui.tab.mvp.presenter;

import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Map;

import cn.sellavia.hxtws.entity.VOSwitchSceneObj;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.SceneView;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;

public class ScenePresenter extends HttpPresenter<SceneView> {

    public ScenePresenter(SceneView view) {
        super(view);
    }

    /** The switch of one ear to a scene; null when the ear is not read yet or already in it. */
    public VOSwitchSceneObj buildSwitchObj(EarSide side, int sceneVal) {
        ProfileValue value = ProfileManager.getInstance().getProfile(side);
        if (value == null || value.ascState == sceneVal) {
            return null;
        }
        return new VOSwitchSceneObj(side, sceneVal);
    }

    /** The switch back to the scene kept for the ear; null when none was kept. */
    public VOSwitchSceneObj buildRestoreObj(ArrayMap<EarSide, Integer> sceneMap, EarSide side) {
        Integer scene = sceneMap == null ? null : sceneMap.get(side);
        return scene == null ? null : new VOSwitchSceneObj(side, scene);
    }

    public void saveScene(int sceneVal) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("scene", sceneVal);
        post("scene/save", params, Object.class, false, SceneView::onHttpResult);
    }
}
