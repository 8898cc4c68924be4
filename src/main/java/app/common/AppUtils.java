/*
 * Static helpers shared by the app's screens: fragment swaps into one container, activity launches
 * with slide transitions and results, snackbars and toasts, linkified text, bitmap scaling and
 * encoding, and locale and time formatting. Several groups share state through
 * SharedPreferenceData keys. The SSO launchers write a random state token under STATE_VALUE along
 * with SSO ids that clearSsoPrefs removes, finishPinSetup writes the lock flag that openPassCode
 * reads, and CURRENT_REGION and DEFAULT_REGION drive the API, web and query-string builders. The
 * teardown paths (logout, unlinkDevice, handleSessionError, clearUserData) remove preferences,
 * card images, cache and DashboardDatabase rows and restart WidgetsService; the number of user
 * rows left decides between clearing one region and deleting the whole database. The public API
 * and web URL getters pass their result through serverUrl, and many methods cast the given Context
 * to Activity or FragmentActivity, so they need an activity context.
 */
package app.common;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.Id123Application;
import com.dorbedex.dorbedex.PassCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.obrora.WidgetsService;

import analytics.Analytics;
import app.verify.VerifyEmailDataResponse;
import cardinfo.CardInfo;
import app.db.DashboardDatabase;
import app.fragments.DeepLinkNavigationFragment;
import images.ImageLoader;
import app.login.JwtHelper;
import models.AssistanceContacts;
import organizations.Organization;
import region.RegionDomains;
import requests.ProfileRequest;
import app.organisation.OrganisationResponseEvent;
import session.UserSession;
import app.nav.CardResult;
import app.auth.AuthView;

import io.id123.responderid.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.country.CountryItem;
import app.notification.model.Notification;
import model.Card;
import prefs.SharedPreferenceData;
import profile.ProfileService;
import signature.BitmapCache;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

public class AppUtils {
    private static final Random RANDOM = new Random();
    /**
     * SecureRandom rather than Random, because its bytes become the SSO state tokens that travel
     * in URLs and are kept under STATE_VALUE; createStateToken is its one user.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Two alternatives, each anchored to the whole text. The first is international: a + and one
     * digit, then up to 23 digits, spaces, hyphens or brackets, and an optional extension such as
     * "ext 12" or "#12". The second is a ten-digit North American form with an optional leading 1
     * plus one separator, e.g. "(434) 110-5555" or "1-434-110-5555". "+1 (434) 110-5555 x12"
     * matches the first branch. linkifyByContent and linkifyAll use it for tel: links.
     */
    public static final Pattern PHONE_PATTERN =
            Pattern.compile(
                    // Sign
                    "(^"
                            + "\\+[- ()]*[0-9]"
                            + "[- ()0-9]{0,23}"
                            + "(?:\\s*(?:#|x\\.?|ext\\.?|extension|Ext\\.?)\\s*(\\d+)\\s*)?$)" +
                            "|(^(1.\\s?)?" + // 1- optional
                            "(\\d{3}|\\(\\d{3}\\))" + // area code, eg. 434
                            "[\\s\\-]?" + // optional space or hyphen
                            "\\d{3}" + // next 3 digits, eg. 110
                            "[\\s\\-]?" + // optional space or hyphen
                            "\\d{4}$)" // last 4 digits, eg. 5555.
            );

