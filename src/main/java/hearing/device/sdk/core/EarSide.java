/*
 * Names the left, right or both ears with values 1, 2 and 3, and writes each to a Parcel as that
 * value.
 */
package hearing.device.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * description: 助听器侧 左 ， 右
 */
public enum EarSide implements Parcelable {
    Left(1),
    Right(2),
    Both(3);

    public int mValue;

    EarSide(int value) {
        mValue = value;
    }

    EarSide(Parcel in) {
        mValue = in.readInt();
    }

    public static final Creator<EarSide> CREATOR = new Creator<EarSide>() {
        @Override
        public EarSide createFromParcel(Parcel in) {
            // Reading value v returns values()[v - 1], so 3 gives Both; this relies on each value
            // matching its ordinal plus one.
            return values()[in.readInt() - 1];
        }

        @Override
        public EarSide[] newArray(int size) {
            return new EarSide[size];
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
