package migration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What the update-migration-info request reports: the region the migrated cards now belong to
 * (scheme channel) and the migration event, the migrated card's id.
 */
public class MigrationInfo {

    @SerializedName("scheme-channel")
    @Expose
    private String schemeChannel;

    @SerializedName("event")
    @Expose
    private String event;

    public String getSchemeChannel() {
        return schemeChannel;
    }

    public void setSchemeChannel(String schemeChannel) {
        this.schemeChannel = schemeChannel;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
