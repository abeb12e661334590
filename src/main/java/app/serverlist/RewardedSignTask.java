/*
 * Claims a rewarded-video sign-in bonus from the backend and records the outcome in SignPrefs.
 * startIfNeeded starts a task on the shared TaskExecutor only for a signed-in user when a request
 * is pending, the network is available, no task is running and the last saved request is over a
 * minute old. run() saves the request, posts the user id, daily video limit, bonus seconds, time
 * zone and a random token, and on a code below 30000 updates the cached SignInfo counters and
 * clears the pending flag; other outcomes leave a retry pending. A static running flag lets
 * startIfNeeded skip while a run is in progress.
 */
package app.serverlist;

import android.content.Context;
import android.text.TextUtils;

import app.api.ApiClient;
import app.proxy.ConfigLock;
import app.proxy.ThreadUtils;
import app.proxy.TimeUtils;
import app.proxy.UserState;
import app.sign.SignPrefs;
import app.task.TaskListener;
import app.util.DeviceUtils;
import app.util.Logger;

import co.mellevel.lib.ad.rewarded.RewardedAdConfig;
import co.mellevel.lib.sign.RewardedVideoInfo;
import co.mellevel.lib.sign.SignInfo;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

public class RewardedSignTask implements Runnable, PriorityTask {
    /**
     * Set while run() executes; volatile so startIfNeeded on another thread sees the current
     * value.
     */
    private static volatile boolean running;
    private final Context context;
    private final int rewardMinutes;
    private final Priority priority;
    /**
     * Held weakly so a queued task does not keep the listener alive; stays null when no listener
     * was given.
     */
    private WeakReference<TaskListener> listener;

    public RewardedSignTask(Context context, Priority priority, int rewardMinutes, TaskListener listener) {
        // Passing a new Exception records the creating call stack in the debug log.
        Logger.debug("sign", "RewardedSignTask init", new Exception());
        this.context = context.getApplicationContext();
        this.rewardMinutes = rewardMinutes;
        this.priority = priority;
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    public static void startIfNeeded(Context context) {
        if (UserState.currentUser != null && UserState.currentUser.userId != 0 && !isRunning()) {
            context = context.getApplicationContext();
            if (SignPrefs.isPending(context) && DeviceUtils.isNetworkAvailable(context)) {
                // Throttles automatic requests to one per minute since the last saved request
                // time; e.g. a request saved 45 s ago is skipped.
                if (System.currentTimeMillis() - SignPrefs.getLastRequestTime(context) > 60 * 1000L) {
                    int rewardMinutes = SignPrefs.getPendingMinutes(context);
                    TaskExecutor.getInstance().execute(new RewardedSignTask(context, Priority.NORMAL, rewardMinutes, null));
                }
            }
        }
    }

    /**
     * Marks the bonus as still pending so a later startIfNeeded call retries it, then informs the
     * listener through ThreadUtils.post.
     */
    private void scheduleRetry() {
        SignPrefs.setPending(context, true);
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyListener();
            }
        });
    }

    public static boolean isRunning() {
        return running;
    }

    private void notifyListener() {
        if (listener != null && listener.get() != null) {
            androidx.appcompat.app.o_2.a(listener.get());
            throw null;
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        running = true;
        // Saving the request time and minutes before the network call makes the one-minute
        // throttle count from this attempt even if it fails.
        SignPrefs.saveRequest(context, rewardMinutes);
        String response = null;
        try {
            Logger.info("sign", "RewardedSignTask start:" + RewardedAdConfig.videoDayLimit);
            JSONObject object = new JSONObject();
            object.put("user_id", UserState.currentUser.userId);
            object.put("video_day_limit", RewardedAdConfig.videoDayLimit);
            // Minutes are sent as seconds, e.g. 30 becomes 1800.
            object.put("bonus_seconds", rewardMinutes * 60);
            object.put("tz", TimeUtils.getTimeZone());
            object.put("token", UUID.randomUUID().toString());
            response = ApiClient.requestRewardedSign(context, object.toString());
            Logger.debug("sign", "RewardedSignTask " + (response == null ? "null" : response));
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                final int code = result.optInt("code");
                // Codes below 30000, including a missing code read as 0, count as success.
                if (code < 30000) {
                    // Missing counters default to -1 and are stored as such.
                    int balance = result.optInt("bonus_balance", -1);
                    int remainCount = result.optInt("remain_count", -1);
                    int doneCount = result.optInt("done_count", -1);
                    SignInfo info = SignPrefs.getSignInfo(context);
                    // Without a cached SignInfo there is nothing to update, so the request is left
                    // pending for a retry.
                    if (info != null) {
                        info.setBonusBalance(balance);
                        if (info.rewardedVideoInfo == null) {
                            info.rewardedVideoInfo = new RewardedVideoInfo();
                        }
                        info.rewardedVideoInfo.setDoneCount(doneCount);
                        info.rewardedVideoInfo.setRemainCount(remainCount);
                        SignPrefs.saveSignInfo(context, info);
                        final String finalResponse = response;
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null && listener.get() != null) {
                                    Logger.debug("sign", "RewardedSignTask " + (finalResponse == null ? "null" : finalResponse));
                                    androidx.appcompat.app.o_2.a(listener.get());
                                    throw null;
                                }
                            }
                        });
                        // The pending flag is cleared only on this path.
                        SignPrefs.setPending(context, false);

                    } else {
                        scheduleRetry();
                    }
                } else {
                    scheduleRetry();
                }
            } else {
                scheduleRetry();
            }
        } catch (Exception e) {
            Logger.error("RewardedSignTask", e, "io exception");
            // After an exception a retry is scheduled unless the user is VIP and a reward from
            // RewardedTask is pending.
            if (!(UserState.isVip() && ConfigLock.isRewardPending(context))) {
                scheduleRetry();
            }
            DeviceUtils.reportException(e);
        }
        // Reset after both the normal path and a caught exception, before the final listener
        // callback is posted.
        running = false;
        Logger.info("sign", "sign task end 1");
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && listener.get() != null) {
                    Logger.info("sign", "sign task end");
                    androidx.appcompat.app.o_2.a(listener.get());
                    throw null;
                }
            }
        });
    }

}
