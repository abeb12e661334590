/*
 * Defines the ordered stages of a VPN connection flow, from user init through server list loading,
 * filtering and per-protocol pinging to finish, authorization failure and user info refresh. Each
 * constant pairs a numeric step code with a text label. The label's "vpn_<digit>_" prefix groups
 * the steps into phases 0 to 5.
 */
package co.mellevel.lib.net;

public enum STEP {
    /**
     * Constants are listed in their numeric order, but the numbers are not contiguous, so code
     * that needs the step code must read mStepNum rather than ordinal().
     */
    STEP_INIT(0, "vpn_0_user_init"),
    STEP_ACTIVATE(1, "vpn_1_active_start"),
    STEP_ACTIVATE_ERROR(2, "vpn_1_active_fail"),
    STEP_ACTIVATE_SUCCESS(3, "vpn_1_active_succ"),
    STEP_GET_SERVER(4, "vpn_2_get_server_list_start"),
    STEP_GET_SERVER_FROM_API(5, "vpn_2_get_server_list_from_api"),
    STEP_GET_SERVER_FROM_CACHE(6, "vpn_2_get_server_list_from_cache"),
    STEP_GET_SERVER_FROM_APK(7, "vpn_2_get_server_list_from_apk"),
    STEP_GET_SERVER_ONLINE(8, "vpn_2_get_server_list_online"),
    STEP_GET_SERVER_FAILED(9, "vpn_2_get_server_list_fail"),
    STEP_GET_SERVER_SUCCESS(10, "vpn_2_get_server_list_succ"),
    STEP_FILTER_SERVER(11, "vpn_2_filter_server"),
    /**
     * Code 12 is skipped here, so from this constant on mStepNum is ordinal() + 1; for example,
     * STEP_REFRESH_USER_INFO has ordinal 32 and code 33.
     */
    STEP_FILTER_SERVER_FAILED(13, "vpn_2_filter_server_failed"),
    STEP_FILTER_SERVER_SUCCESS(14, "vpn_2_filter_server_success"),
    STEP_PING_SERVER(15, "vpn_3_ping_server_list_start"),
    STEP_PING_SERVER_CANCEL(16, "vpn_3_ping_server_list_cancel"),
    STEP_PING_SERVER_ERROR(17, "vpn_3_ping_server_list_fail"),
    STEP_PING_SERVER_SUCCESS(18, "vpn_3_ping_server_list_succ"),
    STEP_PING_SERVER_IPSEC(19, "vpn_3_ping_ipsec_server_list_start"),
    STEP_PING_SERVER_ERROR_IPSEC(20, "vpn_3_ping_ipsec_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_IPSEC(21, "vpn_3_ping_ipsec_server_list_succ"),
    STEP_PING_SERVER_SSR(22, "vpn_3_ping_ssr_server_list_start"),
    STEP_PING_SERVER_ERROR_SSR(23, "vpn_3_ping_ssr_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_SSR(24, "vpn_3_ping_ssr_server_list_succ"),
    STEP_PING_SERVER_ISSR(25, "vpn_3_ping_issr_server_list_start"),
    STEP_PING_SERVER_ERROR_ISSR(26, "vpn_3_ping_issr_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_ISSR(27, "vpn_3_ping_issr_server_list_succ"),
    STEP_PING_SERVER_WG(28, "vpn_3_ping_wg_server_list_start"),
    STEP_PING_SERVER_ERROR_WG(29, "vpn_3_ping_wg_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_WG(30, "vpn_3_ping_wg_server_list_succ"),
    STEP_FINISH(31, "vpn_4_finish"),
    STEP_FAIL_TO_AUTHORIZE(32, "vpn_4_fail_to_authorize"),
    STEP_REFRESH_USER_INFO(33, "vpn_5_refresh_user_info");

    public final int mStepNum;
    /**
     * A lowercase label whose prefix digit matches the phase; the phases are 1 activate, 2 server
     * list, 3 ping, 4 end and 5 refresh.
     */
    public final String mStepInfo;

    STEP(final int stepNum, final String stepInfo) {
        mStepNum = stepNum;
        mStepInfo = stepInfo;
    }
}
