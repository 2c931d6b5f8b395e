package cn.sellavia.hxtws.ui;

import android.app.Application;

import cn.sellavia.hxtws.entity.MdlUserInfo;
import hearing.device.sdk.util.Preferences;

public class MyApp extends Application {
    public static MyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The signed-in user, the one object Preferences keeps. */
    public MdlUserInfo getUserInfo() {
        return Preferences.getUserInfo();
    }

    public void setUserInfo(MdlUserInfo u) {
        Preferences.saveUserInfo(u);
    }
}
