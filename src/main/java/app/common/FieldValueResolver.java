package app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.db.DashboardDatabase;
import session.UserSession;

/**
 * Fills a card form field from the source its template names: "profile:user" reads the stored
 * user profile of the default region, "external:deeplink" reads the parameters of the
 * create-card deep link. The result is never null; "" means no value.
 */
public final class FieldValueResolver {

    private static final String SOURCE_PROFILE = "profile:user";
    private static final String SOURCE_DEEPLINK = "external:deeplink";
    // Profile dates are stored as the server sends them.
    private static final String STORED_DATE_FORMAT = "yyyy-MM-dd";

    private FieldValueResolver() {
    }

    /**
     * @param source     the field's source, e.g. "profile:user"
     * @param sourceKey  the profile or deep-link key, e.g. "first_name" or "dob"
     * @param dateFormat the field's date format; a profile date is given in it
     */
    public static String resolve(String source, String sourceKey, String dateFormat, DashboardDatabase database) {
        if (source == null || sourceKey == null) {
            return "";
        }
        if (source.equalsIgnoreCase(SOURCE_DEEPLINK)) {
            return resolveDeepLink(sourceKey);
        }
        if (!source.equalsIgnoreCase(SOURCE_PROFILE)) {
            return "";
        }
        String column = profileColumn(sourceKey);
        if (column == null) {
            return "";
        }
        String value;
        try {
            value = database.getUserInfoString(column);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if (value == null) {
            return "";
        }
        if (column.equals("user_dob") && !AppUtils.isEmptyOrNull(dateFormat) && !value.isEmpty()) {
            value = reformatDate(value, dateFormat);
        }
        return value;
    }

    /**
     * The value the create-card deep link carried under this key, or "".
     */
    public static String resolveDeepLink(String sourceKey) {
        HashMap<String, String> params = UserSession.getInstance().getDeepLinkParams();
        if (params == null || sourceKey == null) {
            return "";
        }
        String value = params.get(sourceKey);
        return value == null ? "" : value;
    }

    /**
     * Maps a profile key ("first_name", "first-name", "email", "dob" ...) to its column in
     * iDeeDashboardUserInfo, or null for an unknown key.
     */
    private static String profileColumn(String sourceKey) {
        String key = sourceKey.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        switch (key) {
            case "full_name":
            case "name":
                return "full_name";
            case "first_name":
                return "first_name";
            case "last_name":
                return "last_name";
            case "gender":
            case "dob":
            case "street":
            case "city":
            case "zip":
            case "state":
            case "country":
            case "country_code":
            case "email":
            case "phone":
            case "photo":
            case "country_short_name":
            case "phone_country_short_name":
                return "user_" + key;
            default:
                if (key.startsWith("user_")) {
                    return profileColumn(key.substring(5));
                }
                return null;
        }
    }

    private static String reformatDate(String value, String dateFormat) {
        try {
            Date date = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).parse(value);
            return new SimpleDateFormat(dateFormat, Locale.US).format(date);
        } catch (ParseException | IllegalArgumentException e) {
            // Not in the stored form: it is passed on as it is.
            return value;
        }
    }
}
