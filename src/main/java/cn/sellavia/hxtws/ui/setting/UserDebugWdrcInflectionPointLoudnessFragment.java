package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileValue;

import android.util.SparseArray;

/**
 * Fragment
 * <p>
 * 用户调试 - wdrc - 拐点响度: the knee-point loudness table, drawn like the knee-point gain one.
 */
public class UserDebugWdrcInflectionPointLoudnessFragment extends UserDebugWdrcInflectionPointGainFragment {

    public static UserDebugWdrcInflectionPointLoudnessFragment newInstance(EarSide ear) {
        return withEar(new UserDebugWdrcInflectionPointLoudnessFragment(), ear);
    }

    @Override
    protected SparseArray<byte[]> tableOf(ProfileValue value) {
        return value.wdrcInflectionPointLoudness;
    }
}
