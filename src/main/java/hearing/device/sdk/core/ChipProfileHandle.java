package hearing.device.sdk.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.EnumSet;
import java.util.LinkedList;

import base.android.app.common.utils.ToastUtil;
import cn.sellavia.hxtws.entity.VOSwitchSideObj;

/**
 * The write queue of one link: one frame on the air at a time. Each ack (processResponse) posts 248
 * and sends the next frame; a side marker posts 250 when it is reached; a drained queue posts 246
 * for each ear that was written and then 247.
 */
public class ChipProfileHandle {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    /** byte[] frames and VOSwitchSideObj markers */
    private final LinkedList<Object> queue = new LinkedList<>();
    private final EnumSet<EarSide> written = EnumSet.noneOf(EarSide.class);
    private boolean writing;

    public ChipProfileHandle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public synchronized void send(Object frameOrMarker) {
        queue.add(frameOrMarker);
        if (!writing) next();
    }

    public synchronized void processResponse() {
        if (!writing) return;
        EventBusPoster.post(new MdlEventBus(248));
        next();
    }

    public synchronized boolean isBusy() {
        return writing;
    }

    public synchronized void reset() {
        queue.clear();
        written.clear();
        writing = false;
    }

    private void next() {
        while (queue.peek() instanceof VOSwitchSideObj) {
            EventBusPoster.post(new MdlEventBus(250, queue.poll()));
        }
        byte[] frame = (byte[]) queue.poll();
        if (frame == null) {
            if (!writing) return;
            writing = false;
            for (EarSide side : written) EventBusPoster.post(new MdlEventBus(246, side));
            written.clear();
            EventBusPoster.post(new MdlEventBus(247));
            return;
        }
        writing = true;
        if (frame.length > 4 && frame[4] == DeviceCommands.TYPE_WRITE) written.add(DeviceCommands.sideOf(frame));
        characteristic.setValue(frame);
        if (!gatt.writeCharacteristic(characteristic)) ToastUtil.error("HXChipProfileHandle 写入失败:%s", frame.length);
    }
}
