/*
 * Activity that takes an incoming link, makes sure the device has regions and a registration, and
 * then routes the link to a card, institution, dashboard or welcome screen. onCreate either
 * dispatches the link at once, when the iDeeRegion table already has rows, or starts an anonymous
 * registration first. After that the flow moves forward only through Otto bus handlers, which save
 * regions, register the user or call dispatchDeepLink. dispatchDeepLink normalises the URI and
 * hands the intent to DeepLinkHandler, and the organisation response and error handlers then
 * choose the screen. Steps share state through fields (the static deepLinkUri, splitKey and
 * organisation, the card fields and errorCount) and through preference keys such as
 * SUCCESS_DASHBOARD, CURRENT_REGION and DEFAULT_REGION.
 */
package com.zalraro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;


import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.RegionResolver;
import app.common.WaitDialog;

import app.deeplink.DeepLinkHandler;

import app.navigation.IntentRouter;

import app.registration.RegionRegistrationErrorEvent;
import app.registration.RegionRegistrationsResponseEvent;
import app.registration.RegionsErrorEvent;
import app.registration.RegionsSuccessEvent;
import app.registration.RegistrationRequester;

import app.auth.AuthView;
import app.auth.AutoRegistrationErrorEvent;
import app.auth.BusProvider;
import app.auth.RegisterSuccessEvent;

import app.login.JwtHelper;

import app.db.DashboardDatabase;

import app.regions.RegionEntry;
import regions.RegionGroup;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.responderid.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;




import app.organisation.OrganisationErrorEvent;
import app.organisation.OrganisationResponseEvent;
import analytics.Analytics;
import model.UserInfo;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import com.squareup.otto.Subscribe;



public class LinkDispatcherActivity extends Activity implements AuthView {

    /**
     * Created by showProgress, shown by clearErrors and dismissed by hideProgress or onDestroy;
     * stays null until showProgress has run on a non-finishing activity.
     */
    private WaitDialog progressDialog;
    private SharedPreferenceData prefs;
    private RegistrationRequester apiClient;
    private DashboardDatabase regionStore;
    private DeepLinkHandler deepLinkHandler = null;
    /**
     * Card details filled by selectLibrary and passed on by openDashboard and the card branch of
     * the organisation response; they keep their old values (null at first) when no card matches.
     */
    private String libraryName = null, libraryIndex = null, imagePath = null, sourceType = null;
    /**
     * Set by parseQueryParams and reused later as the card template id in selectLibrary and
     * applyQueryParams; static, so it outlives this instance.
     */
    private static String splitKey;
    /**
     * Query values of a create-card link, keyed by decoded name with every value of a repeated key
     * kept in order; parseQueryParams may also put null here.
     */
    private Map<String, List<String>> queryParams = new HashMap<>();
    /**
     * Reset to 0 by each dispatchDeepLink and raised by both organisation handlers, so only the
     * first organisation response or error after a dispatch is acted on.
     */
    private int errorCount = 0;
    /**
     * Static so getOrganisation still returns the last card organisation after this activity is
     * recreated.
     */
    public static Organization organisation;
    private IntentRouter intentFactory;
    /**
     * The normalised link; static, so it is shared by every instance of this activity.
     */
    private static Uri deepLinkUri;
    /**
     * Together with earliestRegion, tracks the region whose account has the latest createdAt while
     * the region registration response is being read.
     */
    private Date earliestDate = null;
    private String earliestRegion = null;
    /**
     * Keeps bus register and unregister calls paired across onCreate, onPause and onResume.
     */
    private boolean eventBusRegistered = false;

