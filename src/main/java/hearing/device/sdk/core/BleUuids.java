package hearing.device.sdk.core;

import java.util.UUID;

/**
 * The hearing aid's GATT layout and wire format.
 * <p>
 * Service 0000fe60: NOTIFY characteristic fe61 (device to app, with the 2902 descriptor) and PROFILE
 * characteristic fe62 (app to device, write).
 * <p>
 * Frame: [0] 0xA5, [1] ear (EarSide.mValue: 1 left, 2 right, 3 both), [2..3] command id big-endian,
 * [4] type, [5..] value. App frames have type 0x01 write, 0x02 read, 0x03 action; the device answers
 * each write and read with a notification of the same id and ear, type 0x81 / 0x82, whose value is
 * what it now holds (a write reads back). The device reports its side unasked: id 0xFF02, 7 bytes,
 * byte 5 = 0xFF for left, byte 6 = 0xFF for right, neither for both.
 * <p>
 * Advertisement: name starting "DION TWS" or "SARA" (any case), and a manufacturer-specific AD
 * structure (type 0xFF) of company 0xFFFF whose next byte is the side (EarSide.mValue).
 */
public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe60-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fe61-0000-1000-8000-00805f9b34fb");
    public static final UUID PROFILE_CHARACTERISTIC_UUID = UUID.fromString("0000fe62-0000-1000-8000-00805f9b34fb");
    /** 2902通知 */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
