package hearing.device.sdk.core;

/**
 * The server's earType codes of a test record.
 */
public class BaseCommonConstants {
    public static final String EAR_LEFT = "1";
    public static final String EAR_RIGHT = "2";
    public static final String EAR_BOTH = "3";
}
