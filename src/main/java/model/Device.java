package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A device linked to the account (sync "devices"; table iDeeDashboardDeviceInfo). The dashboard
 * finds its own entry by device id and re-sends its push token when the entry has none.
 */
public class Device {

    @Expose
    @SerializedName("device-id")
    private String id;
    @Expose
    @SerializedName("make")
    private String make;
    @Expose
    @SerializedName("model")
    private String model;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("registered")
    private String registered;
    @Expose
    @SerializedName("notification-token")
    private String notificationToken;

    public Device() {
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** Make and model, as the device list shows them. */
    public String getName() {
        if (make == null) {
            return model;
        }
        return model == null ? make : make + " " + model;
    }

    /** "android" or the other platform. */
    public String getType() {
        return type;
    }

    public String getPlatform() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRegistered() {
        return registered;
    }

    public String getRegisteredDate() {
        return registered;
    }

    public void setRegistered(String registered) {
        this.registered = registered;
    }

    public String getNotificationToken() {
        return notificationToken;
    }
}
