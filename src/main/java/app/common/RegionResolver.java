package app.common;

import android.content.Context;

import com.dorbedex.dorbedex.Id123Application;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.country.CountryItem;

/**
 * The country facts the app needs, from the asset countries.json: each country's name, two- and
 * three-letter codes, dialling code, the fewest digits of a phone number there, the kind of postal
 * code it uses ("numeric", "alpha-numeric" or "none") and the service region its users belong to.
 */
public class RegionResolver {

    private static final String ASSET = "countries.json";
    private static final String DEFAULT_REGION = "US";

    private static JSONArray table;

    private static synchronized JSONArray table(Context context) {
        if (table == null) {
            Context use = context != null ? context : Id123Application.getAppContext();
            if (use == null) {
                return new JSONArray();
            }
            try (InputStream in = use.getAssets().open(ASSET)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                table = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                return new JSONArray();
            }
        }
        return table;
    }

    /**
     * The country a key names: its two- or three-letter code, its dialling code ("+44" or "44") or
     * its name, in any letter case. Where countries share a dialling code the main one comes first.
     */
    private static JSONObject find(Context context, String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        String wanted = key.trim();
        String dial = wanted.startsWith("+") ? wanted : "+" + wanted;
        JSONArray all = table(context);
        for (int i = 0; i < all.length(); i++) {
            JSONObject country = all.optJSONObject(i);
            if (country == null) {
                continue;
            }
            if (wanted.equalsIgnoreCase(country.optString("code"))
                    || wanted.equalsIgnoreCase(country.optString("iso"))
                    || wanted.equalsIgnoreCase(country.optString("name"))
                    || (dial.length() > 1 && dial.equals(country.optString("dial")))) {
                return country;
            }
        }
        return null;
    }

    // ---- the country list

    /** Every country, for the country picker and for lookups by name and code. */
    public ArrayList<CountryItem> loadCountries(Context context) {
        ArrayList<CountryItem> countries = new ArrayList<>();
        JSONArray all = table(context);
        for (int i = 0; i < all.length(); i++) {
            JSONObject country = all.optJSONObject(i);
            if (country != null) {
                // The picker hands the third value back where its callers read the fewest digits of a
                // phone number there (LoginPhoneFragment, AddPhoneFragment, EditPhoneFragment).
                countries.add(new CountryItem(country.optString("name"), country.optString("code"),
                        country.optString("minDigits"), country.optString("dial")));
            }
        }
        return countries;
    }

    public ArrayList<CountryItem> getCountries(Context context) {
        return loadCountries(context);
    }

    /** The dialling code of the country with this code in countries, or "". */
    public String getPhoneCode(String code, List<CountryItem> countries) {
        if (code != null && countries != null) {
            for (CountryItem country : countries) {
                if (code.equalsIgnoreCase(country.getCode())) {
                    return country.getDialCode();
                }
            }
        }
        return "";
    }

    /** The fewest digits of a phone number in the country of this name, or "". */
    public String getMinimumDigits(String countryName, List<CountryItem> countries) {
        String code = null;
        if (countryName != null && countries != null) {
            for (CountryItem country : countries) {
                if (countryName.equalsIgnoreCase(country.getName())) {
                    code = country.getCode();
                    break;
                }
            }
        }
        JSONObject country = find(null, code != null ? code : countryName);
        return country == null ? "" : String.valueOf(country.optInt("minDigits"));
    }

    // ---- regions

    /** The abbreviation of the service region for the country with this code. */
    public String resolve(Context context, String countryCode) {
        JSONObject country = find(context, countryCode);
        String region = country == null ? "" : country.optString("region");
        return region.isEmpty() ? DEFAULT_REGION : region;
    }

    public String resolveRegion(Context context, String countryCode) {
        return resolve(context, countryCode);
    }

    public String getRegionAbbreviation(Context context, String countryCode) {
        return resolve(context, countryCode);
    }

    public String getRegionName(Context context, String countryCode) {
        return resolve(context, countryCode);
    }

    // ---- single facts

    /**
     * For the country a key names (see find): the fewest phone digits when minimumDigit, else its
     * two-letter code. "" when no country matches.
     */
    public static String getCountryNameOrMinimumDigit(Context context, String key, boolean minimumDigit) {
        JSONObject country = find(context, key);
        if (country == null) {
            return "";
        }
        return minimumDigit ? String.valueOf(country.optInt("minDigits")) : country.optString("code");
    }

    public static String getCountryName(Context context, String key, boolean minimumDigit) {
        return getCountryNameOrMinimumDigit(context, key, minimumDigit);
    }

    public static String resolveCountryCode(Context context, String key, boolean minimumDigit) {
        return getCountryNameOrMinimumDigit(context, key, minimumDigit);
    }

    /** The dialling code ("+44") of the country a key names, or "". */
    public static String getDialCode(Context context, String key) {
        JSONObject country = find(context, key);
        return country == null ? "" : country.optString("dial");
    }

    /** "numeric", "alpha-numeric" or "none" for the country with this code; null when unknown. */
    public static String getZipCodeType(Context context, String countryCode) {
        JSONObject country = find(context, countryCode);
        return country == null ? null : country.optString("zipType", null);
    }
}
