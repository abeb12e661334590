/*
 * Posts a ping test result to the backend at low executor priority, adding the current user's id
 * to the given JSON before sending.
 */
package app.serverlist;

import android.content.Context;

import app.api.ApiPoster;
import app.proxy.UserState;
import app.util.Logger;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;

import org.json.JSONObject;

/**
 * Submits to backend the ping testing results.
 */
public class PingResultTask implements Runnable, PriorityTask {

    private final Context context;
    private final JSONObject result;

    /**
     * The result object is changed in run() by adding user_id.
     */
    PingResultTask(Context context, JSONObject result) {
        this.context = context.getApplicationContext();
        this.result = result;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        // A null current user makes the user_id lookup throw; that and any posting failure are
        // only logged.
        try {
            result.put("user_id", UserState.currentUser.userId);
            Logger.debug("api-ping", "Send ping result %s", result);
            String response = ApiPoster.postPingResult(context, result.toString());
            Logger.debug("api-ping", "Send ping result resp %s", response);
        } catch (Throwable e) {
            Logger.error("api-ping", e, "sendPingResult Exception");
        }
    }
}
