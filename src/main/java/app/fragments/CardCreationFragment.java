/*
 * Shows one card in a WebView and connects its options menu to edit, delete, feedback, terms and
 * help actions, with results coming back as bus events. inflateView binds the views and runs
 * initializeCard, which reads the card from the fragment arguments and loads the card page; on
 * later resumes it also asks for the dashboard. Events arrive on the @Subscribe handlers.
 * Card-info responses either open the edit form or copy fields into preferences for the
 * home-screen widget. Dashboard responses may swap in the native card screen or leave when the
 * card is gone, and a delete runs as a chain of user check, unlink and email verification. The
 * needsRefresh flag ties onPause, onResume and initializeCard together, and isPageLoading ties the
 * page-load timeout to onPageFinished.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import io.id123.responderid.R;

import cardinfo.CardInfoErrorEvent;
import cardinfo.CardInfoRequest;
import cardinfo.CardInfoServerEvent;




import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.BitmapDownloader;
import app.common.CardAnimationHelper;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;

import analytics.Analytics;

import session.UserSession;

import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;


import widget.CardWidgetRenderer;

import app.auth2.CardDashboard;
import app.auth2.DashboardErrorEvent;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;



import organizations.Organization;

import app.db.DashboardDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import cardinfo.CardInfo;
import model.Card;
import prefs.SharedPreferenceData;
import androidx.core.view.ViewCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * Every handler reads and writes stored values through sharedPref, which initializeCard creates,
 * so initializeCard must run before any menu action or bus event is handled.
 */
public class CardCreationFragment extends BaseFragment {
    /**
     * Kept across delete attempts: a failure adds a cause entry, and the next success handler
     * removes it before tracking.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    /**
     * Cards read from the local dashboard database for the widget renderer; each load refills the
     * list rather than appending to it.
     */
    private final ArrayList<Card> cardModels = new ArrayList<>();
    private Card cardModel;
    private Toolbar toolbar;
    private WebView webView;
    private String cardId = "", cardUrl = "", apiToken = "", feedbackUrl = "", termsUrl = "";
    private boolean isExpired = false;
    private SharedPreferenceData sharedPref;
    /**
     * Set just before an edit request so that the next successful card-info response opens the
     * edit form instead of updating widget preferences; cleared when that response is handled.
     */
    private boolean isEditing = false;
    private AddCredentialApi cardApi;
    private AuthPresenter emailCardApi;
    private CoordinatorLayout coordinatorLayout;
    private CardInfoRequest cardInfoRequest;
    private Organization organizationModel;
    private boolean isCreationUpdate = false;
    private CardDashboard dashboardRequest;
    /**
     * False until the first onPause. While it is true, onResume reruns initializeCard, which then
     * skips the up-front spinner and triggers a dashboard fetch.
     */
    private boolean needsRefresh = false;
    private SyncManager dashboardCallback;
    /**
     * True from setupWebView until onPageFinished; the page-load timeout only shows the error page
     * while it is still true.
     */
    private boolean isPageLoading = false;
    /**
     * Bound to the main looper so timeout runnables touch the WebView on the UI thread; onPause
     * empties it.
     */
    private final Handler pageTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * The stored region preference is always passed as the last argument; onCardInfoServerEvent
     * and onCardInfoErrorEvent are the handlers in this fragment for card-info results.
     */
    private void requestEditCard(
            Context context, String purpose, String version, String appType, String apiToken, String category, String token,
            String deviceToken) {
        cardInfoRequest.fetchCardInfo(
                context, purpose, version, appType, apiToken, category, token, deviceToken, this,
                sharedPref.getString(context, "DEFAULT_REGION"));
    }

    /**
     * First step of the delete chain: it only runs a user check with the fixed type "email", and
     * the unlink request is sent later from onCheckUserServerEvent once that check succeeds.
     */
    private void requestDeleteCard(
            Context context, String purpose, String version, String appType, String userId, String deviceID) {
        emailCardApi.checkUser(
                context, purpose, version, appType, userId, "email", deviceID, this,
                sharedPref.getString(context, "DEFAULT_REGION"));
    }


