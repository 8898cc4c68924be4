/*
 * Gson fills this object from the reply JSON, keyed by the hyphenated names.
 */
package app.cardupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of v02/update-card-invitation. action echoes the action sent.
 */
public class CardUpdateResponse {

    /**
     * When null or anything other than "success", CardUpdateRequest posts an error event built
     * from errorCode and errorMessage.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("error-code")
    @Expose
    private String errorCode;

    @SerializedName("error-message")
    @Expose
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
