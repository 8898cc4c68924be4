package w1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How a card is shown in one state (activation status, access rules, display settings): whether
 * it is active, and when it is not, the opacity its fields fade to; whether the hologram and the
 * signature show; the status label with its colours. A missing flag leaves hologram and signature
 * visible.
 */
public class CardSettings {

    @Expose
    @SerializedName("is-active")
    private Boolean isActive;
    @Expose
    @SerializedName("opacity")
    private Double opacity;
    @Expose
    @SerializedName("hologram-visible")
    private boolean hologramVisible = true;
    @Expose
    @SerializedName("signature-visible")
    private boolean signatureVisible = true;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("label-color")
    private String labelColor;
    @Expose
    @SerializedName("label-background")
    private String labelBackground;

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean isActive() {
        return isActive;
    }

    /** False fades the card's fields to getFadeAlpha. */
    public Boolean getFadeEnabled() {
        return isActive;
    }

    public Double getOpacity() {
        return opacity;
    }

    public Double getFadeAlpha() {
        return opacity;
    }

    public boolean isHologramVisible() {
        return hologramVisible;
    }

    public boolean isSignatureVisible() {
        return signatureVisible;
    }

    public boolean isSignatureDisplayed() {
        return signatureVisible;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public String getLabelBackground() {
        return labelBackground;
    }
}
