// Stand-in for the uni-app host SDK (DCloud, not served): base of a native module; the host sets
// the instance after creating the module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
