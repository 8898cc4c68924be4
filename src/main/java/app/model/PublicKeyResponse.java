package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the identity-exchange address a scanned QR code names (GET on that full URL). Either
 * {@code data.payload} is set (the signed request, whose issuer address is fetched next), or
 * {@code data} carries the issuer's {@code publicKey} and an {@code accessToken} for the exchange.
 */
public class PublicKeyResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("payload")
        @Expose
        private String payload;
        @SerializedName("accessToken")
        @Expose
        private String accessToken;
        @SerializedName("publicKey")
        @Expose
        private String publicKey;

        /** The identity request as a JWT. */
        public String getPayload() {
            return payload;
        }

        public String getAccessToken() {
            return accessToken;
        }

        /** The issuer's RSA public key, PEM (X.509). */
        public String getPublicKey() {
            return publicKey;
        }
    }
}
