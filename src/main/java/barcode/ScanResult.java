package barcode;

/** The text of a code the camera decoded. */
public class ScanResult {

    private final String value;

    public ScanResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
