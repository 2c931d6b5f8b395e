/*
 * Describes a device found by a Bluetooth scan: the BluetoothDevice, signal strength, raw scan
 * bytes, a status, ear side, name and a rescan flag. Equality and hash code depend only on device,
 * so two records for the same device match in sets and lists whatever their other fields hold.
 * Parcel transfer carries device, rssi, scanResult, status and side. name and scanAgain are not
 * written, so they come back as null and false.
 */
package cn.sellavia.hxtws.entity;

import hearing.device.sdk.core.EarSide;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * 近周期扫描到的新设备
 */
public class MdlScanNewDevice implements Parcelable {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanResult;
    /**
     * Starts at 226; only the (device, status) constructor and the Parcel constructor overwrite
     * it.
     */
    public int status = 226;
    public EarSide side;
    public String name;
    public boolean scanAgain;

    public MdlScanNewDevice() {
    }

    public MdlScanNewDevice(BluetoothDevice device) {
        this.device = device;
    }

    public MdlScanNewDevice(BluetoothDevice device, int status) {
        this.device = device;
        this.status = status;
    }

    /**
     * Leaves status at its default and name null.
     */
    public MdlScanNewDevice(BluetoothDevice device, int rssi, byte[] scanResult, EarSide side) {
        this.device = device;
        this.rssi = rssi;
        this.scanResult = scanResult;
        this.side = side;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || MdlScanNewDevice.class != obj.getClass()) {
            return false;
        }

        MdlScanNewDevice sd = (MdlScanNewDevice) obj;
        // Matches when both devices are null or device.equals holds; rssi, status and side are
        // ignored.
        return device == null ? sd.device == null : device.equals(sd.device);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashed on device alone, and 0 when it is null.
        return device == null ? 0 : device.hashCode();
    }

    @Override
    public String toString() {
        // Prints only device, rssi and the scan bytes.
        return "MdlScanNewDevice{" +
                "device=" + device +
                ", rssi=" + rssi +
                ", scanResult=" + Arrays.toString(scanResult) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanResult);
        dest.writeInt(this.status);
        dest.writeParcelable(this.side, flags);
    }

    /**
     * Read order mirrors writeToParcel field for field.
     */
    protected MdlScanNewDevice(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        this.scanResult = in.createByteArray();
        this.status = in.readInt();
        this.side = in.readParcelable(EarSide.class.getClassLoader());
    }

    public static final Parcelable.Creator<MdlScanNewDevice> CREATOR = new Parcelable.Creator<MdlScanNewDevice>() {
        @Override
        public MdlScanNewDevice createFromParcel(Parcel source) {
            return new MdlScanNewDevice(source);
        }

        @Override
        public MdlScanNewDevice[] newArray(int size) {
            return new MdlScanNewDevice[size];
        }
    };
}
