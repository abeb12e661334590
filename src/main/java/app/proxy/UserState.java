package app.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.account.AccountStore;
import app.util.JsonUtil;
import app.util.Logger;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import vip.AuthInfo;

/**
 * State of this run: the activated user (saved between runs), the user's IP as the backend sees
 * it, and the pinged server lists per protocol. Each protocol has a free-mode list and a VIP-mode
 * list (the loader runs in VIP mode once the user has had VIP); both hold free and VIP servers.
 */
public class UserState {
    private static final String KEY_USER = "current_user";
    private static final String KEY_VIP_RECORD = "has_vip_record";

    public static volatile Context appContext;
    /**
     * The activated user; null before the first activation.
     */
    public static volatile AuthInfo currentUser;
    public static volatile String userIp;
    /**
     * Key for uploading the VPN log of a paying user.
     */
    public static volatile String logUploadKey;
    /**
     * True once the current protocol has been pinged in this load.
     */
    public static volatile boolean firstPingDone;

    public static volatile List<VpnServer> ovServers = new ArrayList<>();
    public static volatile List<VpnServer> vipOvServers = new ArrayList<>();
    public static volatile List<VpnServer> ipsecServers = new ArrayList<>();
    public static volatile List<VpnServer> vipIpsecServers = new ArrayList<>();
    public static volatile List<VpnServer> ssrServers = new ArrayList<>();
    public static volatile List<VpnServer> vipSsrServers = new ArrayList<>();
    public static volatile List<VpnServer> issrServers = new ArrayList<>();
    public static volatile List<VpnServer> vipIssrServers = new ArrayList<>();
    public static volatile List<VpnServer> wgServers = new ArrayList<>();
    public static volatile List<VpnServer> vipWgServers = new ArrayList<>();

    /**
     * Hosts already tried in this list's lifetime; cleared when a new list is fetched.
     */
    public static final Set<String> usedServers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Tags of the special ("ext") server groups of the last list, and their icons.
     */
    public static final List<String> tags = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, String> tagIcons = new ConcurrentHashMap<>();

    /**
     * Called once at start: keeps the application context and restores the saved user.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        if (userIp == null) {
            userIp = ConfigLock.getStore(context).getString("user_ip", null);
        }
        if (currentUser == null) {
            String json = ConfigLock.getStore(context).getString(KEY_USER, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    currentUser = JsonUtil.fromJson(json, AuthInfo.class);
                } catch (Exception e) {
                    Logger.error("UserState", "saved user unreadable: " + e);
                }
            }
        }
    }

    public static boolean isVip() {
        AuthInfo user = currentUser;
        return user != null && user.isVip();
    }

    /**
     * Whether the user is signed in with an account (not only activated).
     */
    public static boolean isLoggedIn() {
        Context context = appContext;
        return context != null && AccountStore.getInstance(context).getAccountInfo() != null;
    }

    /**
     * Whether the user is or has been VIP on this device.
     */
    public static boolean hasVipRecord(Context context) {
        return isVip() || ConfigLock.getStore(context).getBoolean(KEY_VIP_RECORD, false);
    }

    /**
     * Makes the user current and saves it. With notify, a STEP_REFRESH_USER_INFO step tells the
     * screens that the user's data changed.
     */
    public static void saveUser(Context context, AuthInfo user, boolean notify) {
        currentUser = user;
        SpKV store = ConfigLock.getStore(context);
        if (user == null) {
            store.remove(KEY_USER);
        } else {
            store.putString(KEY_USER, JsonUtil.toJson(user));
            if (user.isVip()) {
                store.putBoolean(KEY_VIP_RECORD, true);
            }
        }
        if (notify) {
            Intent intent = new Intent(ActionUtil.getStepAction(context));
            intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
            context.sendBroadcast(intent);
        }
    }

    /**
     * VPN permission has to be asked for while VpnService.prepare still returns an intent.
     */
    public static boolean shouldCheckVpnPermission(Context context) {
        try {
            return VpnService.prepare(context) != null;
        } catch (Exception e) {
            return true;
        }
    }

    public static List<VpnServer> getOvServers(Context context) {
        return hasVipRecord(context) ? vipOvServers : ovServers;
    }

    public static List<VpnServer> getIpsecServers(Context context) {
        return hasVipRecord(context) ? vipIpsecServers : ipsecServers;
    }

    public static List<VpnServer> getSsrServers(Context context, boolean issr) {
        if (issr) {
            return hasVipRecord(context) ? vipIssrServers : issrServers;
        }
        return hasVipRecord(context) ? vipSsrServers : ssrServers;
    }

    public static void clearTags() {
        tags.clear();
        tagIcons.clear();
    }

    public static void addTag(String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }
}
