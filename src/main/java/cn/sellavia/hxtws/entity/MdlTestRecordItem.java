/*
 * Holds one frequency point of a test record: ids, threshold, frequency, a side string and an
 * upper level, and can be sent through a Parcel. writeToParcel and the Parcel constructor handle
 * the six fields in the same order: id, testSheetId, auditoryThreshold, frequency, leftRight,
 * uncomfortableLevel.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlTestRecordItem implements Parcelable {
    public String id;
    /**
     * 测试id
     */
    public String testSheetId;
    /**
     * 听力阈值
     */
    public int auditoryThreshold;
    /**
     * 频率
     */
    public int frequency;
    /**
     * 测试左右耳
     */
    public String leftRight;
    /**
     * mcl测试最大值
     */
    public int uncomfortableLevel;

    /**
     * Strings start null and the ints 0.
     */
    public MdlTestRecordItem() {
    }

    /**
     * Any change to this read order must also be made in writeToParcel, or values land in the
     * wrong fields.
     */
    protected MdlTestRecordItem(Parcel in) {
        id = in.readString();
        testSheetId = in.readString();
        auditoryThreshold = in.readInt();
        frequency = in.readInt();
        leftRight = in.readString();
        uncomfortableLevel = in.readInt();
    }

    /**
     * MdlTestRecord uses this creator to rebuild its details list.
     */
    public static final Creator<MdlTestRecordItem> CREATOR = new Creator<MdlTestRecordItem>() {
        @Override
        public MdlTestRecordItem createFromParcel(Parcel in) {
            return new MdlTestRecordItem(in);
        }

        @Override
        public MdlTestRecordItem[] newArray(int size) {
            return new MdlTestRecordItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(testSheetId);
        dest.writeInt(auditoryThreshold);
        dest.writeInt(frequency);
        dest.writeString(leftRight);
        dest.writeInt(uncomfortableLevel);
    }

    @Override
    public String toString() {
        return "MdlTestRecordItem{" +
                "id='" + id + '\'' +
                ", testSheetId='" + testSheetId + '\'' +
                ", auditoryThreshold=" + auditoryThreshold +
                ", frequency=" + frequency +
                ", leftRight='" + leftRight + '\'' +
                ", uncomfortableLevel=" + uncomfortableLevel +
                '}';
    }
}
