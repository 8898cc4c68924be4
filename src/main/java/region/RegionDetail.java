package region;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Details of a region in the region registrations reply: the ids of the cards that were migrated
 * into it.
 */
public class RegionDetail {

    @Expose
    @SerializedName("migrated-ids")
    private List<String> migratedIds;

    public List<String> getMigratedIds() {
        return migratedIds;
    }
}
