package app.token;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Asks the server for the api-token of a card template, which issue-card then sends.
 */
public interface TokenApi {

    @POST("v02/get-token")
    Call<TokenResponse> getToken(@Body TokenRequest request);
}
