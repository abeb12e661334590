package free.vpn.unblock.proxy.freenetvpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "vip_entrance" remote config: whether the menu offers "rate us", and for which device
 * countries (a list of country codes in one string).
 */
public class VipEntrance {

    @SerializedName("rate_us")
    private boolean rateUs;

    @SerializedName("country")
    private String country = "";

    public boolean isRateUs() {
        return rateUs;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }
}
