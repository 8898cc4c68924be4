/*
 * Coordinates the card dashboard by passing card, sync, token, verification and unlink requests to
 * the given services, each with the region stored under DEFAULT_REGION or one the caller passes
 * in. Result and error handlers then switch fragments, write home-screen widget data or show
 * snackbars. Entry methods such as initializeCard, startEmailVerification and unlinkCard store the
 * context, activity, snackbar layout, listener, current card, card id or token in fields, and the
 * later handlers read those fields. One of these setters must therefore run before the handlers
 * that depend on it. Every error handler follows the same rule: a session error code goes to
 * handleSessionError when SUCCESS_DASHBOARD is non-empty, and anything else becomes a snackbar.
 * The class also caches card lists per region as JSON, fills the user header, and toggles toolbar
 * and layout visibility.
 */
package app.auth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import app.fragments.CardCreateFragment;
import app.fragments.CreateCardConfirmInfoFragment;
import app.fragments.CreateCardSecurityQuestionsFragment;

import app.auth.AuthPresenter;
import app.auth.AuthView;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;
import app.common.AppUtils;
import app.common.BitmapDownloader;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;
import app.db.DashboardDatabase;
import app.nav.CardDetailInteractor;
import app.nav.CardListener;
import app.nav.CardResult;
import app.notification.NotificationRepository;
import app.registration.EmailRegistrationRequester;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;




import org.json.JSONArray;



import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;




import app.ui.Utils;
import analytics.Analytics;
import api.RefreshSsoTokenErrorEvent;
import api.RefreshSsoTokenEvent;
import cardinfo.CardInfoErrorEvent;
import cardinfo.CardInfoServerEvent;
import fragments.PhotoUploadFragment;
import images.ImageLoader;
import model.Card;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import com.squareup.otto.Subscribe;

public class CardDashboard {
    private Organization pendingRequest;
    /**
     * Card stored by initializeCard; onUploadResult reads its organization id when it opens the
     * next creation step.
     */
    private Card currentCard;
    /**
     * Set by startEmailVerification and handed to the listener's onMessage by onTokenReceived once
     * the user check succeeds.
     */
    private String cardId;
    /**
     * Token kept by unlinkCard until onEmailVerifyResult passes it to the verification-code
     * screen.
     */
    private String pendingToken;
    /**
     * The context here and fragmentActivity below are set only by initializeCard or
     * startEmailVerification. The event handlers use them for preferences, error text and fragment
     * transactions, so they stay null until one of those methods runs.
     */
    private Context context;
    /**
     * True when initializeCard was told the flow started from launch. onUploadResult clears it on
     * the first successful result, so later results update the widgets instead of opening a
     * creation step.
     */
    private boolean startedFromLaunch;
    private FragmentActivity fragmentActivity;
    /**
     * Snackbar target for error messages; each request method overwrites it with its caller's
     * layout.
     */
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferenceData preferenceStore;
    /**
     * Receives a progress toggle from every result handler and the card id from onTokenReceived.
     */
    private CardListener cardActions;
    /**
     * This map is reused for every UNLINK_CARD event. The "cause" put by onVerifyFailed is
     * removed before an attempt is logged.
     */
    private final HashMap<String, Object> statusParams = new HashMap<>();
    private ProgressView progressView;
    /**
     * Armed by showProfileNotification and consumed by lockView, so lockView acts at most once per
     * arming.
     */
    private boolean pendingClick;

    /**
     * Starts with a fresh preference store, so request methods that run before initializeCard or
     * startEmailVerification can still read DEFAULT_REGION. Those two methods later replace it
     * with the caller's store.
     */
    public CardDashboard() {
        startedFromLaunch = false;
        pendingClick = false;
        preferenceStore =  new SharedPreferenceData();
    }

