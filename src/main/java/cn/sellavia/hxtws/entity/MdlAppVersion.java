/*
 * Holds the fields of one app version record, with plain getters and setters and a toString that
 * prints every field.
 */
package cn.sellavia.hxtws.entity;

public class MdlAppVersion {

    /**
     * 应用名称
     */
    private String appName;
    /**
     * 版本号
     */
    private Integer versionCode;
    /**
     * 版本名称
     */
    private String versionName;
    /**
     * 更新文件路径
     */
    private String url;
    /**
     * 更新说明
     */
    private String updateInfo;
    /**
     * 是否强制更新
     */
    private Integer lastForce;

    public String getAppName() {
        return appName;
    }

    /**
     * Boxed Integer, so it is null until set; unboxing a null result into an int throws
     * NullPointerException.
     */
    public Integer getLastForce() {
        return lastForce;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Also a boxed Integer that stays null unless set, so check for null before comparing it as a
     * number.
     */
    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLastForce(Integer lastForce) {
        this.lastForce = lastForce;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null rather than causing an error.
        return "MdlAppVersion{" +
                "appName='" + appName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", url='" + url + '\'' +
                ", updateInfo='" + updateInfo + '\'' +
                ", lastForce=" + lastForce +
                '}';
    }
}
