/*
 * Copies the string values of a push message's data map into seven final fields and carries them
 * between components as a Parcelable. The map constructor and the Parcel constructor are the only
 * ways to fill it, and writeToParcel must mirror the Parcel constructor's order.
 */
package payload;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The data of a push message (RemoteMessage data): the notification id, title and body, the URL
 * it leads to with how that opens ("view_in_browser" or "view_in_app"), an optional video and
 * the time it was sent. Passed to the app as PUSH_NOTIFICATION_PAYLOAD.
 */
public class PushNotificationPayload implements Parcelable {

    private final String id;
    private final String title;
    private final String body;
    private final String url;
    private final String action;
    private final String media;
    private final String sentAt;

    /**
     * A key missing from the map leaves its field null. sent-at is read under its hyphenated key
     * and kept as raw text, not parsed.
     */
    public PushNotificationPayload(Map<String, String> data) {
        this.id = data.get("id");
        this.title = data.get("title");
        this.body = data.get("body");
        this.url = data.get("url");
        this.action = data.get("action");
        this.media = data.get("media");
        this.sentAt = data.get("sent-at");
    }

    /**
     * Reads id, title, body, url, action, media and sent-at in the same order writeToParcel writes
     * them. Since the fields are final, each must be assigned exactly once here.
     */
    protected PushNotificationPayload(Parcel in) {
        id = in.readString();
        title = in.readString();
        body = in.readString();
        url = in.readString();
        action = in.readString();
        media = in.readString();
        sentAt = in.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * getNotificationId, getMessage, getRedirectUrl and getRedirectType are aliases of getId,
     * getBody, getUrl and getAction over the same fields.
     */
    public String getNotificationId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public String getRedirectUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getRedirectType() {
        return action;
    }

    public String getMedia() {
        return media;
    }

    public String getSentAt() {
        return sentAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(url);
        dest.writeString(action);
        dest.writeString(media);
        dest.writeString(sentAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushNotificationPayload> CREATOR = new Creator<PushNotificationPayload>() {
        @Override
        public PushNotificationPayload createFromParcel(Parcel in) {
            return new PushNotificationPayload(in);
        }

        @Override
        public PushNotificationPayload[] newArray(int size) {
            return new PushNotificationPayload[size];
        }
    };
}
