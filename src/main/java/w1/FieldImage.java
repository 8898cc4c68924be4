package w1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The link of a card field: what kind of target it is ("website", "phone", "email" ...), the text
 * shown for it and the target itself.
 */
public class FieldImage implements Serializable {

    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("value")
    private String value;

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getUri() {
        return value;
    }

    public String getUrl() {
        return value;
    }
}
