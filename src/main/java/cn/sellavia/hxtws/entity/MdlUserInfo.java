/*
 * Holds a user's profile, and Gson takes three of its JSON names from @SerializedName:
 * leftDeviceTime, rightDeviceTime and wornFlag. The fields are identity and contact strings, the
 * wx_ fields, location and profession, emergency-contact details, usage minutes for each side, two
 * flags, an agency name and an organisation id. The object can travel through a Parcel.
 * writeToParcel and the Parcel constructor handle all twenty-five fields in one fixed order, and
 * each boolean is stored as a single byte.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MdlUserInfo implements Parcelable {
    public String uid;
    public String name;
    public String sex;              //性别
    public String age;
    public String headpicture;
    public String phone;
    public String wx_unionid;
    public String wx_nickname;
    public String wx_sex;
    public String wx_headimagurl;
    public String province;         //省份
    public String city;             //城市
    public String address;
    public String profession;       //职业
    //紧急联系人
    public String relativeName;     //亲属姓名
    public String relativeSex;      //亲属性别
    public String relativePhoneNo;  //亲属电话
    public String relativeRelation; //亲属关系
    public String serviceStaffId;

    /**
     * Filled from the JSON key leftDeviceTime; when that key is absent the int keeps its default
     * of 0.
     */
    @SerializedName("leftDeviceTime")  //累计使用时长，单位分钟
    public int leftUseMinute;

    /**
     * Filled from rightDeviceTime in the same way.
     */
    @SerializedName("rightDeviceTime")
    public int rightUseMinute;

    /**
     * 是否曾经佩戴过助听器
     */
    @SerializedName("wornFlag")
    public boolean haseWearingHAExperience;
    /**
     * 是否有采集用户数据的权限
     */
    public boolean hasCollectPerm;
    /**
     * 采集用户数据的合作机构名称
     */
    public String collectAgencyName;
    /**
     * 关联机构Id
     */
    public long associatedOrgId;

    /**
     * Leaves strings null, numbers 0 and both flags false.
     */
    public MdlUserInfo() {
    }

    /**
     * Reads in the write order: nineteen strings, two ints, two flag bytes, a string, then a long.
     */
    protected MdlUserInfo(Parcel in) {
        uid = in.readString();
        name = in.readString();
        sex = in.readString();
        age = in.readString();
        headpicture = in.readString();
        phone = in.readString();
        wx_unionid = in.readString();
        wx_nickname = in.readString();
        wx_sex = in.readString();
        wx_headimagurl = in.readString();
        province = in.readString();
        city = in.readString();
        address = in.readString();
        profession = in.readString();
        relativeName = in.readString();
        relativeSex = in.readString();
        relativePhoneNo = in.readString();
        relativeRelation = in.readString();
        serviceStaffId = in.readString();
        leftUseMinute = in.readInt();
        rightUseMinute = in.readInt();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each flag.
        haseWearingHAExperience = in.readByte() != 0;
        hasCollectPerm = in.readByte() != 0;
        collectAgencyName = in.readString();
        // Read as a long to match writeLong; reading an int here would shift nothing further but
        // corrupt the id.
        associatedOrgId = in.readLong();
    }

    /**
     * Android uses this creator to rebuild single profiles and arrays from a Parcel.
     */
    public static final Creator<MdlUserInfo> CREATOR = new Creator<MdlUserInfo>() {
        @Override
        public MdlUserInfo createFromParcel(Parcel in) {
            return new MdlUserInfo(in);
        }

        @Override
        public MdlUserInfo[] newArray(int size) {
            return new MdlUserInfo[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field, including phone and emergency-contact values.
        return "MdlUserInfo{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", age='" + age + '\'' +
                ", headpicture='" + headpicture + '\'' +
                ", phone='" + phone + '\'' +
                ", wx_unionid='" + wx_unionid + '\'' +
                ", wx_nickname='" + wx_nickname + '\'' +
                ", wx_sex='" + wx_sex + '\'' +
                ", wx_headimagurl='" + wx_headimagurl + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", profession='" + profession + '\'' +
                ", relativeName='" + relativeName + '\'' +
                ", relativeSex='" + relativeSex + '\'' +
                ", relativePhoneNo='" + relativePhoneNo + '\'' +
                ", relativeRelation='" + relativeRelation + '\'' +
                ", serviceStaffId='" + serviceStaffId + '\'' +
                ", leftUseMinute=" + leftUseMinute +
                ", rightUseMinute=" + rightUseMinute +
                ", haseWearingHAExperience=" + haseWearingHAExperience +
                ", hasCollectPerm=" + hasCollectPerm +
                ", collectAgencyName=" + collectAgencyName +
                ", associatedOrgId=" + associatedOrgId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must stay identical to the Parcel constructor; adding a field in only one
        // place shifts every later value.
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeString(age);
        dest.writeString(headpicture);
        dest.writeString(phone);
        dest.writeString(wx_unionid);
        dest.writeString(wx_nickname);
        dest.writeString(wx_sex);
        dest.writeString(wx_headimagurl);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(address);
        dest.writeString(profession);
        dest.writeString(relativeName);
        dest.writeString(relativeSex);
        dest.writeString(relativePhoneNo);
        dest.writeString(relativeRelation);
        dest.writeString(serviceStaffId);
        dest.writeInt(leftUseMinute);
        dest.writeInt(rightUseMinute);
        // Booleans go out as one byte each, 1 for true and 0 for false.
        dest.writeByte((byte) (haseWearingHAExperience ? 1 : 0));
        dest.writeByte((byte) (hasCollectPerm ? 1 : 0));
        dest.writeString(collectAgencyName);
        dest.writeLong(associatedOrgId);
    }
}
