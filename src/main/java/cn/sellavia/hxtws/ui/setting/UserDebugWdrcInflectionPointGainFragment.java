/*
 * Charts one ear's WDRC knee-point table as lines over channels 1 to 8. newInstance stores the ear
 * in the arguments; initView sets up a 0 to 255 chart and calls showConfig. showConfig builds one
 * data set per knee-point index k, stopping at the first k for which no channel has a value.
 * Subclasses override only tableOf to draw another table the same way.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment
 * <p>
 * 用户调试 - wdrc - 拐点增益: one line per knee point over the eight channels. Each channel's table
 * is stored as [count, value 1 .. value count], the layout the engineer screen edits.
 */
public class UserDebugWdrcInflectionPointGainFragment extends BaseFragment {
    /**
     * Colours cycle by knee-point index: P6 reuses P1's colour because (6 - 1) % 5 is 0.
     */
    private static final int[] COLORS = {R.color.blue, R.color.green, R.color.red, R.color.orange, R.color.purple};
    private LineChart chart;

    public static UserDebugWdrcInflectionPointGainFragment newInstance(EarSide ear) {
        return withEar(new UserDebugWdrcInflectionPointGainFragment(), ear);
    }

    /**
     * Generic so each subclass's newInstance stores the ear under the same "_EAR" key that
     * initView reads back.
     */
    static <T extends UserDebugWdrcInflectionPointGainFragment> T withEar(T fragment, EarSide ear) {
        Bundle args = new Bundle();
        args.putParcelable("_EAR", ear);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The table to draw, keyed by channel 0 to 7; showConfig calls it both for the null check and
     * for the data, so an override is used in both places.
     */
    protected SparseArray<byte[]> tableOf(ProfileValue value) {
        return value.wdrcInflectionPointGain;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_debug_wdrc_hearing;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(View root) {
        chart = findView(R.id.chartData);
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 0, 255, false);
        chart.setData(new LineData());
        showConfig(getArguments().getParcelable("_EAR"));
    }

    public void showConfig(EarSide ear) {
        ProfileValue value = ProfileManager.getInstance().getProfile(ear);
        // Without a profile or table the user gets a toast and the chart keeps whatever it showed
        // before.
        if (value == null || tableOf(value) == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }
        SparseArray<byte[]> table = tableOf(value);
        String name = ResUtil.getString(ear == EarSide.Left ? R.string.ear_left : R.string.ear_right);
        List<ILineDataSet> sets = new ArrayList<>();
        // k starts at 1 because arr[0] holds the count; for arr = [2, 40, 60], k=1 plots 40, k=2
        // plots 60, and at k=3 no channel qualifies, so the loop ends.
        for (int k = 1; ; k++) {
            List<Entry> data = new ArrayList<>();
            for (int ch = 0; ch < 8; ch++) {
                byte[] arr = table.get(ch);
                // Both the array length and the stored count bound k, so a count larger than the
                // array never reads past its end; bytes are read unsigned, 0 to 255.
                if (arr != null && arr.length > k && k <= StringUtils.toUnsigned(arr[0])) {
                    data.add(new Entry(ch + 1, StringUtils.toUnsigned(arr[k])));
                }
            }
            if (data.isEmpty()) {
                break;
            }
            int color = ResUtil.getColor(COLORS[(k - 1) % COLORS.length]);
            LineDataSet set = DeviceBusyChecker.createDataSet(data, color, name + "P" + k);
            sets.add(set);
        }
        chart.setData(new LineData(sets));
        chart.invalidate();
    }
}
