package hearing.device.sdk.core;

import cn.sellavia.hxtws.entity.MyContext;

/**
 * The audiometry session a result or test screen holds while it is open (null when none).
 */
public class AppState {
    private static final AppState instance = new AppState();
    public MyContext context;

    public static AppState getInstance() {
        return instance;
    }

    public void setContext(MyContext context) {
        this.context = context;
    }
}
