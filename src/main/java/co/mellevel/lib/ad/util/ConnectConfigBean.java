/*
 * Gson-mapped bean of connection, reward, push and dialog settings. Each field binds a snake_case
 * JSON key through @SerializedName. The initializer values act as defaults and stay in place for
 * any key missing from the parsed JSON.
 */
package co.mellevel.lib.ad.util;

import bean.BaseBean;

import com.google.gson.annotations.SerializedName;

public class ConnectConfigBean extends BaseBean {
    /**
     * Int flag rather than boolean, off by default.
     */
    @SerializedName("is_enable")
    public int isEnable = 0;
    @SerializedName("limit_time")
    public int limitTime = 0;
    /**
     * Time of day as an HH:mm:ss string; nothing here parses it.
     */
    @SerializedName("reset_time")
    public String resetTime = "04:00:00";

    //首次连接奖励时间档
    @SerializedName("first_give_time")
    public int firstGiveTime = 30;
    /**
     * Lower bound of a range whose upper bound is other_give_maxtime; nothing here checks that min
     * does not exceed max.
     */
    @SerializedName("other_give_mintime")
    public int otherGiveMinTime = 20;
    @SerializedName("other_give_maxtime")
    public int otherGiveMaxTime = 30;

    /**
     * Another min/max pair, defaulting to 20 and 30 like the other_give range.
     */
    @SerializedName("add_normal_mintime")
    public int addNormalMinTime = 20;
    @SerializedName("add_normal_maxtime")
    public int addNormalMaxTime = 30;

    @SerializedName("cooling_time")
    public int coolingTime = 10;
    @SerializedName("add_reward_time")
    public int addRewardTime = 150;

    /**
     * Bounds of one more range, read with noremaindMaxTime; the defaults are 10 and 20.
     */
    @SerializedName("noremaind_mintime")
    public int noremaindMinTime = 10;
    @SerializedName("noremaind_maxtime")
    public int noremaindMaxTime = 20;

    @SerializedName("start_pushtime")
    public int startPushTime = 5;
    /**
     * Default push text, used when the config carries no push_title or push_content.
     */
    @SerializedName("push_title")
    public String pushTitle = "Connection will end soon!";
    @SerializedName("push_content")
    public String pushContent = "Extend for free now >>";

    /**
     * Int flags default to 0, unlike closeRewardDlgEnable, which is a boolean that defaults to
     * true.
     */
    @SerializedName("cold_dlg_show")
    public int coldDlgShow = 0;
    @SerializedName("interval_dlg_show")
    public int intervalDlgShow = 0;

    @SerializedName("count_down_type")
    public int countDownType = 1;

    @SerializedName("splash_rewardsec")
    public int splashRewardSec = 5;
    @SerializedName("user_segment")
    public String user_segment = "unlimited_2";
    @SerializedName("close_reward_dlg_enable")
    public boolean closeRewardDlgEnable = true;
    @SerializedName("close_reward_dlg_showtimes")
    public int closeRewardDlgShowTimes = 0;
    @SerializedName("close_reward_dlg_interval")
    public int closeRewardDlgInterval = 2;
    @SerializedName("close_reward_dlg_name")
    public String closeRewardDlgName = "test";

}
