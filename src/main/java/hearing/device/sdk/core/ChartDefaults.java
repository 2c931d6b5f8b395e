package hearing.device.sdk.core;

import java.util.Arrays;
import java.util.List;

/**
 * The audiogram's frequencies and the x labels of the charts (x = 1 is the first frequency).
 */
public class ChartDefaults {
    public static final int[] frequencies = {250, 500, 1000, 2000, 4000, 6000};
    public static final List<Integer> FREQUENCIES = Arrays.asList(250, 500, 1000, 2000, 4000, 6000);
    /** The frequencies the average hearing level is taken over. */
    public static final List<Integer> AVERAGE_FREQUENCIES = Arrays.asList(500, 1000, 2000, 4000);
    public static final String[] DEFAULT_X_VALUES = {"", "250", "500", "1K", "2K", "4K", "6K"};
}
