/*
 * Retrofit interface for a GET whose full URL each call supplies.
 */
package app.login;

import retrofit2.http.GET;
import retrofit2.http.Url;

import retrofit2.Call;

import app.model.PublicKeyResponse;

public interface   PublicKeyApi {
    @GET
    Call<PublicKeyResponse> fetchPublicKey(@Url String utl);
}
