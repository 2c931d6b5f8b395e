/*
 * Carries the fields of a login result, which are five strings and a user state int, with getters
 * and setters, and can be passed through a Parcel. writeToParcel writes the five strings and then
 * the int. The Parcel constructor reads them back in that same order.
 */
package cn.sellavia.hxtws.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MdlLoginResponse implements Parcelable {

    private String authority;
    private String id;
    private String unionId;        //微信unionId
    private String cellPhoneNo;
    private String nickname;      //微信nickname
    private int userState;        //用户状态

    /**
     * Leaves every string null and userState at 0.
     */
    public MdlLoginResponse() {
    }

    public String getAuthority() {
        return authority;
    }

    public String getCellPhoneNo() {
        return cellPhoneNo;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUnionId() {
        return unionId;
    }

    public int getUserState() {
        return userState;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setCellPhoneNo(String cellPhoneNo) {
        this.cellPhoneNo = cellPhoneNo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setUserState(int userState) {
        this.userState = userState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed here; Parcel.writeString records the null and readString
        // returns it.
        dest.writeString(this.authority);
        dest.writeString(this.id);
        dest.writeString(this.unionId);
        dest.writeString(this.cellPhoneNo);
        dest.writeString(this.nickname);
        dest.writeInt(this.userState);
    }

    /**
     * Must keep the exact order used in writeToParcel; a mismatch assigns strings to the wrong
     * fields rather than failing.
     */
    protected MdlLoginResponse(Parcel in) {
        this.authority = in.readString();
        this.id = in.readString();
        this.unionId = in.readString();
        this.cellPhoneNo = in.readString();
        this.nickname = in.readString();
        this.userState = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild one object and newArray to size arrays of them.
     */
    public static final Creator<MdlLoginResponse> CREATOR = new Creator<MdlLoginResponse>() {
        @Override
        public MdlLoginResponse createFromParcel(Parcel source) {
            return new MdlLoginResponse(source);
        }

        @Override
        public MdlLoginResponse[] newArray(int size) {
            return new MdlLoginResponse[size];
        }
    };
}
