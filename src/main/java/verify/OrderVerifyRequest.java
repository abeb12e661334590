package verify;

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
 * Sends an order (a store purchase) to the API server for verification, through the same proxy,
 * encryption and retry rules as the other API calls.
 */
public abstract class OrderVerifyRequest {
    private static final String PATH = "/mms/account/v2/order/verify";

    interface OrderVerifyService {
        @POST(PATH)
        Call<String> verifyOrder(@HeaderMap Map<String, String> headers, @Body String body);
    }

    /**
     * Blocks until the server answers: the response body, "" when API calls are blocked, null on
     * failure.
     */
    public static String send(Context context, String jsonBody) {
        String token = UserState.currentUser != null ? UserState.currentUser.token : "";
        return BaseApiServiceDelegate.callApi(context, "verify_order", PATH, jsonBody, token, new ServiceCallFactory<>(OrderVerifyService.class, OrderVerifyService::verifyOrder));
    }
}
