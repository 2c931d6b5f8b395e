/*
 * Keeps process-wide static state for the TCTL hearing-aid commands: a lazily created command
 * strategy and the current firmware version. setVersion derives the version from the second
 * dot-separated field of a firmware string plus a device name prefix. reset returns both fields to
 * their defaults.
 */
package cn.sellavia.diontws.android.txtl.lib;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class TctlCmd {

  public static final int[] PURE_TONE_CENTER_FREQUENCY = {250, 500, 1000, 2000, 4000, 6000};
    public static TctlCmdStrategy tctlCmd = null;

    private static final List<String> SDK_V2_VERSION = Arrays.asList("1.14.18.51", "1.14.17.51", "1.14.16.51", "0.14.13.51");
    /**
     * 默认是初始稳定版
     */
    private static TctlFirmwareVersion version = TctlFirmwareVersion.V1;

    /**
     * Lazily creates a TctlCmdV1 on first use or after reset; the choice does not depend on the
     * stored version.
     */
    public static TctlCmdStrategy getInstance() {
      if (tctlCmd == null) {
        tctlCmd = new TctlCmdV1();
      } else {
        return tctlCmd;
      }
      return tctlCmd;
    }

    /**
     * 重置tctlCmd和版本
     */
    public static void reset() {
        tctlCmd = null;
        //默认是初始稳定版
        version = TctlFirmwareVersion.V1;
    }

    /**
     * 根据固件版本和设备名称设置版本
     * @param firmwareVersion -- 助听器硬件版本
     * @param deviceName -- 助听器名称
     */
    public static void setVersion(final String firmwareVersion, String deviceName) {
        if (TextUtils.isEmpty(firmwareVersion)) {
            //默认是初始版本
            version = TctlFirmwareVersion.V1;
            return;
        }
        String[] split = firmwareVersion.split("\\.");
        if (split.length  < 4) {
            return ;
        }
        int value = Integer.parseInt(split[1]);

        if (deviceName.startsWith("Dion TWS")){
            if (value >= 15) {
                version = TctlFirmwareVersion.V3;
            } else if (value >= 14) {
                version = TctlFirmwareVersion.V2;
            } else {
                version  = TctlFirmwareVersion.V1;
            }
        } else if (deviceName.startsWith("Sara")) {
            if (value >= 14) {
                version = TctlFirmwareVersion.V3;
            }
        }
    }

    public static TctlFirmwareVersion getVersion() {
        return version;
    }
}
