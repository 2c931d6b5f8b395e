/*
 * Carries a WeChat user's profile fields with plain getters and setters and no logic. The field
 * names follow the keys of WeChat's user-info response, in their spelling and lower case.
 */
package cn.sellavia.diontws.android.wxapi.entity;

/**
 * A WeChat user's profile as WeChat's sign-in returns it; sent whole to the server when binding.
 */
public class VOWeChatUserInfoBean {
    /**
     * Identifies the user within one WeChat app.
     */
    private String openid;
    /**
     * Identifies the same user across the apps of one WeChat developer account, so it can be empty
     * when there is no such account.
     */
    private String unionid;
    private String nickname;
    private String country;
    private String province;
    private String city;
    /** 0 unknown, 1 male, 2 female. */
    private int sex;
    /**
     * The profile picture's web address as WeChat gives it.
     */
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
}
