package com.dorbedex.dorbedex;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import analytics.Analytics;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.auth2.ProgressView;
import app.common.ActivityUtils;
import app.common.DialogCallback;
import app.common.PermissionCallback;

import session.UserSession;


import model.Card;
import prefs.SharedPreferenceData;
import app.db.DashboardDatabase;

import organizations.Organization;
import com.google.gson.reflect.TypeToken;
import io.id123.responderid.R;

/**
 * Base of the dashboard: an AppCompatActivity that is its own AuthView and ProgressView, is on the
 * shared bus while resumed, and redraws its cards when a signature screen reports a saved
 * signature.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements AuthView, ProgressView {

    public static final Companion Companion = new Companion();
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Set when the screen stops while it is still the task's top screen (home, not another of the
     * app's screens); cleared when a started screen (such as the PIN screen) hands back its result.
     */
    private boolean paused;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Logs that the screen with this name was opened.
         */
        public final void trackScreen(String screenName) {
            Analytics.logEvent("SCREEN_VIEW", "screen", screenName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribers of the subclass receive bus events only while the screen is resumed.
        BusProvider.getBus().register(this);
        // Back from the background: the lock check runs once, with the stored cards, after
        // onActivityResult, so the PIN screen's own return asks nothing.
        if (paused) {
            paused = false;
            onCardsLoaded(sharedPreferenceData, new DashboardDatabase(this)
                    .getCardsFromJson(sharedPreferenceData.getString(this, "DEFAULT_REGION")));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = ActivityUtils.getTopActivityName(this).equals(getClass().getName());
    }

    /**
     * The screens that the dashboard's fragments start through the activity answer here; every
     * attached fragment gets the result, as BaseActivity does it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        paused = false;
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called with the cards when the screen comes back from the background: the dashboard selects
     * the widget's card and runs its lock check.
     */
    public abstract void onCardsLoaded(SharedPreferenceData sharedPreferenceData, ArrayList<Card> cards);

    /**
     * Redraws the card pages from the current card list.
     */
    public abstract void refreshPager();

    /**
     * Called by the signature screen once the card's signature is stored, so the card pages show
     * it.
     */
    public void onSignatureSaved() {
        refreshPager();
    }

    /**
     * Ends an email selection: the selection popup is hidden and the session no longer reports it
     * as shown.
     */
    static void finishSelection(BaseActivity2 activity) {
        View popup = activity.findViewById(R.id.relative_email_selection_popup);
        if (popup != null) {
            popup.setVisibility(View.GONE);
        }
        UserSession session = UserSession.Companion.getInstance();
        if (session != null) {
            session.setEmailPopupShown(false);
        }
    }

    /**
     * Confirming sets the session's primary email to the chosen text and then ends the selection.
     * The other callbacks do nothing.
     */
    static final class SelectionCallback implements DialogCallback {
        final String text;
        final BaseActivity2 activity;


        SelectionCallback(String s, BaseActivity2 baseActivity2) {
            this.text = s;
            this.activity = baseActivity2;
        }

        @Override
        public void onPositiveButton() {

            UserSession user = UserSession.Companion.getInstance();
            // No session means the email is not stored, but the selection still finishes.
            if (user != null) user.setPrimaryEmail(text.toString());
            BaseActivity2.finishSelection(activity);

        }

        @Override
        public void onNegativeButton() {
        }


        @Override
        public void onTextEntered(CharSequence input) {
        }


        @Override
        public void onOptionSelected(int index, String selectData, String selectDataUrl, Organization organization) {
        }
    }

    static final class ListTypeToken extends TypeToken<ArrayList<Card>> {
        ListTypeToken() {
            super();
        }
    }


    final static class ActionListener implements PermissionCallback {
        ActionListener() {
        }

        @Override
        public void onPermissionGranted() {

        }
    }
}
