/*
 * Runs a camera barcode scanner that turns a scanned link into an identity data exchange request.
 * Scanned values arrive through onScanResult and are gated by scanPaused, so only one is handled
 * at a time. Valid URLs go to the public key presenter, whose replies come back through the two
 * subscribed event handlers. A reply carrying a payload feeds its token back as a new link, and a
 * reply without one supplies the key used to verify the stored payload. The resulting claims are
 * checked against the user's stored cards before the identity request activity is started for a
 * result. The camera preview starts only after the camera permission has set cameraRequested and
 * always one second after it is scheduled, and a web page can cover the scanner views until Back
 * is pressed.
 */
package com.obmeren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;

import com.dorbedex.dorbedex.BaseActivity;
import com.obmeren.camera.CameraSourcePreview;
import com.obmeren.camera.GraphicOverlay;

import processing.FrameListener;

import camerasource.CameraSource;

import detection.ScanListener;

import java.io.IOException;
import java.util.ArrayList;

import barcode.ScanResult;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.ReceiverRegistry;

import session.UserSession;

import app.login.ErrorDetails;
import app.login.JwtHelper;
import app.login.PublicKeyPresenter;
import app.login.PublicKeyResult;
import app.login.SessionManager;

import receiver.CallbackReceiver;
import receiver.ReceiverFilterFactory;

import org.json.JSONArray;

import io.id123.responderid.R;

import model.Card;
import model.CardField;



import app.db.DashboardDatabase;
import app.common.PermissionType;
import app.token.ExpiringToken;
import organizations.Organization;
import prefs.SharedPreferenceData;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;


public final class BarCodeScannerActivity extends BaseActivity implements ScanListener {
    private CameraSource cameraSource;
    private MenuItem flashMenuItem;
    private Toolbar toolbar;
    private SharedPreferenceData preferences;
    private WebView webView;
    private PublicKeyPresenter publicKeyPresenter;
    /**
     * Index into the parallel flashModes, flashIcons and flashTitles arrays. It cycles 0, 1, 0 in
     * toggleFlash and is reset to off when the identity request returns without RESULT_OK.
     */
    private int flashModeIndex;
    /**
     * elapsedRealtime of the last accepted tap on the learn more button, used for the one second
     * debounce in onClickButtons.
     */
    private long lastClickTime;
    /**
     * Payload from the most recent response that carried one. A later response without a payload
     * verifies this value as a JWT.
     */
    private String payload = "";
    private TextView identityDataExchangeText;
    private TextView scanningText;
    private TextView learnMoreButton;
    private TextView lookingBarcodeText;
    /**
     * Empty until readCardId copies the SCANNER_CARD_ID extra, and null if that extra is absent
     * from non-empty extras. It is forwarded to every identity request and compared with stored
     * card ids in checkCardMatch.
     */
    private String cardId = "";
    private CallbackReceiver callbackReceiver;
    private IntentFilter intentFilter;
    private CoordinatorLayout coordinatorLayout;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    /**
     * Set when the user leaves for the app settings screen from the permission dialog, so
     * onResumeScreen runs setupScanner again on return.
     */
    private boolean settingsOpened;

    /**
     * The flash constants are final instance fields declared further down, so they are assigned
     * here. The three arrays are parallel: index 0 means off and index 1 means on.
     */
    public BarCodeScannerActivity() {
        FLASH_OFF_INDEX = 0;
        FLASH_ON_INDEX = 1;
        flashModes = new int[] { FLASH_OFF_INDEX, FLASH_ON_INDEX };
        flashIcons = new int[] { R.drawable.ic_flash_off, R.drawable.ic_flash_on };
        flashTitles = new int[] { R.string.flash_off, R.string.flash_on };
    }

    /**
     * Reads the card id only when the given bundle is non-null. onIntentReceived passes a fresh
     * empty Bundle, so the extra is read whenever the launching intent has extras.
     */
    private void readCardId(Bundle savedInstanceState) {
        if (savedInstanceState != null && getIntent().getExtras() != null) {
            cardId = getIntent().getExtras().getString("SCANNER_CARD_ID");
        }
    }

