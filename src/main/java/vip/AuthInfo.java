package vip;

import com.google.gson.annotations.SerializedName;

/**
 * The activated (or signed-in) user of this device, as the backend returns it on activation and
 * as it is saved between runs. Held in app.proxy.UserState.currentUser.
 */
public class AuthInfo {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("token")
    public String token;
    /**
     * Activation time, ms.
     */
    @SerializedName("activated_at")
    public long activatedAt;
    /**
     * Hours since the app was installed, as the backend counts them.
     */
    @SerializedName("install_hours")
    public int installHours;
    /**
     * Account level; above 0 for paying users.
     */
    @SerializedName("level")
    public int level;
    @SerializedName("vip")
    private VipInfo vipInfo;

    public VipInfo getVipInfo() {
        if (vipInfo == null) {
            vipInfo = new VipInfo();
        }
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public boolean isVip() {
        return vipInfo != null && vipInfo.isVip();
    }
}
