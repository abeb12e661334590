package app.api;

import android.content.Context;

import java.util.Map;

import api.AbstractCallFactory;
import api.BaseApiServiceDelegate;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The rewarded-VIP calls of the backend (claiming rewarded time, the rewarded sign-in bonus),
 * through the encrypted API transport. Each returns the decoded reply, or null / "" when it
 * failed; a refused authorization throws AuthorizeException.
 */
public final class ApiClient {

    static final String PATH_REWARDED = "/mms/rewarded/v2/claim";
    static final String PATH_REWARDED_SIGN = "/mms/rewarded/v2/sign";

    interface Service {
        @POST(PATH_REWARDED)
        Call<String> requestRewarded(@HeaderMap Map<String, String> headers, @Body String body);

        @POST(PATH_REWARDED_SIGN)
        Call<String> requestRewardedSign(@HeaderMap Map<String, String> headers, @Body String body);
    }

    private ApiClient() {
    }

    public static String requestRewarded(Context context, String body) {
        return BaseApiServiceDelegate.callApi(context, "rewarded", PATH_REWARDED, body, ApiPoster.token(),
                new AbstractCallFactory() {
                    @Override
                    public Call newCall(Object service, Map<String, String> headerMap, String encodedBody) {
                        return ((Service) service).requestRewarded(headerMap, encodedBody);
                    }

                    @Override
                    public Class getServiceClass() {
                        return Service.class;
                    }
                });
    }

    public static String requestRewardedSign(Context context, String body) {
        return BaseApiServiceDelegate.callApi(context, "rewarded_sign", PATH_REWARDED_SIGN, body, ApiPoster.token(),
                new AbstractCallFactory() {
                    @Override
                    public Call newCall(Object service, Map<String, String> headerMap, String encodedBody) {
                        return ((Service) service).requestRewardedSign(headerMap, encodedBody);
                    }

                    @Override
                    public Class getServiceClass() {
                        return Service.class;
                    }
                });
    }
}
