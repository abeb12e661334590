/*
 * Runs one invitation API call on a background thread: it fetches the user's own invite code,
 * refreshes that code's usage and bonus totals, or applies a code the user entered. run picks the
 * endpoint from mType, and queryInviteStats repeats doQueryInviteStat on successive API servers
 * until one attempt succeeds or the server count is reached. doQueryInviteStat sends a JSON POST
 * signed with a nonce-based token, and hanleTypeResult stores the reply on VpnData.user and saves
 * it. For the apply type, setInviteCode must be called before the thread starts.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.interfaces.IInviteListener;
import co.mellevel.lib.model.InviteInfo;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.util.GsonUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InviteCodeThread extends Thread {
    private final String API_APPLY_CODE = "/mms/invitation/v1/apply_code";
    private final String API_CODE_STATS = "/mms/invitation/v1/code_stats";
    private final String API_CODES = "/mms/invitation/v1/codes";

    public static final int TYPE_GET_CODE = 1;
    public static final int TYPE_CODE_STATS = 2;
    public static final int TYPE_APPLY_CODE = 3;

    private IInviteListener mListener;
    private Context mContext;
    /**
     * Defaults to the stats request for the constructors that take no type.
     */
    private int mType = TYPE_CODE_STATS;
    private String mInviteCode;

    public InviteCodeThread(Context context, int type, IInviteListener listener) {
        // Only the application context is kept, so the thread holds no reference to a short-lived
        // caller context while it runs.
        mContext = context.getApplicationContext();
        mListener = listener;
        mType = type;
    }

    public InviteCodeThread(Context context, IInviteListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Without a listener, results are only stored on the user and nobody is notified.
     */
    public InviteCodeThread(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }

    @Override
    public void run() {
        super.run();
        queryInviteStats(mContext, getInviteUrl());
    }

    /**
     * Rebuilt after each server switch because the API server prefix changes; only the three TYPE_
     * constants map to a path.
     */
    private String getInviteUrl() {
        String urlPath = null;
        if (mType == TYPE_GET_CODE) {
            urlPath = API_CODES;
        } else if (mType == TYPE_CODE_STATS) {
            urlPath = API_CODE_STATS;
        } else if (mType == TYPE_APPLY_CODE) {
            urlPath = API_APPLY_CODE;
        }
        return UrlGenerator.getApiServer() + urlPath;
    }

    private void queryInviteStats(Context context, String url) {
        // Nothing is sent without a user that has a valid id.
        if (VpnData.user == null || VpnData.user.mVpnId == VpnUser.ILLEGAL_USER_ID) return;
        // A code already stored on the user is not fetched again.
        if (mType == TYPE_GET_CODE
                && !TextUtils.isEmpty(VpnData.user.getInviteInfo().getCode())) return;

        boolean success;
        int retryCount = 0;
        do {
            success = doQueryInviteStat(context, url);
            if (!success) {
                retryCount++;
                // Each server is tried at most once: with three servers, failures on the first two
                // move to the next server, and the third failure calls onFail and stops.
                if (retryCount >= UrlGenerator.getNorServerSize()) {
                    if (mListener != null) {
                        mListener.onFail();
                    }
                    return;
                }

                UrlGenerator.moveNextServer();
                url = getInviteUrl();
            }
        } while (!success);
    }

    private boolean doQueryInviteStat(Context context, String url) {
        // Random value below 10,000,000, used both in the body and in the header token so that the
        // two belong to the same request.
        String nonce = String.valueOf(new SecureRandom().nextInt(10000000));

        try {
            JSONObject json = new JSONObject();
            json.put("app_type", ProductTypeManager.getAppType().intValue());
            json.put("user_id", VpnData.user == null ? "null" : VpnData.user.mVpnId);
            json.put("app_package_name", context.getPackageName());
            json.put("app_ver_code", VpnUtils.getVersionCode(context));
            json.put("app_ver_name", VpnUtils.getVersionName(context));
            json.put("nonce", nonce);
            if (mType == TYPE_APPLY_CODE) {
                json.put("code", mInviteCode);
            }

            String token = VpnUtils.generateHeaderToken(context, nonce);
            // A "-" token aborts this attempt as a failure, so the next server is tried.
            if ("-".equals(token)) return false;

            Map<String, String> header = new HashMap<>();
            header.put("X-Auth-Token", token);
            // HttpsClient sets Content-Type after copying these headers, so the request goes out
            // with its JSON type that includes the charset.
            header.put("Content-Type", "application/json");

            String result = HttpsClient.getInstance().post(url, header, json);
            return hanleTypeResult(result);
        } catch (IOException e) {
            // For an apply request, a network failure is reported once and true is returned, so
            // the code is not sent again to other servers; other types fall through to false and
            // move to the next server.
            if (mType == TYPE_APPLY_CODE) {
                if (mListener != null) {
                    mListener.onFail();
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns false for an empty or unparseable fetch or stats reply, which makes the caller try
     * the next server; every other path calls onFinish and returns true.
     */
    private boolean hanleTypeResult(String result) {
        if (mType == TYPE_GET_CODE) {
            if (TextUtils.isEmpty(result.trim())) {
                return false;
            }
            InviteInfo inviteInfo = GsonUtil.gson2Bean(result, InviteInfo.class);
            if (inviteInfo == null) {
                return false;
            } else {
                VpnData.user.getInviteInfo().setCode(inviteInfo.getCode());
                VpnUtils.saveUser(mContext, VpnData.user);
            }
        } else if (mType == TYPE_CODE_STATS) {
            if (TextUtils.isEmpty(result.trim())) {
                return false;
            }
            InviteInfo inviteInfo = GsonUtil.gson2Bean(result, InviteInfo.class);
            if (inviteInfo == null) return false;

            InviteInfo mineInfo = VpnData.user.getInviteInfo();
            // The user is saved only when a total changed, so unchanged stats cause no storage
            // write.
            if (mineInfo.getTotalUsed() != inviteInfo.getTotalUsed()
                    || mineInfo.getTotalBonus() != inviteInfo.getTotalBonus()) {
                mineInfo.setTotalUsed(inviteInfo.getTotalUsed());
                mineInfo.setTotalBonus(inviteInfo.getTotalBonus());
                VpnUtils.saveUser(mContext, VpnData.user);
            }
        } else if (mType == TYPE_APPLY_CODE) {
            // The apply reply itself is not inspected; for apps that support VIP the remaining
            // balance is queried again, and the user is saved only if that query succeeded.
            try {
                AppHelper helper = HelperFactory.getAppHelper();
                if (helper.supportVip()) {
                    String url = UrlGenerator.getUrl(UrlGenerator.Method.REMAIN);
                    VpnUser user = VpnData.user;
                    boolean queried = VpnUtils.queryRemains(mContext, user, url);
                    if (queried) {
                        VpnUtils.saveUser(mContext, user);
                    }
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (mListener != null) {
            mListener.onFinish();
        }
        return true;
    }
}
