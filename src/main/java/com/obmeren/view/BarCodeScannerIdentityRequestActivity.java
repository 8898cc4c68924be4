package com.obmeren.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import adapters.RequestDetailsAdapter;
import adapters.SimpleDetailsAdapter;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.JwtErrorChecker;
import app.common.LocaleHelper;
import app.common.ReceiverRegistry;
import app.db.DashboardDatabase;
import app.login.ErrorResult;
import app.login.EventCallback;
import app.login.JwtResult;
import app.login.LoginPresenter;
import app.login.SessionManager;
import app.model.LoginResponse;
import io.id123.responderid.R;
import io.jsonwebtoken.Claims;
import model.Card;
import prefs.SharedPreferenceData;
import receiver.CallbackReceiver;

/**
 * Shows what a scanned identity-exchange request asks for (the claims of its JWT, which
 * BarCodeScannerActivity leaves in SessionManager) and, when the user agrees, sends the requested
 * profile and card values to the request's callback URL (LoginPresenter). A request whose
 * signature could not be verified only gets the basic profile fields SimpleDetailsAdapter shows.
 * Finishes with RESULT_OK once the data was sent, which also closes the scanner; otherwise with
 * RESULT_CANCELED, and the scanner scans again.
 */
public final class BarCodeScannerIdentityRequestActivity extends BaseActivity implements EventCallback {

