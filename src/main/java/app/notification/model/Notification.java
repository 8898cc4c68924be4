/*
 * Holds one inbox notification as plain strings. Gson fills them from the JSON keys in the
 * @SerializedName annotations, and Android parcelling copies them between screens. writeToParcel
 * and the Parcel constructor move all eleven fields in one fixed order, and CREATOR is what the
 * platform calls to rebuild an instance from a parcel. Several getters are second names for the
 * same field, so a value set through one setter is seen through every alias of it.
 */
package app.notification.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One notification of the inbox (v02/notifications "notifications"; table
 * iDeeDashboardNotificationInfo). Passed to NotificationDetailFragment as NOTIFICATION_MODEL.
 * The view-url option says how its URL opens ("view_in_browser" or in the app); read is "true" or
 * "false".
 */
public class Notification implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("full-message")
    private String fullMessage;
    @Expose
    @SerializedName("view-url-option")
    private String viewUrlOption;
    @Expose
    @SerializedName("redirect-url")
    private String redirectUrl;
    @Expose
    @SerializedName("read")
    private String read;
    @Expose
    @SerializedName("send-at")
    private String sendAt;
    @Expose
    @SerializedName("read-at")
    private String readAt;
    @Expose
    @SerializedName("media")
    private String media;
    @Expose
    @SerializedName("institute-name")
    private String instituteName;

    /**
     * The no-argument constructor lets Gson create the object before filling it; any field not in
     * the JSON stays null.
     */
    public Notification() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel strings carry no
     * keys, so swapping two lines on either side would, for example, put the title into message. A
     * null written as a string reads back as null.
     */
    protected Notification(Parcel in) {
        id = in.readString();
        title = in.readString();
        message = in.readString();
        fullMessage = in.readString();
        viewUrlOption = in.readString();
        redirectUrl = in.readString();
        read = in.readString();
        sendAt = in.readString();
        readAt = in.readString();
        media = in.readString();
        instituteName = in.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * Alias of getId; it reads the same id field.
     */
    public String getNotificationId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    /**
     * Alias of getFullMessage: it returns the long text, not the short message.
     */
    public String getDescription() {
        return fullMessage;
    }

    public void setFullMessage(String fullMessage) {
        this.fullMessage = fullMessage;
    }

    public String getViewUrlOption() {
        return viewUrlOption;
    }

    /**
     * getActionType and getUrlOpenType both return viewUrlOption, so setViewUrlOption changes what
     * all three getters report.
     */
    public String getActionType() {
        return viewUrlOption;
    }

    public String getUrlOpenType() {
        return viewUrlOption;
    }

    public void setViewUrlOption(String viewUrlOption) {
        this.viewUrlOption = viewUrlOption;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Alias of getRedirectUrl.
     */
    public String getUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRead() {
        return read;
    }

    /**
     * Returns the raw string kept in read, not a parsed boolean.
     */
    public String getReadStatus() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getSendAt() {
        return sendAt;
    }

    /**
     * getDate and getCreatedDate both return sendAt unparsed, exactly as Gson or the parcel left
     * it.
     */
    public String getDate() {
        return sendAt;
    }

    public String getCreatedDate() {
        return sendAt;
    }

    public void setSendAt(String sendAt) {
        this.sendAt = sendAt;
    }

    public String getReadAt() {
        return readAt;
    }

    public void setReadAt(String readAt) {
        this.readAt = readAt;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Returns media, the same value as getMedia.
     */
    public String getVideoUrl() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * instituteName is filled only by Gson or by a parcel, because no setter for it exists here.
     */
    public String getInstituteName() {
        return instituteName;
    }

    /**
     * Writes the eleven fields in the order the Parcel constructor reads them; flags play no part.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(fullMessage);
        dest.writeString(viewUrlOption);
        dest.writeString(redirectUrl);
        dest.writeString(read);
        dest.writeString(sendAt);
        dest.writeString(readAt);
        dest.writeString(media);
        dest.writeString(instituteName);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android looks up CREATOR by this exact name to rebuild a Notification from a parcel and to
     * make typed arrays. Renaming it stops unparcelling.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
