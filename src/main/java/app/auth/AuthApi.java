/*
 * Retrofit declarations of the four POST calls that AuthPresenter sends, with paths resolved
 * against the base URL given to Retrofit. Two methods share v02/authenticate-user: one sends the
 * DeviceRequest as a JSON body, the other sends it as a multipart part named "json" next to an
 * optional photo part.
 */
package app.auth;

import app.api.ApiResponse;
import app.api.AuthResponse;
import app.api.DeviceRequest;
import app.api.IdentifierRequest;
import app.api.StatusResponse;
import app.api.TokenRequest;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AuthApi {

    @Multipart
    @POST("v02/authenticate-user")
    Call<StatusResponse> authenticateUserMultipart(@Part(value = "json") DeviceRequest deviceRequest, @Part MultipartBody.Part photo);

    @POST("v02/auto-register")
    Call<AuthResponse> registerUser(@Body TokenRequest tokenRequest);

    @POST("v02/authenticate-user")
    Call<StatusResponse> authenticateUser(@Body DeviceRequest deviceRequest);

    @POST("v02/check-user")
    Call<ApiResponse> checkUser(@Body IdentifierRequest identifierRequest);
}
