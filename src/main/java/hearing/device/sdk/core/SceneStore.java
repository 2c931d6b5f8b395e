package hearing.device.sdk.core;

import android.util.ArrayMap;

/**
 * The scene (param 776) each ear had before the scene screen changed it, to restore on leaving.
 */
public class SceneStore {
    private static final ArrayMap<EarSide, Integer> sceneMap = new ArrayMap<>();

    public static ArrayMap<EarSide, Integer> getSceneMap() {
        return sceneMap;
    }
}