    public static final Double[] DOUBLE_CACHE = new Double[2];

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which wraps long output and ends it with a
     * newline. A null input throws inside the try and yields an empty string instead.
     */
    public static String encodeBase64(String toEncode) {
        String encoded = "";
            try {
                byte[] bytes;
                bytes = toEncode.getBytes(StandardCharsets.UTF_8);
                encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
            }catch (Exception exception) {
                exception.printStackTrace();
            }
        return encoded;
    }
   /**
    * Encodes as lossy JPEG at quality 50, then as standard Base64 with line breaks. Returns null
    * when the bitmap is null or compression throws.
    */
   public static String bitmapToBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream .toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
   }

    public static String[] getGenderOptions() {
        return new String[] {"Male" , "Female" , "Transgender" , "Non-Conforming"};
    }

    /**
     * Rejects a launch whose STATE_BUNDLE_VALUE extra differs, ignoring case, from the value
     * stored under the same preference key. It shows a one-button error dialog whose callbacks do
     * nothing, and the caller carries on either way since nothing is returned. An intent with no
     * extras, or an extra that isEmptyOrNull treats as empty, shows nothing.
     */
    public static void checkStateBundle(Activity activity, SharedPreferenceData sharedPreferenceData){
        Bundle sources = null;
        if (activity.getIntent().getExtras() != null) {
            sources = activity.getIntent().getExtras();
            String stateStringValue = sources.getString("STATE_BUNDLE_VALUE");
            if (!AppUtils.isEmptyOrNull(stateStringValue) && !sharedPreferenceData.getString(activity, "STATE_BUNDLE_VALUE").equalsIgnoreCase(stateStringValue)) {
                new AppDialogs(
                        activity,
                        activity.getResources().getString(R.string.error_title),
                        activity.getResources().getString(R.string.app_cannot_process_the_action),
                        activity.getResources().getString(R.string.ok),
                        new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence charSequence) {

                            }

                            @Override
                            public void onOptionSelected(int index, String cardName, String user_id, Organization organization) {

                            }


                            @Override
                            public void onPositiveButton() {

                            }

                            @Override
                            public void onNegativeButton() {

                            }
                        });
            }
        }
    }

    /**
     * Shrinks only images wider than 2250 and taller than 3000 pixels, to 1500 pixels wide with
     * the aspect ratio kept: 3000 x 4000 becomes 1500 x 2000. When it scales it recycles the
     * input, so callers must use only the returned bitmap. Smaller images come back as the same
     * object.
     */
    public static Bitmap downscaleBitmap(Bitmap original) {
        // crude downscaling to reduce memory usage.
        // NOTE: this is not ideal, it does not apply EXIF rotation, etc.
        int origWidth = original.getWidth();
        int origHeight = original.getHeight();
        double target = 1500;
        if (origWidth > target*1.5 && origHeight > target*2) {
            int width = (int)target;
            // Computed in double before the cast, so (1500 / 3000) * 4000 gives exactly 2000;
            // integer division would make the ratio zero.
            int height = (int)((target/origWidth)*origHeight);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, width, height, true);
            original.recycle();
            return scaledBitmap;
        }
        return original;
    }

    /**
     * Scales to a fixed 400-pixel width with the height in proportion, up or down: 800 x 600 gives
     * 400 x 300 and 200 x 100 gives 400 x 200. The input bitmap is not recycled.
     */
    public static Bitmap scaleTo400(Bitmap original) {
        int width = 400;
        int height = (int)((400.0/original.getWidth())*original.getHeight());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, width, height, true);
        return scaledBitmap;
    }

    /**
     * Reads a query parameter from the launching intent's data URI. Returns an empty string when
     * the context is not an Activity or the intent has no data, since the resulting exception is
     * caught. Returns null when the URI exists but lacks the parameter.
     */
    public static String getQueryParam(Context context, String param){
        String regionQuery = "";
        try{
            Activity activity = (Activity) context;
            Uri data = activity.getIntent().getData();
            regionQuery = data.getQueryParameter(param);
        }catch (Exception e){
            e.printStackTrace();
        }
        return regionQuery;
    }

    /**
     * PNG is lossless, so the quality argument 0 has no effect; compressToLimit brings the size
     * down afterwards. A null bitmap returns null.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();
        return compressToLimit(byteArray);
    }

    /**
     * Repeats until the encoding is at most 500,000 bytes. Each pass decodes the bytes, scales
     * both sides to 80 percent (about 64 percent of the pixels) and re-encodes as PNG. A 2000 x
     * 2000 image goes to 1600 x 1600, then 1280 x 1280, and so on until it fits. Input already
     * within the limit is returned unchanged.
     */
    private static byte[] compressToLimit(byte[] bytes) {
        while (bytes.length > 500000) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }

        return bytes;
    }

    /**
     * Returns null when the bytes are not a decodable image; a null array throws.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Rotates about the origin into a new filtered bitmap sized to the rotated bounds, so 90 or
     * 270 degrees swap width and height. The input stays valid.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Offers the system location settings screen; Cancel and the other callbacks do nothing. The
     * context must be an Activity, since it is cast and used to start the settings screen.
     */
    public static void promptEnableLocation(Context context) {
        Activity activity = (Activity) context;
        new AppDialogs(
                activity,
                activity.getResources().getString(R.string.error_title),
                activity.getResources().getString(R.string.would_you_like_to_enable_location_in_your_phone_settings_to_use_this_feature),
                context.getResources().getString(R.string.yes_continue),
                context.getResources().getString(android.R.string.cancel),
                new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence charSequence) {
                    }

                    @Override
                    public void onOptionSelected(int index, String cardName, String user_id, Organization organization) {

                    }


                    @Override
                    public void onPositiveButton() {
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(settingsIntent);
                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });
    }

    /**
     * Reads the secure LOCATION_MODE setting. Any mode other than off counts as enabled, and a
     * missing setting counts as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * True only when the configuration's night bits say yes; an undefined night mode counts as
     * day.
     */
    public static boolean isNightModeActive(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The version is a fixed literal, not read from the package. With isShowVersionKey, the
     * localized prefix takes the place of the leading v.
     */
    public static String getVersionString(Context context, boolean isShowVersionKey) {
        if(isShowVersionKey) {
            return context.getResources().getString(R.string.version_iDee_info)
                    + "1.1.31.107";
        } else {
            return "v1.1.31.107";
        }
    }

    /**
     * The context must be an Activity: the snackbar attaches to its content root and lasts
     * LENGTH_LONG. The text is 18 sp, black and centred, using text alignment on API 23 and up and
     * gravity below that.
     */
    public static void showSnackbar(String message, Context context, boolean isError) {
        Snackbar snackbar;
        snackbar = Snackbar
                .make(((Activity) context).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        int color;
        if (isError) {
            color = R.color.error_color;
        } else {
            color = R.color.confirm_color;
        }
        // setBackgroundResource takes the resource id itself, which is why the id is chosen here
        // rather than a resolved colour.
        snackBarView.setBackgroundResource(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }

    /**
     * Styled like showSnackbar, but anchored to the given CoordinatorLayout and allowing several
     * lines. Colours are resolved through the application context. Any failure, such as a null
     * layout, is printed and swallowed, and no snackbar appears.
     */
    public static void showSnackbarOnLayout(CoordinatorLayout coordinatorLayout, String message, boolean isError) {
        try {
            Snackbar snackbar;
            snackbar = Snackbar
                    .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(isError ?
                    Id123Application.Companion.getAppContext().getResources().getColor(R.color.error_color) :
                    Id123Application.Companion.getAppContext().getResources().getColor(R.color.confirm_color));
            TextView textView = snackBarView.findViewById(R.id.snackbar_text);
            textView.setSingleLine(false);
            textView.setTextSize(18);
            textView.setTextColor(Id123Application.Companion.getAppContext().getResources().getColor(android.R.color.black));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every replace helper below swaps the fragment in R.id.FragmentContainer and pushes the
     * change onto the back stack, so Back restores the previous fragment. commit() is applied
     * later and throws IllegalStateException once the activity has saved its state. This one
     * attaches arguments only when bundle is non-null, so a null bundle also drops the
     * IS_DEEP_LINK flag.
     */
    public static void replaceFragmentDeepLink(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, boolean isDeepLink) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (bundle != null) {
            bundle.putBoolean("IS_DEEP_LINK", isDeepLink);
            fragment.setArguments(bundle);
        }

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * bundle must be non-null. The organisation goes in as a Parcelable under ORGANIZATION_MODEL,
     * and the back-stack entry is named DeepLinkNavigationFragment.TAG, not a caller tag.
     */
    public static void replaceFragmentForOrg(Fragment fragment, FragmentActivity activity, Organization organizationModel, Bundle bundle) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        fragment.setArguments(bundle);

        transaction.addToBackStack(DeepLinkNavigationFragment.TAG);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Announces the tag to accessibility services before the swap. activity must be a
     * FragmentActivity because it is cast, and bundle must be non-null.
     */
    public static void replaceFragmentWithUrls(Activity activity, Fragment fragment, String tag, Bundle bundle, String url, String termsUrl) {
        activity.getWindow().getDecorView().announceForAccessibility(tag);
        FragmentManager manager = ((FragmentActivity)activity).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        bundle.putString("CARD_FEED_BACK_URL", url);
        bundle.putString("CARD_TERMS_URL", termsUrl);
        fragment.setArguments(bundle);
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * With a null bundle nothing is attached. A null model is simply left out, while the
     * institution name and URL are still stored.
     */
    public static void replaceFragmentWithSupport(Fragment fragment, FragmentActivity activity, Bundle bundle, AssistanceContacts model, String InstitutionName, String url, String tag) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (bundle != null) {
            if(model != null) {
                bundle.putParcelable("SUPPORT_MODEL", model);
            }
            bundle.putString("INSTITUTION_NAME",InstitutionName);
            bundle.putString("CARD_FEED_BACK_URL", url);
            fragment.setArguments(bundle);
        }

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Packs the card selection into the arguments: the position as a string, CardInfo and Card as
     * Parcelables, the API token, and the add and deep-link flags. It announces the tag and sends
     * an accessibility event from the decor view first. bundle must be non-null.
     */
    public static void replaceFragmentWithCardExtras(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, CardInfo cardInfoObject, Card cardObject, String appTokenString
            , boolean isAddCard, boolean isDeepLinkAdd) {
        activity.getWindow().getDecorView().announceForAccessibility(tag);
        activity.getWindow().getDecorView().sendAccessibilityEvent(32);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The position travels as a String, so the receiving fragment must parse it back; 3 is
        // stored as "3".
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("CARD_INFO_CARD", cardInfoObject);
        bundle.putParcelable("CARD", cardObject);
        bundle.putString("API_TOKEN", appTokenString);
        bundle.putBoolean("ADD_CARD", isAddCard);
        bundle.putBoolean("IS_DEEP_LINK", isDeepLinkAdd);

        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * The entry is pushed without a name, so popBackStack(name) calls cannot target it. A null
     * bundle leaves the fragment without arguments.
     */
    public static void replaceFragmentCard(Context context, Fragment fragment, String tag, Bundle bundle, boolean isCardUpdate, Card cardObject) {
        FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (bundle != null) {
            bundle.putParcelable("CARD_MODEL", cardObject);
            bundle.putBoolean("CARD_CREATION_UPDATE", isCardUpdate);
            fragment.setArguments(bundle);
        }

        transaction.addToBackStack(null);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Same pattern for a notification: pushed without a back-stack name, with the Notification
     * Parcelable attached only when bundle is non-null.
     */
    public static void replaceFragmentNotification(Context context, Fragment fragment, Bundle bundle, Notification notificationModel, String tag) {
        FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (bundle != null) {
            bundle.putParcelable("NOTIFICATION_MODEL", notificationModel);
            fragment.setArguments(bundle);
        }

        transaction.addToBackStack(null);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Stores three string extras under caller-chosen keys. A repeated key keeps the last value, so
     * extra1 equal to extra3 leaves only extra3Value. bundle must be non-null.
     */
    public static void replaceFragmentWithThreeExtras(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, String extra1, String extra1Value, String extra2, String extra2Value
            , String extra3, String extra3Value) {
        activity.getWindow().getDecorView().announceForAccessibility(tag);
        activity.getWindow().getDecorView().sendAccessibilityEvent(32);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        bundle.putString(extra1, extra1Value);
        bundle.putString(extra2, extra2Value);
        bundle.putString(extra3, extra3Value);
        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * keepBackStack true pushes the fragment normally. False queues back-stack pops before the
     * replacement. The map goes in as a Serializable under HASH_MAP_KEY.
     */
    public static void replaceFragmentWithMap(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, HashMap<String, String> hashMap, boolean keepBackStack) {
        FragmentManager manager;
        FragmentTransaction transaction;
        if (keepBackStack) {
            activity.getWindow().getDecorView().announceForAccessibility(tag);
            activity.getWindow().getDecorView().sendAccessibilityEvent(32);
            manager = activity.getSupportFragmentManager();
            transaction = manager.beginTransaction();
            bundle.putSerializable("HASH_MAP_KEY", hashMap);
            fragment.setArguments(bundle);

            transaction.addToBackStack(tag);
            transaction.replace(R.id.FragmentContainer, fragment);
            transaction.commit();
        } else {
            activity.getWindow().getDecorView().announceForAccessibility(tag);
            activity.getWindow().getDecorView().sendAccessibilityEvent(32);
            manager = activity.getSupportFragmentManager();
            transaction = manager.beginTransaction();
            // popBackStack is not immediate. Both pops are queued on the manager before the
            // commit, so they run first and remove up to two entries before the new one is pushed.
            manager.popBackStack();
            bundle.putSerializable("HASH_MAP_KEY", hashMap);
            fragment.setArguments(bundle);

            transaction.addToBackStack(tag);
            transaction.replace(R.id.FragmentContainer, fragment);
            manager.popBackStack();
            transaction.commit();
        }
    }

    /**
     * Adds one string argument named by tagName. With a null bundle the value is dropped and the
     * fragment has no arguments.
     */
    public static void replaceFragmentWithFragmentTag(Fragment fragment, String tag, Context context, Bundle bundle, String tagName, String tagValue) {
        FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (bundle != null) {
            bundle.putString(tagName, tagValue);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Like replaceFragmentWithCardExtras, but also carries the organisation and card name and sets
     * no IS_DEEP_LINK flag; bundle must be non-null.
     */
    public static void replaceFragmentWithOrgCard(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Organization organizationModel, CardInfo cardInfoObject, Card cardObject, String appTokenString
            , boolean isAddCard, String cardName) {
        activity.getWindow().getDecorView().announceForAccessibility(tag);
        activity.getWindow().getDecorView().sendAccessibilityEvent(32);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        bundle.putString("CARD_NAME", cardName);
        bundle.putParcelable("CARD_INFO_CARD", cardInfoObject);
        bundle.putParcelable("CARD", cardObject);
        bundle.putString("API_TOKEN", appTokenString);
        bundle.putBoolean("ADD_CARD", isAddCard);

        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Same arguments as replaceFragmentWithOrgCard plus IS_DEEP_LINK, without the accessibility
     * announcement.
     */
    public static void replaceFragmentWithOrgCardDeep(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Organization organizationModel, CardInfo cardInfoObject, Card cardObject, String appTokenString
            , boolean isAddCard, String cardName, boolean isDeepLinkAdd) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        bundle.putString("CARD_NAME", cardName);
        bundle.putParcelable("CARD_INFO_CARD", cardInfoObject);
        bundle.putParcelable("CARD", cardObject);
        bundle.putString("API_TOKEN", appTokenString);
        bundle.putBoolean("ADD_CARD", isAddCard);
        bundle.putBoolean("IS_DEEP_LINK", isDeepLinkAdd);

        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Adds IS_FIRST_STEP to the deep-link variant's arguments; keys of the same names already in
     * the bundle are overwritten.
     */
    public static void replaceFragmentWithFirstStep(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Organization organizationModel, CardInfo cardInfoObject, Card cardObject, String appTokenString
            , boolean isAddCard, String cardName, boolean isDeepLinkAdd, boolean isFirstStep) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        bundle.putString("CARD_NAME", cardName);
        bundle.putParcelable("CARD_INFO_CARD", cardInfoObject);
        bundle.putParcelable("CARD", cardObject);
        bundle.putString("API_TOKEN", appTokenString);
        bundle.putBoolean("ADD_CARD", isAddCard);
        bundle.putBoolean("IS_DEEP_LINK", isDeepLinkAdd);
        bundle.putBoolean("IS_FIRST_STEP", isFirstStep);

        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Like replaceFragmentWithFirstStep without CARD_NAME, so a CARD_NAME already in the bundle is
     * kept as it was.
     */
    public static void replaceFragmentWithDeep(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Organization organizationModel, CardInfo cardInfoObject, Card cardObject, String appTokenString
            , boolean isAddCard, boolean isDeepLinkAdd, boolean isFirstStep) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        bundle.putParcelable("CARD_INFO_CARD", cardInfoObject);
        bundle.putParcelable("CARD", cardObject);
        bundle.putString("API_TOKEN", appTokenString);
        bundle.putBoolean("ADD_CARD", isAddCard);
        bundle.putBoolean("IS_DEEP_LINK", isDeepLinkAdd);
        bundle.putBoolean("IS_FIRST_STEP", isFirstStep);

        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * One string extra plus the accessibility announcement; bundle must be non-null.
     */
    public static void replaceFragmentWithExtra(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, String extra, String extraValue) {
        activity.getWindow().getDecorView().announceForAccessibility(tag);
        activity.getWindow().getDecorView().sendAccessibilityEvent(32);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        bundle.putString(extra, extraValue);
        fragment.setArguments(bundle);

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Unlike the other helpers it uses commitAllowingStateLoss, so it does not throw after the
     * activity has saved its state. The change can then be lost if the activity is restored.
     */
    public static void replaceFragment(Fragment fragment, FragmentActivity activity, String tag) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Disables the view and posts its re-enable one second later on the view's handler, so
     * repeated taps within that second are ignored.
     */
    public static void disableViewTemporarily(final View view) {
        view.setEnabled(false);
        view.postDelayed(() -> enableView(view), 1000);
    }

    private static void enableView(View view) {
        view.setEnabled(true);
    }

    /**
     * Opens the URL with ACTION_VIEW. When no app can handle it, startActivity throws
     * ActivityNotFoundException and an error snackbar shows instead.
     */
    public static void openLink(Activity activity,String websiteUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(websiteUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("App not found", activity, true);
        }
    }

    public static void linkifyByContent(Context context, TextView view, int color) {
        if (view != null) {
            String str = view.getText().toString().replaceAll("[^\\d]", "");
            // Text with five digits, or more than fifteen, matches neither phone case and is
            // linked only for e-mail and web addresses.
            boolean isPhoneNumber = str.matches("[0-9]+") && str.length() >= 6 && str.length() <= 15;
            if (str.matches("[0-9]+") && str.length() <= 4) {
                Linkify.addLinks(view, PHONE_PATTERN, "tel:",
                        Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setLinkTextColor(color);
            } else if (isPhoneNumber) {
                Linkify.addLinks(view, PHONE_PATTERN, "tel:",
                        Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
            }
            // phone numbers of 6 to 15 digits get no e-mail or web links
            if (!isPhoneNumber) {
                Linkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:");
                view.setLinkTextColor(color);

                LinkifyCompat.addLinks(view, Patterns.WEB_URL, "https://", new String[]{"http://"}, null, null);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setLinkTextColor(color);
            }
            // Set again after the branches, so the view is clickable and coloured in every case,
            // including the phone-only path.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setLinkTextColor(color);
        }
    }

    /**
     * Acts only for a non-null card that is not editable, with editable false.
     * onPrimaryChanged(true) fires at once, then a one-button dialog says the card cannot be
     * edited, and onSecondaryChanged(true) fires only if the dialog reports its negative button.
     * In every other case the callback is never called.
     */
    public static void checkCardEditable(Context context, Card _cardObject, boolean _isAdmin, boolean editable, BooleanCallback callback) {
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
            for(int entry = 0; entry < fm.getBackStackEntryCount(); ++entry) {
                fm.getBackStackEntryAt(entry).getId();
            }
                if(_cardObject != null && !_cardObject.isEditable() && !editable) {
                    Log.i("editable",String.valueOf(_cardObject.isEditable()));
                    Log.i("editable",String.valueOf(editable));
                    callback.onPrimaryChanged(true);
                    new AppDialogs(
                            context,
                            context.getResources().getString(R.string.edit_card),
                            context.getResources().getString(R.string.message_card_is_not_editable),
                            context.getResources().getString(android.R.string.ok),
                            new DialogCallback() {
                                @Override
                                public void onTextEntered(CharSequence charSequence) {

                                }

                                @Override
                                public void onOptionSelected(int index, String cardName, String user_id, Organization organization) {

                                }


                                @Override
                                public void onPositiveButton() {

                                }

                                @Override
                                public void onNegativeButton() {
                                callback.onSecondaryChanged(true);
                                }
                            });
                }
    }

    /**
     * For "phone" and "website", the view shows contactDetailString underlined, or
     * phoneDetailsString when the first is empty or the literal "null". The click action always
     * uses phoneDetailsString. Any other key falls back to linkifyByContent and sets no click
     * listener. phonekey must be non-null.
     */
    public static void setClickableText(Context context, TextView textView, String contactDetailString,
                                        String phoneDetailsString, String phonekey, int color) {
        textView.setText(contactDetailString);
        View.OnClickListener clicklistener = null;
        if (phonekey.equals("phone")) {
            SpannableString spanString1 = new SpannableString(contactDetailString);
            spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
            textView.setText(spanString1);

            if (isEmptyOrNull(contactDetailString)) {
                SpannableString spanString2 = new SpannableString(phoneDetailsString);
                spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
                textView.setText(spanString2);
            }
            clicklistener = v -> dialPhone(textView, phoneDetailsString, context, v);
        } else if (phonekey.equals("website")) {
            SpannableString spanString1 = new SpannableString(contactDetailString);
            spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
            textView.setText(spanString1);

            if (isEmptyOrNull(contactDetailString)) {
                SpannableString spanString2 = new SpannableString(phoneDetailsString);
                spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
                textView.setText(spanString2);
            }
            clicklistener = v -> openWebsite(textView, phoneDetailsString, context, v);
        } else {
            linkifyByContent(context, textView, color);
            return;
        }

        textView.setOnClickListener(clicklistener);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A
     * failure to start it is printed and ignored.
     */
    private static void dialPhone(TextView textView, String phoneNumber, Context context, View v) {
        try {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openWebsite(TextView textView, String webUrl, Context context, View v) {
        try {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            if (!(webUrl.startsWith("http://") || webUrl.startsWith("https://"))) {
                webUrl = "http://" + webUrl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing accessibility delegate on the view. The description is put on the node
     * info each time services query it, not on the view's own contentDescription.
     */
    public static void setAccessibilityDescription(final View view, final String text) {
        try {
            ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setContentDescription(text);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A string that reads exactly "null" also counts as empty; "NULL" does not, since the
     * comparison keeps case.
     */
    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }

    public static TextView appendHighlighted(TextView textView, int index, String[] textString, String color) {
        SpannableString spanString1 = new SpannableString(Html.fromHtml(formatHTML(textString[index], color)));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spanString1.setSpan(boldSpan, 0, spanString1.length(), 0);
        spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
        for (int i = 0; i < textString.length; i++) {
            if (i == index) {
                textView.append(spanString1);
            } else {
                textView.append(textString[i]);
            }
        }
        return textView;
    }

    /**
     * The colour goes into the attribute unquoted. Colour #1A73E8 and text Terms give a font
     * element with color=#1A73E8 around a bold Terms. The text is not escaped, so a less-than sign
     * or ampersand in it is read as markup.
     */
    private static String formatHTML(String textString, String color) {
        return "<font color=" + color + "><b>" + textString + "</b></font>";
    }

    /**
     * Shorthand for setClickableText with blue_color as the link colour.
     */
    public static void setTextWithLink(Context context, TextView textView, String contactDetailString
            , String phoneDetailsString, String phonekey) {
        setClickableText(context, textView, contactDetailString, phoneDetailsString, phonekey, context.getResources().getColor(R.color.blue_color));
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale: 30 px at a scaled density of
     * 2.0 gives 15 sp.
     */
    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int spToPx(Context context,float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns 24-hour HH:mm:ss in the default time zone, e.g. 14:05:09, with the date part
     * dropped.
     */
    public static String getCurrentTime() {
        Calendar instance = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        return dateFormat.format(instance.getTime());
    }

    /**
     * Country of the configuration's primary locale as its region code; empty when that locale
     * names no country.
     */
    public static String getCountryCode(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * English name of that country, e.g. "United States" for US, so the result does not follow the
     * UI language.
     */
    public static String getCountryName(Context context) {
        return context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * A code with a hyphen is read by position: characters 0-1 are the language and 3-4 the
     * country, so "en-US" gives en and US. Such a code needs at least five characters. Without a
     * hyphen the whole code is the language, e.g. "fr". The Resources come from a new
     * configuration context, and the app's own configuration is left untouched.
     */
    public static Resources getLocalizedResources(Context context, String languageCode) {
        String language;
        String country;
        if (languageCode.contains("-")) {
            language = "" + languageCode.charAt(0) + languageCode.charAt(1);
            country = "" + languageCode.charAt(3) + languageCode.charAt(4);
        } else {
            language = "";
            country = "";
        }
        Locale locale = country.equals("") ? new Locale(languageCode) : new Locale(language, country);
        Configuration configuration = context.getResources().getConfiguration();
        Configuration localizedConfiguration = new Configuration(configuration);
        localizedConfiguration.setLocale(locale);
        return context.createConfigurationContext(localizedConfiguration).getResources();
    }

    public static boolean isValidEmail(Context context, String target) {
        String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "[\\@]{1}" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "([\\.]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

        Pattern r = Pattern.compile(expression);

        Matcher m = r.matcher(target);

        return m.matches();
    }

    /**
     * Formats the default zone's offset now, daylight saving included, as GMT with sign, hours and
     * nonzero minutes, and drops a leading zero in the hours. +05:30 gives GMT+5:30, +01:00 gives
     * GMT+1, -10:00 gives GMT-10 and a zero offset gives just GMT.
     */
    public static String getGmtOffsetString() {
        TimeZone tz = TimeZone.getDefault();

        // Get the offset from GMT
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // Both parts use absolute values and the sign is added separately: -3:30 gives "03:30"
        // here, then "GMT-03:30", and finally "GMT-3:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;
        // substring(7) is the minutes of "GMT±hh:mm"; "00" there cuts the string to "GMT±hh".
        if (offset.substring(7).equals("00")) {
            offset = offset.substring(0, 6);
        }
        // charAt(4) and charAt(5) are the two hour digits. A leading zero is dropped, and when
        // both digits are zero the result becomes "GMT".
        if (offset.charAt(4) == '0' ) {
            if (offset.charAt(5) == '0' ) {
                offset = "GMT";
            } else {
                offset = offset.substring(0, 4) + offset.substring(5);
            }
        }
        return offset;
    }

    /**
     * Shows a LENGTH_LONG toast with the text as given.
     */
    public static void showToast(String text, Context context, boolean isError) {
        Toast mToast = Toast.makeText(context,text, Toast.LENGTH_LONG);
        mToast.show();
    }
    /**
     * Appending "" means a null message is logged as the text "null".
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message+"");
    }
    /**
     * Removes the three SSO keys written by launchSsoSignIn and launchSsoSignInWithIds;
     * STATE_VALUE is left in place.
     */
    public static void clearSsoPrefs(Context context, SharedPreferenceData sharedPreferenceData) {
        sharedPreferenceData.remove(context, "SSO_INSTITUTE_ID");
        sharedPreferenceData.remove(context, "SSO_API_TOKEN");
        sharedPreferenceData.remove(context, "SSO_TEMPLATE_ID");
    }

    /**
     * Attaches the stored email and default region as custom keys A and B, which go with later
     * crash reports. Prefixing "" turns a null preference into "null". Failures are printed and
     * ignored.
     */
    public static void setCrashlyticsKeys(Context context, SharedPreferenceData prefs) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("A", "" + prefs.getString(context, "EMAIL_ID"));

            crashlytics.setCustomKey("B", "" + prefs.getString(context, "DEFAULT_REGION"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fetches the singleton instance; nothing is configured here.
     */
    public static void initCrashlytics(Context context) {
        FirebaseCrashlytics.getInstance();
    }

    /**
     * Opens a chooser, with an empty title, of apps for a mailto: address. The context must be an
     * Activity. A failure to start shows the no-email-app snackbar.
     */
    public static void sendEmail(Context activity, String emailString) {
        Activity act = (Activity) activity;
        String uriText = "mailto:" + emailString;

        Uri uri = Uri.parse(uriText);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);

        try {
            act.startActivity(Intent.createChooser(sendIntent, ""));
        } catch (Exception e) {
            AppUtils.showSnackbar(activity.getResources().getString(R.string.no_default_email_application_was_found), activity, true);
        }
    }

    /**
     * When called from a TextWatcher on pin, setText runs the watcher again. On that second call
     * the text has no spaces and equals the processed value, so nothing is set and the round ends.
     * The caret moves to the end of the cleaned text.
     */
    public static void removeSpaces(Editable s, EditText pin) {
        // remove spaces from the EditText
        String initial = s.toString();
        String processed = initial.replaceAll(" ", "");
        if (!s.toString().equals(processed)) {
            pin.setText(processed);
            pin.setSelection(processed.length());
        }
    }

    /**
     * Starts cls, then finishAffinity closes this activity and the ones below it in the task with
     * the same affinity, so Back cannot return to them. restartActivity does exactly the same.
     */
    public static void relaunchActivity(Activity activity, Class cls) {
        Intent intent = new Intent(activity, cls);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    public static void restartActivity(Activity activity, Class cls) {
        Intent intent = new Intent(activity, cls);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    /**
     * Opens a content picker for any image type. The result arrives in the activity's
     * onActivityResult under requestCode. EXTRA_LOCAL_ONLY false lets the picker offer remote
     * sources too.
     */
    public static void pickImage(Context context, int requestCode) {
        Activity activity = (Activity) context;
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pickPhoto.setType("image/*");
        activity.startActivityForResult(pickPhoto, requestCode);
    }

    /**
     * Chooses the request code from the lock state. KEY_IS_LOCKED holding IS_LOCKED, as written by
     * finishPinSetup, gives 19 for a PIN change, or 15 plus the disable-PIN extra. Any other state
     * gives 17. The caller's onActivityResult must match these codes.
     */
    public static void openPassCode(Context context, boolean isChangePin, SharedPreferenceData prefs) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, PassCodeActivity.class);
        int requestCode;
        if (prefs.getString(activity, "KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED")) {
            if (isChangePin) {
                requestCode = 19;
            } else {
                intent.putExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN", true);
                requestCode = 15;
            }
        } else {
            requestCode = 17;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a list of the stored alternate emails plus the default email. If that list lacks
     * JwtHelper's encrypted form of primaryEmailId, it sends an add-alternate-email request
     * through ProfileService, reporting to authView, and returns true. Only entries stored in that
     * same encrypted form can count as already present. True means the request was sent.
     */
    public static boolean addAlternateEmail(Context context, SharedPreferenceData sharedPreferenceData, String primaryEmailId, AuthView authView) throws Exception {
        boolean isAdd = false;
        ArrayList<String> a_email = sharedPreferenceData.getStringList("ALTERNATE_EMAILS");
        if(a_email == null) {
            a_email = new ArrayList<>();
        }
        String defaultEmail = sharedPreferenceData.getString(context, "EMAIL_ID");
        a_email.add(defaultEmail);

        String email = new JwtHelper().encrypt(primaryEmailId, "email");
        String userRegion = sharedPreferenceData.getString(context, "DEFAULT_REGION");
        if(!Objects.equals(sharedPreferenceData.getString(context, "CURRENT_REGION"), "")) {
            userRegion = sharedPreferenceData.getString(context, "DEFAULT_REGION");
        }
        if (!a_email.contains(email)) {
            isAdd = true;
            ProfileRequest request = new ProfileRequest.Builder().setEmail(primaryEmailId).setLoginType("sso").build();
            new ProfileService().sendRequest(context,
                    "YOUR_APP_ID",
                    getVersionString(context, false),
                    context.getResources().getString(R.string.app_type),
                    sharedPreferenceData.getString(context, "USER_TOKEN"),
                    sharedPreferenceData.getString(context, "DEVICE_TOKEN"),
                    "add-alternate-email",
                    request,
                    null,
                    null,
                    null,
                     authView,
                    userRegion,
                    null);
        }
        return isAdd;
    }

    /**
     * A TreeSet keeps the element already present when a later one compares equal, so the first
     * card of each id wins and the result comes back sorted by id. Ids "b", "A", "a" give the
     * cards with "A" and "b"; the second "a" is dropped.
     */
    public static ArrayList<Card> removeDuplicateCards(ArrayList<Card> list) {
        // cards with the same id (ignoring case) count as duplicates
        Set<Card> set = new TreeSet<>((o1, o2) -> {
            if (o1.getCardId() == null || o2.getCardId() == null || !o1.getCardId().equalsIgnoreCase(o2.getCardId())) {
                // Other ids sort by id, ignoring case; cards without an id sort last and all stay.
                if (o1.getCardId() != null) {
                    return o2.getCardId() == null ? -1 : o1.getCardId().compareToIgnoreCase(o2.getCardId());
                }
                return 1;
            } else {
                return 0;
            }
        });
        set.addAll(list);
        return new ArrayList<>(set);
    }

    /**
     * Delegates to DashboardDatabase.getAllEmails, so the ids returned are the stored user emails.
     */
    public static ArrayList<String> getDashboardIds(DashboardDatabase dashboardDatabase) {
        return dashboardDatabase.getAllEmails();

    }

    /**
     * Looks up the code exactly, case included, in the country list. Returns an empty string when
     * no item matches or loading the list throws.
     */
    public static String getCountryNameForCode(String countryCode) {
        String countryName = "";
        try{
            for(CountryItem item : new RegionResolver().getCountries(Id123Application.Companion.getInstance())){
                if(item.getCode().equals(countryCode)){
                    countryName = item.getName();
                    break;
                }

            }
        }catch(Exception exp){}
        return countryName;
    }

    /**
     * Saves the SSO institute, template and API token for the return trip, then appends a fresh
     * state token, the sign-in deep link and the app parameters, and opens the URL. The base URL
     * is extended with &, so it needs a query string already. It must not itself contain "&state="
     * or "&dl=", or the splits below would read the wrong piece.
     */
    public static void launchSsoSignIn(Context context, CardResult cardResult, SharedPreferenceData prefs) {
        prefs.putString(context, "SSO_INSTITUTE_ID", cardResult.getCard().getInstituteId());
        prefs.putString(context, "SSO_TEMPLATE_ID", cardResult.getCard().getCard().getTemplate().getTemplateId());
        prefs.putString(context, "SSO_API_TOKEN", cardResult.getCard().getCard().getTemplate().getApiToken());
        String ssoUrl = cardResult.getCard().getSsoSettings().getUrl();
        ssoUrl += ("&state=" + createStateToken());
        ssoUrl += ("&dl=" + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/sign-in");
        ssoUrl += ("&app=YOUR_APP_ID&sub-app=");
        String s2 = ssoUrl.split("&state=")[1]; //2nd part of final url split by &state=
        String s3 = s2.split("&dl=")[0];// state value
        prefs.putString(context, "STATE_VALUE", s3);
        openUrl(context, ssoUrl);
    }

    /**
     * Same state handling as launchSsoSignIn, with the create-card deep link; no SSO ids are saved
     * and no app parameters are added.
     */
    public static void launchSsoCreateCard(Context context, Organization organization, SharedPreferenceData prefs) {
        String ssoUrl = organization.getSsoUrl();
        ssoUrl += ("&state=" + createStateToken());
        ssoUrl += ("&dl=" + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/create-card");
        String s2 = ssoUrl.split("&state=")[1]; //2nd part of final url split by &state=
        String s3 = s2.split("&dl=")[0];// state value
        prefs.putString(context, "STATE_VALUE", s3);
        openUrl(context, ssoUrl);
    }

    /**
     * Builds the same sign-in URL as launchSsoSignIn from organizations.get(position) and stores
     * its state, but returns the URL instead of opening it. position must be a valid index.
     */
    public static String buildSsoSignInUrlFromList(Context context, int position, ArrayList<Organization> organizations, SharedPreferenceData prefs) {
        String ssoUrl = organizations.get(position).getSsoUrl() + "&state=" + createStateToken() + "&dl="
                + context.getResources().getString(R.string.app_type_for_deep_link)
                + "://sso/sign-in&app=YOUR_APP_ID&sub-app=";
        prefs.putString(context, "STATE_VALUE", ssoUrl.split("&state=")[1].split("&dl=")[0]);
        return ssoUrl;
    }

    /**
     * Same as buildSsoSignInUrlFromList, with the organisation taken from the response's list and
     * cast to Organization.
     */
    public static String buildSsoSignInUrlFromResponse(Context context, int position, OrganisationResponseEvent response, SharedPreferenceData prefs) {
        String ssoUrl = ((Organization) response.getResponse().getOrganizations().get(position)).getSsoUrl() + "&state=" + createStateToken() + "&dl="
                + context.getResources().getString(R.string.app_type_for_deep_link)
                + "://sso/sign-in&app=YOUR_APP_ID&sub-app=";
        prefs.putString(context, "STATE_VALUE", ssoUrl.split("&state=")[1].split("&dl=")[0]);
        return ssoUrl;
    }

    /**
     * Same URL and stored state, built from the single organisation given.
     */
    public static String buildSsoSignInUrl(Context context, int position, Organization organization, SharedPreferenceData prefs) {
        String ssoUrl = organization.getSsoUrl() + "&state=" + createStateToken() + "&dl="
                + context.getResources().getString(R.string.app_type_for_deep_link)
                + "://sso/sign-in&app=YOUR_APP_ID&sub-app=";
        prefs.putString(context, "STATE_VALUE", ssoUrl.split("&state=")[1].split("&dl=")[0]);
        return ssoUrl;
    }

    /**
     * Appends the state token and the activation deep link and stores the state. Returns null only
     * if building the URL or storing the state throws.
     */
    public static String buildCardActivationUrl(Context context, String url, SharedPreferenceData prefs) {
        String activationUrl = null;
        try {
            activationUrl = url + "&state=" + createStateToken() + "&dl="
                    + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/card/activate";
            prefs.putString(context, "STATE_VALUE", activationUrl.split("&state=")[1].split("&dl=")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activationUrl;
    }

    /**
     * Overwrites USER_TOKEN and DEVICE_TOKEN, the values addAlternateEmail sends with its request.
     */
    public static void saveTokens(Context context, VerifyEmailDataResponse response, SharedPreferenceData prefs) {
        prefs.putString(context, "USER_TOKEN", response.getData().getUserToken());
        prefs.putString(context, "DEVICE_TOKEN", response.getData().getDeviceToken());
    }

    /**
     * COUNTER counts calls. LAST_LAUNCH is written once, when the counter first reaches 1.
     * LAST_LAUNCH_DATE_TIMESTAMP gets the current epoch milliseconds on every call.
     */
    public static void incrementLaunchCounter(SharedPreferenceData prefs, Context context) {
        int count = prefs.getInt(context, "COUNTER").intValue() + 1;
        prefs.putInt(context, "COUNTER", count);
        if (count == 1) {
            prefs.putString(context, "LAST_LAUNCH", new DateFormatter().getCurrentDate());
        }
        prefs.putLong(context, "LAST_LAUNCH_DATE_TIMESTAMP", new Date().getTime());
    }

    /**
     * Removes one region's account from the device while other accounts stay. Card rows are read
     * before deletion to find the card images, and the primary email is read before its user row
     * goes. Invitation rows are then dropped only when no remaining user row has that email. If
     * the cleared region was the default, getFirstRegion's answer becomes the new default. The
     * session is then marked active and the widgets service started.
     */
    public static void clearUserData(Activity activity, String errorMessage, SharedPreferenceData sPref, String regionName) throws Exception {
        showToast(errorMessage, activity, false);
        clearSessionIfNeeded(activity, new BitmapCache(), sPref);
        // Token keys are per region, with the name appended directly: region "eu" removes
        // "DEVICE_TOKENeu".
        sPref.remove(activity, "DEVICE_TOKEN" + regionName);
        sPref.remove(activity, "AUTH_TOKEN" + regionName);
        sPref.remove(activity, "USER_TOKEN" + regionName);
        sPref.remove(activity, "USER_PROFILE_PHOTO" + regionName);
        clearCacheDir(activity);
        DashboardDatabase dashboardDatabase = new DashboardDatabase(activity);
        try {
            ArrayList<Card> cards = dashboardDatabase.getCardsByRegion(regionName);
            if (!cards.isEmpty()) {
                for (int i = 0; i < cards.size(); i++) {
                    String file = activity.getFilesDir().getPath() + File.separator + cards.get(i).getCardId() + ".png";
                    Uri fileUri = Uri.parse("file://" + file);
                    if(fileUri.getPath() != null) {
                        File fileToDelete = new File(fileUri.getPath());
                        if (fileToDelete.exists()) {
                            fileToDelete.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String primary_email = dashboardDatabase.getUserEmail(regionName);
        dashboardDatabase.deleteRegionRows("iDeeDashboardUserInfo", regionName);
        ArrayList<String> d_id = dashboardDatabase.getAllEmails();
        if(!d_id.contains(primary_email)){
            dashboardDatabase.deleteRegionRows("iDeeDashboardCardInvitationInfo", regionName);
        }
        dashboardDatabase.deleteRegionRows("iDeeDashboardCardFieldsJsonInfo", regionName);
        dashboardDatabase.deleteRegionRows("iDeeDashboardCardInfo", regionName);
        if(regionName.equalsIgnoreCase(sPref.getString(activity, "DEFAULT_REGION"))){
            sPref.putString(activity, "DEFAULT_REGION", dashboardDatabase.getFirstRegion());
        }
        UserSession.getInstance().setSessionActive(true);
        startWidgetsService(activity);
    }

    /**
     * Deletes the saved signature image if there is one; errors are printed and do not stop the
     * teardown.
     */
    private static void clearSessionIfNeeded(Context context, BitmapCache bitmapCache, SharedPreferenceData prefs) {
        try {
            if (bitmapCache.hasSavedSignature(context, prefs)) {
                bitmapCache.deleteSignature(context, prefs, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full sign-out. The welcome screen is started and the task finished first; the rest still
     * runs, because finishing is not immediate. It then removes the signature, dashboard flag and
     * install id, marks the tutorial seen, and clears the cache and the default region's card
     * images. Finally it marks the session inactive, deletes the whole iDee.db database, restarts
     * the widgets service and deletes the app folder on external storage. The toast shows only
     * when sendToHome is true.
     */
    public static void logout(Activity activity, String errorMsg, SharedPreferenceData prefs, boolean sendToHome) throws Exception {
        relaunchActivity(activity, WelcomeAddIdCard.class);

        if (sendToHome)
            showToast(errorMsg, activity, false);

        BitmapCache bitmapCache = new BitmapCache();
        clearSessionIfNeeded(activity, bitmapCache, prefs);
        String currentRegion = "";
        // Read before the database is deleted, because the card lookup below needs it.
        currentRegion = prefs.getString(activity, "DEFAULT_REGION");
        prefs.remove(activity, "SUCCESS_DASHBOARD");
        prefs.resetInstallId(activity);
        markTutorialSeen(activity);
        clearCacheDir(activity);
        DashboardDatabase dashboardDatabase = new DashboardDatabase(activity);
        try {
            ArrayList<Card> cards = dashboardDatabase.getCardsByRegion(currentRegion);
            if (!cards.isEmpty()) {
                for (int i = 0; i < cards.size(); i++) {
                    String file = activity.getFilesDir().getPath() + File.separator + cards.get(i).getCardId() + ".png";
                    Uri fileUri = Uri.parse("file://" + file);
                    if(fileUri.getPath() != null) {
                        File fileToDelete = new File(fileUri.getPath());
                        if (fileToDelete.exists()) {
                            fileToDelete.delete();
                        }
                    }
                }
            }
            // CURRENT_REGION is cleared only when the image loop finishes without throwing.
            prefs.putString(activity, "CURRENT_REGION", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserSession.getInstance().setSessionActive(false);
        activity.deleteDatabase("iDee.db");
        startWidgetsService(activity);
        deleteAppFolder(activity);
        prefs.putBoolean(activity, "NOTIFICATION_POPUP", false);
    }

    /**
     * Deletes the app-named folder under the internal files dir, then makes sure a folder of that
     * name exists on external storage. It returns the external path even when creating it failed.
     */
    public static String recreateAppFolder(Context context) {
        try {
            File filesDir = context.getFilesDir();
            deleteFileRecursive(new File(filesDir, context.getResources().getString(R.string.app_name)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = Environment.getExternalStorageDirectory() + File.separator
                + context.getResources().getString(R.string.app_name);
        try {
            createDirectory(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * mkdirs also creates missing parents; the File is returned whether or not the directory now
     * exists.
     */
    private static File createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Removes the app-named folder on external storage with everything in it. A missing folder
     * changes nothing, and errors are printed and ignored.
     */
    public static void deleteAppFolder(Activity activity){
        try {
            String dir = Environment.getExternalStorageDirectory().toString() + "/"
                    + activity.getResources().getString(R.string.app_name);
            deleteFileRecursive(new File(dir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. listFiles returns null on an I/O error, which throws here; both callers
     * catch it.
     */
    private static void deleteFileRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {
            File[] files = fileOrDirectory.listFiles();

            for (File child : files) {
                deleteFileRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes the cache directory itself as well; Context.getCacheDir creates it again on the next
     * call.
     */
    public static void clearCacheDir(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            deleteDirectoryTree(cacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first entry that cannot be deleted and returns false, leaving the rest in
     * place. A null or missing path also gives false. True means the whole tree, root included, is
     * gone.
     */
    private static boolean deleteDirectoryTree(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child:dir.list()) {
                boolean success = deleteDirectoryTree(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Uppercases the first letter at the start or after whitespace and leaves every other
     * character alone. The flag survives non-letters, so "galaxy (tab)" gives "Galaxy (Tab)" and
     * "1st gen" gives "1St Gen". Null or empty input is returned as is.
     */
    public static String capitalizeWords(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        char[] chars = input.toCharArray();
        boolean foundSpace = true;
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            if (foundSpace && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                foundSpace = false;
            } else {
                if (Character.isWhitespace(c)) {
                    foundSpace = true;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Compares the display width in pixels, not dp, so orientation and density both change the
     * answer; a screen exactly 480 pixels wide counts as small.
     */
    public static boolean isSmallScreen(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x <= 480;
    }

    /**
     * Uses the smallest screen width, which does not change with rotation, with 600 dp as the
     * threshold.
     */
    public static boolean isTablet(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Compares the fully qualified class name of the top activity in the most recent task. On
     * recent platform versions getRunningTasks reports only the caller's own tasks. An empty task
     * list throws.
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningTasks(1).get(0).topActivity.getClassName().equals(className);
    }

    /**
     * The prefix check is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme
     * X1", and with model "Z9" gives "Acme Z9"; the model is not capitalized in the second form.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Writes 32 random bytes as 64 lowercase hex digits. Masking with 0xff keeps negative bytes to
     * two digits, and a single digit gets a leading zero, so 0x0A becomes "0a".
     */
    public static String createStateToken() {
        byte[] bytes = new byte[32];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Hashes the UTF-8 bytes to 64 lowercase hex digits; "abc" gives ba7816bf…. A missing SHA-256
     * provider surfaces as a RuntimeException.
     */
    public static String sha256Hex(String toHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(toHash.getBytes(StandardCharsets.UTF_8));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xff & bytes[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as launchSsoSignIn, with the ids passed in directly instead of read from a CardResult;
     * clearSsoPrefs removes them again.
     */
    public static void launchSsoSignInWithIds(Context context, String templateUrl, String instituteId,
                                              String templateId, String apiToken, SharedPreferenceData prefs) {
        prefs.putString(context, "SSO_INSTITUTE_ID", instituteId);
        prefs.putString(context, "SSO_TEMPLATE_ID", templateId);
        prefs.putString(context, "SSO_API_TOKEN", apiToken);
        String ssoUrl = templateUrl;
        ssoUrl += ("&state=" + createStateToken());
        ssoUrl += ("&dl=" + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/sign-in");
        ssoUrl += ("&app=YOUR_APP_ID&app=YOUR_APP_ID&sub-app=");
        String s2 = ssoUrl.split("&state=")[1]; //2nd part of final url split by &state=
        String s3 = s2.split("&dl=")[0];// state value
        prefs.putString(context, "STATE_VALUE", s3);
        openUrl(context, ssoUrl);
    }

    /**
     * Puts the string extra only when bundle is non-null; with a null bundle the key and value are
     * dropped. overridePendingTransition runs right after startActivity, so it applies to this
     * launch: enter picks the push-in pair, otherwise the push-out pair. The text is then
     * announced for accessibility.
     */
    public static void startActivityAnnounce(Activity activity, Class cls, Bundle bundle, String bundleKey, String bundleValue, boolean enter, String text) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            bundle.putString(bundleKey, bundleValue);
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
        activity.getWindow().getDecorView().announceForAccessibility(text);
        activity.getWindow().getDecorView().sendAccessibilityEvent(32);
    }

    /**
     * Does nothing while the activity is finishing. When no app can open the URL, the catch opens
     * the fixed store URL instead, and a failure there is not caught.
     */
    public static void openUrl(Context context, String webUrl) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!activity.isFinishing()) {
            try {
                intent.setData(Uri.parse(webUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                String url = "https://play.google.com/store/apps/details?id=com.example.app";
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Below API 28 the app is forced into day mode with a white status bar and, from API 23, dark
     * status icons. From API 28, DARK_MODE_SYSTEM_DEFAULT stored as false lets DARK_MODE choose
     * night or day, and a missing key or true follows the system. Exceptions are swallowed.
     */
    public static void applyDarkMode(SharedPreferenceData prefs, Context mContext) {
        try{
            prefs.isSystemDefaultMode(mContext);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                ((Activity) mContext).getWindow().setStatusBarColor(Color.WHITE);
            } else {
                if(prefs.contains("DARK_MODE_SYSTEM_DEFAULT") && !prefs.getBoolean(mContext, "DARK_MODE_SYSTEM_DEFAULT")){
                    boolean isDarkTheme = prefs.getBoolean(mContext, "DARK_MODE");
                    if(isDarkTheme) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                }else{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
            }
        }catch(Exception e){}
    }

    /**
     * With more than one user row, only the default region's account is cleared and the fragment
     * back stack emptied. With one row or none, the app is reset: dashboard flag and install id
     * removed, task finished, welcome screen started, an analytics event sent, tutorial marked
     * seen and iDee.db deleted.
     */
    public static void unlinkDevice(Context context, SharedPreferenceData prefs) throws Exception {
        Activity activity = (Activity) context;
        DashboardDatabase dashboardDatabase = new DashboardDatabase(context);
        long userCount = dashboardDatabase.countRows("iDeeDashboardUserInfo");
        if(userCount > 1) {
            clearUserData(activity, activity.getResources().getString(R.string.unlink_device_), prefs, prefs.getString(activity, "DEFAULT_REGION"));
            try{
                AppUtils.popAllBackStack(((FragmentActivity) context).getSupportFragmentManager());
            }catch (Exception e){}
        }
        else {
            AppUtils.showToast(activity.getResources().getString(R.string.unlink_device_), activity, false);
            prefs.remove(activity, "SUCCESS_DASHBOARD");
            prefs.resetInstallId(activity);
            activity.finishAffinity();
            AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, false);
            Analytics.logEvent(Analytics.eventType,"cause","Device not found");
            Analytics.send();

            markTutorialSeen(context);
            context.deleteDatabase("iDee.db");
        }
    }

    /**
     * Picks the message first. Logout-list codes get the security-logout text naming the default
     * region, mapped codes get their mapped text, and anything else gets the server message, or
     * the unlink text when that is empty or "null". It then branches like unlinkDevice: one user
     * row or fewer resets the app and returns, more clears only the default region. Any exception
     * is printed and returns, so the back stack is popped only after clearUserData succeeds.
     */
    @SuppressLint("StringFormatInvalid")
    public static void handleSessionError(Context context, SharedPreferenceData prefs, String errorCode, String message) throws Exception {
        String errorMsg;
        try{
            Activity activity = (Activity) context;
            if (new ErrorMessages().getLogoutCodes().contains(errorCode)) {
                DashboardDatabase db1 = new DashboardDatabase(context);
                errorMsg = activity.getResources().getString(R.string.security_logout_message, db1.getRegionByAbbr(prefs.getString(context, "DEFAULT_REGION")).getName());
            } else if (new ErrorMessages().getMappedCodes().contains(errorCode)) {
                errorMsg = ErrorMessages.getMessage(activity, errorCode, message);
            } else {
                if (message == null || message.isEmpty() || message.equalsIgnoreCase("null")) {
                    errorMsg = activity.getResources().getString(R.string.unlink_device_);
                } else {
                    errorMsg = message;
                }
            }
            long userCount = new DashboardDatabase(context).countRows("iDeeDashboardUserInfo");
            if(userCount <= 1) {
                showToast(errorMsg, activity, true);
                prefs.remove(activity, "SUCCESS_DASHBOARD");
                prefs.resetInstallId(activity);
                activity.finishAffinity();
                AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, false);
                Analytics.logEvent(Analytics.eventType,"cause","Device not found");
                Analytics.send();

                markTutorialSeen(context);
                context.deleteDatabase("iDee.db");
                return;
            }
            clearUserData(activity, errorMsg, prefs, prefs.getString(activity, "DEFAULT_REGION"));
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        try{
            AppUtils.popAllBackStack(((FragmentActivity) context).getSupportFragmentManager());
        }catch (Exception e){}
    }

    /**
     * Pops one entry at a time with popBackStackImmediate, synchronously, until none remain. Like
     * any immediate pop, it throws IllegalStateException after the activity has saved its state;
     * the callers here catch it.
     */
    public static void popAllBackStack(FragmentManager fragmentManager) {
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Counts attached fragments, not back-stack entries. With none it returns true at once;
     * otherwise it queues a pop of every back-stack entry (null name with INCLUSIVE). Returns
     * false only when that throws.
     */
    public static boolean popBackStackSafe(AppCompatActivity activity) {
        try{
            int count= 0;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            count = fragmentManager.getFragments().size();
            if(count == 0){
                return true;
            }else{
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The context must be an Activity; writes SUCCESS_TUTORIAL through a fresh
     * SharedPreferenceData.
     */
    private static void markTutorialSeen(Context context) {
        Activity activity = (Activity) context;
        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
        sharedPreferenceData.putString(activity, "SUCCESS_TUTORIAL", "SUCCESS_TUTORIAL");


    }

    /**
     * Before API 26 the service always starts. From API 26, starting a service while the app is in
     * the background throws IllegalStateException, so the start is skipped then.
     */
    public static void startWidgetsService(Activity activity) throws Exception {
        Intent intent = new Intent(activity, WidgetsService.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.startService(intent);
        } else {
            if (!isAppInBackground(activity)) {
                activity.startService(intent);
            }
        }
    }

    /**
     * Scans every running process. Any process of foreground importance that lists this package
     * makes the result false; otherwise the app counts as in the background.
     */
    public static boolean isAppInBackground(Context context) throws Exception {
        boolean inBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = Objects.requireNonNull(am).getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        inBackground = false;
                    }
                }
            }
        }
        return inBackground;
    }

    /**
     * Stopping a service that is not running has no effect.
     */
    public static void stopWidgetsService(Activity activity) {
        Intent intent = new Intent(activity, WidgetsService.class);
            activity.stopService(intent);
    }

    public static void linkifyAll(Context context, TextView textView) {
        Linkify.addLinks(textView, PHONE_PATTERN, "tel:",
                Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(context.getResources().getColor(R.color.link_color));
        Linkify.addLinks(textView, Patterns.EMAIL_ADDRESS, "mailto:");
        textView.setLinkTextColor(context.getResources().getColor(R.color.link_color));
        LinkifyCompat.addLinks(textView, Patterns.WEB_URL, "http://", new String[]{"https://"}, null, null);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(context.getResources().getColor(R.color.link_color));
    }

    /**
     * Rewrites each title as black text at 1.3 times size; the span colour replaces any colour the
     * title had. Titles must be non-null.
     */
    public static void style_menu_items(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString spannableString = new SpannableString(menu.getItem(i).getTitle().toString());
            int end = spannableString.length();
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_color)), 0, end, 0);
            spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(spannableString);
        }
    }

    /**
     * Prefixing "" turns a null argument into the text "null". The span names the typeface family
     * by the given string across the whole text.
     */
    public static SpannableString applyRobotoFont(String text) {
        SpannableString spannableString = new SpannableString("" + text);
        spannableString.setSpan(new TypefaceSpan("Roboto-Regular.ttf"), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Request code 0 with a DashboardNativeActivity intent. PendingIntents whose intents are equal
     * and share a request code are the same object, and FLAG_UPDATE_CURRENT rewrites its extras.
     * FLAG_IMMUTABLE exists from API 23 and is added there; API 31 and up require a mutability
     * flag.
     */
    public static void setWidgetClickDashboard(Context ctx, RemoteViews views, int id) {
        Intent intent = new Intent(ctx, DashboardNativeActivity.class);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 0
                    , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 0
                    , intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * Request code 1 keeps this PendingIntent apart from setWidgetClickDashboard's code-0 one.
     * Both target DashboardNativeActivity and extras do not count when intents are compared, so a
     * shared code would let FLAG_UPDATE_CURRENT overwrite one widget's extras with the other's.
     * Only this variant adds NEW_TASK.
     */
    public static void setDashboardWidgetClick(Context ctx, RemoteViews views, int id) {
        Intent intent = new Intent(ctx, DashboardNativeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW", true);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 1
                    , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 1
                    , intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * Uses code 0 like setWidgetClickDashboard, but the target activity differs, so the two stay
     * separate PendingIntents.
     */
    public static void setWidgetClickWelcome(Context ctx, RemoteViews views, int id) {
        Intent intent = new Intent(ctx, WelcomeAddIdCard.class);
        intent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 0
                    , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(ctx, 0
                    , intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(id, pendingIntent);
    }


    /**
     * Finds every app that handles mailto:. The first one's launch intent becomes the chooser's
     * target and the rest become labelled initial intents, so the chooser opens an app's main
     * screen rather than a compose window. With no match it opens the web mail page; failures show
     * the no-email-app snackbar.
     */
    public static void openEmailChooser(Context context) {
        try {
            String mailto = "mailto:";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailto));
            PackageManager pm = context.getPackageManager();

            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            if (!matches.isEmpty()) {
                final Intent defaultEmail = pm.getLaunchIntentForPackage(matches.get(0).activityInfo.packageName);

                final Intent intentToSend = Intent
                        .createChooser(defaultEmail, "");

                final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                // Starts at 1 because the first match is already the chooser's target.
                for (int i = 1; i < matches.size(); i++) {
                    final ResolveInfo resolveInfo = matches.get(i);
                    final String packageName = resolveInfo.activityInfo.packageName;
                    final Intent in = pm.getLaunchIntentForPackage(packageName);
                    intentList.add(new LabeledIntent(in, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
                }

                intentToSend.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
                context.startActivity(intentToSend);
            } else {
                openGmailWeb(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showSnackbar(context.getResources().getString(R.string.no_default_email_application_was_found), context, true);
        }

    }

    /**
     * Launches the mail app by package name when it is installed and has a launch intent;
     * otherwise opens the web mail page. A null context does nothing.
     */
    public static void openGmail(Context context) {
        if (context != null) {
            if (isPackageInstalled(context, "com.google.android.gm")) {
                try {
                    Intent mailIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
                    if (mailIntent != null) {
                        context.startActivity(mailIntent);
                    } else {
                        openGmailWeb(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(context.getResources().getString(R.string.no_gmail_application_was_found), context, true);
                }
            } else {
                openGmailWeb(context);
            }
        }
    }

    /**
     * Needs an Activity context; a failure to start the browser throws to the caller.
     */
    private static void openGmailWeb(Context context) {
        Activity activity = (Activity) context;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.google.com/gmail/"));
        activity.startActivity(i);
    }

    /**
     * Sets both the older app_package and app_uid extras and the provider's APP_PACKAGE extra, so
     * the app's notification settings screen finds the package on older and newer platform
     * versions. Requires an Activity context.
     */
    public static void openNotificationSettings(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
     * From API 30, packages not visible to this app also count as missing.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (Exception e) {
            e.printStackTrace();
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Starts that mail package's main screen when it is installed; otherwise nothing happens and
     * no message is shown.
     */
    public static void openOutlook(Context context) {
        boolean isInstalled = isPackageInstalled(context, "com.microsoft.office.outlook");
        if (isInstalled) {
            try {
                Intent mailIntent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.office.outlook");
                if (mailIntent != null) {
                    context.startActivity(mailIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The transition is set right after startActivity so it applies to this launch; enter chooses
     * push-in, otherwise push-out.
     */
    public static void startActivityWithAnim(Activity activity, Class cls, Bundle bundle, boolean enter, String text) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Like startActivityAnnounce, but it waits for a result under code and makes no announcement;
     * with a null bundle the extra is dropped.
     */
    public static void startActivityForResultExtra(Activity activity, Class cls, Bundle bundle, String bundleKey, String bundleValue, int code, boolean enter) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            bundle.putString(bundleKey, bundleValue);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, code);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Two string extras; a null bundle drops both.
     */
    public static void startActivityForResultTwoExtras(Activity activity, Class cls, Bundle bundle, String bundleKey, String bundleValue, String bundleKey1, String bundleValue1, int code, boolean enter) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            bundle.putString(bundleKey, bundleValue);
            bundle.putString(bundleKey1, bundleValue1);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, code);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Two boolean extras; a null bundle drops both.
     */
    public static void startActivityForResultBooleans(Activity activity, Class cls, Bundle bundle, String bundleKey, boolean bundleValue, String bundleKey1, boolean bundleValue1, int code, boolean enter) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            bundle.putBoolean(bundleKey, bundleValue);
            bundle.putBoolean(bundleKey1, bundleValue1);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, code);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * The URI goes in as the intent's data, with IS_FROM_CAMERA as an extra.
     */
    public static void startActivityForResultWithUri(Activity activity, Class cls, Uri uri, int code, boolean enter, boolean isFromCamera) {
        Intent intent = new Intent(activity, cls);
        intent.setData(uri);
        intent.putExtra("IS_FROM_CAMERA", isFromCamera);
        activity.startActivityForResult(intent, code);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Forwards the whole bundle as extras when non-null and waits for a result under CODE.
     */
    public static void startActivityForResultAnim(Activity activity, Class cls, Bundle bundle, boolean enter, int CODE, String accessibilityStr) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, CODE);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Finishes the current activity after the launch, so it leaves the back stack; the transition
     * is set before finish.
     */
    public static void startActivityAndFinish(Activity activity, Class cls, Bundle bundle, boolean enter) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
        activity.finish();
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the target's task before starting it, so
     * Back leaves the app. The boolean extra is kept only when bundle is non-null.
     */
    public static void startActivityNewTask(Activity activity, Class cls, Bundle bundle, String bundleKey, boolean bundleValue, boolean enter) {
        Intent intent = new Intent(activity, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) {
            bundle.putBoolean(bundleKey, bundleValue);
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * setResult must come before finish for the caller to receive RESULT_OK; the result carries an
     * empty intent.
     */
    public static void finishWithOkResult(Activity activity) {
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        activity.finish();
    }

    public static void finishWithResultIntent(Activity activity, Intent intent) {
        activity.setResult(Activity.RESULT_OK, intent);
        activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        activity.finish();
    }

    /**
     * Returns the list under key with RESULT_OK; the caller reads it with getStringArrayListExtra.
     */
    public static void finishWithStringListResult(Activity activity, String key, ArrayList<String> values) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(key, values);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        activity.finish();
    }

    /**
     * Returns key and value with RESULT_OK. Unless skipLock is set, it marks the PIN as set and
     * writes KEY_IS_LOCKED as IS_LOCKED, the value openPassCode checks. IS_NOT_REGISTERED is
     * cleared in both cases. The two flags go through the application context and the lock through
     * the activity.
     */
    public static void finishPinSetup(Activity activity, String key, String value, boolean skipLock) {
        SharedPreferenceData prefs = new SharedPreferenceData();
        Intent intent = new Intent();
        intent.putExtra(key, value);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        if (!skipLock) {
            prefs.putBoolean(Id123Application.Companion.getAppContext(), "IS_PIN_NOT_SET", false);
            prefs.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED");
        }
        prefs.putBoolean(Id123Application.Companion.getAppContext(), "IS_NOT_REGISTERED", false);
        activity.finish();
    }

    /**
     * The keyboard is hidden first, while the activity still has a focused view to take a window
     * token from.
     */
    public static void closeActivity(Activity activity) {
        hideKeyboardFromActivity(activity);
        activity.finish();
        activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
    }

    /**
     * Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window does not paint the status bar, so
     * setStatusBarColor would have no visible effect.
     */
    public static void setStatusBarColorFlag(Activity act, int color) {
        Window window = act.getWindow();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(color);

    }

    /**
     * Below API 23 nothing changes. From API 23 the light-status-bar flag is OR-ed into the view's
     * existing flags, so dark icons draw on the given colour and the other flags stay.
     */
    public static void applyStatusBarTint(View mainView, Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainView.setSystemUiVisibility(mainView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Loads the photo through ImageLoader and, on success, writes it over Image.jpg in the files
     * dir. A failed load leaves any previous file in place; errors starting the load are printed.
     */
    public static void downloadAndSaveImage(Context context, String profilePhoto){
        try {
            ImageLoader.getInstance().loadImage(profilePhoto, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onLoadFailed() {

                }

                @Override
                public void onLoaded(Bitmap bitmap) {
                    // Called for its side effect of creating the files directory; the returned
                    // path is not needed, since saveImageToFile builds the same one.
                    getImageFilePath(context);
                    saveImageToFile(context, bitmap);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Always writes the same file, Image.jpg in the files dir, as JPEG at quality 90, deleting any
     * old copy first; the name matches getImageFilePath. Errors are printed and ignored.
     */
    public static void saveImageToFile(Context context, Bitmap bitmap){
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Environment.getExternalStorageDirectory().toString();
                context.getResources().getString(R.string.app_name);
            }
            FileOutputStream out ;
            File dir = context.getFilesDir();
            dir.mkdirs();
            RANDOM.nextInt(10000);
            File requiredFile = new File(dir, "Image.jpg");
            if (requiredFile.exists()) {
                requiredFile.delete();
            }
            out = new FileOutputStream(requiredFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fixed Image.jpg path in the files dir, creating the directory if it is missing;
     * the file itself is not created.
     */
    public static String getImageFilePath(Context context) {
        File file = new File(context.getFilesDir().getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/Image.jpg";
    }

    /**
     * Removes Image.jpg if present; nothing happens when it does not exist.
     */
    public static void clearSavedImage(Context context) {
        try {
            File requiredFile = new File(getImageFilePath(context));
            if (requiredFile.exists()) {
                requiredFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result launch without extras; enter picks the transition pair.
     */
    public static void startActivityForResultWithAnim(Activity activity, Class cls1, int REQUEST_CODE, boolean enter) {
        Intent intent = new Intent(activity, cls1);
        activity.startActivityForResult(intent, REQUEST_CODE);
        if (enter) {
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        } else {
            activity.overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right);
        }
    }

    /**
     * Hides the keyboard only while the input method is taking text. The token comes from the
     * decor's root view, so no focused view is needed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow()
                        .getDecorView().getRootView().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * be hidden.
     */
    public static void hideKeyboardForView(Context mContext, View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the focused view's token, so with nothing focused it does nothing.
     */
    public static void hideKeyboardFromActivity(Context context) {
        Activity activity = (Activity) context;
        if(activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Each run of ASCII letters, matched regardless of case, becomes one capital followed by
     * lowercase, and everything else passes through. "hELLO wORLD" gives "Hello World", "o'neil"
     * gives "O'Neil" and "it's" gives "It'S", because the apostrophe ends a run. Letters outside
     * a-z, such as accented ones, stay unchanged.
     */
    public static String toTitleCase(String input) {
        StringBuffer titleCase = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) matcher.appendReplacement(titleCase,
                matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        return matcher.appendTail(titleCase).toString();
    }

    /**
     * text1 is shown at normal size and text2 at size zero. The hint therefore displays only
     * text1, while its character sequence still holds both, joined by a space.
     */
    public static void setHintWithSizes(Context context, EditText mEditText, String text1, String text2) {
        String str1 = "" + text1;
        SpannableString ss1 = new SpannableString(str1);
        ss1.setSpan(new RelativeSizeSpan(1f), 0, text1.length(), 18);

        String str2 = "" + text2;
        SpannableString ss2 = new SpannableString(str2);
        ss2.setSpan(new RelativeSizeSpan(0f), 0, text2.length(), 18);

        mEditText.setHint(TextUtils.concat(ss1, " ", ss2));
    }

    /**
     * Returns null when the drawable is null or is not a BitmapDrawable, since the cast or call
     * then throws.
     */
    public static Bitmap getBitmapFromView(ImageView v) {
        Bitmap bitmap = null;
        try {
            bitmap = ((BitmapDrawable) v.getDrawable()).getBitmap();
        } catch (Exception e) {

        }
        return bitmap;
    }

    public static String[] getOrgTypes(Context context) {
        return new String[] {context.getResources().getString(R.string.university)
                ,context.getResources().getString(R.string.schools_pre)
                ,context.getResources().getString(R.string.business)
                ,context.getResources().getString(R.string.membership)};
    }

    /**
     * Blocking network read. On the main thread it throws NetworkOnMainThreadException, which is
     * caught, so the result there is null; any other failure or undecodable data also gives null.
     */
    public static Bitmap loadBitmapFromUrl(String url){
        Bitmap mIcon = null;
        try {
            InputStream in = new URL(url).openConnection().getInputStream();
            mIcon = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mIcon;
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, and undecodable bytes make BitmapFactory
     * return null; both cases end in null.
     */
    public static Bitmap decodeBase64Bitmap(String bitmap) {
        try{
            byte[] decodedString = Base64.decode(bitmap, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }catch(Exception e){}

        return null;
    }

    public static void setupWebView(Context context, WebView webView) {
    }

    /**
     * onCreateWindow opens the link behind the new-window request in an external app, using the
     * WebView's hit-test URL. Returning false tells the WebView that no window was created.
     */
    public static WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                String url = view.getHitTestResult().getExtra();
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return false;
            }
        };
    }

    /**
     * Null from a request interceptor lets the WebView load the resource itself.
     */
    public static WebResourceResponse interceptRequest(WebView view, String url) {
        return null;
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 50 dp at
     * density 2.75 is 137.5 + 0.5, giving 138 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (((float) dp) * density + 0.5f);
    }

    /**
     * Whether scrollView already holds layoutParams with the bottom margin that the card forms give it for the
     * keyboard's state under root: none while the keyboard takes more than 15% of the screen, else 50 dp. Applying
     * them again asks for another layout pass, which would run the forms' layout listeners again without end.
     */
    public static boolean keyboardMarginApplied(View root, View scrollView, android.view.ViewGroup.MarginLayoutParams layoutParams) {
        android.graphics.Rect shown = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(shown);
        int height = root.getRootView().getHeight();
        // With a root height of 2000 px and the visible frame ending at 1200, 800 px are hidden,
        // more than 300, so the expected margin is 0. With the frame ending at 1950 only 50 px are
        // hidden, so the expected margin is 50 dp.
        int margin = height - shown.bottom > height * 0.15 ? 0 : dpToPx(root.getContext(), 50);
        // Identity comparison: layoutParams must be the very object the scroll view holds, not
        // just one with equal values.
        return scrollView.getLayoutParams() == layoutParams && layoutParams.bottomMargin == margin;
    }

    /**
     * Builds a plain-text clip with no label; the clip stays null for empty or "null" input. The
     * snackbar shows toastMsg followed by the localized copied text and needs an Activity context.
     * Failures are printed.
     */
    public static void copyToClipboard(Context mContext, String canonical_http_ref, String toastMsg) {
        try {
            ClipboardManager clipboard = (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = null;
            if (!isEmptyOrNull(canonical_http_ref)) {
                clip = ClipData.newPlainText(null, canonical_http_ref);
            }
            clipboard.setPrimaryClip(clip);
            String toastText = toastMsg + " " + mContext.getResources().getString(R.string.copied);
            showSnackbar(toastText, mContext, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the APK file's last-modified time, as text in epoch milliseconds. A 10-digit value,
     * which would be seconds, is multiplied by 1000. When the package is not found, the result is
     * the epoch's Date.toString text rather than a number.
     */
    public static String getAppVersionTimestamp(Context appContext){
        PackageManager pm = appContext.getPackageManager();
        String appInstallTime;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(appContext.getPackageName(), 0);
            String appFile = appInfo.sourceDir;
            long installed = new File(appFile).lastModified();
            //Epoch Time
            appInstallTime = installed + "";

            if(appInstallTime.length() == 10){
                installed*=1000;
                appInstallTime = installed + "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            appInstallTime = new Date(0).toString();
        }
        return appInstallTime;
    }

    /**
     * An empty list only clears the region's card-field JSON rows. Otherwise the list is sorted in
     * place, newest first by createdAt, with a card missing that value comparing equal to any
     * other. It is then converted with Gson and written after the old rows are deleted, so the
     * stored JSON holds only this list.
     */
    public static void saveDashboardCards(ArrayList<Card> cardsArray, DashboardDatabase dashboardDatabase, String db) {
        if (cardsArray.isEmpty()) {
            dashboardDatabase.deleteRegionRows("iDeeDashboardCardFieldsJsonInfo", db);
        }
        if (!cardsArray.isEmpty()) {
            Collections.sort(cardsArray, (o1, o2) -> o2.getCreatedAt() != null && o1.getCreatedAt() != null
                    ? o2.getCreatedAt().compareTo(o1.getCreatedAt()) : 0);
            JsonArray cardsJsonArray = toJson((cardsArray));
            dashboardDatabase.deleteRegionRows("iDeeDashboardCardFieldsJsonInfo", db);
            dashboardDatabase.saveCardFieldsJson(cardsJsonArray, db);
        }
    }

    /**
     * CURRENT_REGION wins when it is set and non-empty, then DEFAULT_REGION if that key exists;
     * null when neither applies.
     */
    public static String getRegionOrDefault(Context context) {
        SharedPreferenceData prefs = new SharedPreferenceData();
        if (prefs.contains("CURRENT_REGION") && !prefs.getString(context, "CURRENT_REGION").equals("")) {
            return prefs.getString(context, "CURRENT_REGION");
        } else if (prefs.contains("DEFAULT_REGION")) {
            return prefs.getString(context, "DEFAULT_REGION");
        }
        return null;
    }

    /**
     * The setting responderid.server (a system property holding an origin such as http://127.0.0.1:8080) points
     * every host the app calls at that one server, with the host as the first path segment. Unset, the URL stays.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("responderid.server");
        if (server == null || server.isEmpty() || !url.startsWith("https://")) return url;
        return server + "/" + url.substring("https://".length());
    }

    /**
     * The public getters wrap their private builders in serverUrl, so every host they return can
     * be redirected.
     */
    public static String getApiBaseUrl(Context context) {
        return serverUrl(apiBaseUrl(context));
    }

    public static String getApiBaseUrlForRegion(Context context, String region) {
        return serverUrl(apiBaseUrlForRegion(context, region));
    }

    public static String getRegionQuery() {
        return serverUrl(regionQuery());
    }

    /**
     * A non-empty CURRENT_REGION picks that region's API domain. If that lookup throws, the key is
     * removed and the DEFAULT_REGION lookup below is used instead. With no current region and no
     * DEFAULT_REGION key, the fixed fallback host is returned. The path /api/app/idee/ is the same
     * in every case.
     */
    private static String apiBaseUrl(Context context) {
        SharedPreferenceData prefs = new SharedPreferenceData();
        if (prefs.contains("CURRENT_REGION") && !prefs.getString(context, "CURRENT_REGION").equals("")) {
            try {
                return "https://" + new DashboardDatabase(context).getRegionByAbbr(prefs.getString(context, "CURRENT_REGION")).getDomains().getApiDomain() + "/api/app/idee/";
            } catch (Exception e) {
                prefs.remove(context, "CURRENT_REGION");
            }
        } else if (!prefs.contains("DEFAULT_REGION")) {
            return "https://api.example/api/app/idee/";
        }
        return "https://" + new DashboardDatabase(context).getRegionByAbbr(prefs.getString(context, "DEFAULT_REGION")).getDomains().getApiDomain() + "/api/app/idee/";
    }

    /**
     * Any failure, such as an unknown region, falls back to the fixed host.
     */
    private static String apiBaseUrlForRegion(Context context, String region) {
        try {
            return "https://" + new DashboardDatabase(context).getRegionByAbbr(region).getDomains().getApiDomain() + "/api/app/idee/";
        } catch (Exception e) {
            e.printStackTrace();
            return "https://api.example/api/app/idee/";
        }
    }

    /**
     * Same region order as apiBaseUrl, but it returns the web domain with no path and has no try,
     * so a failed region lookup throws to the caller. With neither key, the fixed portal origin is
     * used.
     */
    private static String regionQuery(){
        Context context = Id123Application.Companion.getAppContext();
        SharedPreferenceData prefs = new SharedPreferenceData();
        String url = "https://";
            if(prefs.contains("CURRENT_REGION") && !prefs.getString(context, "CURRENT_REGION").equals("")){
                RegionDomains hosts = new DashboardDatabase(context).getRegionByAbbr(prefs.getString(context, "CURRENT_REGION")).getDomains();
                url+=(hosts.getWebDomain());
            }else if(prefs.contains("DEFAULT_REGION")){
                RegionDomains hosts = new DashboardDatabase(context).getRegionByAbbr(prefs.getString(context, "DEFAULT_REGION")).getDomains();
                url+=(hosts.getWebDomain());
            }else{
                return "https://portal.example";
            }
        return url;
    }

    /**
     * Returns "&theme=light" or "&theme=dark". With DARK_MODE_SYSTEM_DEFAULT on, the
     * configuration's night bits decide, and an undefined value counts as light. Otherwise the
     * stored DARK_MODE flag decides.
     */
    public static String getThemeQuery(){
        Context context = Id123Application.Companion.getAppContext();
        SharedPreferenceData prefs = new SharedPreferenceData();
        String themeKey = "&theme=";
        boolean isSystemDefaultMode = prefs.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT");
        if(isSystemDefaultMode) {
            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    prefs.putBoolean(context, "DARK_MODE", true);
                    themeKey += "light";
                    return themeKey;
                case Configuration.UI_MODE_NIGHT_YES:
                    prefs.putBoolean(context, "DARK_MODE", false);
                    themeKey += "dark";
                    break;
                default:
                    themeKey += "light";
                    break;
            }
        }else{
            if(prefs.getBoolean(context, "DARK_MODE")){
                themeKey += "dark";
            }else{
                themeKey += "light";
            }
        }
        return themeKey;
    }

    /**
     * Theme first, then region, e.g. "&theme=dark&region=US". Both parts begin with &, so the URL
     * they extend needs a query string already.
     */
    public static String buildUrlSuffix(){
        return getThemeQuery() + getRegionQuery2();
    }

    /**
     * Adds the region only once SUCCESS_DASHBOARD is non-empty, upper-cased from CURRENT_REGION or
     * else DEFAULT_REGION, so "us" becomes "&region=US". Otherwise the result is empty.
     */
    public static String getRegionQuery2(){
        Context context = Id123Application.Companion.getAppContext();
        SharedPreferenceData prefs = new SharedPreferenceData();
        String url = "";
            if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                if (prefs.contains("CURRENT_REGION") && !prefs.getString(context, "CURRENT_REGION").equals("")) {
                    url += ("&region=" + prefs.getString(context, "CURRENT_REGION").toUpperCase());
                } else if (prefs.contains("DEFAULT_REGION")) {
                    url += ("&region=" + prefs.getString(context, "DEFAULT_REGION").toUpperCase());
                }
            }
        return url;
    }

    /**
     * Gson serializes each element into a JSON array by reflection on its fields. A null list
     * becomes JsonNull, and getAsJsonArray then throws.
     */
    public static JsonArray toJson(ArrayList<?> list) {
        return new GsonBuilder().create().toJsonTree(list).getAsJsonArray();
    }

    /**
     * True only when there is an active network and it reports connected; no active network gives
     * false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
    /**
     * True only when accessibility is on and at least one enabled service gives spoken feedback.
     * Services with only other feedback types give false.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            // Enabled means a spoken feedback service, such as a screen reader, is on.
            boolean noSpokenFeedback =
                    accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
            return !noSpokenFeedback;
        }
        return false;
    }
}
