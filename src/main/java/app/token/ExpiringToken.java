package app.token;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * A JWT read without checking its signature: the claims of its payload and the times that bound
 * its validity. The constructor throws IllegalArgumentException when the text is not a JWT
 * (three dot-separated parts whose payload is a Base64url JSON object), so callers tell an
 * unreadable token from an expired one by whether it can be built.
 */
public class ExpiringToken {

    private final JsonObject payload;

    public ExpiringToken(String token) {
        if (token == null) {
            throw new IllegalArgumentException("The token is null");
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("A JWT has 3 parts, this token has " + parts.length);
        }
        try {
            decodeJson(parts[0]);
            this.payload = decodeJson(parts[1]);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The token's header or payload is not Base64url JSON", e);
        }
    }

    private static JsonObject decodeJson(String part) {
        byte[] json = Base64.decode(part, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The payload claim {@code name}; its value is null when the token has no such claim. */
    public Claim encrypt(String name) {
        return new Claim(payload.get(name));
    }

    /**
     * The URL the token was issued from (its "iss" claim): the identity-exchange request names
     * there the address that hands out the issuer's public key. Null when the claim is absent.
     */
    public String getToken() {
        return encrypt("iss").asString();
    }

    /**
     * Checks the token's times against now: false when "exp" has passed, or "nbf" or "iat" lie
     * ahead, by more than {@code leewaySeconds}. A time claim the token lacks is not checked.
     */
    public boolean verify(long leewaySeconds) {
        long now = System.currentTimeMillis() / 1000L;
        Long expiresAt = seconds("exp");
        Long notBefore = seconds("nbf");
        Long issuedAt = seconds("iat");
        if (expiresAt != null && now - leewaySeconds > expiresAt) {
            return false;
        }
        if (notBefore != null && now + leewaySeconds < notBefore) {
            return false;
        }
        return issuedAt == null || now + leewaySeconds >= issuedAt;
    }

    private Long seconds(String name) {
        JsonElement value = payload.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        return value.getAsLong();
    }

    /** One claim of the payload. */
    public static final class Claim {
        private final JsonElement value;

        Claim(JsonElement value) {
            this.value = value;
        }

        /** The claim as text: a string, number or boolean claim; null when absent or not such a value. */
        public String asString() {
            if (value == null || !value.isJsonPrimitive()) {
                return null;
            }
            return value.getAsString();
        }
    }
}
