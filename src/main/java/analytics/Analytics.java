/*
 * Collects the app's event names and a set of static logging methods that all end in
 * android.util.Log calls under one tag. Each of the many method names forwards to one of the two
 * logEvent overloads, to logUserProperties, or to flush. logEvent writes either a single key=value
 * pair or a map's own toString. A process-wide trackingId is created lazily by Companion.init and
 * replaced by resetUser. It is never written into a log line, so it can only be read through
 * getTrackingId. No call order is required, because logging works the same before and after init.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * The app's usage events. There is no analytics service behind this: each event is written to the
 * device log (tag "Analytics") with its parameters, and nothing is kept or sent anywhere.
 */
public final class Analytics {

    /**
     * Every line this class writes uses this tag, so filtering logcat on "Analytics" shows all
     * events and user properties together.
     */
    private static final String TAG = "Analytics";

    // Event names.
    public static final String ACTION_EVENT = "action";
    public static final String ACTIVITY_FILTER = "activity_filter";
    public static final String ADD_PHONE = "add_phone";
    public static final String ADD_PHONE_SCREEN = "add_phone_screen";
    public static final String API_ERROR = "api_error";
    public static final String BARCODE_FALLBACK = "barcode_fallback";
    public static final String BARCODE_IMAGE_DOWNLOAD = "barcode_image_download";
    public static final String CARD_ACTIVATION = "card_activation";
    public static final String CARD_EVENT = "card";
    public static final String CARD_ISSUE_EVENT = "card_issue";
    public static final String CARD_TYPE_SELECTED = "card_type_selected";
    public static final String CHANGE_EMAIL = "change_email";
    public static final String CHANGE_PHONE = "change_phone";
    public static final String CREATE_CARD_EVENT = "create_card";
    public static final String DEVICE_EVENT = "device";
    public static final String DEVICE_INFO = "device_info";
    public static final String DEVICE_REVOKED = "device_revoked";
    /**
     * Same string as DEVICE_REVOKED. Other names here share values too: LOGIN, LOGIN_EVENT,
     * EVENT_LOGIN and loginLog are all "login", and API_ERROR and EVENT_API_ERROR are both
     * "api_error". The log line is the same whichever name a caller uses.
     */
    public static final String DEVICE_REVOKED_EVENT = "device_revoked";
    public static final String EDIT_CARD_EVENT = "edit_card";
    public static final String EVENT_ADD_ALTERNATE_EMAIL = "add_alternate_email";
    public static final String EVENT_API_ERROR = "api_error";
    public static final String EVENT_CARD_VIEW = "card_view";
    public static final String EVENT_CLEAR_CACHE = "clear_cache";
    public static final String EVENT_DELETE_CARD = "delete_card";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_FAILURE = "failure";
    public static final String EVENT_HTTP_ERROR = "http_error";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_RESET_PIN = "reset_pin";
    public static final String EVENT_RESTORE = "restore";
    public static final String EVENT_STATUS = "status";
    public static final String LOGIN = "login";
    public static final String LOGIN_EVENT = "login";
    public static final String LOGOUT_EVENT = "logout";
    public static final String NETWORK_ERROR = "network_error";
    public static final String ORGANISATION_SELECTED_EVENT = "organisation_selected";
    public static final String PROFILE_PHOTO_UPDATE = "profile_photo_update";
    public static final String PROFILE_SCREEN = "profile_screen";
    public static final String PROFILE_UPDATE = "profile_update";
    public static final String RATING_BAD = "rating_bad";
    public static final String RATING_FEEDBACK = "rating_feedback";
    public static final String RATING_GOOD = "rating_good";
    public static final String RATING_LATER = "rating_later";
    public static final String RATING_SHOWN = "rating_shown";
    public static final String REGION_API_ERROR = "region_api_error";
    public static final String REGISTER = "register";
    public static final String REGISTER_EVENT = "register";
    public static final String REMOVE_ALTERNATE_EMAIL = "remove_alternate_email";
    public static final String RESEND_CODE = "resend_code";
    public static final String RESTORE_EVENT = "restore";
    public static final String RESULTS_EVENT = "results";
    public static final String SEARCH_EVENT = "search";
    public static final String SIGNATURE_EVENT = "signature";
    public static final String STATUS_EVENT = "status";
    public static final String SYNC_START = "sync_start";
    public static final String UNLINK_CARD = "unlink_card";
    public static final String UNLINK_PHONE = "unlink_phone";
    public static final String UNLINK_PHONE_SCREEN = "unlink_phone_screen";
    public static final String UPDATE_CARD_EVENT = "update_card";
    public static final String UPDATE_PROFILE = "update_profile";
    public static final String VERIFY_CHANGE_EMAIL = "verify_change_email";
    /**
     * The lower-case constants are event names like the rest, so go by their values: for example,
     * tracker is logged as "deep_link".
     */
    public static final String eventName = "app_launch";
    public static final String eventType = "device_unlinked";
    public static final String tracker = "deep_link";
    public static final String instance = "phone_credential";
    public static final String registerLog = "register";
    public static final String loginLog = "login";
    public static final String registerEvent = "register";
    public static final String restoreEvent = "restore";