    // Keeps a single copy of each token whose stored timestamp is still valid.
    private ArrayList<String> filterUnexpiredTokens(ArrayList<String> tokens, DashboardDatabase database) {
        ArrayList<String> arrayList;
        DateFormatter formatter = new DateFormatter();
        // The HashSet drops duplicates but does not keep input order; the loop below then reorders
        // and trims the survivors.
        ArrayList<String> removeDuplicates = new ArrayList<String>(new HashSet<String>(tokens));
        try {
            // A valid token is removed and re-added so it moves to the end, and an expired one is
            // dropped. Valid tokens therefore end up in order of their last appearance. Example:
            // [A, B, A] with A valid and B expired gives [B, A] after i=0, [A] after i=1 and [A]
            // after i=2.
            for (int i = 0; i < tokens.size(); ++i) {
                // The current time is read again on each pass, so two copies of a token near its
                // limit are judged against slightly different moments.
                final String now = formatter.getCurrentTimestamp();
                String token_time_stamp = database.getSsoField(tokens.get(i), "token_time_stamp");
                String token_status = database.getSsoField(tokens.get(i), "token_status");
                if (formatter.isWithinValidity(now, token_time_stamp)) {
                    removeDuplicates.remove(tokens.get(i));
                    removeDuplicates.add(tokens.get(i));
                }
                else {
                    removeDuplicates.remove(tokens.get(i));
                }
            }
            arrayList = removeDuplicates;
        }
        catch (Exception ex) {
            // If a lookup throws, the list is returned as it stands, so tokens not yet checked
            // stay in it whether or not they are expired.
            ex.printStackTrace();
            arrayList = removeDuplicates;
        }
        return arrayList;
    }
    /**
     * Copies the card's institute, id, name, barcode type and typed field values into
     * ID_CARD_WIDGETS_* preferences, then starts the widget service. onUploadResult calls it for a
     * successful result when the flow did not start from launch.
     */
    private void populateCardWidgets(final Activity activity, final CardInfoServerEvent cardInfoServerEvent) throws Exception {
        // Marks the stored widget data as not expired before it is rewritten below.
        this.preferenceStore.putBoolean(activity, "ID_CARD_WIDGETS_EXPIRED", false);
        this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_INSTITUTE_NAME", cardInfoServerEvent.getResponse().getCardInfo().getInstituteName());
        this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_CARD_ID", cardInfoServerEvent.getResponse().getCardInfo().getCardId());
        this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_CARD_NAME", cardInfoServerEvent.getResponse().getCardInfo().getCardName());
        // A null-bitmap placeholder is written before the download thread starts, so this key no
        // longer holds the previous card's barcode while the download runs. generateBarcode
        // overwrites it afterwards.
        this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(null));
        // The download runs off the calling thread and can finish after startWidgetsService below,
        // so the widgets may first read the placeholder.
        new Thread(() -> CardDashboard.this.generateBarcode(cardInfoServerEvent)).start();
        this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE_TYPE", cardInfoServerEvent.getResponse().getCardInfo().getBarcodeType());
        // Fields without a type are skipped. Each recognised type writes its own keys, and when
        // two fields share a type the later one overwrites the earlier.
        for (int j = 0; j < cardInfoServerEvent.getResponse().getCardInfo().getFields().size(); ++j) {
            if (cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getType() != null) {
                if (cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getType().equalsIgnoreCase("thumb")) {
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_URL_PHOTO", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getValue());
                }
                if (cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getType().equalsIgnoreCase("primary-1")) {
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getLabel());
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_PRIMARY_1", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getValue());
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getDateFormat());
                }
                if (cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getType().equalsIgnoreCase("barcode-id")) {
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getLabel());
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE_ID", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getValue());
                }
                if (cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getType().equalsIgnoreCase("sec-1")) {
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_SEC_ID_LABEL", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getLabel());
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getValue());
                    this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", cardInfoServerEvent.getResponse().getCardInfo().getFields().get(j).getDateFormat());
                }
            }
        }
        AppUtils.startWidgetsService(activity);
    }

    /**
     * Runs on the thread started by populateCardWidgets. Spaces are stripped from the barcode URL
     * before the download, and any failure stores the same null-bitmap placeholder that was
     * written first.
     */
    private void generateBarcode(CardInfoServerEvent cardInfoServerEvent) {
        try {
            Bitmap downloadBitmap = new BitmapDownloader().downloadBitmap(cardInfoServerEvent.getResponse().getCardInfo().getBarcode().replace(" ", ""));
            this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(downloadBitmap));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.preferenceStore.putString(this.context, "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(null));
        }
    }

    /**
     * Forwards a card activation to the router only when the token list still holds at least one
     * unexpired token; otherwise it returns without any callback or message.
     */
    public void sendCardRequest(Context context, CoordinatorLayout coordinatorLayout, DashboardRouter router,
                                String email, String session, String key, String organization, ArrayList<String> arrayList,
                                String messageId, String receivedToken, String cardFields, String packageName,
                                String name, String run, DashboardDatabase dashboardDatabase)
    {
        // filterUnexpiredTokens runs twice, once for this check and once for the list that is
        // sent, so every token is looked up in the database on both passes.
        if (arrayList != null && arrayList.size() > 0 && filterUnexpiredTokens(arrayList, dashboardDatabase).size() > 0) {
            // The snackbar layout is replaced only when a request is actually sent.
            this.coordinatorLayout = coordinatorLayout;
            router.activateCards(context, email, session, key, organization, this.filterUnexpiredTokens(arrayList, dashboardDatabase), receivedToken, messageId, cardFields, packageName, name, run, dashboardDatabase, this.preferenceStore.getString(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Registers the device for the stored region with every known email: the database list, the
     * primary EMAIL_ID and any ALTERNATE_EMAILS, with no duplicates removed.
     */
    public void requestEmailVerification(Context context, String tag, String packageName, String name, String version,
                                         String session, AuthView view, EmailRegistrationRequester registrar, DashboardDatabase dashboardDatabase)
    {
        ArrayList<String> emails = dashboardDatabase.getAllEmails();
        // A null database result becomes an empty list, so the adds below cannot fail on it.
        if (emails == null) {
            emails = new ArrayList<>();
        }
        // The primary email is added even when the database list already contains it.
        emails.add(this.preferenceStore.getString(context, "EMAIL_ID"));
        final ArrayList<String> alternate = this.preferenceStore.getStringList("ALTERNATE_EMAILS");
        if (alternate != null) {
            emails.addAll(alternate);
        }
        // The device id is computed on each call and sent with the region from DEFAULT_REGION.
        registrar.registerRegion(context, "responderid123", tag, packageName, name, version, new DeviceIdProvider().getDeviceId(context), this.preferenceStore.getString(context, "DEFAULT_REGION"), emails, view);
    }

    /**
     * Flattens the toolbar, hides the menu item and the custom header, and hides the given layout.
     * setupToolbar brings the header back and turns the built-in title off again.
     */
    public void hideToolbarElements(Toolbar toolbar, MenuItem menuItem, RelativeLayout relativeLayout, boolean carded) {
        try {
            toolbar.setElevation(0.0f);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
            // The screen shown over the dashboard shows its own title on the toolbar in place of the dashboard's.
            toolbar.findViewById(R.id.top_header_text).setVisibility(View.GONE);
            ((AppCompatActivity) toolbar.getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            if (carded) {
                relativeLayout.setVisibility(RelativeLayout.GONE);
            }
            else {
                relativeLayout.setVisibility(RelativeLayout.GONE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the header with the user's name and photo from preferences, using cached photo bytes
     * from the database in preference to a network load.
     */
    public void bindUserHeader(final Context context, final TextView textView, final ImageView imageView, final SharedPreferenceData preferenceStore, final DashboardDatabase dashboardDatabase) {
        final Activity activity = (Activity)context;
        String displayName;
        // First and last names are used only when both are non-empty and neither is the literal
        // text null in any case. Otherwise USER_FULL_NAME is shown, and when that is empty or
        // null, EMAIL_ID_DASHBOARD is shown.
        if (!preferenceStore.getString(context, "USER_FIRST_NAME").isEmpty() && (!preferenceStore.getString(context, "USER_FIRST_NAME").equalsIgnoreCase("null") && !preferenceStore.getString(context, "USER_LAST_NAME").isEmpty()) && !preferenceStore.getString(context, "USER_LAST_NAME").equalsIgnoreCase("null")) {
            displayName = preferenceStore.getString(context, "USER_FIRST_NAME") + " " + preferenceStore.getString(context, "USER_LAST_NAME");
        }
        else {
            final String fullName = preferenceStore.getString(context, "USER_FULL_NAME");
            String nameKey;
            if (AppUtils.isEmptyOrNull(fullName)) {
                nameKey = "EMAIL_ID_DASHBOARD";
            }
            else {
                nameKey = "USER_FULL_NAME";
            }
            displayName = preferenceStore.getString(context, nameKey);
        }
        textView.setText((CharSequence)displayName);
        Bitmap decodeBitmap = null;
        if (!AppUtils.isEmptyOrNull(preferenceStore.getString(context, "USER_PROFILE_PHOTO"))) {
            // The cached bytes are used only while the stored photo URL matches the one the
            // database recorded under user_photo; a different URL is loaded from the network.
            if (preferenceStore.getString(context, "USER_PROFILE_PHOTO").equalsIgnoreCase(dashboardDatabase.getUserInfoString("user_photo"))) {
                final byte[] photoBytes = dashboardDatabase.getUserInfoBlob("user_photo_byte_array");
                if (photoBytes != null) {
                    decodeBitmap = AppUtils.decodeBitmap(photoBytes);
                }
                else {
                    // Posting reads getHeight and getWidth when the runnable runs on the UI
                    // thread, after layout has had a chance to size the view, instead of reading
                    // them now.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.getInstance().loadImage(preferenceStore.getString(context, "USER_PROFILE_PHOTO"), imageView, imageView.getHeight(), imageView.getWidth(), 0);
                        }
                    };
                    imageView.post(runnable);
                    // Returns early so the null bitmap below is not set on the view the loader
                    // fills.
                    return;
                }
            }
            else {
                 Runnable runnable =  new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().loadImage(preferenceStore.getString(context, "USER_PROFILE_PHOTO"), imageView, imageView.getHeight(), imageView.getWidth(), 0);
                    }
                };
                imageView.post(runnable);
                return;
            }
        }
        // When no profile photo is stored, decodeBitmap is still null and this clears the image
        // view.
        imageView.setImageBitmap(decodeBitmap);
    }

    /**
     * Handles a dashboard load error. It stops the loading indicator, then either passes a session
     * error on or shows the error text and adjusts which dashboard layouts are visible.
     */
    public void refreshDashboard(Context context, LinearLayout linearLayout, LinearLayout linearLayout2, RelativeLayout relativeLayout, boolean emptylayout, ImageView imageView, DashboardErrorEvent dashboardErrorEvent, DashboardDatabase dashboardDatabase, SharedPreferenceData preferenceStore, ProgressView progressView, CoordinatorLayout coordinatorLayout) throws Exception {
        progressView.setLoading(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(dashboardErrorEvent.getErrorCode())) {
            // A session error goes to handleSessionError only when SUCCESS_DASHBOARD is non-empty;
            // with an empty value the user only sees the snackbar.
            if (!preferenceStore.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleSessionError(context,preferenceStore,dashboardErrorEvent.getErrorCode(),dashboardErrorEvent.getErrorMessage());
            }
            else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
            }
        }
        else {
            // When online with a cached card-field array that exists but is empty, the relative
            // layout is hidden and the second linear layout is shown.
            if (AppUtils.isNetworkConnected(context) && dashboardDatabase.getCardFieldsJson(preferenceStore.getString(context, "DEFAULT_REGION")) != null && dashboardDatabase.getCardFieldsJson(preferenceStore.getString(context, "DEFAULT_REGION")).length() == 0) {
                relativeLayout.setVisibility(RelativeLayout.GONE);
                this.toggleLayoutVisibility(linearLayout, linearLayout2, false);
            }
            // A failure while building the message or reading the cache is swallowed, and any
            // visibility change already made stays in place.
            try {
                final String message = ErrorMessages.getErrorMessage(context, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
                // The offline layout is chosen by matching the shown message against the exact
                // text No Internet Connection!. It also needs the region's card list to be
                // non-null and empty, and in that case the second linear layout is shown while the
                // relative layout and image are hidden.
                if (message != null && message.equalsIgnoreCase("No Internet Connection!") && dashboardDatabase.getCardsByRegion(preferenceStore.getString(context, "DEFAULT_REGION")) != null && dashboardDatabase.getCardsByRegion(preferenceStore.getString(context, "DEFAULT_REGION")).size() == 0) {
                    linearLayout2.setVisibility(RelativeLayout.VISIBLE);
                    relativeLayout.setVisibility(RelativeLayout.GONE);
                    imageView.setVisibility(ImageView.GONE);
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Installs the toolbar with an up arrow and gives the title to the custom header view instead
     * of the action bar's own title.
     */
    public void setupToolbar(final AppCompatActivity activity, final Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setTitle("");
        toolbar.findViewById(R.id.top_header_text).setVisibility(View.VISIBLE);
    }

    /**
     * Passing true shows the empty state and hides the card layout. Passing false only shows the
     * card layout and leaves the empty state's visibility as it was.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public void toggleLayoutVisibility(LinearLayout emptyState, LinearLayout cardState, boolean showEmptyState) {
        if (showEmptyState) {
            emptyState.setVisibility(View.VISIBLE);
            cardState.setVisibility(View.GONE);
        } else {
            cardState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only after showProfileNotification has armed it. It clears the flag, resets the view
     * through Utils, tints the status bar white and stops the view taking clicks or focus.
     */
    public void lockView(Context context, View view) {
        final Activity activity = (Activity)context;
        if (this.pendingClick) {
            this.pendingClick = false;
            new Utils().reset(view);
            AppUtils.applyStatusBarTint(view, activity, context.getResources().getColor(R.color.white));
            view.setClickable(false);
            view.setFocusable(false);
        }
    }

    /**
     * Shows the profile notification bar that an upward swipe asked for and arms lockView, which
     * puts the bar back in place and locks it the next time a card opens.
     */
    public void showProfileNotification(Context context, View view) {
        this.pendingClick = true;
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
        view.setFocusable(true);
    }

    /**
     * Replaces the region's cached card JSON with the given cards, newest first; an empty list
     * only deletes the region's rows.
     */
    public void saveCardFields(ArrayList<Card> cards, DashboardDatabase database, String region) {
        if (cards.size() == 0) {
            database.deleteRegionRows("iDeeDashboardCardFieldsJsonInfo", region);
        }
        if (cards.size() > 0) {
            // Sorts the caller's list in place. Comparing second to first gives descending order,
            // so with timestamps t1 < t2 the card at t2 comes first; a card without a timestamp
            // compares equal to every other.
            Collections.sort (cards, new Comparator<Card>() {
                @Override
                public int compare(Card first, Card second) {
                    if (second.getTimestamp() != null && first.getTimestamp() != null) {
                        return second.getTimestamp().compareTo(first.getTimestamp());
                    }
                    else {
                        return 0;
                    }
                }
            });

            final JsonArray cardFieldsJson = new GsonBuilder().create().toJsonTree(cards).getAsJsonArray();
            // Rows are deleted only after serialization, so a Gson failure leaves the old cache in
            // the database.
            database.deleteRegionRows("iDeeDashboardCardFieldsJsonInfo", region);
            database.saveCardFieldsJson(cardFieldsJson, region);
        }
    }

    /**
     * Remembers the snackbar layout and asks the token refresher for a new token in the stored
     * region, passing the caller's values through unchanged.
     */
    public void startCardFlow(final Context context, CoordinatorLayout coordinatorLayout, TokenRefresher tokenRefresher, String response, String s2, String s3, String s4, String s5, String s6, String s7, String s8, AuthView view) {
        this.coordinatorLayout = coordinatorLayout;
        tokenRefresher.refreshToken(context, response, s2, s3, s4, s5, s6, s7, s8, view, this.preferenceStore.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Stores the card, context, activity, listener and launch flag that the issue and upload
     * handlers read, then asks the interactor to issue the card at the initialize step.
     */
    public void initializeCard(Context context, SharedPreferenceData preferenceStore, CardDetailInteractor manuallyEnterCard, String s, String s2, String s3, Card currentCard, String s4, String s5, boolean startedFromLaunch, CardListener cardActions, CoordinatorLayout coordinatorLayout, AuthView view) {
        this.preferenceStore = preferenceStore;
        this.currentCard = currentCard;
        this.startedFromLaunch = startedFromLaunch;
        this.context = context;
        this.fragmentActivity = (FragmentActivity)context;
        this.coordinatorLayout = coordinatorLayout;
        this.cardActions = cardActions;
        // A pending photo upload is cleared before the call, so only this call passes the
        // upload-photo step; a second initializeCard issues the card with a null step.
        if (UserSession.getInstance().isUploadPhotoPending()) {
            UserSession.getInstance().setUploadPhotoPending(false);
            manuallyEnterCard.issueCard(this.context, s, s2, s3, null, this.currentCard.getOrganizationId(), this.currentCard.getCardId(), this.currentCard.getOrganizationName(), s4, s5, null, view, "initialize", 0, this.currentCard.getTemplateId(), "upload-photo", preferenceStore.getString(context, "DEFAULT_REGION"));
        }
        else {
            manuallyEnterCard.issueCard(this.context, s, s2, s3, null, this.currentCard.getOrganizationId(), this.currentCard.getCardId(), this.currentCard.getOrganizationName(), s4, s5, null, view, "initialize", 0, this.currentCard.getTemplateId(), null, preferenceStore.getString(context, "DEFAULT_REGION"));
        }
    }

    /**
     * Stores the card id, context, activity, layout and listener that onTokenReceived and
     * onCardCheckFailure need, then asks the presenter to check the user by email in the stored
     * region.
     */
    public void startEmailVerification(Context context, SharedPreferenceData preferenceStore, AuthPresenter presenter, String appId, String appVersion, String appType, String email, String deviceId, String cardId, CoordinatorLayout coordinatorLayout, CardListener listener, AuthView view) {
        this.preferenceStore = preferenceStore;
        this.cardId = cardId;
        this.context = context;
        this.fragmentActivity = (FragmentActivity)context;
        this.coordinatorLayout = coordinatorLayout;
        this.cardActions = listener;
        presenter.checkUser(context, appId, appVersion, appType, email, "email", deviceId, view, preferenceStore.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Syncs user data in the stored DEFAULT_REGION; createCardWithRegion takes the region from the
     * caller instead and uses syncUserIfIdle.
     */
    public void createCard(Context context, CoordinatorLayout coordinatorLayout, SyncManager syncManager, String appId, String appVersion, String appType, String userToken, String deviceToken, AuthView view) {
        this.coordinatorLayout = coordinatorLayout;
        syncManager.syncUser(context, appId, appVersion, appType, userToken, deviceToken, view, this.preferenceStore.getString(context, "DEFAULT_REGION"));
    }

    public void createCardWithRegion(Context context, CoordinatorLayout coordinatorLayout, SyncManager syncManager, String appId, String appVersion, String appType, String userToken, String deviceToken, AuthView view, String region) {
        this.coordinatorLayout = coordinatorLayout;
        syncManager.syncUserIfIdle(context, appId, appVersion, appType, userToken, deviceToken, view, region);
    }

    /**
     * Keeps the token for onEmailVerifyResult and submits an unlink-card action for the card in
     * the stored region.
     */
    public void unlinkCard(Context context, AddCredentialApi api, String token, String session, String key, String issuer, String email, String verification, String packageName, String version, String cardId, AuthView view) {
        this.pendingToken = token;
        api.submitCardAction(context, session, key, issuer, email, "unlink-card", verification, packageName, version, cardId, view, this.preferenceStore.getString(context, "DEFAULT_REGION"));
    }

    public ArrayList<Card> removeDuplicateCards(ArrayList<Card> cards) {
        return DashboardDatabase.filterSameIds(cards);
    }

    /**
     * Rebuilds the caller's list from the region's cached JSON, drops repeated ids via
     * filterSameIds and appends one blank Card; the same list object is returned.
     */
    public ArrayList<Card> loadCachedCards(Context context, DashboardDatabase dashboardDatabase, ArrayList<Card> cards) {
        try {
            // If the cache read returns null, toString throws, and the catch returns the list
            // unchanged because clear has not run yet.
            final JSONArray cardsJson = dashboardDatabase.getCardFieldsJson(this.preferenceStore.getString(context, "DEFAULT_REGION"));
            final ArrayList<Card> list = (ArrayList<Card>)new Gson().fromJson(cardsJson.toString(), new TypeToken<ArrayList<Card>>(){}.getType());
            cards.clear();
            cards.addAll(list);
            final ArrayList<Card> unique = this.removeDuplicateCards(cards);
            cards.clear();
            cards.addAll(unique);
            // The blank Card is added after deduplication, so it is never dropped as a repeat;
            // three unique cached cards come back as four entries.
            cards.add(cards.size(), new Card());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return cards;
    }

    /**
     * Returns the first card whose id matches ignoring case, or a new empty Card when none does,
     * so the result is never null.
     */
    public Card findCardById(ArrayList<Card> cards, String cardId) {
        Card card = new Card();
        for (int i = 0; i < cards.size(); ++i) {
            if (cards.get(i).getCardId().equalsIgnoreCase(cardId)) {
                card = cards.get(i);
                break;
            }
        }
        return card;
    }

    /**
     * Records TIME_STAMP_UPDATED only while FIRST_TIME_FUNCTION is unset; setting that flag makes
     * later calls leave the timestamp alone.
     */
    public void markFirstTimeRun(Context context, SharedPreferenceData preferenceStore) {
        if (!preferenceStore.getBoolean(context, "FIRST_TIME_FUNCTION")) {
            preferenceStore.putString(context, "TIME_STAMP_UPDATED", new DateFormatter().getCurrentTimestamp());
            preferenceStore.putBoolean(context, "FIRST_TIME_FUNCTION", true);
        }
    }

    /**
     * Reads the region through the application context because no context is passed in.
     */
    public void fetchCardData(CoordinatorLayout coordinatorLayout, NotificationRepository repository, String s, String s2, String s3, String s4, String s5, String url, AuthView view) {
        this.coordinatorLayout = coordinatorLayout;
        repository.fetchNotificationMeta(s, s2, s3, s4, s5, url, view, this.preferenceStore.getString(Id123Application.Companion.getAppContext(), "DEFAULT_REGION"));
    }

    /**
     * Uses the same case-insensitive match as findCardById but only reports whether one exists; an
     * empty list gives false.
     */
    public boolean containsCardId(ArrayList<Card> cards, String cardId) {
        boolean found = false;
        for (int i = 0; i < cards.size(); ++i) {
            if (cards.get(i).getCardId().equalsIgnoreCase(cardId)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Otto calls this for each posted CardResult while the instance is registered on the bus. A
     * success opens the step named by the message, and any other message or status does nothing.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardResult issueCardServerEvent) {
        if (issueCardServerEvent.getCard().getStatus().equalsIgnoreCase("success")) {
            // Every branch replaces fragments in the fragmentActivity stored by initializeCard or
            // startEmailVerification, so one of those must have run first.
            if (issueCardServerEvent.getMessage().equalsIgnoreCase("check-card-exists")) {
                final CreateCardSecurityQuestionsFragment fragment = new CreateCardSecurityQuestionsFragment();
                final FragmentActivity fragmentActivity = this.fragmentActivity;
                final String tag = CreateCardSecurityQuestionsFragment.TAG;
                final Bundle bundle = new Bundle();

                AppUtils.replaceFragmentWithFirstStep(fragment, fragmentActivity, tag, bundle, 0, null, null, issueCardServerEvent.getCard().getCard(), issueCardServerEvent.getCard().getCard().getSecurityQuestions(), false, issueCardServerEvent.getCard().getCard().getCardDetails(), false, true);
            }
            else if (issueCardServerEvent.getMessage().equalsIgnoreCase("create-card")) {
                final CardCreateFragment fragment = new CardCreateFragment();
                final FragmentActivity fragmentActivity2 = this.fragmentActivity;
                final String screenName = CardCreateFragment.screenName;
                final Bundle bundle2 = new Bundle();

                AppUtils.replaceFragmentWithFirstStep(fragment, fragmentActivity2, screenName, bundle2, 0, null, null, issueCardServerEvent.getCard().getCard(), issueCardServerEvent.getCard().getCard().getSecurityQuestions(), false, issueCardServerEvent.getCard().getCard().getCardDetails(), false, true);
            }
            else if (issueCardServerEvent.getMessage().equalsIgnoreCase("upload-photo")) {
                final PhotoUploadFragment fragment = new PhotoUploadFragment();
                final FragmentActivity fragmentActivity3 = this.fragmentActivity;
                final String stepName2 = PhotoUploadFragment.stepName2;
                final Bundle bundle3 = new Bundle();

                AppUtils.replaceFragmentWithFirstStep(fragment, fragmentActivity3, stepName2, bundle3, 0, null, null, issueCardServerEvent.getCard().getCard(), issueCardServerEvent.getCard().getCard().getSecurityQuestions(), false, issueCardServerEvent.getCard().getCard().getCardDetails(), false, true);
            }
            else if (issueCardServerEvent.getMessage().equalsIgnoreCase("confirm-update")) {
                final CreateCardConfirmInfoFragment fragment = new CreateCardConfirmInfoFragment();
                final FragmentActivity fragmentActivity4 = this.fragmentActivity;
                final String tag2 = CreateCardConfirmInfoFragment.TAG;
                final Bundle bundle4 = new Bundle();

                AppUtils.replaceFragmentWithFirstStep(fragment, fragmentActivity4, tag2, bundle4, 0, null, null, issueCardServerEvent.getCard().getCard(), issueCardServerEvent.getCard().getCard().getSecurityQuestions(), false, issueCardServerEvent.getCard().getCard().getCardDetails(), false, true);
            }
        }
    }

    /**
     * Reports a card info error: a session code goes to handleSessionError when SUCCESS_DASHBOARD
     * is non-empty, and all else becomes a snackbar with the mapped message.
     */
    public void onCardCheckResult(CardInfoErrorEvent cardInfoErrorEvent) throws Exception {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(cardInfoErrorEvent.getCode()) && !preferenceStore.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleSessionError(this.fragmentActivity,this.preferenceStore,cardInfoErrorEvent.getCode(),cardInfoErrorEvent.getMessage());
            }
          else {
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.fragmentActivity, cardInfoErrorEvent.getCode(), cardInfoErrorEvent.getMessage()), true);
        }
    }

    public void onSyncEvent(RefreshSsoTokenEvent syncEvent) {
    }

    public void onCardListEvent(RefreshSsoTokenErrorEvent cardListEvent) {
    }

    /**
     * Uses the same routing as onCardCheckResult, but reads SUCCESS_DASHBOARD through a new
     * SharedPreferenceData and resolves the message with context instead of fragmentActivity.
     */
    public void onCardCreated(final CardInfoErrorEvent cardInfoErrorEvent) throws Exception {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(cardInfoErrorEvent.getCode()) && !new SharedPreferenceData().getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.context, this.preferenceStore, cardInfoErrorEvent.getCode(), cardInfoErrorEvent.getMessage());
        }
        else {
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.context, cardInfoErrorEvent.getCode(), cardInfoErrorEvent.getMessage()), true);
        }
    }

    /**
     * When the flow started from launch, a successful result opens the next creation step;
     * otherwise it writes the card to the widget preferences. A non-success status does nothing.
     */
    public void onUploadResult(final CardInfoServerEvent cardInfoServerEvent) throws Exception {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (cardInfoServerEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (this.startedFromLaunch) {
                // Cleared first so that only the first successful result after launch opens a
                // step.
                this.startedFromLaunch = false;
                // A pending photo upload takes precedence over security questions, which in turn
                // take precedence over plain card creation.
                if (UserSession.getInstance().isUploadPhotoPending()) {
                    UserSession.getInstance().setUploadPhotoPending(false);
                    AppUtils.replaceFragmentWithDeep(new PhotoUploadFragment(), this.fragmentActivity, PhotoUploadFragment.stepName2, new Bundle(), 0, this.pendingRequest, cardInfoServerEvent.getResponse().getCardInfo(), null, this.currentCard.getOrganizationId(), false, false, false);
                }
                else if (cardInfoServerEvent.getResponse().getCardInfo().getSecurityQuestions() != null && cardInfoServerEvent.getResponse().getCardInfo().getSecurityQuestions().size() > 0) {
                    AppUtils.replaceFragmentWithOrgCard(new CreateCardSecurityQuestionsFragment(), this.fragmentActivity, CreateCardSecurityQuestionsFragment.TAG, new Bundle(), 0, this.pendingRequest, cardInfoServerEvent.getResponse().getCardInfo(), null, this.currentCard.getOrganizationId(), false, cardInfoServerEvent.getResponse().getCardInfo().getCardName());
                }
                else {
                    AppUtils.replaceFragmentWithOrgCard(new CardCreateFragment(), this.fragmentActivity, CardCreateFragment.screenName, new Bundle(), 0, this.pendingRequest, cardInfoServerEvent.getResponse().getCardInfo(), null, this.currentCard.getOrganizationId(), false, cardInfoServerEvent.getResponse().getCardInfo().getCardName());
                }
            }
            else {
                // populateCardWidgets can throw, and this method passes the exception on to its
                // caller.
                this.populateCardWidgets(this.fragmentActivity, cardInfoServerEvent);
            }
        }
    }

    /**
     * Opens security questions when the confirmed card has any, and card creation otherwise. It
     * takes the organization id from the response and passes true where onUploadResult passes
     * false.
     */
    public void onConfirmUpdate(final CardInfoServerEvent cardInfoServerEvent) {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (cardInfoServerEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (cardInfoServerEvent.getResponse().getCardInfo().getSecurityQuestions() != null && cardInfoServerEvent.getResponse().getCardInfo().getSecurityQuestions().size() > 0) {
                AppUtils.replaceFragmentWithOrgCard(new CreateCardSecurityQuestionsFragment(), this.fragmentActivity, CreateCardSecurityQuestionsFragment.TAG, new Bundle(), 0, this.pendingRequest, cardInfoServerEvent.getResponse().getCardInfo(), null, cardInfoServerEvent.getResponse().getCardInfo().getOrganizationId(), true, cardInfoServerEvent.getResponse().getCardInfo().getCardName());
            }
            else {
                AppUtils.replaceFragmentWithOrgCard(new CardCreateFragment(), this.fragmentActivity, CardCreateFragment.screenName, new Bundle(), 0, this.pendingRequest, cardInfoServerEvent.getResponse().getCardInfo(), null, cardInfoServerEvent.getResponse().getCardInfo().getOrganizationId(), true, cardInfoServerEvent.getResponse().getCardInfo().getCardName());
            }
        }
    }

    /**
     * Routes a failed user check like the other errors, with messages resolved through the stored
     * activity.
     */
    public void onCardCheckFailure(final CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(checkUserErrorEvent.getCode()) && !this.preferenceStore.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.fragmentActivity,this.preferenceStore,checkUserErrorEvent.getCode(),checkUserErrorEvent.getMessage());
        }
        else {
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.fragmentActivity, checkUserErrorEvent.getCode(), checkUserErrorEvent.getMessage()), true);
        }
    }

    /**
     * Saves the auth token from the check result, then hands the card id stored by
     * startEmailVerification to the listener. If any part of the result is null, the exception is
     * printed and the remaining steps are skipped.
     */
    public void onTokenReceived(final CheckSuccessEvent checkSuccessEvent) {
        try {
            this.preferenceStore.putString(this.context, "AUTH_TOKEN", checkSuccessEvent.getResult().getData().getAuthToken());
            this.cardActions.setProgressVisible(true);
            this.cardActions.setProgressVisible(false);
            this.cardActions.onMessage(this.cardId);
            Log.i("CARD_ID", this.cardId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On success it logs an unlink attempt and opens the verification-code screen for a result,
     * carrying the token kept by unlinkCard; other statuses do nothing.
     */
    public void onEmailVerifyResult(final UnlinkResponseEvent unlinkResponseEvent) {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (unlinkResponseEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            this.statusParams.remove("cause");
            this.statusParams.put("status", "attempt");
            Analytics.logEvent(Analytics.UNLINK_CARD, this.statusParams);
            final Bundle bundle = new Bundle();
            AppUtils.startActivityForResultExtra(this.fragmentActivity,  EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", this.pendingToken, 37, true);
        }
    }

    /**
     * Shows or routes the unlink error, then logs the failure with the same mapped message as its
     * cause.
     */
    public void onVerifyFailed(final UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        this.cardActions.setProgressVisible(true);
        this.cardActions.setProgressVisible(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(unlinkErrorEvent.getErrorCode()) && !this.preferenceStore.getString(this.context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.fragmentActivity,this.preferenceStore,unlinkErrorEvent.getErrorCode(),unlinkErrorEvent.getErrorMessage());
        }
        else {
            AppUtils.showSnackbarOnLayout(this.coordinatorLayout, ErrorMessages.getErrorMessage(this.fragmentActivity, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
        }
        this.statusParams.put("status", "failure");
        this.statusParams.put("cause", ErrorMessages.getErrorMessage(this.fragmentActivity, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()));
        Analytics.logEvent(Analytics.UNLINK_CARD, this.statusParams);
    }
}
