/*
 * Retrofit declarations for four POST endpoints under the v02 path. Each takes its request object
 * as the body and returns a Call that sends nothing until it is executed or enqueued. Paths
 * resolve against the Retrofit base URL.
 */
package app.auth2;

import app.api.RefreshTokensRequest;
import app.api.RefreshTokensResponse;
import app.api.RegisterDeviceRequest;
import app.api.RegisterDeviceResponse;
import model.RefreshTokenRequest;
import model.RefreshTokenResponse;
import model.SyncRequest;
import model.SyncResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IdeeApi {

    @POST("v02/refresh-tokens")
    Call<RefreshTokensResponse> refreshTokens(@Body RefreshTokensRequest data);

    @POST("v02/register-user-device")
    Call<RegisterDeviceResponse> registerUserDevice(@Body RegisterDeviceRequest data);

    @POST("v02/sync-user-data")
    Call<SyncResponse> syncUserData(@Body SyncRequest data);

    @POST("v02/activate-cards-with-token")
    Call<RefreshTokenResponse> activateCardsWithToken(@Body RefreshTokenRequest data);
}
