/*
 * Declares three Retrofit calls that each post a multipart body to the same v02/issue-card path.
 * Each one sends the CardRequest as a part named "json". Two of them also send a
 * MultipartBody.Part that carries its own part name and file.
 */
package app.nav;

import app.card.model.CardRequest;
import app.card.model.CardResponse;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import retrofit2.Call;

import okhttp3.MultipartBody;

public interface CardApi {

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> issueCardWithThumb(
            @Part("json") CardRequest card,
            @Part MultipartBody.Part filename
    );

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> issueCard(
            @Part("json") CardRequest card
    );

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> updateCardWithThumb(
            @Part("json") CardRequest card,
            @Part MultipartBody.Part filename
    );
}
