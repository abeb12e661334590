/*
 * Invite data mapped by Gson from JSON: an invite code plus total bonus and total used counts.
 */
package free.vpn.unblock.proxy.freenetvpn.model;

import co.mellevel.lib.stat.model.BaseModel;

import com.google.gson.annotations.SerializedName;

public class InviteInfo extends BaseModel {
    /**
     * Has no annotation, so Gson reads and writes it under the key "code", its field name.
     */
    private String code;
    @SerializedName("total_bonus")
    private int mTotalBonus;
    @SerializedName("total_used")
    private int mTotalUsed;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getTotalUsed() {
        return mTotalUsed;
    }

    public void setTotalUsed(int totalUsed) {
        mTotalUsed = totalUsed;
    }

    public int getTotalBonus() {
        return mTotalBonus;
    }

    public void setTotalBonus(int totalBonus) {
        mTotalBonus = totalBonus;
    }

}
