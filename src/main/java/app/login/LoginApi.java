/*
 * Retrofit interface for the login POST; each call supplies its own URL and sends the request as
 * the body.
 */
package app.login;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import app.model.LoginRequest;
import app.model.LoginResponse;

public interface LoginApi {
    @POST
    Call<LoginResponse> submitLogin(@Url String baseUrl, @Body LoginRequest loginRequest);
}
