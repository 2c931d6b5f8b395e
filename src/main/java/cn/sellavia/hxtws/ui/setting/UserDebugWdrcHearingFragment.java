/*
 * Plots one ear's hearing data as two eight-point line curves, PTA and UCL, on a chart. initView
 * sets up the chart and then calls loadEarData for the ear given to newInstance, and the activity
 * calls loadEarData again when its selected ear changes. loadEarData takes byte 0 and byte 1 of
 * each of the first eight wdrcHearing entries, and drawEarCurves turns them into two colored data
 * sets that replace the chart data.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.ChartDefaults;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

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
 * 用户调试 - wdrc - 听阶
 */
public class UserDebugWdrcHearingFragment extends BaseFragment {
    private LineChart chart;
    /**
     * Set by newInstance and updated by each loadEarData call that finds a profile.
     */
    private EarSide ear;

    public static UserDebugWdrcHearingFragment newInstance(EarSide ear) {
        return new UserDebugWdrcHearingFragment(ear);
    }

    private UserDebugWdrcHearingFragment(EarSide ear) {
        this.ear = ear;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, which leaves
     * ear unset.
     */
    public UserDebugWdrcHearingFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_debug_wdrc_hearing;
    }

    @Override
    protected void initData() {
    }

    private void initChart() {
        chart = findView(R.id.chartData);
        DeviceBusyChecker.setupChart(chart, ChartDefaults.DEFAULT_X_VALUES, 0, 120, false);
        // The chart starts with an empty LineData, so it holds data before loadEarData draws the
        // curves.
        chart.setData(new LineData());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserDebugActivity activity = (UserDebugActivity) getActivity();
    }


    private void drawEarCurves(EarSide ear, int[] PTA, int[] UCL) {
        List<ILineDataSet> sets = new ArrayList<>();

        int icon = ear == EarSide.Left ? R.drawable.ic_mode_left_hearing : R.drawable.ic_mode_right_hearing;
        Drawable drawable = ResUtil.getDrawable(icon);
        String name = ResUtil.getString(ear == EarSide.Left ? R.string.ear_left : R.string.ear_right);
        List<Entry> data = new ArrayList<>();
        // i is incremented before the Entry is built, so points run from x = 1 to x = PTA.length:
        // PTA[0] sits at x = 1 and PTA[7] at x = 8. The UCL loop below numbers its points the same
        // way.
        int i = 0;
        while (i < PTA.length) {
            float pta = PTA[i++];
            data.add(new Entry(i, pta, drawable));
        }
        // The left ear uses blue for PTA and red_1 for UCL, the right ear green and red; labels
        // are the ear name followed by PTA or UCL.
        LineDataSet pta = DeviceBusyChecker.createDataSet(data, ResUtil.getColor(ear == EarSide.Left ? R.color.blue : R.color.green), name + "PTA");
        sets.add(pta);


        icon = ear == EarSide.Left ? R.drawable.ic_mode_left_uncomfortable : R.drawable.ic_mode_right_uncomfortable;
        drawable = ResUtil.getDrawable(icon);
        data = new ArrayList<>();
        i = 0;
        while (i < UCL.length) {
            float ucl = UCL[i++];
            data.add(new Entry(i, ucl, drawable));
        }
        LineDataSet ucl = DeviceBusyChecker.createDataSet(data, ResUtil.getColor(ear == EarSide.Left ? R.color.red_1 : R.color.red), name + "UCL");
        sets.add(ucl);

        // Replaces any earlier data sets, so switching ears shows only the new ear's two curves.
        chart.setData(new LineData(sets));
        chart.invalidate();
    }

    @Override
    protected void initView(View root) {
        initChart();
        loadEarData(ear);
    }

    public void loadEarData(EarSide ear) {
        ProfileValue value = ProfileManager.getInstance().getProfile(ear);
        // With no profile, a toast is shown and both the chart and the stored ear stay as they
        // were.
        if (value == null) {
            ToastUtil.show(R.string.content_can_not_null);
            return;
        }

        this.ear = ear;

        int[] PTA = new int[8];
        int[] UCL = new int[8];
        // wdrcHearing must hold at least 8 entries of at least 2 bytes each. Byte 0 is the PTA value
        // and byte 1 is the UCL value.
        for (int i = 0; i < 8; i++) {
            byte[] arr = value.wdrcHearing.get(i);
            // Each entry's two bytes are converted with StringUtils.toUnsigned before they are
            // plotted.
            PTA[i] = StringUtils.toUnsigned(arr[0]);
            UCL[i] = StringUtils.toUnsigned(arr[1]);
        }
        drawEarCurves(ear, PTA, UCL);
    }
}
