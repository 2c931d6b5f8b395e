/*
 * Shows the audiometry tab's two entries, which both open SelectRubberStopperActivity after
 * checking that an ear is connected and the device is not busy. The uncomfortable-threshold entry
 * adds a flag to the intent; the hearing test sends none.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;

import android.content.Intent;
import android.view.View;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.ui.audiometry.SelectRubberStopperActivity;

import com.sandy.guoguo.babylib.ui.BaseFragment;

/**
 * Audiometry tab: starts the hearing-threshold and the uncomfortable-threshold tests.
 */
public class TabItemAudiometryFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_item_audiometry;
    }

    @Override
    protected int getTitleResId() {
        return R.string.tab_item_audiometry;
    }

    @Override
    protected void initView(View rootView) {
        // Both views share one listener class, which tells them apart by view id.
        findView(R.id.tvHearingTest).setOnClickListener(new ClickListener());
        findView(R.id.tvUncomfortableThresholdTest).setOnClickListener(new ClickListener());
    }

    @Override
    protected void initData() {
    }

    /**
     * Needs a connected ear and an idle device, as the tests started from the Me screen do.
     */
    private void startTest(boolean uncomfortable) {
        // Either ear being connected is enough; each failed check shows a toast and opens nothing.
        if (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        if (DeviceBusyChecker.isBusy(getActivity())) {
            ToastUtil.show(R.string.device_busy_can_not_audiometry);
            return;
        }
        Intent intent = new Intent(getContext(), SelectRubberStopperActivity.class);
        // Only the uncomfortable test sets this extra; its absence means the hearing test.
        if (uncomfortable) {
            intent.putExtra("EXTRA_WANT_GO_2_UNCOMFORTABLE", true);
        }
        startActivity(intent);
    }

    private class ClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            startTest(v.getId() == R.id.tvUncomfortableThresholdTest);
        }
    }
}
