package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of the sync-user-data request: the user's profile, the registered devices, the cards and
 * the app's update and rating settings, inside the usual status envelope.
 */
public class SyncResponse {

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

    @SerializedName("user")
    @Expose
    private UserInfo user;

    @SerializedName("devices")
    @Expose
    private ArrayList<Device> devices;

    @SerializedName("cards")
    @Expose
    private ArrayList<Card> cards;

    @SerializedName("app")
    @Expose
    private App app;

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

    public UserInfo getUser() {
        return user;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public App getApp() {
        return app;
    }

    @SerializedName("meta")
    @Expose
    private Meta meta;

    /** The "meta" part of the reply (CardCreationFragment and CardCreationFragment2 read it). */
    public Meta getMeta() {
        return meta;
    }

    /**
     * Whether the cards are shown natively (CardCreationFragment2) or as web pages
     * (CardCreationFragment).
     */
    public static class Meta {

        @SerializedName("native-card")
        @Expose
        private boolean nativeCard;

        public boolean isNativeCard() {
            return nativeCard;
        }
    }

    /**
     * The app's settings sent with every sync: whether to ask for a rating and whether an update
     * is offered or required, with its message.
     */
    public static class App {

        @SerializedName("show-ratings")
        @Expose
        private Boolean showRatings;

        @SerializedName("force-update")
        @Expose
        private Boolean forceUpdate;

        @SerializedName("update-message")
        @Expose
        private String updateMessage;

        public Boolean getShowRatings() {
            return showRatings;
        }

        public Boolean isForceUpdate() {
            return forceUpdate;
        }

        public String getUpdateMessage() {
            return updateMessage;
        }
    }
}
