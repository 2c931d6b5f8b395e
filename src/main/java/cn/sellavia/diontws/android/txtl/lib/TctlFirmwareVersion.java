/*
 * Lists firmware generations V1 to V3 with values 1 to 3, and writes each to a Parcel as that
 * value.
 */
package cn.sellavia.diontws.android.txtl.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * description: TCTL 固件版本
 */
public enum TctlFirmwareVersion implements Parcelable {
   V1(1),
   V2(2),
   V3(3);

    public int mValue;

   
    TctlFirmwareVersion(int value) {
        mValue = value;
    }

  TctlFirmwareVersion(Parcel in) {
    mValue = in.readInt();
  }

  public static final Creator<TctlFirmwareVersion> CREATOR = new Creator<TctlFirmwareVersion>() {
   @Override
   public TctlFirmwareVersion createFromParcel(Parcel in) {
     // Maps the value read back to a constant through its ordinal plus one, so a read of 2 gives
     // index 1, V2.
     return TctlFirmwareVersion.values()[in.readInt() - 1];
   }

   @Override
   public TctlFirmwareVersion[] newArray(int size) {
     return new TctlFirmwareVersion[size];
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
