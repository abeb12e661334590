/*
 * Sends one VPN log, with the current user's id and a key, as a JSON POST to the report path; it
 * runs on whatever thread executes this Runnable. A static volatile flag shows others that an
 * upload is under way, and the callback, if given, fires after each run, whether the post was
 * made, skipped or failed.
 */
package serverlist;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

import api.ServiceCallFactory;
import api.BaseApiServiceDelegate;
import app.proxy.UserState;
import app.util.Logger;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * Uploads the VPN log of a paying user to the backend, one upload at a time.
 */
public class LogUploader implements Runnable {
    static final String PATH_LOG = "/mms/report/v2/vpn_log";
    /**
     * Static, so it is shared by every uploader; only run sets and clears it.
     */
    private static volatile boolean uploading;

    public interface Callback {
        void onFinished();
    }

    interface Service {
        @POST(PATH_LOG)
        Call<String> upload(@HeaderMap Map<String, String> headers, @Body String body);
    }

    private final String key;
    private final String content;
    private final Callback callback;

    public LogUploader(String key, String content, Callback callback) {
        this.key = key;
        this.content = content;
        this.callback = callback;
    }

    public static boolean isUploading() {
        return uploading;
    }

    @Override
    public void run() {
        uploading = true;
        try {
            Context context = UserState.appContext;
            // With no app context or no signed-in user nothing is sent, but finally still clears
            // the flag and calls back.
            if (context == null || UserState.currentUser == null) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("user_id", UserState.currentUser.userId);
            // A null key goes out as an empty string.
            body.put("key", key == null ? "" : key);
            body.put("log", content);
            BaseApiServiceDelegate.callApi(context, "upload_log", PATH_LOG, body.toString(),
                    UserState.currentUser.token, new ServiceCallFactory<>(Service.class, Service::upload));
        } catch (Exception e) {
            // Any exception from building the body or calling the API is only logged here; the
            // callback still runs.
            Logger.warn("LogUploader", "log upload failed: " + e);
        } finally {
            uploading = false;
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
}
