/*
 * Gson fills this from the card-info reply, and CardInfoRequest reads the status first, then
 * either the card info or the error code and message.
 */
package cardinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the card info request: the status envelope and the card's info.
 */
public class CardInfoResponse {

    /**
     * Compared with "success" regardless of case; a null value makes the request post an error
     * event.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Becomes the error event's code whenever the status is missing or not a success.
     */
    @SerializedName("error-code")
    @Expose
    private String errorCode;

    @SerializedName("error-message")
    @Expose
    private String errorMessage;

    @SerializedName("card-info")
    @Expose
    private CardInfo cardInfo;

    public String getStatus() {
        return status;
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

    public CardInfo getCardInfo() {
        return cardInfo;
    }
}
