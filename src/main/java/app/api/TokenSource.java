/*
 * Pairs a token with its source under the JSON keys source and token. It has only setters, so its
 * values can be set but not read back through methods.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenSource {

    @SerializedName("source")
    @Expose
    private String source;

    @SerializedName("token")
    @Expose
    private String token;

    public TokenSource() {}

    public void setSource(String source) {
        this.source = source;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
