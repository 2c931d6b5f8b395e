/*
 * Lists Bluetooth hearing devices found by a scan and picks one, either from a tap or
 * automatically. Scan results arrive as event-bus messages and go to addOrUpdateDevice. That
 * method adds or refreshes an entry in the shared devices list and restarts an 8-second delayed
 * message that selects the strongest signal. The last paired device, read from preferences, is
 * seeded into the list with the weakest signal. A timer shows elapsed time. Tapping,
 * auto-selecting, cancelling and detaching each stop the scan; detaching also drops the pending
 * auto-select, the event subscription, the timer and the list view.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.Preferences;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.CountdownTimer;
import base.android.app.common.utils.HandlerHolder;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlScanNewDevice;
import cn.sellavia.hxtws.service.BaseBleService;

import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanDeviceDialog extends AlertDialog {

    /**
     * Backing list handed to both the list view and the adapter, and read by selectNearest and the
     * item click handler.
     */
    private List<MdlScanNewDevice> devices = new ArrayList<>();

    private MyRecyclerAdapter<MdlScanNewDevice> adapter;
    private MyRecyclerView<MdlScanNewDevice> deviceList;
    private DeviceSelectListener listener;
    private CountdownTimer timer;
    private TextView durationView;
    private Activity activity;

    public ScanDeviceDialog(@NonNull Activity context, DeviceSelectListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
        this.activity = context;
    }

    private class ScanCancelClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    // Cancel only stops the scan and notifies the listener; dismissing is left to
                    // the listener.
                    ConnectionState.stopScan();
                    listener.onCancelScan();
                    break;
            }
        }
    }

    /**
     * 选择信号最强的设备
     */
    private void selectNearest() {
        // With nothing listed there is no device to pick, so the scan keeps running.
        if (devices.isEmpty()) {
            return;
        }
        // max keeps the highest rssi. For -40 and -70 the comparator returns 30, so the -40 device
        // is chosen.
        MdlScanNewDevice device = Collections.max(devices, new Comparator<MdlScanNewDevice>() {
            @Override
            public int compare(MdlScanNewDevice o1, MdlScanNewDevice o2) {
                return o1.rssi - o2.rssi;
            }
        });
        ConnectionState.stopScan();
        listener.onDeviceSelected(device);
    }

    /**
     * 加载上次通过蓝牙配对的设备
     */
    private void loadLastDevice() {
        // The stored value reads as address;name: the first part becomes a device through the BLE
        // helper, and the second part is the display name.
        String oldDevice = Preferences.getString("_DEVICE_DION_TWS");
        if (TextUtils.isEmpty(oldDevice)) {
            return;
        }
        String[] divide = oldDevice.split(";");
        MdlScanNewDevice device = new MdlScanNewDevice();
        device.device = BaseBleService.helper.toDevice(divide[0]);
        device.name = divide[1];
        device.status = 226;
        device.rssi = -127; // not seen yet: any device the scan finds is nearer
        addOrUpdateDevice(device);
    }

    /**
     * 格式化搜索设备耗时
     */
    private String formatDuration(int value) {
        // Zero returns early with the same text the formula below would give.
        if (value == 0) {
            return "00:00";
        }
        // value is in milliseconds: 125000 gives 125 s, which is 2 min 5 s and "02:05". Minutes
        // are not capped, so 6000000 gives "100:00".
        int seconds = value / 1000;
        int minute = seconds / 60;
        int second = seconds - minute * 60;
        return StringUtils.format("%02d:%02d", minute, second);
    }

    private void setupAdapter() {
        adapter = new MyRecyclerAdapter<MdlScanNewDevice>(getContext(), R.layout._item_dialog_scan_device, devices) {
            @Override
            public void convert(RecyclerViewHolder holder, MdlScanNewDevice data, int position) {
                holder.setText(R.id.tvRssi, String.valueOf(data.rssi));
                holder.setText(R.id.tvMac, data.device.getAddress());
                holder.setText(R.id.tvName, data.device.getName());
                holder.setText(R.id.tvSide, String.valueOf(data.side));
                // A device reported again after it was first listed gets a blue address.
                if (data.scanAgain) {
                    holder.setTextColor(R.id.tvMac, ResUtil.getColor(R.color.blue));
                } else {
                    holder.setTextColor(R.id.tvMac, ResUtil.getColor(R.color.color_2a));
                }
            }
        };
        adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
                // The adapter position is one ahead of the list index, so position 1 maps to
                // devices[0].
                MdlScanNewDevice device = devices.get(position - 1);
                // 不管对错与否，只要点击了，就是选中
                ConnectionState.stopScan();
                listener.onDeviceSelected(device);
            }
        });
    }

    /**
     * 初始化
     */
    private void initViews() {

        deviceList = findViewById(R.id.recyclerView);
        deviceList.setDataList(devices);
        LinearLayoutManager manager = new WrapContentLinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        deviceList.setLayoutManager(manager);
        setupAdapter();
        deviceList.setAdapter(adapter);
        deviceList.setLoadingMoreEnabled(false);
        deviceList.setPullRefreshEnabled(false);
        findViewById(R.id.btnCancel).setOnClickListener(new ScanCancelClickHandler());
        // This runs after the adapter and list are set, because addOrUpdateDevice writes through
        // deviceList; it also starts the first auto-select wait.
        loadLastDevice();
    }

    private void addOrUpdateDevice(MdlScanNewDevice scanDevice) {
        // Matching relies on MdlScanNewDevice.equals. On a match only scanAgain and rssi change,
        // and the stored entry keeps its other fields.
        int index = devices.indexOf(scanDevice);
        if (index < 0) {
            // 之前没有过，直接添加
            deviceList.addItem(scanDevice);
        } else {
            // 以前有，更新显示值
            devices.get(index).scanAgain = true;
            devices.get(index).rssi = scanDevice.rssi;
            deviceList.refreshItem(index);
        }

        // 如果用户未做选择，8秒后，自动选择信号最强的设备
        HandlerHolder.getHandler().removeMessages(533505);
        Message msg = HandlerHolder.getHandler().obtainMessage();
        msg.what = 533505;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                selectNearest();
            }
        };
        HandlerHolder.getHandler().sendMessageDelayed(msg, 8000);
    }

    /**
     * 开始计时
     */
    private void startCountdown() {
        timer.start(0, 1, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long duration) {
                // The tick value is treated as milliseconds by formatDuration.
                durationView.setText(formatDuration((int) duration));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setGravity(Gravity.CENTER);
        DisplayMetrics d = StringUtils.getDisplayMetrics(activity);
        w.setLayout((int) (d.widthPixels / 1.2f), (int) (d.heightPixels / 2.0f));
        setContentView(R.layout.dialog_scan_device);
        ToastUtil.log("ScanDeviceDialog onCreate..");
        setCanceledOnTouchOutside(false);
        initViews();
        // The duration view is looked up before the timer starts writing into it.
        durationView = findViewById(R.id.tvDuration);
        timer = new CountdownTimer();
        startCountdown();
        // Registering after initViews means scan results only arrive once deviceList exists.
        EventBusPoster.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ConnectionState.stopScan();
        // Dropping the pending auto-select keeps selectNearest from calling the listener after the
        // dialog is gone.
        HandlerHolder.getHandler().removeMessages(533505);
        EventBusPoster.unregister(this);
        timer.stop();
        // Nulling the list keeps destroy from being called a second time on a repeated detach.
        if (deviceList != null) {
            deviceList.destroy();
            deviceList = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
        switch (event.eventType) {
            case 224:
                // The cast expects this event type to carry a scan result.
                MdlScanNewDevice device = (MdlScanNewDevice) event.data;
                ToastUtil.log("搜到数据：%s", device);
                addOrUpdateDevice(device);
                break;
        }
    }

    /**
     * onDeviceSelected receives either the tapped device or the strongest one; onCancelScan comes
     * from the cancel button. The scan is stopped before either call, and neither is followed by a
     * dismiss here.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(MdlScanNewDevice device);

        void onCancelScan();
    }
}
