package cn.sellavia.hxtws.entity;

import android.content.ContextWrapper;

import cn.sellavia.diontws.android.txtl.lib.AppGlobalUtil;

/**
 * A Context over the Application, made where no screen's Context is at hand.
 */
public class MyContext extends ContextWrapper {
    public MyContext() {
        super(AppGlobalUtil.getApplication());
    }
}
