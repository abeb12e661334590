/*
 * Overrides MasterHelper's VIP and subscription checks, server scoring, server-list config key and
 * endpoint paths. VIP status here means positive remaining time or an unexpired subscription, with
 * two days' grace for auto-renewing plans.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.utils.VpnUtils;

public class SnapHelper extends MasterHelper {

    @Override
    public boolean isVip(VipInfo vipInfo) {
        if (vipInfo.getRemainTime() > 0) {
            return true;
        }

        return isSubUser(vipInfo);
    }

    @Override
    public boolean isSubUser(VipInfo info) {
        if (info.isAutoRenewing()) {
            return (info.getExpireTime() + 2 * 24 * 3600 * 1000L) > System.currentTimeMillis();
        } else {
            return info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
    }

    /**
     * Uses only speed and ignores load. Speed 500 scores 2500, speed 3000 or more scores 1, and no
     * speed scores 0.
     */
    @Override
    public int getScore(int load, int speed) {
        if (speed <= 0) {
            return 0;
        }

        return speed < 3000 ? 3000 - speed : 1;
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "server_list_opt_v2.json";
    }

    @Override
    public String getRequestServersMethod() {
        return "/query/servers_list_pro_opt/";
    }

    @Override
    public String getRemainUrl() {
        return "/v1/query/data/remains/";
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }
}
