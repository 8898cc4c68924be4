/*
 * Filled only by Gson from the JSON reply. There are no setters, so keys missing from the reply
 * leave their fields null.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the register-user-device request: the status envelope and, in data, the push token the
 * server now holds for this device.
 */
public class RegisterDeviceResponse {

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

    /**
     * Null when the reply has no "data" object, so check getData() for null before calling
     * getToken().
     */
    @SerializedName("data")
    @Expose
    private Data data;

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

    public Data getData() {
        return data;
    }

    /**
     * Static, so Gson can create it without an enclosing RegisterDeviceResponse instance.
     */
    public static class Data {

        @SerializedName("token")
        @Expose
        private String token;

        public String getToken() {
            return token;
        }
    }
}
