package region;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The hosts of one region: API host and web portal host (host[:port], no scheme).
 */
public class RegionDomains {

    @Expose
    @SerializedName("webDomain")
    private String webDomain;
    @Expose
    @SerializedName("apiDomain")
    private String apiDomain;

    public RegionDomains(String webDomain, String apiDomain) {
        this.webDomain = webDomain;
        this.apiDomain = apiDomain;
    }

    public String getWebDomain() {
        return webDomain;
    }

    public String getApiDomain() {
        return apiDomain;
    }
}
