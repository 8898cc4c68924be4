package app.country;

/**
 * One country of the country list (assets/countries.json): its name, ISO alpha-2 code, the fewest
 * digits of a phone number there (isoName: the picker's callers read the third value it hands back
 * as that minimum) and dialling code. The country picker sets the section letter it is listed under.
 */
public class CountryItem {

    private final String name;
    private final String code;
    private final String isoName;
    private final String dialCode;
    private String sortLetter;

    public CountryItem(String name, String code, String isoName, String dialCode) {
        this.name = name;
        this.code = code;
        this.isoName = isoName;
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getIsoName() {
        return isoName;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getSectionKey() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
