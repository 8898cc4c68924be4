package app.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;

import app.common.AppUtils;
import app.common.DateFormatter;
import app.login.JwtHelper;
import app.login.SessionManager;
import app.network.BaseRequest;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;

/**
 * Body of an identity-exchange callback (LoginPresenter.login, a POST to the URL the scanned
 * request names): the user's e-mail and the shared data ({@code password}: what the user agreed
 * to send), app and request details, and a signature. Built only through Builder; fields left
 * unset stay null and Gson leaves them out.
 */
public class LoginRequest extends BaseRequest {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;
    @SerializedName("access-token")
    @Expose
    private String accessToken;
    @SerializedName("signature")
    @Expose
    private String signature;
    @SerializedName("public-key")
    @Expose
    private String publicKey;

    private LoginRequest(Builder builder) {
        super(builder.context, builder.preferences);
        this.email = builder.email;
        this.password = builder.password;
        this.language = builder.language;
        this.appType = builder.appType;
        this.appVersion = builder.appVersion;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
        this.accessToken = builder.accessToken;
        this.signature = builder.signature;
        this.publicKey = builder.publicKey;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String email;
        private String password;
        private String language;
        private String appType;
        private String appVersion;
        private String deviceTimezone;
        private String requestTimestamp;
        private String accessToken;
        private String signature;
        private String publicKey;

        public Builder() {
        }

        /** Needed by addDefaults; not part of the body. */
        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder preferences(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /** Fills app-type, app-version, device-timezone and request-timestamp (the time of this call). */
        public Builder addDefaults() {
            if (context != null) {
                this.appType = context.getResources().getString(R.string.app_type);
                this.appVersion = AppUtils.getVersionString(context, false);
            }
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getTimestamp();
            return this;
        }

        /**
         * Signs what is set so far: access-token is the one the request's issuer handed out for
         * this exchange (SessionManager); signature is a JWT (RS256) with the e-mail as subject and
         * the e-mail, shared data and access token as claims, signed with the session's key pair
         * (made on first use); public-key is that pair's public key (X.509, Base64) to verify it.
         */
        public Builder addSignature() {
            SessionManager session = SessionManager.getInstance();
            JwtHelper jwtHelper = new JwtHelper();
            if (session.getKeyPair() == null) {
                session.setKeyPair(jwtHelper.generateKeyPair());
            }
            KeyPair keyPair = session.getKeyPair();
            this.accessToken = session.getAccessToken();
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("email", email);
            claims.put("password", password);
            claims.put("access-token", accessToken);
            this.signature = jwtHelper.createToken(appType == null ? "" : appType, email == null ? "" : email,
                    (RSAPrivateKey) keyPair.getPrivate(), claims);
            this.publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            return this;
        }

        public LoginRequest build() {
            return new LoginRequest(this);
        }
    }
}
