/*
 * Patient profile made of seven strings that can be written to and read from a Parcel.
 * writeToParcel and the Parcel constructor must use one order, patientName first and hospital
 * last, which differs from the declaration order; changing one without the other shifts every
 * value into the wrong field. CREATOR, which the Parcelable contract requires, rebuilds instances
 * through that constructor.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VOProfileCollectionUser implements Parcelable {
    public String hospital;//医院
    public String patientName;//患者姓名
    public String sex;//性别
    public String birthday;//出生年月
    public String address;//住址
    public String profession;//职业
    public String telephone1;//患者电话1

    @Override
    public String toString() {
        return "VOProfileCollectionUser{" +
                "patientName='" + patientName + '\'' +
                ", sex='" + sex + '\'' +
                ", birthday='" + birthday + '\'' +
                ", address='" + address + '\'' +
                ", profession='" + profession + '\'' +
                ", telephone1='" + telephone1 + '\'' +
                ", hospital='" + hospital + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.patientName);
        dest.writeString(this.sex);
        dest.writeString(this.birthday);
        dest.writeString(this.address);
        dest.writeString(this.profession);
        dest.writeString(this.telephone1);
        dest.writeString(this.hospital);
    }

    public VOProfileCollectionUser() {
    }

    /**
     * writeString accepts null and readString returns it, so any field can come back null.
     */
    protected VOProfileCollectionUser(Parcel in) {
        this.patientName = in.readString();
        this.sex = in.readString();
        this.birthday = in.readString();
        this.address = in.readString();
        this.profession = in.readString();
        this.telephone1 = in.readString();
        this.hospital = in.readString();
    }

    public static final Parcelable.Creator<VOProfileCollectionUser> CREATOR = new Parcelable.Creator<VOProfileCollectionUser>() {
        @Override
        public VOProfileCollectionUser createFromParcel(Parcel source) {
            return new VOProfileCollectionUser(source);
        }

        @Override
        public VOProfileCollectionUser[] newArray(int size) {
            // Array slots start null; only createFromParcel builds instances.
            return new VOProfileCollectionUser[size];
        }
    };
}
