/*
 * Holds the server-list request body, which Gson serializes under the SerializedName keys. Each
 * setter stores one field and returns the same object, so calls chain. Unset userId and
 * activatedAt still go out as 0, and unset isVip as false, because primitives cannot be null.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the server-list request, serialized with Gson.
 */
public class ReqServersListBean {
    @SerializedName("user_id")
    private int userId;
    @SerializedName("country")
    private String country;
    /**
     * The Java name isVip is written under the key "is_vip".
     */
    @SerializedName("is_vip")
    private boolean isVip;
    @SerializedName("user_ip")
    private String userIp;
    @SerializedName("user_segment")
    private String userSegment;
    @SerializedName("activated_at")
    private long activatedAt;
    @SerializedName("os_lang")
    private String osLang;
    @SerializedName("imsi")
    private String imsi;
    /**
     * The list reference is stored as given, not copied, so changes made to it before
     * serialization show up in the body.
     */
    @SerializedName("protocols")
    private List<Integer> protocols;

    public ReqServersListBean setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public ReqServersListBean setCountry(String country) {
        this.country = country;
        return this;
    }

    public ReqServersListBean setIsVip(boolean isVip) {
        this.isVip = isVip;
        return this;
    }

    public ReqServersListBean setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    public ReqServersListBean setUserSegment(String userSegment) {
        this.userSegment = userSegment;
        return this;
    }

    public ReqServersListBean setActivatedAt(long activatedAt) {
        this.activatedAt = activatedAt;
        return this;
    }

    public ReqServersListBean setOsLang(String osLang) {
        this.osLang = osLang;
        return this;
    }

    public ReqServersListBean setImsi(String imsi) {
        this.imsi = imsi;
        return this;
    }

    /**
     * Passing null clears protocols again.
     */
    public ReqServersListBean setProtocols(List<Integer> protocols) {
        this.protocols = protocols;
        return this;
    }
}
