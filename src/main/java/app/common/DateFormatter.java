package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import prefs.SharedPreferenceData;

/**
 * Reads the dates the server and the card templates send, and writes dates for display, for card
 * fields (in each field's own pattern) and for requests. Server dates come as "yyyy-MM-dd",
 * "yyyy-MM-dd HH:mm:ss" or ISO 8601 with a zone; any of them, and the app's own display form, is
 * accepted wherever a date is read without a pattern.
 */
public class DateFormatter {

    /** Parts of a date, in the order getDateOrder gives them. Compared by identity. */
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    /** Date and date-time as the server stores them (template defaults carry "00:00:00"). */
    public static final String SERVER_DATE = "yyyy-MM-dd";
    public static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** Display form of today's date (getCurrentDate), also kept in preferences. */
    public static final String DISPLAY_DATE = "MMM dd, yyyy";
    /** Day-month-year as the date picker and the three date boxes give it. */
    private static final String DAY_MONTH_YEAR = "d-M-yyyy";

    private static final String[] KNOWN_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            SERVER_DATE_TIME,
            "yyyy-MM-dd HH:mm",
            SERVER_DATE,
            DISPLAY_DATE,
            "MMMM dd, yyyy",
            DAY_MONTH_YEAR,
    };

    private final Context context;

    public DateFormatter() {
        this(null);
    }

    public DateFormatter(Context context) {
        this.context = context;
    }

    // ---- reading

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setLenient(false);
        return format;
    }

    /** The whole text in exactly this pattern, or null. */
    private static Date parseExact(String value, String pattern) {
        if (value == null || pattern == null || pattern.isEmpty()) {
            return null;
        }
        String text = value.trim();
        if (text.endsWith("Z") && pattern.endsWith("Z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        }
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date date = strict(pattern).parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            Date english = null;
            if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                position = new java.text.ParsePosition(0);
                english = format.parse(text, position);
            }
            return english != null && position.getIndex() == text.length() ? english : null;
        }
        return date;
    }

    /** A date in any of the known forms, or null. */
    private static Date parseAny(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.matches("\\d{11,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : KNOWN_PATTERNS) {
            Date date = parseExact(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /** The value read with its field pattern, else in any known form; null when it is no date. */
    public Date parseDate(String value, String pattern) {
        Date date = parseExact(value, pattern);
        return date != null ? date : parseAny(value);
    }

    /** A server date in any known form, or null. */
    public Date parseDate(String value) {
        return parseAny(value);
    }

    public Date parse(String value, String pattern) {
        return parseDate(value, pattern);
    }

    public Date parseStoredDate(String value) {
        return parseAny(value);
    }

    /** The day-month-year text of the date picker ("d-M-yyyy"). */
    public Date toDate(String dayMonthYear) {
        return parseExact(dayMonthYear, DAY_MONTH_YEAR);
    }

    // ---- checks

    /** The value is a date written in exactly this pattern. */
    public boolean isValidDate(String value, String pattern) {
        return parseExact(value, pattern) != null;
    }

    public boolean matchesFormat(String value, String pattern) {
        return isValidDate(value, pattern);
    }

    /** "day-month-year" names a real calendar day (no 31 April). */
    public static boolean isValidDate(String dayMonthYear) {
        return parseExact(dayMonthYear, DAY_MONTH_YEAR) != null;
    }

    public static boolean isValidDayMonthYear(String dayMonthYear) {
        return isValidDate(dayMonthYear);
    }

    /** The value is written the way the server writes dates ("yyyy-MM-dd[ HH:mm:ss]"). */
    public boolean isValidFormat(String value) {
        return parseExact(value, SERVER_DATE_TIME) != null || parseExact(value, SERVER_DATE) != null;
    }

    /** The value reads as a date in any known form. */
    public boolean isDate(String value) {
        return parseAny(value) != null;
    }

    /** The value is a server date with its time of day ("yyyy-MM-dd HH:mm:ss"). */
    public boolean hasTimeComponent(String value) {
        return parseExact(value, SERVER_DATE_TIME) != null;
    }

    public boolean hasTime(String value) {
        return hasTimeComponent(value);
    }

    /** first is earlier than second; false when either is no date. */
    public boolean isBefore(String first, String second) {
        Date a = parseAny(first);
        Date b = parseAny(second);
        return a != null && b != null && a.before(b);
    }

    /** first is later than second; false when either is no date. */
    public boolean isDateAfter(String first, String second) {
        Date a = parseAny(first);
        Date b = parseAny(second);
        return a != null && b != null && a.after(b);
    }

    /** How long a stored SSO token stays usable after it was recorded. */
    private static final long TOKEN_VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A token recorded at recordedAt is still usable at now. A token recorded without a time has no
     * age to run out.
     */
    public boolean isWithinValidity(String now, String recordedAt) {
        Date recorded = parseAny(recordedAt);
        if (recorded == null) {
            return true;
        }
        Date current = parseAny(now);
        if (current == null) {
            current = new Date();
        }
        return current.getTime() - recorded.getTime() < TOKEN_VALIDITY_MILLIS;
    }

    /** The order of day, month and year in this locale's short date form. */
    public static String[] getDateOrder(Locale locale) {
        String pattern = DateFormat.getDateInstance(DateFormat.SHORT, locale) instanceof SimpleDateFormat
                ? ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern()
                : "M/d/yy";
        List<String> order = new ArrayList<>();
        for (char c : pattern.toCharArray()) {
            String part = c == 'd' ? DAY : c == 'M' || c == 'L' ? MONTH : c == 'y' ? YEAR : null;
            if (part != null && !order.contains(part)) {
                order.add(part);
            }
        }
        for (String part : new String[]{MONTH, DAY, YEAR}) {
            if (!order.contains(part)) {
                order.add(part);
            }
        }
        return order.toArray(new String[0]);
    }

    // ---- writing

    /** The date in this pattern; "" when there is no date. */
    public String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** A server (or field) date shown in this pattern; "" when it is no date. */
    public String formatDate(String value, String pattern) {
        return formatDate(parseDate(value, pattern), pattern);
    }

    /** A server date in the display form, such as "Mar 05, 1990". */
    public String formatDate(String value) {
        return formatDate(parseAny(value), DISPLAY_DATE);
    }

    public String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    public String format(String value, String pattern) {
        return formatDate(value, pattern);
    }

    /** A date or a time in milliseconds, shown with date and time of day. */
    public String format(String value) {
        return formatDate(parseAny(value), "MMM dd, yyyy hh:mm a");
    }

    public String formatFieldDate(String value, String pattern) {
        return formatDate(value, pattern);
    }

    public String formatIdentityDate(String value, String pattern) {
        return formatDate(value, pattern);
    }

    public String formatDisplayDate(String value) {
        return formatDate(parseAny(value), "MMMM dd, yyyy");
    }

    /** Time of day with the zone's short name, such as "5:00 pm EST". */
    public String formatDateWithZone(String value) {
        return formatDate(parseAny(value), "h:mm a z");
    }

    /** Time of day, to be followed by the GMT offset. */
    public String formatDateTimeWithZone(String value) {
        return formatDate(parseAny(value), "h:mm a");
    }

    public String formatDateTime(String value) {
        return formatDate(parseAny(value), "EEEE, MMMM dd, yyyy h:mm a");
    }

    public String formatNotificationDate(String value) {
        return formatDate(parseAny(value), "MMM d, yyyy");
    }

    public String formatRegisteredDate(String value) throws ParseException {
        Date date = parseAny(value);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + value + "\"", 0);
        }
        return formatDate(date, DISPLAY_DATE);
    }

    /** Label above an expiry date: "Expired" once the date has passed, else "Expires". */
    public String getExpiryTitle(String value) {
        Date date = parseAny(value);
        return date != null && date.before(new Date()) ? "Expired" : "Expires";
    }

    public String getExpiryTimeTitle(String value) {
        return getExpiryTitle(value);
    }

    // ---- now

    /** Today in the display form. */
    public String getCurrentDate() {
        return formatDate(new Date(), DISPLAY_DATE);
    }

    public String getFormatted() {
        return getCurrentDate();
    }

    /** The time of day as the card's clock shows it. */
    public String getCurrentTime() {
        return formatDate(new Date(), "hh:mm:ss a");
    }

    /** Now, as requests send it: the device's local time, next to device-timezone. */
    public String getCurrentTimestamp() {
        return new SimpleDateFormat(SERVER_DATE_TIME, Locale.US).format(new Date());
    }

    public String getTimestamp() {
        return getCurrentTimestamp();
    }

    public String currentTimestamp() {
        return getCurrentTimestamp();
    }

    /** The device's time zone id, such as "Europe/Berlin". */
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** When the card data was last brought up to date on this device (TIME_STAMP_UPDATED). */
    public String getLastUpdated() {
        String stored = new SharedPreferenceData().getString(context, "TIME_STAMP_UPDATED");
        return stored.isEmpty() ? getCurrentTimestamp() : stored;
    }

    private static final Handler CLOCK_HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<TextView, Runnable> CLOCKS = new WeakHashMap<>();

    private static Runnable newTick(final WeakReference<TextView> ref) {
        return new Runnable() {
            @Override
            public void run() {
                TextView view = ref.get();
                if (view == null) {
                    return;
                }
                view.setText(new DateFormatter().getCurrentTime());
                if (view.isAttachedToWindow() && CLOCKS.get(view) == this) {
                    CLOCK_HANDLER.postDelayed(this, 1000);
                }
            }
        };
    }

    /** Shows the running time of day in view, updated every second while the view is on screen. */
    public void startClock(Context context, final TextView view) {
        Runnable previous = CLOCKS.remove(view);
        if (previous != null) {
            CLOCK_HANDLER.removeCallbacks(previous);
        }
        final Runnable tick = newTick(new WeakReference<>(view));
        CLOCKS.put(view, tick);
        if (previous == null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Runnable current = CLOCKS.get(view);
                    if (current != null) {
                        CLOCK_HANDLER.removeCallbacks(current);
                        CLOCK_HANDLER.post(current);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Runnable current = CLOCKS.get(view);
                    if (current != null) {
                        CLOCK_HANDLER.removeCallbacks(current);
                    }
                }
            });
        }
        CLOCK_HANDLER.post(tick);
    }
}
