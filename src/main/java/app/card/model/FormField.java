/*
 * Holds one form entry, a key, a type and a value, sent as field-key, field-type and field-value
 * inside the fields list of a card request.
 */
package app.card.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormField {

    @Expose
    @SerializedName("field-key")
    private String key;

    @Expose
    @SerializedName("field-type")
    private String type;

    @Expose
    @SerializedName("field-value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