    @SuppressLint("StaticFieldLeak")
    private void dispatchDeepLink() {
        // A fresh dispatch starts the organisation event counter again, so a later response can be
        // handled.
        errorCount = 0;
        intentFactory = new IntentRouter();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // doInBackground only posts clearErrors back to the main thread, where it shows
                // the dialog made in onPreExecute; the link work itself happens in onPostExecute
                // on the main thread.
                runOnUiThread(() -> clearErrors());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    // A missing intent URI throws here and lands in the catch, which finishes the
                    // activity.
                    Uri uri = Objects.requireNonNull(getIntent().getData());
                    // The whole URI is decoded once, so parameters encoded inside it become plain
                    // text before the scheme and path are read.
                    String hashTagUrl = URLDecoder.decode(uri.toString(), "UTF-8");

                    deepLinkUri = Uri.parse(hashTagUrl);

                    // Web links carry the actual deep link in the dl parameter
                    if (Objects.requireNonNull(deepLinkUri.getScheme()).toLowerCase().equalsIgnoreCase("https")) {
                        // Takes the text between the first "dl=" and any second one; a https link
                        // without "dl=" throws ArrayIndexOutOfBoundsException and the activity
                        // finishes.
                        deepLinkUri = Uri.parse(hashTagUrl.split("dl=")[1]);
                    }
                    // The intent is rewritten so DeepLinkHandler and later screens receive the
                    // inner link, not the web wrapper.
                    getIntent().setData(deepLinkUri);

                    if (Objects.requireNonNull(deepLinkUri.getPath()).toLowerCase().equalsIgnoreCase("/institution/create-card")) {
                        // Query values must be parsed before the handler runs, because
                        // applyQueryParams reads them when the organisation response arrives.
                        queryParams = parseQueryParams(deepLinkUri.toString(), LinkDispatcherActivity.this);
                        deepLinkHandler.handleIncomingIntent(getIntent());

                        UserSession com_id_user = UserSession.getInstance();
                        // The decoded full link, not the inner one, is saved in the session.
                        Objects.requireNonNull(com_id_user).setDeepLinkUrl(hashTagUrl);
                    } else {

                        if (hashTagUrl.contains("&state=")) {
                            // Everything after the first "&state=" is taken as the state,
                            // including any parameters that follow it.
                            String stateValueBundle = hashTagUrl.split("&state=")[1];
                            String stateValuePreference = prefs.getString(LinkDispatcherActivity.this, "STATE_VALUE");
                            // A state that differs from the saved STATE_VALUE bypasses
                            // DeepLinkHandler; the state is forwarded in the bundle and the target
                            // depends on whether registration has completed (SUCCESS_DASHBOARD
                            // non-empty).
                            if (!stateValuePreference.equalsIgnoreCase(stateValueBundle)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("STATE_BUNDLE_VALUE", stateValueBundle);
                                if (!prefs.getString(LinkDispatcherActivity.this, "SUCCESS_DASHBOARD").isEmpty()) {
                                    AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, DashboardNativeActivity.class, bundle, true);
                                } else {
                                    AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, WelcomeAddIdCard.class, bundle, true);
                                }
                            } else {
                                deepLinkHandler.handleIncomingIntent(getIntent());
                            }
                        } else {
                            deepLinkHandler.handleIncomingIntent(getIntent());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                // Runs whether or not the try block failed, so the dialog is hidden on every path.
                hideProgress();
            }