    /**
     * Sends the fixed action "unlink-card". Arguments bind by position, so the caller's order
     * decides which stored token lands in each slot.
     */
    private void requestUnlinkCard(
            Context context, String purpose, String version, String appType, String categoryId, String userId, String facilityId,
            String deviceToken, String token_type) {
        cardApi.updateCard(
                context, purpose, version, appType, categoryId, "unlink-card", userId, facilityId, deviceToken, token_type,
                this, sharedPref.getString(context, "DEFAULT_REGION"));
    }

    /**
     * When arguments exist they must carry CARD_MODEL, because its getters are called at once.
     * Without arguments every string field keeps its empty default and cardModel stays null, which
     * the edit menu path checks for.
     */
    private void readCardArguments() {
        if (getArguments() != null) {
            cardModel = getArguments().getParcelable("CARD_MODEL");
            cardId = cardModel.getCardId();
            cardUrl = cardModel.getCardUrl();
            apiToken = cardModel.getApiToken();
            feedbackUrl = cardModel.getFeedbackUrl();
            termsUrl = cardModel.getTermsUrl();
            isExpired = cardModel.isExpired();
            isCreationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
            // CARD_ID is persisted only when getActivity() is non-null.
            if (getActivity() != null) {
                sharedPref.putString(getActivity(), "CARD_ID", cardId);
            }
            String expiryDate = getArguments().getString("CARD_EXPIRED_DATE");
            isCreationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");
        }
    }


    /**
     * Reads the region's stored card JSON, turns it into Card objects with Gson, and keeps only
     * the first card for each id, comparing ids without case. For ids "A1", "a1", "B2" the list
     * ends as the "A1" and "B2" cards in their original order. Any failure, including a null id
     * rejected by the case-insensitive comparator, is printed, and the list keeps whatever state
     * it had reached.
     */
    private void loadCardModels(DashboardDatabase dbHelper) {
        try {
            JSONArray array = dbHelper.getCardFieldsJson(sharedPref.getString(getActivity(), "DEFAULT_REGION"));
            Gson gson = new Gson();
            ArrayList<Card> allCards = gson.fromJson(array.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());

            cardModels.clear();
            cardModels.addAll(allCards);

            // Drops cards whose id was already added
            Set<String> seenCardIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            ArrayList<Card> uniqueCards = new ArrayList<>();
            for (Card card : cardModels) {
                if (seenCardIds.add(card.getCardId())) {
                    uniqueCards.add(card);
                }
            }
            cardModels.clear();
            cardModels.addAll(uniqueCards);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread started from showCardInfo because it downloads. Spaces are stripped from
     * the barcode value before it is used as the download address. On failure the encoding of a
     * null bitmap is stored, so the widget key is rewritten in that case too.
     */
    private void loadBarcodeImage(CardInfoServerEvent event) {
        try {
            BitmapDownloader downloader = new BitmapDownloader();
            Bitmap barcodeBitmap = downloader.downloadBitmap(
                    event.getResponse().getCardInfo().getBarcodeValue().replace(" ", ""));
            sharedPref.putString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(barcodeBitmap));
        } catch (Exception e) {
            e.printStackTrace();
            sharedPref.putString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(null));
        }
    }

