/*
 * Each public method passes an event name, a path, the body, the current user's token and a
 * ServiceCallFactory bound to one Service method to BaseApiServiceDelegate.callApi. The Retrofit
 * Service interface ties each report to its endpoint. Each path constant is used twice: once in
 * its @POST annotation and again as the path argument to callApi.
 */
package app.api;

import android.content.Context;

import java.util.Map;

import api.ServiceCallFactory;
import api.BaseApiServiceDelegate;
import app.proxy.UserState;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The reports the app posts to the backend (ping results, connection logs), through the
 * encrypted API transport. Each returns the decoded reply, or null / "" when it was not sent.
 */
public final class ApiPoster {

    static final String PATH_PING_RESULT = "/mms/servers/v2/ping_result";
    static final String PATH_CONNECTION_LOG = "/mms/report/v2/connection_log";

    interface Service {
        /**
         * Annotation values must be compile-time constants, which is why the paths are static
         * final fields.
         */
        @POST(PATH_PING_RESULT)
        Call<String> postPingResult(@HeaderMap Map<String, String> headers, @Body String body);

        @POST(PATH_CONNECTION_LOG)
        Call<String> postConnectionLog(@HeaderMap Map<String, String> headers, @Body String body);
    }

    private ApiPoster() {
    }

    public static String postPingResult(Context context, String body) {
        // The factory binds Service::postPingResult, so the call built is the POST to
        // PATH_PING_RESULT with the headers and body that callApi supplies.
        return BaseApiServiceDelegate.callApi(context, "send_ping_result", PATH_PING_RESULT, body, token(),
                new ServiceCallFactory<>(Service.class, Service::postPingResult));
    }

    public static String postConnectionLog(Context context, String body) {
        return BaseApiServiceDelegate.callApi(context, "send_conn_log", PATH_CONNECTION_LOG, body, token(),
                new ServiceCallFactory<>(Service.class, Service::postConnectionLog));
    }

    static String token() {
        // With no current user, callApi gets an empty token rather than null.
        return UserState.currentUser == null ? "" : UserState.currentUser.token;
    }
}