    /** The profile fields an unverified request gets: the ones SimpleDetailsAdapter shows with their value. */
    private static final List<String> BASIC_PROFILE_FIELDS = Arrays.asList("profile.full_name",
            "profile.first_name", "profile.last_name", "profile.street", "profile.city", "profile.state",
            "profile.country", "profile.zip");

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private TextView messageText;
    private RecyclerView requestDetailsList;
    private RecyclerView sharedDetailsList;
    private Button sendButton;
    private Button cancelButton;
    private SharedPreferenceData preferences;
    private LoginPresenter loginPresenter;
    private String callbackUrl;
    private boolean fromValidSignature;
    private boolean complete = true;
    private final LinkedHashMap<String, Object> requestedValues = new LinkedHashMap<>();
    private long lastClickTime;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_barcode_scanner_identity_request;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }

    @Override
    public void initViews() {
        super.initViews();
        toolbar = findViewById(R.id.toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        messageText = findViewById(R.id.text_identity_request_message);
        requestDetailsList = findViewById(R.id.recycler_request_details);
        sharedDetailsList = findViewById(R.id.recycler_shared_details);
        sendButton = findViewById(R.id.button_send_data);
        cancelButton = findViewById(R.id.button_cancel);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.identity_data_exchange));
        AppUtils.setAccessibilityDescription(toolbar, getString(R.string.identity_data_exchange)
                + getString(R.string.Heading));
        ViewCompat.setAccessibilityHeading(toolbar, true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        requestDetailsList.setLayoutManager(new LinearLayoutManager(this));
        sharedDetailsList.setLayoutManager(new LinearLayoutManager(this));
        sendButton.setOnClickListener(this::onSendClicked);
        cancelButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        super.onIntentReceived(savedInstanceState, intent);
        preferences = new SharedPreferenceData();
        loginPresenter = new LoginPresenter();

        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String cardId = extras.getString("SCANNER_CARD_ID", "");
        fromValidSignature = extras.getBoolean("IS_FROM_VALID_SIGNATURE", false);
        boolean otherBarCode = extras.getBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", false);
        Claims claims = SessionManager.getInstance().getUser();

        if (otherBarCode || claims == null) {
            // Not an identity request: nothing to show or send
            messageText.setText(R.string.not_an_identity_request);
            messageText.setVisibility(View.VISIBLE);
            requestDetailsList.setVisibility(View.GONE);
            sharedDetailsList.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            return;
        }

        for (Map.Entry<String, Object> claim : claims.entrySet()) {
            if ("callbackUrl".equalsIgnoreCase(claim.getKey()) && claim.getValue() != null) {
                callbackUrl = claim.getValue().toString();
            }
        }

        // Fills requestedValues and complete through onEvent while it is built
        requestDetailsList.setAdapter(new RequestDetailsAdapter(this, regionOf(cardId), claims, this));

        if (!fromValidSignature) {
            messageText.setText(R.string.identity_request_not_verified);
            messageText.setVisibility(View.VISIBLE);
            sharedDetailsList.setAdapter(new SimpleDetailsAdapter(this, requestedValues));
            sharedDetailsList.setVisibility(View.VISIBLE);
        } else {
            sharedDetailsList.setVisibility(View.GONE);
            if (!complete) {
                messageText.setText(R.string.identity_request_incomplete);
                messageText.setVisibility(View.VISIBLE);
            } else {
                messageText.setVisibility(View.GONE);
            }
        }
        sendButton.setEnabled(JwtErrorChecker.isValid(callbackUrl));
    }

    /**
     * The region of the card the scanner was opened for, else the default region: the requested
     * card fields are looked up among the cards of that region.
     */
    private String regionOf(String cardId) {
        String region = preferences.getString(this, "DEFAULT_REGION");
        try {
            JSONArray fields = new DashboardDatabase(this).getCardFieldsJson(region);
            ArrayList<Card> cards = new Gson().fromJson(fields.toString(),
                    new TypeToken<ArrayList<Card>>() {
                    }.getType());
            for (Card card : cards) {
                if (card.getId() != null && card.getId().equalsIgnoreCase(cardId)
                        && card.getRegionAbbr() != null) {
                    return card.getRegionAbbr();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return region;
    }

    /**
     * From RequestDetailsAdapter: the values of the card fields (by field name) and of every
     * requested item (by item, e.g. "profile.first_name" or "card.dob"), whether a card field was
     * requested, and whether every requested card field was found.
     */
    @Override
    public void onEvent(Map<String, ? extends Object> cardValues, Map<String, ? extends Object> itemValues,
                        boolean hasCard, boolean complete) {
        requestedValues.clear();
        requestedValues.putAll(itemValues);
        this.complete = complete;
    }

    private void onSendClicked(View view) {
        // Double click stopped here
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        LinkedHashMap<String, Object> sharedValues = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : requestedValues.entrySet()) {
            if (fromValidSignature || BASIC_PROFILE_FIELDS.contains(entry.getKey())) {
                sharedValues.put(entry.getKey(), entry.getValue());
            }
        }
        loginPresenter.login(callbackUrl, preferences.getString(this, "EMAIL_ID"),
                new Gson().toJson(sharedValues), this);
    }

    // The callback answered: LoginPresenter posts every answer it can read, a refusal too
    @Subscribe
    public void onJwtResult(JwtResult result) {
        LoginResponse response = result.getResponse();
        if ("failure".equalsIgnoreCase(response.getStatus())) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout,
                    ErrorMessages.getMessage(this, response.getErrorCode(), response.getErrorMessage()), true);
            return;
        }
        String url = response.getUrl();
        if (JwtErrorChecker.isValid(url)) {
            // The scanner's CallbackReceiver opens where the callback sends the user
            Intent intent = new Intent(CallbackReceiver.ACTION_CALLBACK);
            intent.putExtra(CallbackReceiver.EXTRA_CALLBACK_URL, url.trim());
            new ReceiverRegistry(this).getBroadcastManager().sendBroadcastSync(intent);
        }
        AppUtils.showToast(getString(R.string.identity_data_sent), this, false);
        setResult(RESULT_OK);
        finish();
    }

    // The data could not be sent
    @Subscribe
    public void onErrorResult(ErrorResult error) {
        AppUtils.showSnackbarOnLayout(coordinatorLayout,
                ErrorMessages.getMessage(this, error.getErrorCode(), error.getErrorMessage()), true);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void beforePause() {
    }

    @Override
    protected void onResumeScreen() {
    }

    @Override
    protected void onStartScreen() {
    }
}