    /**
     * Order matters: sharedPref must exist before readCardArguments and loadCardPage use it, and
     * cardId must be read before the widget check compares it.
     */
    private void initializeCard() {
        sharedPref = new SharedPreferenceData();
        DashboardDatabase dbHelper = new DashboardDatabase(getActivity());
        readCardArguments();
        cardApi = new AddCredentialApi();
        cardInfoRequest = new CardInfoRequest();
        emailCardApi = new AuthPresenter();
        setupToolbar();

        // On the first call the spinner is shown up front; on a resume refresh the spinner is left
        // to the WebView client's onPageStarted.
        if (!needsRefresh) {
            showProgress();
        }
        loadCardPage();

        // Re-renders the widget only after an update of the card the widget currently shows; ids
        // compare without case, so "abc" matches a stored "ABC".
        if (isCreationUpdate && cardId
                .equalsIgnoreCase(sharedPref.getString(getActivity(), "ID_CARD_WIDGETS_CARD_ID"))) {
            loadCardModels(dbHelper);

            new CardWidgetRenderer().render(getActivity(), 0, cardModels, sharedPref);
        }

        // The flag is cleared before fetching, so one onPause call produces exactly one dashboard
        // fetch.
        if (needsRefresh) {
            needsRefresh = false;
            dashboardRequest.createCard(
                    getActivity(), coordinatorLayout, dashboardCallback, "sampleapp",
                    AppUtils.getVersionString(getActivity(), false),
                    getResources().getString(R.string.app_type),
                    sharedPref.getString(getActivity(), "USER_TOKEN"), sharedPref.getString(getActivity(), "DEVICE_TOKEN"), this);
        }
    }

    /**
     * Publishes the card to the widget through preferences in this order: fixed fields, then a
     * placeholder barcode, then fields chosen by key, and last a widget service start. The expired
     * flag is forced to false here.
     */
    private void showCardInfo(CardInfoServerEvent event) throws Exception {
        sharedPref.putBoolean(getActivity(), "ID_CARD_WIDGETS_EXPIRED", false);
        sharedPref
                .putString(getActivity(), "ID_CARD_WIDGETS_INSTITUTE_NAME", event.getResponse().getCardInfo().getInstituteName());
        sharedPref.putString(getActivity(), "ID_CARD_WIDGETS_CARD_ID", event.getResponse().getCardInfo().getCardId());
        sharedPref
                .putString(getActivity(), "ID_CARD_WIDGETS_CARD_NAME", event.getResponse().getCardInfo().getCardName());
        // The placeholder is written before the download thread starts, so a barcode from an
        // earlier card is replaced before the download runs, which may finish later or fail.
        sharedPref
                .putString(getActivity(), "ID_CARD_WIDGETS_BARCODE", AppUtils.bitmapToBase64(null));
        new Thread(() -> loadBarcodeImage(event)).start();
        sharedPref
                .putString(getActivity(), "ID_CARD_WIDGETS_BARCODE_TYPE", event.getResponse().getCardInfo().getBarcodeType());

        // Field keys compare without case and null keys are skipped. "thumb" feeds the photo,
        // "primary-1" and "sec-1" each store label, value and date format, and "barcode-id" stores
        // label and value. If a key repeats, the last matching field wins because each match
        // overwrites the same preferences.
        for (int i = 0; i < event.getResponse().getCardInfo().getFields().size(); i++) {
            if (event.getResponse().getCardInfo().getFields().get(i).getKey() != null) {
                if (event.getResponse().getCardInfo().getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_URL_PHOTO",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getValue());
                }
                if (event.getResponse().getCardInfo().getFields().get(i).getKey().equalsIgnoreCase("primary-1")) {
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_LABEL",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getLabel());
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_PRIMARY_1",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getValue());
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getDateFormat());
                }
                if (event.getResponse().getCardInfo().getFields().get(i).getKey().equalsIgnoreCase("barcode-id")) {
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_BARCODE_ID_LABEL",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getLabel());
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_BARCODE_ID",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getValue());
                }
                if (event.getResponse().getCardInfo().getFields().get(i).getKey().equalsIgnoreCase("sec-1")) {
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_SEC_ID_LABEL",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getLabel());
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_BARCODE_SEC_ID",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getValue());
                    sharedPref.putString(
                            getActivity(), "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT",
                            event.getResponse().getCardInfo().getFields()
                                    .get(i).getDateFormat());
                }
            }
        }

