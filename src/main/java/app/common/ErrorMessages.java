package app.common;

import android.content.Context;

import com.dorbedex.dorbedex.Id123Application;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The text shown for a server or network error code, and the code lists that decide how an error is
 * handled. Both come from the asset error_messages.json: "messages" maps a code to its text,
 * "session-error-codes" lists the codes that end the local session, "logout-codes" those of them
 * that are a security logout. A code without an entry shows the server's own message, or the
 * "default" text when there is none.
 */
public class ErrorMessages {

    private static final String ASSET = "error_messages.json";

    private static JsonObject table;

    private static synchronized JsonObject table(Context context) {
        if (table == null) {
            Context use = context != null ? context : Id123Application.getAppContext();
            if (use == null) {
                return new JsonObject();
            }
            try (InputStream in = use.getAssets().open(ASSET)) {
                table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
                return new JsonObject();
            }
        }
        return table;
    }

    private static ArrayList<String> codes(String name) {
        ArrayList<String> list = new ArrayList<>();
        JsonElement element = table(null).get(name);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement code : array) {
                list.add(code.getAsString());
            }
        }
        return list;
    }

    /** The asset's text for code; else message; else the default text. */
    public static String getJsonErrorMsgFromAsset(Context context, String code, String message) {
        JsonObject all = table(context);
        JsonElement messages = all.get("messages");
        if (code != null && messages != null && messages.isJsonObject()) {
            JsonElement text = messages.getAsJsonObject().get(code.trim());
            if (text != null && !text.isJsonNull()) {
                return text.getAsString();
            }
        }
        if (message != null && !message.trim().isEmpty() && !message.equalsIgnoreCase("null")) {
            return message;
        }
        JsonElement fallback = all.get("default");
        return fallback == null ? "" : fallback.getAsString();
    }

    public static String getErrorMessage(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String getMessage(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String getCause(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String build(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String resolveMessage(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String buildMessage(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    public static String messageFor(Context context, String code, String message) {
        return getJsonErrorMsgFromAsset(context, code, message);
    }

    /** Codes that mean the stored session is no longer valid on the server. */
    public List<String> getSessionErrorCodes() {
        return codes("session-error-codes");
    }

    public List<String> sessionErrorCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getErrorCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getErrorList() {
        return getSessionErrorCodes();
    }

    public List<String> getRetryErrorCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getHandledCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getCardErrorCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getOrganisationErrorCodes() {
        return getSessionErrorCodes();
    }

    public List<String> getLogoutErrorCodes() {
        return getSessionErrorCodes();
    }

    /** The session codes that log the user out for security reasons. */
    public List<String> getLogoutCodes() {
        return codes("logout-codes");
    }

    /** Codes that have their own text in the asset. */
    public List<String> getMappedCodes() {
        ArrayList<String> list = new ArrayList<>();
        JsonElement messages = table(null).get("messages");
        if (messages != null && messages.isJsonObject()) {
            list.addAll(messages.getAsJsonObject().keySet());
        }
        return list;
    }
}
