package regions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.regions.RegionEntry;
import region.RegionDetail;

/**
 * One region of the region registrations reply ("regions"): the region's code, the accounts that
 * the sent e-mails hold there ("entries": id, e-mail, date) and, when the server has them, the
 * region's details (cards migrated there).
 */
public class RegionGroup {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("entries")
    private List<RegionEntry> entries;
    @Expose
    @SerializedName("detail")
    private RegionDetail detail;

    public String getName() {
        return name;
    }

    public String getRegion() {
        return name;
    }

    public String getRegionId() {
        return name;
    }

    public List<RegionEntry> getEntries() {
        return entries;
    }

    public List<RegionEntry> getAccounts() {
        return entries;
    }

    public List<RegionEntry> getEmails() {
        return entries;
    }

    public List<RegionEntry> getDashboards() {
        return entries;
    }

    public RegionDetail getDetail() {
        return detail;
    }
}
