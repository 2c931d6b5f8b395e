package hearing.device.sdk.core;

import base.android.app.common.utils.ResUtil;
import cn.sellavia.diontws.android.R;

/**
 * Texts of the audiometry mode codes: tens digit the ear (1 right, 2 left), units the test
 * (1 hearing threshold, 2 uncomfortable level).
 */
public class AudiometryLabels {
    public static String getModeName(int mode) {
        String ear = ResUtil.getString(mode / 10 == 2 ? R.string.ear_left : R.string.ear_right);
        return ear + ResUtil.getString(mode % 10 == 2 ? R.string.uncomfortable_threshold : R.string.hearing_threshold);
    }

    /** The ear a code names (1 right, 2 left), as a suffix; empty for any other code. */
    public static String getSideName(int code) {
        return code == 1 ? " " + ResUtil.getString(R.string.ear_right) : code == 2 ? " " + ResUtil.getString(R.string.ear_left) : "";
    }
}
