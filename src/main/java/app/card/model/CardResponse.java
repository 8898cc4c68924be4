/*
 * Holds a card response parsed by Gson. It carries a status and message, an error code and
 * message, and per-field errors as ErrorInfo entries. On success it also carries the card, the
 * institute id and single sign-on settings. The getters only read, and nothing here checks that
 * the status agrees with the payload.
 */
package app.card.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.card.data.SsoSettings;
import model.Card;
import model.CardField;

/**
 * A key missing from the JSON leaves its field null, including both lists, so callers must
 * null-check each getter result.
 */
public class CardResponse {

    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("next-step-action")
    private String nextStepAction;
    @Expose
    @SerializedName("account-id")
    private String accountId;
    @Expose
    @SerializedName("api-token")
    private String apiToken;
    @Expose
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("card-id")
    private String cardId;
    /**
     * Boxed, so an absent key stays null instead of reading as false.
     */
    @Expose
    @SerializedName("next-step-required")
    private Boolean nextStepRequired;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("card")
    private Card card;
    @Expose
    @SerializedName("sso-settings")
    private SsoSettings ssoSettings;
    @Expose
    @SerializedName("fields")
    private List<CardField> fields = null;
    @Expose
    @SerializedName("error-info")
    private List<ErrorInfo> errorInfo = null;

    public Card getCard() {
        return card;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns null, not an empty list, when the response had no error-info key.
     */
    public List<ErrorInfo> getErrorInfo() {
        return errorInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public String getMessage() {
        return message;
    }

    public String getNextStepAction() {
        return nextStepAction;
    }

    public SsoSettings getSsoSettings() {
        return ssoSettings;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Uses the same field-key JSON name as FormField, so an error can be matched to a submitted
     * field by its key.
     */
    public class ErrorInfo {

        @Expose
        @SerializedName("error-code")
        private String errorCode;

        @Expose
        @SerializedName("error-message")
        private String errorMessage;

        @Expose
        @SerializedName("field-key")
        private String fieldKey;

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFieldKey() {
            return fieldKey;
        }

    }
}
