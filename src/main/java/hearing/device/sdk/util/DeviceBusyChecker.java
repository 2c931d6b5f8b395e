package hearing.device.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.List;

import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.tab.TabActivity;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;

/**
 * Helpers around the device and the account: busy state, logs, charts, sign-out.
 */
public class DeviceBusyChecker {
    private static final String TAG = "HXDevice";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** An online ear reports work state 2 or 3 (the states event 249 announces), so no test can run. */
    public static boolean isBusy(Context context) {
        for (EarSide side : new EarSide[]{EarSide.Left, EarSide.Right}) {
            ProfileValue profile = ProfileManager.getInstance().getProfile(side);
            if (profile != null && (profile.chipState == 2 || profile.chipState == 3)) return true;
        }
        return false;
    }

    /** x labelled by index, y from yMin to yMax (inverted puts yMin at the top, as in an audiogram). */
    public static void setupChart(LineChart chart, String[] xLabels, float yMin, float yMax, boolean inverted) {
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xLabels));
        chart.getXAxis().setAxisMinimum(0);
        chart.getAxisLeft().setAxisMinimum(yMin);
        chart.getAxisLeft().setAxisMaximum(yMax);
        chart.getAxisLeft().setInverted(inverted);
        chart.getAxisRight().setEnabled(false);
        chart.invalidate();
    }

    public static LineDataSet createDataSet(List<Entry> entries, int color, String label) {
        LineDataSet set = new LineDataSet(entries, label);
        set.setColor(color);
        set.setDrawIcons(true);
        return set;
    }

    /** The server's sex token as text; "" when unknown. */
    public static String getSexLabel(String backendSex) {
        if (TextUtils.equals(ResUtil.getString(R.string.backend_man), backendSex)) return ResUtil.getString(R.string.sex_man);
        if (TextUtils.equals(ResUtil.getString(R.string.backend_woman), backendSex)) return ResUtil.getString(R.string.sex_woman);
        return "";
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    /** Signs out: closes the main screens (event 2), drops the link and the stored account, opens the login screen. */
    public static void logout(Activity activity) {
        EventBusPoster.post(new MdlEventBus(2));
        ConnectionState.disconnect();
        Preferences.clear();
        StringUtils.goLogin(activity);
        activity.finish();
    }

    /** The account is complete (phone bound): on to the main screen. */
    public static void check(Activity activity) {
        activity.startActivity(new Intent(activity, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
