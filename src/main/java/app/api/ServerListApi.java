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
 * The server-list call of the backend, through the encrypted API transport.
 */
public final class ServerListApi {

    static final String PATH_SERVER_LIST = "/mms/servers/v2/list";

    interface Service {
        @POST(PATH_SERVER_LIST)
        Call<String> requestServerList(@HeaderMap Map<String, String> headers, @Body String body);
    }

    private ServerListApi() {
    }

    static final String PATH_ACTIVATE = "/mms/users/v2/activate";

    static final String PATH_TEMPLATE = "/mms/servers/v2/template";

    interface ActivateService {
        @POST(PATH_ACTIVATE)
        Call<String> activate(@HeaderMap Map<String, String> headers, @Body String body);

        @POST(PATH_TEMPLATE)
        Call<String> requestTemplate(@HeaderMap Map<String, String> headers, @Body String body);
    }

    /**
     * The connection template (body: user_id, protocol, template_id); the reply is the template
     * text. Null or "" when the call failed.
     */
    public static String requestTemplate(Context context, String body) {
        return BaseApiServiceDelegate.callApi(context, "get_template", PATH_TEMPLATE, body,
                UserState.currentUser == null ? "" : UserState.currentUser.token,
                new ServiceCallFactory<>(ActivateService.class, ActivateService::requestTemplate));
    }

    /**
     * Activates this device (body: device_id, country, channel, version_code, os_lang, and
     * user_id + token of a known user); the reply is the user as vip.AuthInfo's JSON. Null or ""
     * when the call failed.
     */
    public static String activate(Context context, String body) {
        return BaseApiServiceDelegate.callApiDefault(context, "activate", PATH_ACTIVATE, body,
                new ServiceCallFactory<>(ActivateService.class, ActivateService::activate));
    }

    /**
     * The decoded server list of the activated user; null or "" when the call failed or was
     * blocked. A refused authorization throws AuthorizeException.
     */
    public static String requestServerList(Context context, String body) {
        return BaseApiServiceDelegate.callApi(context, "get_server_list", PATH_SERVER_LIST, body,
                UserState.currentUser == null ? "" : UserState.currentUser.token,
                new ServiceCallFactory<>(Service.class, Service::requestServerList));
    }
}
