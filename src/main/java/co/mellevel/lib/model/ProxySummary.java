/*
 * Gson-serialized report of proxy connection attempts: summary-level device and user fields plus a
 * list of per-attempt records. withCommonData fills in country, current time, channel and app
 * UUID, and adds the current user and IP when they are known. Callers then append one ProxyData
 * per attempt with addData. ProxyData.newInstance derives the elapsed time from the start time,
 * splits the host URL into proxy IP and path, and takes the certificate and source from the node.
 */
package co.mellevel.lib.model;

import app.util.DeviceUtils;

import app.proxy.UserState;
import app.proxy.ConfigLock;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;

import co.mellevel.lib.proxy.core.ProxyNode;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Kept out of shrinking so reflective Gson mapping still finds these field names.
 */
@Keep
public class ProxySummary {
    @SerializedName("app_uuid")
    public String appUuid;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("channel_name")
    public String channelName;
    @SerializedName("uuid_create_time")
    public long uuidCreateTime;
    @SerializedName("user_ip")
    public String userIp;
    @SerializedName("user_country")
    public String userCountry;
    /**
     * Creation time of the summary in epoch milliseconds, set by the constructor.
     */
    @SerializedName("log_ms")
    public long logMs;
    @SerializedName("data")
    public List<ProxyData> data;

    public ProxySummary(String country, long timeStampMillis) {
        userCountry = country;
        logMs = timeStampMillis;
    }

    public static ProxySummary withCommonData(Context ctx) {
        ProxySummary summary = new ProxySummary(DeviceUtils.getCountry(ctx), System.currentTimeMillis());
        // userId and uuidCreateTime are filled only when there is a current user; otherwise userId
        // stays null and uuidCreateTime stays 0.
        if (UserState.currentUser != null) {
            summary.userId = UserState.currentUser.userId;
            summary.uuidCreateTime = ConfigLock.getUuidCreateTime(ctx);
        }
        if (!TextUtils.isEmpty(UserState.userIp)) {
            summary.userIp = UserState.userIp;
        }
        summary.appUuid = ConfigLock.getAppUuid(ctx);
        summary.channelName = DeviceUtils.getChannel(ctx);
        return summary;
    }

    /**
     * The list is created lazily, so a summary with no records has a null data list.
     */
    public void addData(ProxyData data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(data);
    }


    @Keep
    public static class ProxyData {
        @SerializedName("start_ms")
        public long startMs;
        @SerializedName("uri")
        public String uri;
        @SerializedName("proxy_ip")
        public String proxyIp;
        @SerializedName("proxy_cert")
        public String proxyCert;
        @SerializedName("proxy_source")
        public String proxySource;
        @SerializedName("cost_ms")
        public Integer costMs;
        @SerializedName("code")
        public Integer code;
        @SerializedName("error_msg")
        public String errorMsg;
        @SerializedName("fetched_timestamp")
        public long fetchedTimestamp;

        /**
         * Private, so records are built only through newInstance.
         */
        private ProxyData() {
        }

        public static ProxyData newInstance(long startMs, String host, ProxyNode node, int code, String errorMsg) {
            // Builds a record whose fetchedTimestamp is 0.
            return newInstance(startMs, host, node, 0, code, errorMsg);
        }

        public static ProxyData newInstance(long startMs, String host, ProxyNode node, long fetchedTimestamp, int code, String errorMsg) {
            // Returns null instead of a record for a null or empty host; node must be non-null.
            if (TextUtils.isEmpty(host)) return null;
            ProxyData data = new ProxyData();
            data.startMs = startMs;
            data.proxyCert = node.getCert();
            data.proxySource = node.getSourceName();
            data.fetchedTimestamp = fetchedTimestamp;
            data.code = code;
            data.errorMsg = errorMsg;
            // Elapsed time from startMs until now, narrowed to int; a start 1000 ms ago gives
            // 1000.
            data.costMs = (int) (System.currentTimeMillis() - startMs);
            Uri uri = Uri.parse(host);
            data.proxyIp = uri.getHost();
            data.uri = uri.getPath();
            return data;
        }
    }

}
