/*
 * Holds one audiometry point as four ints and can travel in a Parcel by writing and reading them
 * in a fixed order.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlAudiometryItem implements Parcelable {
    public int mode;        //原声/增益
    public int frequency;   //频率
    public int db;          //分贝
    public int firstDB;     //第一次测试的分贝

    @Override
    public String toString() {
        return "MdlAudiometryItem{" +
                "mode=" + mode +
                ", frequency=" + frequency +
                ", db=" + db +
                ", firstDB=" + firstDB +
                '}';
    }

    /**
     * With this constructor firstDB keeps its default of 0.
     */
    public MdlAudiometryItem(int mode, int frequency, int db) {
        this.mode = mode;
        this.frequency = frequency;
        this.db = db;
    }

    public MdlAudiometryItem(int mode, int frequency, int db, int firstDB) {
        this.mode = mode;
        this.frequency = frequency;
        this.db = db;
        this.firstDB = firstDB;
    }

    /**
     * Reads in the order writeToParcel writes: mode, frequency, db, firstDB; changing one order
     * without the other puts values in the wrong fields.
     */
    protected MdlAudiometryItem(Parcel in) {
        mode = in.readInt();
        frequency = in.readInt();
        db = in.readInt();
        firstDB = in.readInt();
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<MdlAudiometryItem> CREATOR = new Creator<MdlAudiometryItem>() {
        @Override
        public MdlAudiometryItem createFromParcel(Parcel in) {
            return new MdlAudiometryItem(in);
        }

        @Override
        public MdlAudiometryItem[] newArray(int size) {
            return new MdlAudiometryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor above.
        dest.writeInt(mode);
        dest.writeInt(frequency);
        dest.writeInt(db);
        dest.writeInt(firstDB);
    }
}
