/*
 * Holds one hearing test record: string identifiers, test time, type and ear type, a list of
 * per-frequency items and a gain string. It can be sent through a Parcel. writeToParcel writes the
 * six strings, then the item list as a typed list, then the gain string. The Parcel constructor
 * reads them in exactly that order, using MdlTestRecordItem.CREATOR to rebuild the list.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MdlTestRecord implements Parcelable {
    public String id;
    /**
     * 测试日期
     */
    public String testTime;
    public String productId;
    public String serviceStaffId;
    /**
     * 测试类型
     */
    public String testTypeEnum;
    /**
     * 耳道类型
     */
    public String earType;

    public List<MdlTestRecordItem> details;
    /**
     * 扫频测试拐点增益
     */
    public String inflectionPointGainStr;

    @Override
    public String toString() {
        // details prints through each item's own toString.
        return "MdlTestRecord{" +
                "id='" + id + '\'' +
                ", testTime='" + testTime + '\'' +
                ", productId='" + productId + '\'' +
                ", serviceStaffId='" + serviceStaffId + '\'' +
                ", testTypeEnum='" + testTypeEnum + '\'' +
                ", earType='" + earType + '\'' +
                ", details=" + details +
                ", inflectionPointGainStr='" + inflectionPointGainStr + '\'' +
                '}';
    }

    /**
     * Leaves every field null, including details.
     */
    public MdlTestRecord() {
    }

    protected MdlTestRecord(Parcel in) {
        id = in.readString();
        testTime = in.readString();
        productId = in.readString();
        serviceStaffId = in.readString();
        testTypeEnum = in.readString();
        earType = in.readString();
        // Returns null when a null list was written, so details can be null after unparcelling.
        details = in.createTypedArrayList(MdlTestRecordItem.CREATOR);
        inflectionPointGainStr = in.readString();
    }

    public static final Creator<MdlTestRecord> CREATOR = new Creator<MdlTestRecord>() {
        @Override
        public MdlTestRecord createFromParcel(Parcel in) {
            return new MdlTestRecord(in);
        }

        @Override
        public MdlTestRecord[] newArray(int size) {
            return new MdlTestRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(testTime);
        dest.writeString(productId);
        dest.writeString(serviceStaffId);
        dest.writeString(testTypeEnum);
        dest.writeString(earType);
        // Each item is written with its own writeToParcel; a null list is recorded so it reads
        // back as null.
        dest.writeTypedList(details);
        dest.writeString(inflectionPointGainStr);
    }


}
