package notificationdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The unread notification count of notifications-meta ("notification-count"), a number sent as
 * text.
 */
public class NotificationCount {

    @Expose
    @SerializedName("count")
    private String count;

    public String getCount() {
        return count;
    }
}