    private void openLink(String link) {
        handleScannedLink(link);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Replaces the preview with the exception message in the barcode hint text.
     */
    private void showCameraError(IOException e) {
        preview.setVisibility(View.GONE);
        lookingBarcodeText.setText(e.getMessage());
        lookingBarcodeText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until a permission grant has set cameraRequested. When Google Play services is
     * missing or unusable, only the system error dialog is shown, and the preview start is still
     * attempted afterwards.
     */
    private void startCameraPreview(boolean isFlashEnabled) {
        if (cameraRequested) {
            lookingBarcodeText.setVisibility(View.GONE);
            int activeStatus =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (activeStatus != 0) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, activeStatus,
                        GOOGLE_PLAY_SERVICES_REQUEST).show();
            }
            if (cameraSource != null) {
                try {
                    preview.start(cameraSource, graphicOverlay, isFlashEnabled);
                    preview.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // Error getting controller to control the camera.
                    cameraSource.release();
                    cameraSource = null;
                    // Concatenating with an empty string turns a null message into the text null,
                    // so the equals test below cannot throw.
                    String errMsg = "" + e.getMessage();
                    // Only this exact message is shown after a 100 ms delay, and any other message
                    // is shown at once. Either way cameraSource is now null, so later starts do
                    // nothing until openCamera builds a new source.
                    if (errMsg.equals("Could not find requested camera.")) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            showCameraError(e);
                        }, 100);
                    } else {
                        showCameraError(e);
                    }
                }
            }
        }
    }

    /**
     * Forced dark mode is set only on Android 10 and later. When DARK_MODE_SYSTEM_DEFAULT is
     * stored as false, the DARK_MODE preference picks on or off. When that key is absent or true,
     * the page follows the system. Any failure there is swallowed, so the page still loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebSettings(WebView webview) {
        WebSettings webSettings = webview.getSettings();
        try {
            // Apply Dark force
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                preferences.init(this);
                if (preferences.contains("DARK_MODE_SYSTEM_DEFAULT")
                        && !preferences.getBoolean(this, "DARK_MODE_SYSTEM_DEFAULT")) {
                    if (preferences.getBoolean(this, "DARK_MODE")) {
                        webview.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                        // Dark: On
                    } else {
                        webview.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                        // Dark: Off
                    }
                } else {
                    webSettings.setForceDark(WebSettings.FORCE_DARK_AUTO);
                    // Dark: Following System
                }
            }
        } catch (Exception ignored) {
        }

        webSettings.setSupportMultipleWindows(true);

        webview.setWebChromeClient(AppUtils.createWebChromeClient());
        // The client shows the activity's progress while the page loads and opens the error dialog
        // if this page fails, so it keeps this activity and web view.
        webview.setWebViewClient(new ScannerWebViewClient(this, webview));

        // Enable Javascript
        WebSettings webSettings1 = webview.getSettings();
        webSettings1.setJavaScriptEnabled(true);
        webSettings1.setJavaScriptCanOpenWindowsAutomatically(true);

        webview.loadUrl("https://scanner-host.example/app/identity-exchange-barcode-scanner/");
    }

    /**
     * setSupportActionBar comes first so the action bar calls below act on this toolbar. The title
     * is also recorded in UserSession.
     */
    private void setupToolbar(Toolbar toolbar, String titleString) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(titleString);
        UserSession.getInstance().setScreenTitle(titleString);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_barcode_scanner;
    }

    /**
     * Creates the receiver, filter, preferences and presenter before setupScanner and before any
     * scan, because later handlers read preferences and call the presenter. Any exception here is
     * swallowed and leaves the remaining steps undone.
     */
    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        try {
            super.onIntentReceived(savedInstanceState, intent);
            callbackReceiver = new CallbackReceiver();
            intentFilter = new ReceiverFilterFactory().build();
            preferences = new SharedPreferenceData();
            publicKeyPresenter = new PublicKeyPresenter();
            setupScanner();
            // Only schedules the start. startCameraPreview checks cameraRequested when it runs a
            // second later, so if the permission grant has not arrived by then, a later resume or
            // permission result starts the preview.
            startCameraDelayed(false);
            readCardId(new Bundle());
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the preview on pause. onResumeScreen schedules it again with the usual one second
     * delay.
     */
    @Override
    protected void beforePause() {
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Clears scanPaused so a scan can be handled again. setupScanner is repeated only on return
     * from the settings screen while the toolbar still shows the scanner title.
     */
    @Override
    protected void onResumeScreen() {
        scanPaused = false;
        if (toolbar.getTitle().toString().equals(getResources().getString(R.string.barcode_scanner))) {
            if (settingsOpened) {
                settingsOpened = false;
                setupScanner();
            }
        }
        startCameraDelayed(false);
    }

    @Override
    protected void onStartScreen() {

    }

    /**
     * Wraps the base context in the locale LocaleHelper reports for it, so resources resolve in
     * that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }

    /**
     * Creates the camera source once and reuses it on later calls. It then points the source at a
     * back-facing camera and attaches a FrameListener built with this activity. Exceptions are
     * only printed, so the source can be left without its facing or its listener.
     */
    @SuppressLint("InlinedApi")
    public void openCamera() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }
        try {
            // Falls back to camera 1 when no back-facing camera is found
            int cameraId = 1;
            // The loop stops at the first back-facing camera. With a front camera at 0 and a back
            // camera at 1 it picks 1, and with only a front camera at 0 the id stays 1.
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            cameraSource.setFacing(cameraId);
            cameraSource.setFrameListener(new FrameListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets cardRequested, cardFound and cardFieldMatched, which handleIdentityPayload reads right
     * after this call. Cards stored for the DEFAULT_REGION preference are parsed with Gson, and
     * only a card whose id equals cardId, ignoring case, is examined. cardFound and
     * cardFieldMatched are only ever set to true.
     */
    public void checkCardMatch(DashboardDatabase mDatabase, String requested) {
        try {
            // Whether a card is asked for does not depend on finding the scanner's card: a request for a card the user lacks is refused
            cardRequested = requested.startsWith("[") && requested.contains("card");
            JSONArray fields = mDatabase.getCardFieldsJson(preferences.getString(this, "DEFAULT_REGION"));
            ArrayList<Card> cardList = (ArrayList<Card>) new Gson().fromJson(fields.toString(),
                    new TypeToken<ArrayList<Card>>() {
            }.getType());

            if (cardId != null) {
                for (int i = 0; i < cardList.size(); i++) {
                    if (cardList.get(i).getId().equalsIgnoreCase(cardId)) {
                        cardFound = true;
                        if (requested.startsWith("[") && requested.contains("card")) {
                            cardRequested = true;
                            // Strips brackets, the card. and profile. prefixes and the quotes. For
                            // example ["card.name","profile.email"] becomes name,email.
                            String requestedFirst = requested.replace("[", "");
                            String requestedSecond = requestedFirst.replace("card.", "");
                            String requestedThird = requestedSecond.replace("profile.", "");
                            String requestedFourth = requestedThird.replace("]", "");
                            String requestedFifth = requestedFourth.replace("\"", "");
                            ArrayList<String> fieldNames = new ArrayList<>();
                            for (int j = 0; j < cardList.get(i).getFields().size(); j++) {
                                fieldNames.add(((CardField) cardList.get(i).getFields().get(j)).getName());
                            }
                            // A substring test on the flattened text: a field named name matches
                            // name,email, and so would a field named mail. The first hit is
                            // enough.
                            for (Object mField : fieldNames.toArray()) {
                                if (requestedFifth.contains((String) mField)) {
                                    cardFieldMatched = true;
                                    break;
                                }
                            }
                        } else {
                            cardRequested = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles flashModeIndex, updates the item's title and icon, stops the preview, and restarts it
     * one second later with the flash on or off. Example: from 0, (0 + 1) % 2 = 1 selects the
     * flash on title, so the test below yields true.
     */
    public void toggleFlash(MenuItem menuItem) {
        if (hasFlash()) {
            flashModeIndex = (flashModeIndex + 1) % flashModes.length;
            menuItem.setTitle(flashTitles[flashModeIndex]);
            menuItem.setIcon(flashIcons[flashModeIndex]);
            if (preview != null) {
                preview.stopPreview();
            }
            // The on or off choice is read back from the title just set, not from flashModes.
            boolean isFlashOn = menuItem.getTitle().toString()
                    .equalsIgnoreCase(getString(R.string.flash_on));
            openCamera();
            if (isFlashOn) {
                startCameraDelayed(true);
            } else {
                startCameraDelayed(false);
            }
        } else {
            AppUtils.showToast(getResources().getString(R.string.flash_is_not_available),
                    this, true);
        }
    }

    /**
     * Asks the package manager whether the device declares a camera flash. Without one,
     * toggleFlash only shows a toast.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * A valid URL starts a public key fetch, and scanPaused stays set until one of the subscribed
     * handlers or a resume clears it. Any other text resumes scanning at once. The unsupported
     * link snackbar is shown only the first time in this activity's life.
     */
    public void handleScannedLink(String uri) {
        if (URLUtil.isValidUrl(uri)) {
            publicKeyPresenter.fetchPublicKey(this, uri);
        } else {
            scanPaused = false;
            // Show Error Snackbar
            if (!unsupportedLinkShown) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        getResources().getString(R.string.unsupported_link), true);
                unsupportedLinkShown = true;
            }
        }
    }

    /**
     * Hides the scanner text from accessibility services while the page covers it, hides the flash
     * item, shows progress, and sets up and loads the page again on every call.
     */
    public void showWebView() {
        setScanViewsImportance(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        webViewShown = true;
        // The menu is empty until onCreateOptionsMenu has inflated it, so the flash item lookup is
        // skipped before then.
        if (toolbar.getMenu().size() > 0) {
            toolbar.getMenu().findItem(R.id.switch_flash)
                    .setVisible(false);
        }
        webView.setVisibility(View.VISIBLE);
        showProgress();
        initializeWebSettings(webView);
    }

    /**
     * The callback receiver is registered on the first non-null result only. A result is dropped
     * while the web page is shown or scanPaused is set. The first accepted result sets scanPaused,
     * so later detections are ignored until an error, an unsupported link, a resume or a returned
     * identity request without RESULT_OK clears it.
     */
    @Override
    public void onScanResult(ScanResult detection) {
        if (detection != null) {
            if (!scanReceiverRegistered) {
                // These replace the instances made in onIntentReceived, so the receiver
                // unregistered in onDestroy is the one registered here.
                callbackReceiver = new CallbackReceiver();
                intentFilter = new ReceiverFilterFactory().build();

                ReceiverRegistry broadcaster = new ReceiverRegistry(this);
                broadcaster.getBroadcastManager().registerReceiver(callbackReceiver, intentFilter);
                scanReceiverRegistered = true;
            }
            if (!webViewShown) {
                if (!scanPaused) {
                    scanPaused = true;
                    String uri = detection.getValue();
                    // The link is handled on the UI thread because handling can show a snackbar
                    // and start activities.
                    runOnUiThread(() -> openLink(uri));
                }
            }
        }
    }

    // Barcode details not fetched
    @Subscribe
    public void onPublicKeyDataErrorEvent(ErrorDetails error) throws Exception {
        // Scanning resumes first. An error code in the ErrorMessages handled list goes to session
        // error handling when SUCCESS_DASHBOARD is stored, and to a snackbar otherwise. Any other
        // code still opens the identity request, flagged as a barcode without a JWT, while the
        // network is connected. Without a connection nothing more happens.
        scanPaused = false;
        if (new ErrorMessages().getHandledCodes().contains(error.getErrorCode())) {
            if (!preferences.getString(this, "SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.handleSessionError(this, preferences, error.getErrorCode(), error.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        ErrorMessages.getMessage(this, error.getErrorCode(), error.getErrorMessage()), true);
            }
        } else if (AppUtils.isNetworkConnected(this)) {
            Bundle bundle = new Bundle();

            startIdentityRequest(this, BarCodeScannerIdentityRequestActivity.class, bundle, cardId,
                    false, true);
        }
    }

    // Barcode details fetched here
    @Subscribe
    public void onPublicKeyDataResponseEvent(PublicKeyResult event) {
        // A success reply with a payload stores it and treats the token from ExpiringToken as a
        // new link, which starts another fetch. A success reply without a payload stores the
        // access token and public key and verifies the payload kept from earlier. A non-success
        // status is ignored here.
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (event.getResponse().getData().getPayload() != null) {
                payload = event.getResponse().getData().getPayload();
                try {
                    ExpiringToken expiringToken = new ExpiringToken(payload);
                    handleScannedLink(expiringToken.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                    scanPaused = false;
                    Bundle bundle = new Bundle();
                    startIdentityRequest(this, BarCodeScannerIdentityRequestActivity.class, bundle, cardId,
                            false, true);
                    AppUtils.showToast(getResources().getString(R.string.invalid_payload), this, true);
                }
            } else {
                try {
                    SessionManager
                            .getInstance()
                            .setAccessToken(event.getResponse().getData().getAccessToken());
                    SessionManager
                            .getInstance()
                            .setPublicKey(event.getResponse().getData().getPublicKey());

                    // If verification fails, the claims are read without a signature check and
                    // passed on with isFromValidSignature false. If even that parse throws
                    // JwtException, the identity request opens as a barcode without a JWT.
                    Claims claims = new JwtHelper().verifyToken(payload, new JwtHelper()
                            .parsePublicKey(event.getResponse().getData().getPublicKey()));
                    handleIdentityPayload(claims, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Claims claims = new JwtHelper().getUnsignedClaims(payload);
                        handleIdentityPayload(claims, false);
                    } catch (JwtException je) {
                        je.printStackTrace();
                        Bundle bundle = new Bundle();
                        startIdentityRequest(this, BarCodeScannerIdentityRequestActivity.class, bundle,
                                cardId, false, true);
                    }
                }
            }
        }
    }

    /**
     * Null claims are ignored. Otherwise the claims become the session user, and the requested
     * fields are checked against the stored card. Example: requested ["card.name"] with no card
     * matching cardId gives cardRequested true and both other flags false, so only the invalid
     * card snackbar shows and no activity starts.
     */
    public void handleIdentityPayload(Claims claims, boolean isFromValidSignature) {
        if (claims != null) {
            SessionManager.getInstance().setUser(claims);
            DashboardDatabase mDatabase = new DashboardDatabase(this);
            checkCardMatch(mDatabase, claims.get("requested").toString());
            if (!cardFound && !cardFieldMatched && cardRequested) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        getResources().getString(R.string.invalid_card), true);
                return;
            }
            Bundle bundle = new Bundle();

            startIdentityRequest(this, BarCodeScannerIdentityRequestActivity.class, bundle, cardId,
                    isFromValidSignature, false);
        }
    }

    /**
     * Applies one accessibility importance value to the three scanner text views. showWebView
     * passes NO and hideWebView passes YES.
     */
    public void setScanViewsImportance(int importantForAccessibility) {
        identityDataExchangeText.setImportantForAccessibility(importantForAccessibility);
        scanningText.setImportantForAccessibility(importantForAccessibility);
        learnMoreButton.setImportantForAccessibility(importantForAccessibility);
    }

    /**
     * Sets the scanner title and asks for the camera permission. The grant callback opens the
     * camera and sets cameraRequested, which startCameraPreview needs before it does anything.
     */
    public void setupScanner() {
        setupToolbar(toolbar, getResources().getString(R.string.barcode_scanner));
        new PermissionRequester(PermissionType.CAMERA, MULTIPLE_PERMISSION_REQUEST_CODE, this, false,
                getResources().getString(R.string.here_needs_camera_scanner_permission),
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        openCamera();
                        cameraRequested = true;
                    }
                });
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    /**
     * Reverses showWebView: the scanner views become accessible again, progress is hidden, and the
     * flash item returns once the menu exists.
     */
    public void hideWebView(WebView webView) {
        setScanViewsImportance(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        webView.setVisibility(View.GONE);
        hideProgress();
        webViewShown = false;
        if (toolbar.getMenu().size() > 0) {
            toolbar.getMenu().findItem(R.id.switch_flash)
                    .setVisible(true);
        }
    }

    /**
     * Only the identity request code is handled. RESULT_OK closes the scanner. Any other result
     * resumes scanning and sets the flash index, icon and title back to off without restarting the
     * preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == identityRequestCode) {
            if (resultCode == RESULT_OK) {
                // Close Activity
                finish();
            } else {
                scanPaused = false; // Resume Scanner
                // Reset Flash to Off
                flashModeIndex = FLASH_OFF_INDEX;
                // flashMenuItem is the item captured in onPrepareOptionsMenu.
                flashMenuItem.setIcon(R.drawable.ic_flash_off);
                flashMenuItem.setTitle(getResources().getString(R.string.flash_off));
            }
        }
    }

    /**
     * Back first closes the web page if it is shown. Only otherwise does it leave the scanner and
     * flag back navigation in UserSession.
     */
    @Override
    public void onBackPressed() {
        // WebView Already Shown
        if (webViewShown) {
            hideWebView(webView);
        } else {
            super.onBackPressed();
            UserSession.getInstance().setBackNavigated(true);
        }
    }

    /**
     * Ignores taps on the learn more button that come within 1000 ms of the last accepted tap.
     * Example: a tap at 5000 ms is accepted, one at 5600 ms returns early, and one at 6100 ms
     * opens the page again.
     */
    public void onClickButtons(View view) {
        if (view.getId() == R.id.agree_button) {
            // Double click stopped here
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            showWebView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_qrcode_scanner, menu);
        // Set menu item accessible label.
        MenuItem item = menu.findItem(R.id.switch_flash);
        // The initial description says off, matching flashModeIndex 0.
        MenuItemCompat.setContentDescription(item, getString(R.string.flash_off) + getString(R.string.button));
        return true;
    }

    /**
     * Stops the preview and unregisters the receiver through the same broadcast manager used in
     * onScanResult, then drops the reference so this runs only once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.stopPreview();
        }
        if (callbackReceiver != null) {
            ReceiverRegistry broadcaster = new ReceiverRegistry(this);
            broadcaster.getBroadcastManager().unregisterReceiver(callbackReceiver);
            callbackReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        if (menuItem.getItemId() == R.id.switch_flash) {
            toggleFlash(menuItem);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Keeps the flash item so onActivityResult can reset it. The field stays null until the menu
     * has been prepared once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        flashMenuItem = menu.findItem(R.id.switch_flash);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For each permission: one that can still show a rationale clears hasAllPermissions, one
     * denied with no rationale stops the loop and leads to the settings dialog, and a granted one
     * sets hasAllPermissions. With the camera permission alone, a grant opens the camera and
     * starts the preview, a denial marked do not ask again shows the settings dialog, and any
     * other denial asks again through PermissionRequester.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MULTIPLE_PERMISSION_REQUEST_CODE) {
            boolean hasAllPermissions = false;
            boolean needToOpenSettings = false;

            // Display dialog if pertinent permissions are permanently denied.
            if (permissions.length > 0 || grantResults.length > 0) {
                for (String perm : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                        hasAllPermissions = false;
                    } else {
                        boolean granted = ContextCompat.checkSelfPermission(this, perm)
                                == PackageManager.PERMISSION_GRANTED;
                        if (!granted) {
                            needToOpenSettings = true;
                            break;
                        }
                        hasAllPermissions = true;
                    }
                }
            }

            if (hasAllPermissions) {
                openCamera();
                cameraRequested = true;
                startCameraDelayed(false);
            } else if (needToOpenSettings) {
                // Open Settings Popup
                new AppDialogs(this,
                        getResources().getString(R.string.need_multiple_permissions),
                        getResources().getString(R.string.here_needs_camera_scanner_permission),
                        getResources().getString(R.string.give_permission),
                        getResources().getString(R.string.cancel),
                        new DialogCallback() {
                            @Override
                            public void onPositiveButton() {
                                // Opens this app's details page in system settings. settingsOpened
                                // makes onResumeScreen run setupScanner again when the user
                                // returns.
                                Intent i = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                settingsOpened = true;
                            }

                            @Override
                            public void onNegativeButton() {
                                settingsOpened = false;
                            }

                            @Override
                            public void onTextEntered(CharSequence input) {

                            }

                            @Override
                            public void onOptionSelected(int which, String itemName,
                                                       String email, Organization org) {

                            }
                        });
            } else {
                new PermissionRequester(PermissionType.CAMERA, MULTIPLE_PERMISSION_REQUEST_CODE,
                        this, true,
                        getResources().getString(R.string.here_needs_camera_scanner_permission),
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                openCamera();
                                cameraRequested = true;
                            }
                        });
            }
        }
    }

    /**
     * Posts the preview start one second later on the calling thread's looper and passes the flash
     * flag through. Each call posts its own runnable, and none is cancelled.
     */
    public void startCameraDelayed(boolean isFlashEnabled) {
        Handler handler = new Handler();
        handler.postDelayed(() -> startCameraPreview(isFlashEnabled), 1000);
    }

    /**
     * Looks up every view the other methods dereference, so it has to run before setupScanner, any
     * camera start or any click. The accessibility descriptions append heading or link words to
     * the visible labels.
     */
    @Override
    public void initViews() {
        super.initViews();
        // Initiating all input views.
        toolbar = findViewById(R.id.toolbar);
        AppUtils.setAccessibilityDescription(toolbar, getString(R.string.send_data)
                + getString(R.string.Heading));
        ViewCompat.setAccessibilityHeading(toolbar, true);

        identityDataExchangeText = findViewById(R.id.text_identity_data_exchange);
        AppUtils.setAccessibilityDescription(identityDataExchangeText, getString(R.string.identity_data_exchange)
                + getString(R.string.Heading));

        scanningText = findViewById(R.id.scanning_text);

        learnMoreButton = findViewById(R.id.agree_button);
        AppUtils.setAccessibilityDescription(learnMoreButton, getString(R.string.learn_more)
                + getString(R.string.link));
        learnMoreButton.setOnClickListener(this::onClickButtons);

        lookingBarcodeText = findViewById(R.id.text_looking_barcode);
        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        webView = findViewById(R.id.web_view_tell_me_more);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
    }

    /**
     * Request code for the Google Play services error dialog in startCameraPreview.
     */
    final int GOOGLE_PLAY_SERVICES_REQUEST = 9001;

    private final int FLASH_OFF_INDEX;
    private final int FLASH_ON_INDEX;
    /**
     * Request code used by both PermissionRequester calls and checked in
     * onRequestPermissionsResult.
     */
    final int MULTIPLE_PERMISSION_REQUEST_CODE = 8;
    /**
     * Request code for the activity started by startIdentityRequest, matched in onActivityResult.
     */
    static final int identityRequestCode = 34;
    private final int[] flashModes;
    private final int[] flashIcons;
    private final int[] flashTitles;
    /**
     * cameraRequested gates startCameraPreview. The three card flags are written by checkCardMatch
     * and read by handleIdentityPayload.
     */
    private boolean cameraRequested = false;
    private boolean webViewShown = false;
    private boolean scanPaused = false;
    private boolean unsupportedLinkShown = false;
    private boolean scanReceiverRegistered = false;
    private boolean cardFieldMatched = false;
    private boolean cardRequested = false;
    private boolean cardFound = false;

    /**
     * Puts the card id and the two flags in the bundle as extras only when a bundle is given, and
     * every caller here passes one. The result comes back to onActivityResult under
     * identityRequestCode, and the slide animation replaces the default transition.
     */
    private static void startIdentityRequest(Activity activity,
                                             Class<?> destinationClass, Bundle bundle,
                                             String cardId,
                                             boolean isFromValidSignature, boolean isOtherBarCode) {
        Intent intent = new Intent(activity, destinationClass);
        if (bundle != null) {
            bundle.putString("SCANNER_CARD_ID", cardId);
            bundle.putBoolean("IS_FROM_VALID_SIGNATURE", isFromValidSignature);
            bundle.putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", isOtherBarCode);
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, identityRequestCode);
        activity.overridePendingTransition(R.anim.push_in_to_left,
                R.anim.push_in_to_right);
    }
}
