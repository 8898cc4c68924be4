package app.regions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import region.RegionDomains;

/**
 * A region of the service (global region list "regions"; table iDeeRegion): its abbreviation
 * (the region code stored as DEFAULT_REGION), its name and its API and web hosts.
 */
public class Region {

    @Expose
    @SerializedName("abbr")
    private String abbr;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("domains")
    private RegionDomains domains;

    public Region() {
    }

    public String getAbbr() {
        return abbr;
    }

    public String getId() {
        return abbr;
    }

    public String getCode() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RegionDomains getDomains() {
        return domains;
    }

    public void setDomains(RegionDomains domains) {
        this.domains = domains;
    }
}
