package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dorbedex.dorbedex.Id123Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's settings and session values, kept in one SharedPreferences file. Strings read back as ""
 * when absent, booleans as false, numbers as 0 and lists as an empty list. Lists and maps are stored
 * as JSON text. Calls without a Context use the one given to init(), or else the application's.
 * Region-scoped values live under the key followed by the region name.
 */
public class SharedPreferenceData {

    private static final String FILE_NAME = "app_preferences";

    private Context context;

    public SharedPreferenceData() {
    }

    /** Remembers the context used by the calls that take none. */
    public void init(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void setContext(Context context) {
        init(context);
    }

    private SharedPreferences preferences(Context ctx) {
        Context use = ctx != null ? ctx : context;
        if (use == null) {
            use = Id123Application.getAppContext();
        }
        return use.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private Object raw(Context ctx, String key) {
        return preferences(ctx).getAll().get(key);
    }

    // ---- strings

    public String getString(Context ctx, String key) {
        Object value = raw(ctx, key);
        if (key.equals("USER_TOKEN") || key.equals("DEVICE_TOKEN")) {
            Object regional = raw(ctx, key + getString(ctx, "DEFAULT_REGION"));
            if (regional != null) value = regional;
        }
        return value == null ? "" : String.valueOf(value);
    }

    public String getValue(Context ctx, String key) {
        return getString(ctx, key);
    }

    public String getValue(String key) {
        return getString(null, key);
    }

    public String getPreference(Context ctx, String key) {
        return getString(ctx, key);
    }

    public String getSharedPreference(Context ctx, String key) {
        return getString(ctx, key);
    }

    public String read(Context ctx, String key) {
        return getString(ctx, key);
    }

    public void putString(Context ctx, String key, String value) {
        preferences(ctx).edit().putString(key, value).apply();
        // A session's tokens are also kept for its region (the default one): getString gives those of the default
        // region, getRegionString those of a region, after a switch of region; AppUtils.clearUserData removes them.
        if (key.equals("USER_TOKEN") || key.equals("DEVICE_TOKEN")) {
            String region = getString(ctx, "DEFAULT_REGION");
            if (!region.isEmpty()) preferences(ctx).edit().putString(key + region, value).apply();
        }
    }

    public void put(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    public void write(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    public void setValue(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    public void saveString(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    /**
     * Stores value under key, AES-encrypted (Base64 text) with a key derived from secret; with an
     * empty secret there is nothing to encrypt with and the value is stored as it is.
     */
    public void putEncrypted(Context ctx, String key, String value, String secret) {
        if (value == null || secret == null || secret.isEmpty()) {
            putString(ctx, key, value);
            return;
        }
        try {
            byte[] keyBytes = new byte[16];
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 0, keyBytes, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            putString(ctx, key, Base64.encodeToString(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- region-scoped strings: key + region, falling back to the plain key

    public String getRegionString(Context ctx, String key, String region) {
        if (region != null && !region.isEmpty()) {
            Object value = raw(ctx, key + region);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return getString(ctx, key);
    }

    public String getRegionValue(Context ctx, String key, String region) {
        return getRegionString(ctx, key, region);
    }

    public String getRegionalString(Context ctx, String key, String region) {
        return getRegionString(ctx, key, region);
    }

    public String getStringForRegion(Context ctx, String key, String region) {
        return getRegionString(ctx, key, region);
    }

    public String getStringOrDefault(Context ctx, String key, String region) {
        return getRegionString(ctx, key, region);
    }

    public String getPreferenceFor(Context ctx, String key, String region) {
        return getRegionString(ctx, key, region);
    }

    /** Copies the default region into key (the region used at start); no default region clears it. */
    public void saveRegion(Context ctx, String key) {
        String region = getString(ctx, "DEFAULT_REGION");
        if (region.isEmpty()) {
            remove(ctx, key);
        } else {
            putString(ctx, key, region);
        }
    }

    /** Stores the regions the user is registered in and makes region the default one. */
    public void saveRegionList(Context ctx, List<String> regions, String region) {
        putStringList(ctx, "USER_REGION_LIST", regions);
        putString(ctx, "DEFAULT_REGION", region);
    }

    public void saveLinkedRegions(Context ctx, List<String> regions, String region) {
        saveRegionList(ctx, regions, region);
    }

    // ---- booleans

    public boolean getBoolean(Context ctx, String key) {
        Object value = raw(ctx, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public void putBoolean(Context ctx, String key, boolean value) {
        preferences(ctx).edit().putBoolean(key, value).apply();
    }

    public void setBoolean(Context ctx, String key, boolean value) {
        putBoolean(ctx, key, value);
    }

    /** True when dark mode follows the system: DARK_MODE_SYSTEM_DEFAULT unset or true. */
    public boolean isSystemDefaultMode(Context ctx) {
        return !preferences(ctx).contains("DARK_MODE_SYSTEM_DEFAULT") || getBoolean(ctx, "DARK_MODE_SYSTEM_DEFAULT");
    }

    // ---- numbers

    private long getNumber(Context ctx, String key) {
        Object value = raw(ctx, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public Integer getInt(Context ctx, String key) {
        return (int) getNumber(ctx, key);
    }

    public int getCounter(Context ctx, String key) {
        return getInt(ctx, key);
    }

    public void putInt(Context ctx, String key, int value) {
        preferences(ctx).edit().putInt(key, value).apply();
    }

    public void saveInt(Context ctx, String key, int value) {
        putInt(ctx, key, value);
    }

    public long getTimestamp(Context ctx, String key) {
        return getNumber(ctx, key);
    }

    public void putLong(Context ctx, String key, long value) {
        preferences(ctx).edit().putLong(key, value).apply();
    }

    // ---- lists and maps (JSON text)

    public ArrayList<String> getStringList(String key) {
        Object value = raw(null, key);
        ArrayList<String> list = null;
        if (value != null) {
            try {
                list = new Gson().fromJson(String.valueOf(value), new TypeToken<ArrayList<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list == null ? new ArrayList<>() : list;
    }

    public ArrayList<String> getList(String key) {
        return getStringList(key);
    }

    public ArrayList<String> getPreferenceList(String key) {
        return getStringList(key);
    }

    public void putStringList(Context ctx, String key, List<String> list) {
        if (list == null) {
            remove(ctx, key);
        } else {
            putString(ctx, key, new Gson().toJson(list));
        }
    }

    public void putList(Context ctx, String key, List<String> list) {
        putStringList(ctx, key, list);
    }

    public Map<String, String> getMap(Context ctx, String key) {
        Map<String, String> map = null;
        String json = getString(ctx, key);
        if (!json.isEmpty()) {
            try {
                map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map == null ? new HashMap<>() : map;
    }

    public void saveMap(Context ctx, String key, Map<String, String> map) {
        putString(ctx, key, new Gson().toJson(map));
    }

    // ---- keys

    public boolean contains(String key) {
        return preferences(null).contains(key);
    }

    public boolean hasKey(String key) {
        return contains(key);
    }

    public boolean containsKey(String key) {
        return contains(key);
    }

    public void remove(Context ctx, String key) {
        preferences(ctx).edit().remove(key).apply();
    }

    public void removeValue(Context ctx, String key) {
        remove(ctx, key);
    }

    /** Clears every stored value, as after the last account on this install has logged out. */
    public void resetInstallId(Context ctx) {
        preferences(ctx).edit().clear().apply();
    }
}
