package cn.sellavia.diontws.android.txtl.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * description: 助听器侧 左 ， 右
 */
public enum AidSide implements Parcelable {
    Left(1),
    Right(2),
    Both(3);

    public int mValue;

    AidSide(int value) {
        mValue = value;
    }

    AidSide(Parcel in) {
        mValue = in.readInt();
    }

    public static final Creator<AidSide> CREATOR = new Creator<AidSide>() {
        @Override
        public AidSide createFromParcel(Parcel in) {
            // The value read is used as a 1-based index into values(), so mValue must stay 1..n in
            // declaration order. Any other value throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt() - 1];
        }

        @Override
        public AidSide[] newArray(int size) {
            return new AidSide[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }
}
