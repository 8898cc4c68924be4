package app.regions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One account in a region of the region registrations reply: its id (the e-mail that holds the
 * account) and the date the account was created.
 */
public class RegionEntry {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("date")
    private String date;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getCreatedAt() {
        return date;
    }
}