        // Comes after the field loop so the service starts with every field key already written;
        // only the barcode may still be arriving from the download thread.
        AppUtils.startWidgetsService(getActivity());
    }

    /**
     * All three branches load the same URL into the same WebView; they differ only in the
     * animation side effect.
     */
    private void loadCardPage() {
        String cardAnimationId = sharedPref.getValue("CARD_ID_FOR_ANIMATION");
        WebView targetWebView = webView;
        // Tokens are joined with "&", so cardUrl must already contain a query: "card?id=7" becomes
        // "card?id=7&ut=<user token>&dt=<device token>".
        String targetUrl = cardUrl + "&ut=" + sharedPref.getString(getActivity(), "USER_TOKEN") +
                "&dt=" + sharedPref.getString(getActivity(), "DEVICE_TOKEN");

        // contains is a substring test, so a stored animation value that holds several ids, or a
        // longer id that includes cardId, also matches.
        if (cardAnimationId != null && cardAnimationId.contains(cardId)) {
            setupWebView(targetWebView, targetUrl);
        } else if (cardAnimationId != null && UserSession.getInstance().isNewCardAdded() && !isCreationUpdate) {
            UserSession.getInstance().setNewCardAdded(false);
            new CardAnimationHelper().setCardAnimation(getActivity(), cardId, true, sharedPref);
            setupWebView(targetWebView, targetUrl);
        } else {
            setupWebView(targetWebView, targetUrl);
        }
    }

    /**
     * The client's callbacks share isPageLoading and pageTimeoutHandler with the fragment, so a
     * timer started for one load can see whether any later load has finished.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView, String cardURL) {
        isPageLoading = true;
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Called by the timeout runnable. If no page has finished since loading began, it
            // swaps in the bundled error page and hides the spinner.
            private void b(WebView view) {
                if (isPageLoading) {
                    view.loadUrl("file:///android_asset/card-error.htm");
                    hideProgress();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing isPageLoading here is what turns any pending timeout into a no-op.
                hideProgress();
                isPageLoading = false;
                AppUtils.setupWebView(getContext(), view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                setProgressCancelable(true);
                // Falls back to the error page if loading hasn't finished after 60 seconds
                Runnable r = () -> b(view);
                // Each page start posts its own runnable. Runnables are not removed when a page
                // finishes, only in onPause, and the isPageLoading check makes stale ones do
                // nothing.
                pageTimeoutHandler.postDelayed(r, 60000);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                    cardURL.equals(failingUrl);
                }
                // Any reported load error replaces the content with the bundled error page,
                // whatever the cache mode.
                view.loadUrl("file:///android_asset/card-error.htm");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return AppUtils.interceptRequest(view, url);
            }
        });

        // 5 * 1024 * 1024 = 5,242,880 bytes of app cache, kept in the application's cache
        // directory set on the next line.
        webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        webView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // A creation update must not show a stale copy, so caching is turned off and the view is
        // cleared and reloaded before the real URL is loaded. Otherwise cached resources are
        // preferred, so a card seen before can show without a network.
        if (isCreationUpdate) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(" ");
            webView.reload();
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(cardURL);

        // Records the connectivity at load time as the user_online property of the card-view
        // event.
        if (!AppUtils.isNetworkConnected(getActivity())) {
            Analytics.trackProperty(Analytics.EVENT_CARD_VIEW, "user_online", false);
        } else {
            Analytics.trackProperty(Analytics.EVENT_CARD_VIEW, "user_online", true);
        }
    }

    /**
     * Used by the edit flow. The form fragment receives the card name, organization, full card
     * info and API token, and the transaction joins the back stack so Back returns to this card.
     */
    private void openCardPreview(Fragment fragment, String tag, Bundle bundle, String titleBar, String apiToken,
            Organization organization, CardInfo cardInfoCard) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("CARD_NAME", titleBar);
        bundle.putParcelable("ORGANIZATION_MODEL", organization);
        bundle.putParcelable("CARD_INFO_CARD", cardInfoCard);
        bundle.putString("API_TOKEN", apiToken);
        fragment.setArguments(bundle);
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Callers pass only one of the two URLs and an empty string for the other, which sets whether
     * the web page shows feedback or terms.
     */
    private void openWebPage(Fragment fragment, String tag, Bundle bundle, String feedBackUrl, String termsUrl) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("CARD_FEED_BACK_URL", feedBackUrl);
        bundle.putString("CARD_TERMS_URL", termsUrl);
        fragment.setArguments(bundle);
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }


    /**
     * Requires the host to be an AppCompatActivity with a support action bar, and bindViews must
     * already have set toolbar.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.card));
        toolbar.setContentDescription(getString(R.string.card));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        int menuId;
        // Expired wins over terms. An expired card gets the expired menu; a card that is not
        // expired but has a terms URL gets the terms menu; one with an empty or null terms URL
        // gets the base menu.
        if (AppUtils.isEmptyOrNull(termsUrl) && !isExpired) {
            menuId = R.menu.fragment_card_creation;
        } else if (isExpired) {
            menuId = R.menu.fragment_card_creation_expired;
        } else {
            menuId = R.menu.fragment_card_creation_terms;
        }
        inflater.inflate(menuId, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Session error codes go to the shared session handler only once a dashboard has loaded
     * successfully, meaning SUCCESS_DASHBOARD is non-empty. Any other code, or a session code
     * before that, is shown as a snackbar. The three other error handlers use the same rule.
     */
    @Subscribe
    public void onCardInfoErrorEvent(CardInfoErrorEvent event) throws Exception {
        if (!new ErrorMessages().getSessionErrorCodes().contains(event.getCode())
                || sharedPref.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.resolveMessage(getActivity(), event.getCode(), event.getMessage()), true);
        } else {
            AppUtils.handleSessionError(getActivity(), sharedPref, event.getCode(), event.getMessage());
        }
    }


    /**
     * Responses whose status is not "success" are ignored. isEditing picks the route: after an
     * edit request the fill-form screen opens with the returned card info, and any other response
     * updates widget preferences.
     */
    @Subscribe
    public void onCardInfoServerEvent(CardInfoServerEvent event) throws Exception {

        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (isEditing) {
                isEditing = false;
                openCardPreview(
                        new CardDetailFillFormFragment(),
                        CardDetailFillFormFragment.CARD_CREATE_FIELD,
                        new Bundle(),
                        event.getResponse().getCardInfo().getCardName(),
                        apiToken, organizationModel, event.getResponse().getCardInfo());
            } else {
                showCardInfo(event);
            }

        }
    }

    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent event) throws
            Exception {

        if (!new ErrorMessages().getSessionErrorCodes().contains(event.getCode())
                || sharedPref.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.resolveMessage(getActivity(), event.getCode(), event.getMessage()),
                    true);
        } else {
            AppUtils.handleSessionError(getActivity(), sharedPref, event.getCode(), event.getMessage());
        }
    }

    /**
     * Second step of the delete chain. It stores the returned auth token and reads it back as the
     * first token argument of the unlink request, with the device id, user token, device token and
     * cardId filling the remaining slots in order.
     */
    @Subscribe
    public void onCheckUserServerEvent(CheckSuccessEvent event) {
        sharedPref.putString(getActivity(), "AUTH_TOKEN", event.getResult().getData()
                .getAuthToken());

        requestUnlinkCard(
                getActivity(),
                "sampleapp",
                AppUtils.getVersionString(getActivity(), false),
                getActivity().getResources().getString(R.string.app_type),
                sharedPref.getString(getActivity(), "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(getActivity()),
                sharedPref.getString(getActivity(), "USER_TOKEN"),
                sharedPref.getString(getActivity(), "DEVICE_TOKEN"),
                cardId);
    }

    /**
     * Same session-or-snackbar rule as the other error handlers, keyed on the dashboard error
     * code.
     */
    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent event)
            throws
            Exception {
        if (!new ErrorMessages().getSessionErrorCodes().contains(event.getErrorCode())
                || sharedPref.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.resolveMessage(getActivity(), event.getErrorCode(), event.getErrorMessage()), true);
        } else {
            AppUtils.handleSessionError(getActivity(), sharedPref, event.getErrorCode(), event.getErrorMessage());
        }
    }

    /**
     * Handles dashboard results such as the one requested by initializeCard after a resume. A
     * native-card dashboard removes every fragment and shows CardCreationFragment2 with the entry
     * matching cardId. Otherwise, if cardId is no longer among the dashboard's cards, every
     * fragment is removed and the activity goes back.
     */
    @Subscribe
    public void onDashboardDataResponseEvent(SyncSuccessEvent event) {

        if (event.getResponse().getMeta().isNativeCard()) {
            UserSession.getInstance().setNativeCard(true);

            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment)
                            .commit();
                }
            }
            AppUtils.replaceFragmentCard(
                    getActivity(),
                    new CardCreationFragment2(),
                    "CardDetailNativeFragment",
                    new Bundle(),
                    false,
                    dashboardRequest
                            .findCardById(event.getResponse().getCards(), cardId));
        } else {
            UserSession.getInstance().setNativeCard(false);
            try {
                boolean isCardExist = dashboardRequest.containsCardId(
                        event.getResponse().getCards(), cardId);
                if (!isCardExist) {
                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment)
                                    .commit();
                        }
                    }
                    // The net effect is that the card-list-changed flag ends false.
                    if (UserSession.getInstance().isCardListChanged()) {
                        UserSession.getInstance().setCardListChanged(false);
                    }
                    getActivity().onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Third step of the delete chain. The cause key is removed because analyticsParams may still
     * hold the cause of an earlier failed attempt. The email verification screen then starts with
     * request code 37.
     */
    @Subscribe
    public void onDeleteCardEvent(UnlinkResponseEvent event) {
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            analyticsParams.remove("cause");
            analyticsParams.put("status", "attempt");
            Analytics.trackEvent(Analytics.EVENT_DELETE_CARD, analyticsParams);
            AppUtils.startActivityForResultExtra(
                    getActivity(),
                    EmailVerifyCodeActivity.class,
                    new Bundle(),
                    "CLASS_TAG", "CardDetailFragment", 37, true);
        }
    }

    /**
     * Reports the error with the shared session-or-snackbar rule, then tracks the failure with the
     * resolved message as its cause. That entry stays in analyticsParams until the next success.
     */
    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent event) throws Exception {
        if (!new ErrorMessages().getSessionErrorCodes().contains(event.getErrorCode())
                || sharedPref.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.resolveMessage(getActivity(), event.getErrorCode(), event.getErrorMessage()),
                    true);
        } else {
            AppUtils.handleSessionError(getActivity(), sharedPref, event.getErrorCode(), event.getErrorMessage());
        }
        analyticsParams.put("status", "failure");
        analyticsParams.put("cause",
                ErrorMessages.resolveMessage(getActivity(), event.getErrorCode(), event.getErrorMessage()));
        Analytics.trackEvent(Analytics.EVENT_DELETE_CARD, analyticsParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case breaks to the superclass call, so its return value is what the menu receives.
        switch (item.getItemId()) {
            case R.id.delete_card:
                new AppDialogs(
                        getActivity(),
                        getResources().getString(R.string.delete_card),
                        getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                        getActivity().getResources().getString(R.string.yes_continue),
                        getActivity().getResources().getString(R.string.no_thanks),
                        new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence cons) {
                            }

                            @Override
                            public void onOptionSelected(int maxCharacters, String userHint, String userHintGerman, Organization organizationModel) {
                            }

                            // Only the positive button starts the delete chain; the other
                            // callbacks do nothing.
                            @Override
                            public void onPositiveButton() {
                                requestDeleteCard(
                                        getActivity(),
                                        "sampleapp",
                                        AppUtils.getVersionString(getActivity(), false),
                                        getActivity().getResources().getString(R.string.app_type),
                                        sharedPref.getString(getActivity(), "EMAIL_ID"),
                                        new DeviceIdProvider().getDeviceId(getActivity()));
                            }

                            @Override
                            public void onNegativeButton() {
                            }
                        });
                break;
            case R.id.give_feed_back:
                openWebPage(
                        new WebPageFragment(), WebPageFragment.TAG, new Bundle(), feedbackUrl, "");
                break;
            case R.id.term_of_use:
                openWebPage(
                        new WebPageFragment(), WebPageFragment.TAG, new Bundle(), "", termsUrl);
                break;
            case R.id.edit_card:
                // isEditing is set before the request so the resulting card-info response goes to
                // the edit form; a null or non-editable card only gets a toast.
                if (cardModel != null && cardModel.isEditable()) {
                    isEditing = true;
                    requestEditCard(
                            getActivity(),
                            "sampleapp",
                            AppUtils.getVersionString(getActivity(), false),
                            getActivity().getResources().getString(R.string.app_type),
                            apiToken, cardId, sharedPref.getString(getActivity(), "USER_TOKEN"),
                            sharedPref.getString(getActivity(), "DEVICE_TOKEN"));
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.message_card_is_not_editable),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // Passes the card's support info, help title and feedback URL to the contact screen;
            // onPrepareOptionsMenu hides this item when no support detail exists.
            case R.id.get_help:
                AppUtils.replaceFragmentWithSupport(
                        new ContactInfoFragment(),
                        getActivity(),
                        new Bundle(),
                        cardModel.getSupportInfo(),
                        cardModel.getHelpTitle(),
                        cardModel.getFeedbackUrl(), ContactInfoFragment.helpHeadingTitle);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        pageTimeoutHandler.removeCallbacksAndMessages(null);
        // This makes the next onResume call rerun initializeCard, which reloads the page and fetches the
        // dashboard.
        needsRefresh = true;
    }


    /**
     * Hides help when supportInfo is null or its email, website and phone are all null, and shows
     * it when at least one is set. For example, email only means shown, and none of the three
     * means hidden. With no cardModel the item keeps its inflated visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (cardModel != null) {
            if (cardModel.getSupportInfo() == null ||
                    (cardModel.getSupportInfo().getEmail() == null ||
                            cardModel.getSupportInfo().getWebsite() == null ||
                            cardModel.getSupportInfo().getPhone() == null) &&
                            cardModel.getSupportInfo().getEmail() == null &&
                            cardModel.getSupportInfo().getWebsite() == null
                            && cardModel.getSupportInfo().getPhone() == null) {
                menu.findItem(R.id.get_help).setVisible(false);
            } else {
                menu.findItem(R.id.get_help).setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * On the first resume needsRefresh is still false, so initializeCard, already run from
     * inflateView, is not repeated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            initializeCard();
        }
    }

    /**
     * webView and coordinatorLayout come from the inflated layout and must be bound before
     * initializeCard, which loads into webView and shows snackbars on coordinatorLayout.
     */
    @Override
    public void bindViews(View view) {
        // The toolbar is looked up on requireActivity() instead of in the inflated view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        webView = view.findViewById(R.id.web_view_card_create);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
    }

    /**
     * dashboardRequest and dashboardCallback are created before initializeCard so a later resume
     * refresh can use them. setHasOptionsMenu lets this fragment supply the menu chosen in
     * onCreateOptionsMenu.
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_creation_success, container, false);
        bindViews(view);
        dashboardRequest = new CardDashboard();
        dashboardCallback = new SyncManager();
        setHasOptionsMenu(true);
        initializeCard();
        return view;
    }
}
