/*
 * Maps one card field to and from JSON through Gson's SerializedName keys, and carries it between
 * screens as a Serializable object. Many getters are aliases over a single field: getKey, getName,
 * getFieldName, getTag and getFieldSubType all read the same key, and the type, value, format,
 * source, source key, visible, editable and link fields also have several readers. The Boolean
 * flags (mandatory, required, verified, show-value) stay null when the JSON omits them. The
 * primitive flags and lengths fall back to false or 0, while visible starts true.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import w1.FieldImage;

/**
 * One field of a card or of a card template ("fields" in the card JSON and in CardResponse). The
 * key names the field ("thumb", "barcode-id", "primary-1" ...), the type says how it is shown and
 * entered ("text", "date", "picture" ...). A field filled from the user's profile names that
 * source ("profile:user" ...) and the key in it. A missing visible flag shows the field.
 */
public class CardField implements Serializable {

    /**
     * The field's one identifier; five getters return it unchanged, so renaming an alias changes
     * no data.
     */
    @Expose
    @SerializedName("field-key")
    private String key;
    @Expose
    @SerializedName("field-type")
    private String type;
    @Expose
    @SerializedName("field-value")
    private String value;
    @Expose
    @SerializedName("default-value")
    private String defaultValue;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("hint")
    private String hint;
    @Expose
    @SerializedName("date-format")
    private String format;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("source-key")
    private String sourceKey;
    /**
     * Kept as a Boolean so an absent flag stays null; getMandatory and isMandatory hand that null
     * back to the caller, unlike isRequired.
     */
    @Expose
    @SerializedName("mandatory")
    private Boolean mandatory;
    @Expose
    @SerializedName("required")
    private Boolean required;
    @Expose
    @SerializedName("verified")
    private Boolean verified;
    /**
     * Primitive, so a missing "editable" key reads as false.
     */
    @Expose
    @SerializedName("editable")
    private boolean editable;
    /**
     * The initializer runs through the no-arg constructor, so JSON without "visible" keeps true;
     * only an explicit false hides the field.
     */
    @Expose
    @SerializedName("visible")
    private boolean visible = true;
    @Expose
    @SerializedName("static")
    private boolean isStatic;
    /**
     * Reads 0 when the JSON omits the key; the ten-argument constructor sets it but leaves
     * maxLength at 0.
     */
    @Expose
    @SerializedName("min-length")
    private int minLength;
    @Expose
    @SerializedName("max-length")
    private int maxLength;
    @Expose
    @SerializedName("show-value")
    private Boolean showValue;
    @Expose
    @SerializedName("thumb-flag")
    private boolean thumbFlag;
    /**
     * Read by getLink, getLinkInfo and getImage alike.
     */
    @Expose
    @SerializedName("link")
    private FieldImage link;

    /**
     * Gson creates instances through this constructor, which is why the visible initializer takes
     * effect.
     */
    public CardField() {
    }

    /**
     * Builds a field in code. Source, source key, default value, link and the editable, static,
     * show-value and thumb-flag flags stay unset, so such a field is visible, not editable and has
     * no source.
     */
    public CardField(String type, String label, String hint, String key, String value, Boolean mandatory,
                     Boolean required, Boolean verified, int minLength, String format) {
        this.type = type;
        this.label = label;
        this.hint = hint;
        this.key = key;
        this.value = value;
        this.mandatory = mandatory;
        this.required = required;
        this.verified = verified;
        this.minLength = minLength;
        this.format = format;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return key;
    }

    public String getFieldName() {
        return key;
    }

    public String getTag() {
        return key;
    }

    public String getFieldSubType() {
        return key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldValue() {
        return value;
    }

    /** The value of a picture field is its URL. */
    public String getFieldUrl() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getFormat() {
        return format;
    }

    public String getDateFormat() {
        return format;
    }

    public String getSource() {
        return source;
    }

    public String getFieldSource() {
        return source;
    }

    public String getSourceType() {
        return source;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getFieldSourceKey() {
        return sourceKey;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    /**
     * Returns the raw Boolean, so callers that unbox it must handle null when the JSON had no
     * "mandatory" key.
     */
    public Boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean getRequired() {
        return required;
    }

    /**
     * Null and false both give false here; getRequired returns the raw value for callers that need
     * to tell them apart.
     */
    public boolean isRequired() {
        return required != null && required;
    }

    public boolean getFieldRequired() {
        return required != null && required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    /**
     * Reads "verified" the same null-as-false way as isRequired; isVerified below returns the raw
     * Boolean instead.
     */
    public boolean isValidated() {
        return verified != null && verified;
    }

    public Boolean isVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean getFieldEditable() {
        return editable;
    }

    public boolean getFieldVisible() {
        return visible;
    }

    public boolean isShown() {
        return visible;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /** Whether the card shows the value under its barcode; null leaves the layout as it is. */
    public Boolean getShowValue() {
        return showValue;
    }

    public boolean isThumbFlag() {
        return thumbFlag;
    }

    /** Where the value leads when tapped (a website, phone number, e-mail), or null. */
    public FieldImage getLink() {
        return link;
    }

    public FieldImage getLinkInfo() {
        return link;
    }

    public FieldImage getImage() {
        return link;
    }
}
