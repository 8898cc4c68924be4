/*
 * Gson maps the top-level keys onto these fields and the nested data object onto VerifyData; only
 * getters exist.
 */
package app.verify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the verify call; posted as it is on the bus when its status is "success".
 */
public class VerifyEmailDataResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("data")
    @Expose
    private VerifyData data;

    /**
     * CredentialApi reads this to choose between posting the reply and posting an error; a null
     * status posts nothing.
     */
    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Read together with error-message only when status is not success, to build the
     * VerifyErrorEvent and its analytics cause.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public VerifyData getData() {
        return data;
    }
}