            @Override
            protected void onPreExecute() {
                showProgress();
            }
        }.execute();
    }

    /**
     * Sends the alternate emails with the primary EMAIL_ID appended last, for example two
     * alternates A and B give the list A, B, primary.
     */
    private void registerUser() {

        ArrayList<String> userAltEmails = new ArrayList<>();
        if (prefs.getStringList("ALTERNATE_EMAILS") != null)
            userAltEmails.addAll(prefs.getStringList("ALTERNATE_EMAILS"));
        userAltEmails.add(prefs.getString(this, "EMAIL_ID"));

        // Uses the user and device tokens saved by onAutoRegistrationEvent, with this activity
        // passed as the AuthView.
        apiClient.registerRegion(LinkDispatcherActivity.this,
                "YOUR_CLIENT_ID",
                AppUtils.getVersionString(this, false),
                getResources().getString(R.string.app_type),
                prefs.getString(LinkDispatcherActivity.this, "USER_TOKEN"),
                prefs.getString(LinkDispatcherActivity.this, "DEVICE_TOKEN"),
                new DeviceIdProvider().getDeviceId(this),
                prefs.getString(this, "DEFAULT_REGION"),
                userAltEmails, LinkDispatcherActivity.this);
    }

    /**
     * Uses the first card whose template id equals nameOfCard ignoring case; on no match nothing
     * is changed.
     */
    private void selectLibrary(Organization organisationModels, String nameOfCard) {

        for (int i = 0; i < organisationModels.getCards().size(); i++) {
            if (nameOfCard.equalsIgnoreCase(organisationModels.getCards().get(i).getTemplateId())) {
                libraryName = organisationModels.getCards().get(i).getName();
                libraryIndex = String.valueOf(i);

                sourceType = "library";
                String profilePhoto = "";
                if (!prefs.getString(this, "USER_PROFILE_PHOTO").isEmpty()) {
                    profilePhoto = prefs.getString(this, "USER_PROFILE_PHOTO");
                }
                // The old saved image is cleared first, so a photo that fails to decode leaves no
                // stale picture from an earlier card.
                AppUtils.clearSavedImage(this);

                if (AppUtils.decodeBase64Bitmap(profilePhoto) != null) {
                    AppUtils.saveImageToFile(this, AppUtils.decodeBase64Bitmap(profilePhoto));
                }
                // The path is set even when no photo was saved, so the card screen may receive a
                // path to a file that does not exist.
                imagePath = getFilesDir().getAbsolutePath() + "/Image.jpg";
                break;
            }
        }
    }

    /**
     * Maps the organisation type id to a display label: "1", "2", "3" and "5" have labels, any
     * other id such as "4" gives null, and a null id throws.
     */
    private String getInstitutionType(String typeId) {
        String republic = null;
        if (typeId.equalsIgnoreCase("1")) {//university
            republic = "University/College";
        } else if (typeId.equalsIgnoreCase("2")) {//school
            republic = "School (Pre K-12)";
        } else if (typeId.equalsIgnoreCase("3")) {//business
            republic = "Business";
        } else if (typeId.equalsIgnoreCase("5")) {//membership
            republic = "Membership";
        }
        return republic;
    }

    /**
     * Static helper that reads the query part that follows splitKey; context must be an Activity,
     * otherwise the cast fails and null is returned.
     */
    private static Map<String, List<String>> parseQueryParams(String url, Context context) {
        try {

            Activity activity = (Activity) context;
            Map<String, List<String>> query_pairs = new HashMap<>();
            // The link's "ctid" parameter wins. Only when it is empty is it read from the link's token.
            splitKey = AppUtils.isEmptyOrNull(AppUtils.getQueryParam(activity, "ctid")) ? new JwtHelper().encrypt(AppUtils.getQueryParam(activity, "token"), "ctid") : AppUtils.getQueryParam(activity, "ctid");
            // String.split treats splitKey as a regular expression and only the text after its
            // first match is used; a key not present in the URL gives an empty map.
            String[] pairs = url.split(splitKey);

            if (pairs.length > 1) {
                String[] parts = pairs[1].split("&");

                // For example, text x=1&y=2&y=3 after the key gives x mapped to [1] and y mapped
                // to [2, 3]; a part with no "=" gets the value "".
                for (String q : parts) {
                    String[] pair = q.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    List<String> values = query_pairs.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        query_pairs.put(key, values);
                    }
                    values.add(value);
                }
            }

            return query_pairs;
        } catch (Exception e) {
            // Any failure, including a null splitKey or a bad encoding, yields null rather than an
            // empty map.
            return null;
        }
    }

    private void registerAnonymously() {
        sendRegistrationRequest(this, "YOUR_CLIENT_ID",
                AppUtils.getVersionString(this, false),
                getResources().getString(R.string.app_type), "",
                new DeviceIdProvider().getDeviceId(this)); // Anonymous registration with an empty token
    }

    /**
     * Opens the card chosen by selectLibrary without an organisation, using the current
     * deepLinkUri.
     */
    private void openDashboard() {

        Bundle bundle = new Bundle();
        intentFactory.openCard(LinkDispatcherActivity.this,
                DashboardNativeActivity.class, bundle, libraryIndex, libraryName, null, imagePath, sourceType, deepLinkUri
        );

    }

    /**
     * Copies link values into the fields of every card with the matching template id; a field is
     * filled only when its key is present in queryParams exactly, and with repeated values the
     * last one read is kept.
     */
    private void applyQueryParams(Organization organisationModels, String nameOfCard) {
        for (int i = 0; i < organisationModels.getCards().size(); i++) {
            if (nameOfCard.equalsIgnoreCase(organisationModels.getCards().get(i).getTemplateId())) {

                for (int k = 0; k < organisationModels.getCards().get(i).getFields().size(); k++) {
                    if (queryParams.containsKey(organisationModels.getCards().get(i).getFields().get(k).getKey())) {
                        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {

                            String key = entry.getKey();
                            List<String> query_pairs = entry.getValue();
                            for (String v : query_pairs) {
                                if (key.equalsIgnoreCase(organisationModels.getCards().get(i).getFields().get(k).getKey())) {
                                    organisationModels.getCards().get(i).getFields().get(k).setValue(v);
                                    if (k == queryParams.size())
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always sends "phone" as the device type and this activity as the AuthView.
     */
    private void sendRegistrationRequest(Context context, String clientId, String clientVersion,
                                         String applicationType, String appToken, String deviceUuid) {
        apiClient.startRegistration(context, clientId, clientVersion, applicationType, appToken,
                "phone", deviceUuid, this);
    }

    /**
     * Despite its name this shows the progress dialog; it does nothing when the dialog was never
     * created or the activity is finishing.
     */
    @Override
    public void clearErrors() {
        try {
            if (!LinkDispatcherActivity.this.isFinishing()) {
                if (progressDialog != null)
                    progressDialog.show();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale so every resource lookup here, including
        // toasts and error messages, uses that language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }

    public Organization getOrganisation() {
        return organisation;
    }

    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent event) {
        try {
            // The region to log in to is CURRENT_REGION, falling back to DEFAULT_REGION when
            // CURRENT_REGION is the empty string.
            String pendingLoginRegion = prefs.getString(LinkDispatcherActivity.this, "CURRENT_REGION");
            if (Objects.equals(pendingLoginRegion, "")) {
                pendingLoginRegion = prefs.getString(this, "DEFAULT_REGION");
            }
            if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
                UserSession com_id_user = UserSession.getInstance();
                Objects.requireNonNull(com_id_user);
                // In the login flow the pending region becomes the default and the pending value
                // is cleared, so a later run does not switch regions again.
                if (com_id_user.isLoginFlow() && !pendingLoginRegion.isEmpty()) {
                    prefs.putString(this, "DEFAULT_REGION", pendingLoginRegion);
                    prefs.putString(this, "CURRENT_REGION", "");
                }

                // Logs EVENT_REGISTER when the response action is "register" and EVENT_LOGIN for
                // any other action.
                Analytics.logEvent((event.getResponse().getAction().equalsIgnoreCase("register") ? Analytics.EVENT_REGISTER : Analytics.EVENT_LOGIN), "status", "attempt");
                try {

                    // The email comes from the link token; any failure is ignored so the tokens
                    // below are still saved.
                    String emailAddress = new JwtHelper().encrypt(AppUtils.getQueryParam(this, "token"), "email");
                    if (emailAddress != null) {
                        prefs.putString(this, "EMAIL_ID", emailAddress);

                        UserInfo user = new UserInfo();
                        user.setEmail(emailAddress);
                        regionStore.saveUserInfo(user, null, pendingLoginRegion);
                    }
                } catch (Exception ignored) {

                }

                prefs.putBoolean(this, "IS_FROM_LOGIN_EMAIL", true);

                prefs.putString(this, "USER_TOKEN", event.getResponse().getUserToken());
                prefs.putString(this, "DEVICE_TOKEN", event.getResponse().getDeviceToken());
                // SUCCESS_DASHBOARD being non-empty is the marker that other handlers check to
                // know registration has completed.
                prefs.putString(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");

                prefs.putString(this, "CURRENT_REGION", "");

                // Opens the dashboard with the static organisation, which is null unless a card
                // link was handled earlier.
                intentFactory.openCard(LinkDispatcherActivity.this,
                        DashboardNativeActivity.class, new Bundle(), null, null, getOrganisation(), null, null, deepLinkUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onAutoRegistrationEventError(AutoRegistrationErrorEvent event) {
        // Clears the pending region so a failed login does not leave it set for the next run.
        prefs.putString(this, "CURRENT_REGION", "");
        AppUtils.showToast(ErrorMessages.getMessage(LinkDispatcherActivity.this, event.getCode(), event.getMessage()), this, true);

        Handler handler = new Handler();
        // new Handler() binds to the calling thread's looper, so this event must arrive on a
        // thread that has one; the activity finishes half a second after the toast is queued.
        handler.postDelayed(this::finish, 500);
    }

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new RegistrationRequester();
        // regionStore must exist before countRows below and before any bus handler runs.
        regionStore = new DashboardDatabase(LinkDispatcherActivity.this);

        deepLinkHandler = new DeepLinkHandler(LinkDispatcherActivity.this,
                Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                new IntentRouter(), LinkDispatcherActivity.this);
        prefs = new SharedPreferenceData();
        if (!this.eventBusRegistered) {
            // Registration comes after prefs is created because every handler reads prefs.
            BusProvider.getBus().register(this);
            this.eventBusRegistered = true;
        }

        // Regions already stored means the link can be dispatched now; otherwise an anonymous
        // registration runs first and the link waits for the bus events that follow.
        if (regionStore.countRows("iDeeRegion") > 0) {
            dispatchDeepLink();
        } else {
            registerAnonymously();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Throws NullPointerException when the dialog was never created; the catch keeps
            // onDestroy from failing.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onGetRegionsErrorServerEvent(RegionsErrorEvent event) {
        // Only a toast is shown; the link is not dispatched after this error.
        AppUtils.showToast("No Internet Connection!", LinkDispatcherActivity.this, true);
    }

    @Subscribe
    public void onGetRegionsRegistrationErrorServerEvent(RegionRegistrationErrorEvent event) {
        AppUtils.showToast("No Internet Connection!", LinkDispatcherActivity.this, true);
    }

    @Subscribe
    public void onGetRegionsRegistrationSuccessServerEvent(RegionRegistrationsResponseEvent event) {
        try {
            // Any status other than "success" skips saving but still dispatches the link.
            if (event.getResponse().getStatus().equals("success")) {
                ArrayList<String> userLinkedRegions = new ArrayList<>();
                // Seeded from the first account of the first region, so an empty region or account
                // list throws and the catch still dispatches.
                earliestDate = new DateFormatter().parseDate(event.getResponse().getRegions().get(0).getAccounts().get(0).getCreatedAt());
                earliestRegion = event.getResponse().getRegions().get(0).getRegion();

                for (RegionGroup tempReg : event.getResponse().getRegions()) {
                    userLinkedRegions.add(tempReg.getRegion());

                    for (RegionEntry tempReg2 : tempReg.getAccounts()) {
                        UserInfo user = new UserInfo();
                        user.setEmail(tempReg2.getEmail());
                        regionStore.saveUserInfo(user, null, tempReg.getRegion());

                        // Replaces the pick when an account was created later, so it ends on the
                        // latest createdAt; with times t1 before t2 in regions A and B, B is
                        // saved, and ties keep the earlier one.
                        if (earliestDate.before(new DateFormatter().parseDate(tempReg2.getCreatedAt()))) {
                            earliestDate = new DateFormatter().parseDate(tempReg2.getCreatedAt());
                            earliestRegion = tempReg.getRegion();
                        }
                    }
                }
                prefs.saveLinkedRegions(LinkDispatcherActivity.this, userLinkedRegions, earliestRegion);
            }
            dispatchDeepLink();
        } catch (Exception e) {
            // Dispatching here too means a malformed response still lets the link be handled.
            dispatchDeepLink();
        }
    }

    @Subscribe
    public void onGetRegionsSuccessServerEvent(RegionsSuccessEvent event) {
        try {
            regionStore.saveRegions(event.getResponse().getRegions());

            String pojo = AppUtils.getQueryParam(LinkDispatcherActivity.this, "token");

            try {
                // A null result throws NullPointerException on toString and falls into the
                // locale-based default below.
                String region = new JwtHelper().encrypt(pojo, "region").toString();
                if (region.isEmpty()) {
                    prefs.putString(LinkDispatcherActivity.this, "CURRENT_REGION", regionStore.getRegionByAbbr(new RegionResolver().getRegionAbbreviation(LinkDispatcherActivity.this, LinkDispatcherActivity.this.getResources().getConfiguration().locale.getCountry())).getName());//Set default region here
                } else {
                    prefs.putString(LinkDispatcherActivity.this, "CURRENT_REGION", region);
                }

            } catch (Exception ignored) {
                prefs.putString(LinkDispatcherActivity.this, "CURRENT_REGION", regionStore.getRegionByAbbr(new RegionResolver().getRegionAbbreviation(LinkDispatcherActivity.this, LinkDispatcherActivity.this.getResources().getConfiguration().locale.getCountry())).getName());//Set default region here
            }

            // A device that completed registration but has no DEFAULT_REGION registers its regions
            // first; every other case dispatches the link now.
            if (!prefs.getString(LinkDispatcherActivity.this, "SUCCESS_DASHBOARD").isEmpty() && !prefs.contains("DEFAULT_REGION")) {
                registerUser();
            } else {
                dispatchDeepLink();
            }
        } catch (Exception e) {
            // If the locale-based region lookup throws, the flow stops here without dispatching
            // the link.
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onOrganisationErrorEventForDeepLinking(OrganisationErrorEvent errorEvent) throws Exception {
        if (errorEvent != null) {
            errorCount += 1;
            // Only the first organisation event after a dispatch is handled; a second error, or an
            // error after a response, is ignored.
            if (errorCount < 2) {
                // The error is saved under the draft keys before routing, so the next screen can
                // read it.
                prefs.putString(this, "ERROR_MESSAGE_CODE_DRAFT", errorEvent.getCode());
                prefs.putString(this, "ERROR_MESSAGE_DRAFT", errorEvent.getMessage());

                if (!prefs.getString(LinkDispatcherActivity.this, "SUCCESS_DASHBOARD").isEmpty()) {
                    if (new ErrorMessages().getHandledCodes().contains(errorEvent.getCode())) {
                        AppUtils.handleSessionError(LinkDispatcherActivity.this, prefs, errorEvent.getCode(), errorEvent.getMessage());
                        return;
                    } else {

                        String email = "";
                        try {
                            // If reading the token throws, email stays "" and the comparison below
                            // treats it as different unless EMAIL_ID is also empty.
                            email = new JwtHelper().encrypt(AppUtils.getQueryParam(this, "token"), "email");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A token email that differs from the stored one opens the selected card
                        // after half a second instead of showing the error.
                        if (email != null && !email.equalsIgnoreCase(prefs.getString(this, "EMAIL_ID"))) {
                            Handler handler = new Handler();
                            handler.postDelayed(this::openDashboard, 500);
                            return;
                        } else {
                            AppUtils.showToast(ErrorMessages.getMessage(LinkDispatcherActivity.this, errorEvent.getCode(), errorEvent.getMessage()), this, true);
                            AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, DashboardNativeActivity.class, null, true);
                            return;
                        }
                    }
                }
                // Reached only when registration has not completed, so the user goes to the
                // welcome screen.
                AppUtils.showToast(ErrorMessages.getMessage(LinkDispatcherActivity.this, errorEvent.getCode(), errorEvent.getMessage()), this, true);
                AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, WelcomeAddIdCard.class, null, true);
            }
        }
    }

    @Subscribe
    public void onOrganisationResponseEventForDeepLinking(OrganisationResponseEvent event) {

        try {
            if (event.getResponse().getOrganization() != null) {
                errorCount += 1;
                // The counter rises even when the status is not "success", which then blocks any
                // later organisation event for this dispatch.
                if (errorCount < 2 && event.getResponse().getStatus().equalsIgnoreCase("success")) {
                    if (Objects.requireNonNull(deepLinkUri.getPath()).equalsIgnoreCase("/institute")) {
                        //To check if new region is added, then change region accordingly
                        if (prefs.contains("CURRENT_REGION") && Objects.equals(prefs.getString(this, "CURRENT_REGION"), "null")) {
                            // Applies only when CURRENT_REGION holds the text "null": when the
                            // organisation's country maps to the default region the pending value
                            // is removed, otherwise it is set to that country's region.
                            if (prefs.contains("DEFAULT_REGION") && prefs.getString(this, "DEFAULT_REGION").equalsIgnoreCase(regionStore.getRegionByAbbr(new RegionResolver().getRegionAbbreviation(LinkDispatcherActivity.this, event.getResponse().getOrganization().getCountry())).getName())) {
                                try {
                                    prefs.remove(LinkDispatcherActivity.this, "CURRENT_REGION");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    prefs.putString(LinkDispatcherActivity.this, "CURRENT_REGION", regionStore.getRegionByAbbr(new RegionResolver().getRegionAbbreviation(LinkDispatcherActivity.this, event.getResponse().getOrganization().getCountry())).getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            Bundle bundle = new Bundle();
                            intentFactory.openInstitution(LinkDispatcherActivity.this,
                                    DashboardNativeActivity.class, bundle, IntentRouter.createInstitutionData(event.getResponse().getOrganization().getType(), getInstitutionType(event.getResponse().getOrganization().getType()), event.getResponse().getOrganization().getName(), event.getResponse().getOrganization().getLogo(), "", "", event.getResponse().getOrganization().getCategoryId(), "", event.getResponse().getOrganization().getCountry(), AppUtils.getCountryCode(LinkDispatcherActivity.this), event.getResponse().getOrganization()), deepLinkUri

                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Stored statically before opening the card so getOrganisation can
                            // return it later.
                            LinkDispatcherActivity.organisation = event.getResponse().getOrganization();
                            // Both steps use splitKey as the card template id, so they rely on
                            // parseQueryParams having run during dispatch of this create-card
                            // link.
                            selectLibrary(event.getResponse().getOrganization(), splitKey);
                            applyQueryParams(event.getResponse().getOrganization(), splitKey);

                            Bundle bundle = new Bundle();
                            intentFactory.openCard(LinkDispatcherActivity.this,
                                    DashboardNativeActivity.class, bundle, libraryIndex, libraryName, event.getResponse().getOrganization(), imagePath, sourceType, deepLinkUri
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                errorCount += 1;
                if (errorCount < 2) {
                    // With no organisation, an institute link still opens the institution screen,
                    // using fixed values, the device country code and a null organisation.
                    if (Objects.requireNonNull(deepLinkUri.getPath()).equalsIgnoreCase("/institute")) {
                        try {
                            Bundle bundle = new Bundle();
                            intentFactory.openInstitution(LinkDispatcherActivity.this,
                                    DashboardNativeActivity.class, bundle, IntentRouter.createInstitutionData("1", "University", "", "", "", "", "8", "", AppUtils.getCountryCode(LinkDispatcherActivity.this), AppUtils.getCountryCode(LinkDispatcherActivity.this), null), deepLinkUri

                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (deepLinkUri.getPath().equalsIgnoreCase("/institution/create-card")) {
                        try {
                            // No organisation found for a create-card link
                            AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, DashboardNativeActivity.class, null, true);
                            AppUtils.showToast(getResources().getString(R.string.oops_something_went_wrong_try_again), this, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            AppUtils.showToast(getResources().getString(R.string.oops_we_couldnt_find_your_card), this, true);
                            AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, WelcomeAddIdCard.class, null, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is restored in onResume, so bus events are received only while this
        // activity is not paused.
        if (this.eventBusRegistered) {
            BusProvider.getBus().unregister(this);
            this.eventBusRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already registered, so the first onResume skips this; later resumes restore the
        // registration removed in onPause.
        if (!this.eventBusRegistered) {
            BusProvider.getBus().register(this);
            this.eventBusRegistered = true;
        }
    }

    @Override
    public void hideProgress() {
        // The presenters call this from their network threads; the dialog belongs to the main thread.
        runOnUiThread(() -> {
        try {
            if (!LinkDispatcherActivity.this.isFinishing()) {
                // Dismisses only a showing dialog, so calls made when nothing is shown have no
                // effect.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        });
    }

    @Override
    public void showProgress() {
        // Only creates the dialog and replaces any earlier reference; clearErrors, posted from
        // doInBackground, is what calls show on it.
        if (!LinkDispatcherActivity.this.isFinishing()) {
            progressDialog = WaitDialog.createWaitDialog(LinkDispatcherActivity.this);
        }
    }
}
