package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import model.Card;
import organizations.Organization;

/**
 * Builds the intents that carry a deep link on to the screen that handles it. Every intent keeps the
 * link as its data Uri (so AppUtils.getQueryParam reads its parameters there) and IS_DEEP_LINK=true.
 * What the link chose travels in the extras, under the argument keys the card and search screens
 * already read: SELECT_DATA_POSITION, CARD_NAME, ORGANIZATION_MODEL, CARD_MODEL, ADD_CARD,
 * HASH_MAP_KEY, and IMAGE_PATH / SOURCE_TYPE for a card prefilled from the profile photo.
 * The open* methods start the screen and close the calling (dispatching) activity.
 */
public class IntentRouter {

    public static final String KEY_DEEP_LINK = "IS_DEEP_LINK";
    public static final String KEY_POSITION = "SELECT_DATA_POSITION";
    public static final String KEY_CARD_NAME = "CARD_NAME";
    public static final String KEY_ORGANIZATION = "ORGANIZATION_MODEL";
    public static final String KEY_CARD = "CARD_MODEL";
    public static final String KEY_ADD_CARD = "ADD_CARD";
    public static final String KEY_IMAGE_PATH = "IMAGE_PATH";
    public static final String KEY_SOURCE_TYPE = "SOURCE_TYPE";
    public static final String KEY_SEARCH = "HASH_MAP_KEY";

    private static Intent intent(Context context, Class<?> target, Bundle extras, Uri uri) {
        Intent intent = new Intent(context, target);
        Bundle bundle = extras != null ? extras : new Bundle();
        bundle.putBoolean(KEY_DEEP_LINK, true);
        intent.putExtras(bundle);
        if (uri != null) {
            intent.setData(uri);
        }
        return intent;
    }

    private static void startAndClose(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** A screen that reads the link itself (verification codes, welcome). */
    public Intent createIntent(Context context, Uri uri, Class<?> target) {
        return intent(context, target, null, uri);
    }

    /** The dashboard, started afresh in its own task, with the link to act on. */
    public Intent createDashboardIntent(Context context, Uri uri, Class<?> target) {
        Intent intent = intent(context, target, null, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** The organisation search, with the search the link describes (see buildSearchParams). */
    public Intent createSearchIntent(Context context, Class<?> target, Bundle bundle, HashMap<String, String> search, Uri uri) {
        Bundle extras = bundle != null ? bundle : new Bundle();
        extras.putSerializable(KEY_SEARCH, search);
        return intent(context, target, extras, uri);
    }

    /** One of the user's cards, the one the link names. */
    public Intent createCardIntent(Context context, Class<?> target, Bundle bundle, Card card, boolean addCard, Uri uri) {
        Bundle extras = bundle != null ? bundle : new Bundle();
        extras.putParcelable(KEY_CARD, card);
        extras.putBoolean(KEY_ADD_CARD, addCard);
        return intent(context, target, extras, uri);
    }

    /**
     * Opens target for a card of an organisation's template: its position in the organisation's
     * list, its name, the organisation, and the photo to prefill it with and where that came from.
     * Any of them may be null.
     */
    public void openCard(Context context, Class<?> target, Bundle bundle, String position, String cardName,
                         Organization organization, String imagePath, String sourceType, Uri uri) {
        Bundle extras = bundle != null ? bundle : new Bundle();
        extras.putString(KEY_POSITION, position);
        extras.putString(KEY_CARD_NAME, cardName);
        extras.putParcelable(KEY_ORGANIZATION, organization);
        extras.putString(KEY_IMAGE_PATH, imagePath);
        extras.putString(KEY_SOURCE_TYPE, sourceType);
        startAndClose(context, intent(context, target, extras, uri));
    }

    public void openWithExtras(Context context, Class<?> target, Bundle bundle, String position, String cardName,
                               Organization organization, String imagePath, String sourceType, Uri uri) {
        openCard(context, target, bundle, position, cardName, organization, imagePath, sourceType, uri);
    }

    /** Opens target on an institution, described by createInstitutionData. */
    public void openInstitution(Context context, Class<?> target, Bundle bundle, Bundle institution, Uri uri) {
        Bundle extras = bundle != null ? bundle : new Bundle();
        if (institution != null) {
            extras.putAll(institution);
        }
        startAndClose(context, intent(context, target, extras, uri));
    }

    /**
     * The search arguments of the organisation search screens (HASH_MAP_KEY), in the order their
     * buildSearchArguments takes them.
     */
    public static HashMap<String, String> buildSearchParams(String instituteValue, String instituteName, String searchName,
                                                            String countryCode, String latitude, String longitude,
                                                            String zip, String radius, String userCountry,
                                                            String phoneCountry, String phoneCountryName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("INSTITUTE_VALUE", instituteValue);
        map.put("INSTITUTE_NAME", instituteName);
        map.put("ORGANISATION_NAME", searchName);
        map.put("ORGANISATION_COUNTRY_CODE", countryCode);
        map.put("ORGANISATION_LATITUDE", latitude);
        map.put("ORGANISATION_LONGITUDE", longitude);
        map.put("ORGANISATION_ZIP_CODE", zip);
        map.put("ORGANISATION_RADIUS", radius);
        map.put("USER_COUNTRY_SHORT_NAME", userCountry);
        map.put("PHONE_COUNTRY_SHORT_NAME", phoneCountry);
        map.put("PHONE_COUNTRY_FULL_NAME", phoneCountryName);
        return map;
    }

    /**
     * An institution as the institute link names it: its type (id and name), name, logo, position,
     * category, zip code and country, the user's country, and the organisation when it is known.
     */
    public static Bundle createInstitutionData(String type, String typeName, String name, String logo,
                                               String latitude, String longitude, String categoryId, String zip,
                                               String country, String userCountry, Organization organization) {
        HashMap<String, String> map = new HashMap<>();
        map.put("INSTITUTE_VALUE", type);
        map.put("INSTITUTE_NAME", typeName);
        map.put("ORGANISATION_NAME", name);
        map.put("ORGANISATION_LOGO", logo);
        map.put("ORGANISATION_LATITUDE", latitude);
        map.put("ORGANISATION_LONGITUDE", longitude);
        map.put("ORGANISATION_CATEGORY_ID", categoryId);
        map.put("ORGANISATION_ZIP_CODE", zip);
        map.put("ORGANISATION_COUNTRY_CODE", country);
        map.put("USER_COUNTRY_SHORT_NAME", userCountry);
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SEARCH, map);
        bundle.putParcelable(KEY_ORGANIZATION, organization);
        return bundle;
    }
}
