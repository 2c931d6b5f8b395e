package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.core.EarSide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseFragment;

/**
 * Placeholder shown for an ear that is not connected. side is set through create(EarSide), which
 * keeps it in the arguments.
 */
public class DeviceDisconnectedFragment extends BaseFragment {
    private EarSide side;

    public DeviceDisconnectedFragment() {
    }

    private DeviceDisconnectedFragment(EarSide side) {
        this.side = side;
    }

    public static DeviceDisconnectedFragment create(EarSide side) {
        DeviceDisconnectedFragment fragment = new DeviceDisconnectedFragment(side);
        // Kept in the arguments too, so a fragment the system recreates gets its side back.
        Bundle args = new Bundle();
        args.putParcelable("side", side);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_disconnected;
    }

    @Override
    protected void initView(View rootView) {
        side = getArguments().getParcelable("side");
        ImageView ivEar = findView(R.id.ivEar);
        // Left gets the left-ear image. Any other side, including null, gets the right-ear image.
        ivEar.setBackgroundResource(side == EarSide.Left ? R.drawable.ic_left_ear_disconnected : R.drawable.ic_right_ear_disconnected);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initData() {
    }
}
