/*
 * Builds Gson trees from plain Java values and reads members leniently. o and the Map conversion
 * drop null values, and el turns types it does not know into their string form. The readers give
 * null, empty text, an empty array or the fallback when a member is absent or of another kind; i
 * truncates decimals, so "3.9" gives 3.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Small helpers to build and read the JSON the app sends and reads. */
final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** An object from name/value pairs; null values are left out. */
    static JsonObject o(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                object.add((String) pairs[i], el(value));
            }
        }
        return object;
    }

    static JsonArray a(Iterable<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(el(value));
        }
        return array;
    }

    static JsonArray a(Object... values) {
        return a(java.util.Arrays.asList(values));
    }

    static JsonElement el(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Iterable) return a((Iterable<?>) value);
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) object.add(String.valueOf(entry.getKey()), el(entry.getValue()));
            }
            return object;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    /** The member as text (numbers and booleans too); null when absent, null or not a value. */
    static String s(JsonObject object, String name) {
        if (object == null) return null;
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) return null;
        return value.getAsString();
    }

    /** The member as text, or "" when there is none. */
    static String t(JsonObject object, String name) {
        String value = s(object, name);
        return value == null ? "" : value;
    }

    static boolean b(JsonObject object, String name, boolean fallback) {
        String value = s(object, name);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    static int i(JsonObject object, String name, int fallback) {
        try {
            String value = s(object, name);
            return value == null || value.trim().isEmpty() ? fallback : (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double d(JsonObject object, String name, double fallback) {
        try {
            String value = s(object, name);
            return value == null || value.trim().isEmpty() ? fallback : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JsonObject obj(JsonObject object, String name) {
        if (object == null) return null;
        JsonElement value = object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject object, String name) {
        if (object == null) return new JsonArray();
        JsonElement value = object.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    static boolean empty(String value) {
        return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null");
    }
}
