/*
 * Retrofit turns these declarations into POST requests against the backend's base URL; a returned
 * Call sends nothing until it is executed or enqueued, and it runs only once, so a retry needs a
 * clone or a new call.
 */
package co.mellevel.lib.account.oauth.net.request;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The account endpoints of the backend. Each call posts the encoded request body with the
 * request headers and returns the response body as text; the paths match the ones
 * OauthSignApi picks for each action.
 */
public interface OauthApi {

    /**
     * The leading slash makes every path here start at the host root, so any path part of the base
     * URL is dropped; Retrofit rejects a null header map, or a null key or value in it, when the
     * request is built.
     */
    @POST("/mms/account/v2/oauth/signup")
    Call<String> signUp(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/login")
    Call<String> signIn(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/logout")
    Call<String> signOut(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/status")
    Call<String> querySignStatus(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/session")
    Call<String> checkSession(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/unbind")
    Call<String> unbind(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Unlike the other paths, this one has no oauth segment.
     */
    @POST("/mms/account/v2/binding")
    Call<String> queryBinding(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/verification/request")
    Call<String> sendVerifyCode(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/verification/validate")
    Call<String> validateVerifyCode(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/reset_password")
    Call<String> resetPassword(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/account_check")
    Call<String> checkAccount(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("/mms/account/v2/oauth/disposal")
    Call<String> disposal(@HeaderMap Map<String, String> headers, @Body String body);
}
