/*
 * Requests rewarded VIP time from the backend and applies the returned expiry to the current user
 * and to ConfigLock's reward bookkeeping. startIfNeeded runs a task on the shared TaskExecutor
 * only for a signed-in user with no task running, a pending reward, an available network and more
 * than a minute since the last saved request. run() saves the request, sets a random request
 * nonce, posts the user id, auth type and minutes, then updates the VIP info, extends or restarts
 * the reward window, saves the user and clears the pending flag. A run that saved the user ends by
 * asking VpnAgent to refresh VIP status.
 */
package app.serverlist;

import android.content.Context;
import android.text.TextUtils;

import app.api.ApiClient;
import app.proxy.AppUtils;
import app.proxy.ConfigLock;
import app.proxy.UserState;
import app.task.TaskListener;
import app.util.DeviceUtils;
import app.util.Logger;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONObject;

public class RewardedTask implements Runnable, PriorityTask {

    private final Context context;
    private final Priority priority;
    private final int rewardMinutes;
    /**
     * Sent as the type field; the four-argument constructor uses 3.
     */
    private final int authType;
    private WeakReference<TaskListener> listener;
    /**
     * Set while run() executes; volatile so startIfNeeded on another thread sees it.
     */
    private static volatile boolean running;

    public RewardedTask(Context context, Priority priority, int rewardMinutes, TaskListener listener) {
        this(context, priority, rewardMinutes, 3, listener);
    }

    public RewardedTask(Context context, Priority priority, int rewardMinutes, int authType, TaskListener listener) {
        this.context = context.getApplicationContext();
        this.rewardMinutes = rewardMinutes;
        this.priority = priority;
        this.authType = authType;
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    public static void startIfNeeded(Context context) {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0 || isRunning()) {
            return;
        }
        context = context.getApplicationContext();
        if (!ConfigLock.isRewardPending(context)) {
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            return;
        }
        // One-minute throttle measured from the last request time saved in ConfigLock; e.g. a
        // request 30 s ago is skipped.
        if (System.currentTimeMillis() - ConfigLock.getRewardRequestTime(context) > 60 * 1000) {
            int rewardMinutes = ConfigLock.getRewardMinutes(context);
            TaskExecutor.getInstance().execute(new RewardedTask(context, Priority.NORMAL, rewardMinutes, null));
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        running = true;
        // Recorded before the call so the throttle counts from this attempt even when it fails.
        ConfigLock.saveRewardRequest(context, rewardMinutes);
        boolean authResult = false;
        try {
            // The nonce is a random number below 10000000 followed by user_id and the id, e.g.
            // 4821 and user 77 give 4821user_id77.
            String deviceId = new Random().nextInt(10000000) + "user_id" + UserState.currentUser.userId;
            AppUtils.setRequestNonce(context, deviceId);

            JSONObject object = new JSONObject();
            object.put("user_id", UserState.currentUser.userId);
            object.put("type", authType);
            object.put("rewarded_minutes", rewardMinutes);
            String response = ApiClient.requestRewarded(context, object.toString());
            Logger.info("RewardedTask", "response %s", response);

            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // Missing timestamps read as 0.
                long expireAt = result.optLong("expire_at_ms");
                long responseAt = result.optLong("response_at_ms");

                UserState.currentUser.getVipInfo().setExpireAt(expireAt);
                UserState.currentUser.getVipInfo().setResponseAt(responseAt);
                UserState.currentUser.getVipInfo().setCheckedAt(responseAt);
                UserState.currentUser.getVipInfo().vipType = result.optString("vip_type");
                UserState.currentUser.getVipInfo().setPayStatus(0);
                UserState.currentUser.getVipInfo().setPayId("");
                UserState.currentUser.getVipInfo().setPayChannel("other");
                ConfigLock.setVipCheckTime(context, System.currentTimeMillis());
                // Window granted by the server, e.g. expire 1000000 and response 400000 give
                // 600000 ms.
                long duration = expireAt - responseAt;

                JSONObject reward = result.optJSONObject("reward");
                // A positive addition_ms lengthens an existing window (duration and start both
                // set) while keeping its start, e.g. 3600000 plus 1800000 gives 5400000; with no
                // existing window, the addition alone starts now. Without a positive addition, the
                // expire-minus-response duration starts now.
                if (reward != null) {
                    long addition = reward.optLong("addition_ms", 0);
                    if (addition > 0) {
                        long duration_ms = ConfigLock.getRewardDuration(context);
                        long timestamp = ConfigLock.getRewardStartTime(context);
                        if (duration_ms > 0 && timestamp > 0) {
                            ConfigLock.setRewardDuration(context, duration_ms + addition);
                        } else {
                            ConfigLock.setRewardDuration(context, addition);
                            ConfigLock.setRewardStartTime(context, System.currentTimeMillis());
                        }
                    } else {
                        ConfigLock.setRewardDuration(context, duration);
                        ConfigLock.setRewardStartTime(context, System.currentTimeMillis());
                    }
                } else {
                    ConfigLock.setRewardDuration(context, duration);
                    ConfigLock.setRewardStartTime(context, System.currentTimeMillis());
                }
                ConfigLock.onRewardUpdated(context);
                // Persists the updated VIP info so it survives restarts.
                UserState.saveUser(context, UserState.currentUser, true);
                authResult = true;

                if (listener != null && listener.get() != null) {
                    long rewardMillis = result.optJSONObject("reward").optLong("addition_ms");
                    androidx.appcompat.app.o_2.a(listener.get());
                    throw null;
                }
                ConfigLock.setRewardPending(context, false);
            } else {
                // An empty response also clears the pending flag, so that reward is not requested
                // again.
                ConfigLock.setRewardPending(context, false);
            }

        } catch (AuthorizeException e) {
            // An authorization failure clears the pending reward below as well, so it is not
            // retried.
            Logger.error("RewardedTask", e, "auth exception");
            if (listener != null && listener.get() != null) {
                androidx.appcompat.app.o_2.a(listener.get());
                throw null;
            }
            ConfigLock.setRewardPending(context, false);
        } catch (IllegalStateException e) {
            if (listener != null && listener.get() != null) {
                androidx.appcompat.app.o_2.a(listener.get());
                throw null;
            }
        } catch (Exception e) {
            // Other exceptions, such as a response that is not JSON, leave the pending flag set
            // for a later startIfNeeded retry.
            Logger.error("RewardedTask", e, "unexpected exception");
            DeviceUtils.reportException(e);
        }

        if (listener != null && listener.get() != null) {
            androidx.appcompat.app.o_2.a(listener.get());
            throw null;
        }
        running = false;
        // VIP status is refreshed only after the user record was updated and saved.
        if (authResult) {
            VpnAgent.getInstance(context).refreshVipStatus(true);
        }
    }

}