    /**
     * Shared by all callers for the life of the process. It is null until Companion.init or
     * resetUser runs, and a random UUID string after that. It is not put into any log line.
     */
    private static String trackingId;

    /**
     * Private, so the class is used only through its static members and the Companion field.
     */
    private Analytics() {
    }

    /** Static-style access from callers that go through Analytics.Companion. */
    public static final class Companion {
        private Companion() {
        }

        /** Starts the local tracker; events logged before this still reach the log. */
        public void init(Context context) {
            // An existing id is kept, so calling init twice, or after resetUser, leaves the id
            // unchanged.
            if (trackingId == null) {
                trackingId = UUID.randomUUID().toString();
            }
            // A null context is accepted here and logs "null" as the package name.
            Log.i(TAG, "tracker started for " + (context == null ? null : context.getPackageName()));
        }

        /** The id of this run's tracker, made by init. */
        public String getTrackingId() {
            // Null if neither init nor resetUser has run yet.
            return trackingId;
        }
    }

    /**
     * The field has the same name as the nested class, so Analytics.Companion.init(...) in callers
     * resolves to this single instance.
     */
    public static final Companion Companion = new Companion();

    /** Logs an event with one parameter; a null key logs the event alone. */
    public static void logEvent(String event, String key, String value) {
        // Example: logEvent("login", null, "x") writes just "login" and ignores the value. A null
        // event with a null key writes "null".
        if (key == null) {
            Log.i(TAG, String.valueOf(event));
        } else {
            // Example: logEvent("login", "method", "phone") writes "login {method=phone}". A null
            // value appears as "null".
            Log.i(TAG, event + " {" + key + "=" + value + "}");
        }
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String event, Map<String, ?> params) {
        // The map is printed with its own toString, e.g. "api_error {API=Check User API,
        // cause=...}". Entry order follows the map's iteration order, and a null map prints
        // "null".
        Log.i(TAG, event + " " + params);
    }

    /**
     * From here to track(String, Map), each method only forwards to one of the two logEvent
     * overloads, so it produces exactly the same log line.
     */
    public static void logEventWithParams(String event, Map<String, ?> params) {
        logEvent(event, params);
    }

    public static void logEventWithProperties(String event, Map<String, ?> params) {
        logEvent(event, params);
    }

    public static void logEventProperty(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void log(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void trackEvent(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void trackEvent(String event, Map<String, ?> params) {
        logEvent(event, params);
    }

    public static void trackEvents(String event, Map<String, ?> params) {
        logEvent(event, params);
    }

    public static void track(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void track(String event, Map<String, ?> params) {
        logEvent(event, params);
    }

    public static void trackProperty(String event, String key, boolean value) {
        // The boolean becomes "true" or "false" before logging: trackProperty("sync", "ok", true)
        // logs "sync {ok=true}".
        logEvent(event, key, String.valueOf(value));
    }

    /** Logs properties that describe the user or device rather than one action. */
    public static void logUserProperties(String name, Map<String, ?> properties) {
        // The "user properties" prefix sets these lines apart from event lines, which start with
        // the event name.
        Log.i(TAG, "user properties " + name + " " + properties);
    }

    /** Forgets the user: the next events belong to a new tracking id. */
    public static void resetUser() {
        // Always replaces the id, even if init never ran, so getTrackingId is non-null after this
        // call.
        trackingId = UUID.randomUUID().toString();
        Log.i(TAG, "user reset");
    }

    /** Events are written as they come, so there is nothing to flush. */
    public static void flush() {
        // Logged at debug level, unlike the info level used for events.
        Log.d(TAG, "flush");
    }

    public static void send() {
        // Same as flush: it only writes the debug line.
        flush();
    }
}
