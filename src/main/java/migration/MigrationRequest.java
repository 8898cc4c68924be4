package migration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of the update-migration-info profile request; the info must be set before it is read.
 */
public class MigrationRequest {

    @SerializedName("info")
    @Expose
    private MigrationInfo info;

    public MigrationInfo getInfo() {
        return info;
    }

    public void setInfo(MigrationInfo info) {
        this.info = info;
    }
}
