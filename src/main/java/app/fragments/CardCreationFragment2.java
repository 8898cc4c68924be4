/*
 * Shows one card in a ViewPager, titles the toolbar with the stored user name, and sends each card
 * action (delete, scan, help, web pages, edit, unlink) to a helper or to another screen.
 * inflateView binds the views, creates the helpers and calls loadData. The first pass binds the
 * card from the fragment arguments one second later. After a pause, loadData requests fresh data
 * instead, and onDashboardDataResponseEvent either rebinds the card found by cardId or leaves the
 * screen. cardId, currentCard and the cards list are the state shared by these paths. The
 * @Subscribe methods receive server results and mostly hand them to the CardDashboard held in
 * cardActions.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.obmeren.view.BarCodeScannerActivity;

import io.id123.responderid.R;

import adapters.CardPagerAdapter;
import adapters.CardPagerAdapter2;

import app.auth.AuthPresenter;
import app.auth.BusProvider;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;

import app.auth2.CardDashboard;
import app.auth2.DashboardErrorEvent;
import app.auth2.ProgressView;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.OrientationManager;

import app.nav.CardDetailInteractor;
import app.nav.CardListener;

import cardinfo.CardInfoErrorEvent;
import cardinfo.CardInfoRequest;
import cardinfo.CardInfoServerEvent;

import session.UserSession;





import widget.CardWidgetRenderer;



import java.util.ArrayList;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import app.events.OrientationEvent;
import model.Card;
import organizations.Organization;
import prefs.SharedPreferenceData;
import androidx.core.view.ViewCompat;
import com.squareup.otto.Subscribe;

/**
 * Acts as the ProgressView and the CardListener that the helpers and the card adapter call back
 * into. Most of the progress callbacks do nothing here.
 */
public class CardCreationFragment2 extends BaseFragment implements ProgressView, CardListener
{
    private ViewPager viewPager;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout relativeParent;
    private LinearLayout popUpParent;
    private ImageView dialogPhoto;
    private TextView photoUserName;
    private TextView buttonClose;
    /**
     * Set in onAttach and used for preferences, resources and unregistering the content observer,
     * so it is valid only after attach.
     */
    private Context context;
    private Toolbar toolbar;
    private CardPagerAdapter cardAdapter;
    private SharedPreferenceData prefs;
    private Card currentCard;
    /**
     * The list the adapter pages over. bindCard empties it and adds the one bound card, so it
     * holds at most one card after each bind.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    /**
     * Starts empty and is filled from the arguments or a bind. The sync handler looks the card up
     * in the server response by this id.
     */
    private String cardId = "";
    private String cardName = "";
    private String cardEmail = "";
    private String cardPhone = "";
    private String cardLink = "";
    /**
     * Boolean.parseBoolean gives true only for "true" in any case. Any other text, or null, gives
     * false.
     */
    private boolean cardFlagged = false;
    private boolean isEditing = false;
    /**
     * Read from the "CARD_CREATION_UPDATE" argument on each bind. A missing key reads as false.
     */
    private boolean isCreationUpdate = false;
    /**
     * Set by onPause and cleared by loadData. It picks between binding from the arguments and
     * requesting data from the server.
     */
    private boolean needsReload = false;
    private boolean isPaused = false;
    private SyncManager requestHelper;
    private AuthPresenter sessionHelper;
    private CardDashboard cardActions;
    private AddCredentialApi cardDataHelper;
    private CardInfoRequest cardInfoHelper;
    /**
     * Created in onViewCreated. Registered with OrientationManager only while the system
     * auto-rotate setting is on.
     */
    private OrientationManager.OrientationListener orientationListener;
    /**
     * Held so onDestroyView can unregister it. It is nulled afterwards, so a second call skips the
     * unregister.
     */
    private ContentObserver rotationObserver;

    /**
     * bindViews must run before loadData, because loadData reads toolbar in setupToolbar and
     * passes coordinatorLayout to the request. cardActions and requestHelper are created first for
     * the same reason.
     */
    @Override
    public View inflateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle)
    {
        final View view = inflater.inflate (R.layout.fragment_native_card_creation_success, container, false);

        bindViews (view);

        // Without this, the fragment would not take part in the options menu, and
        // onCreateOptionsMenu would not be called.
        setHasOptionsMenu (true);
        cardActions = new CardDashboard();
        requestHelper = new SyncManager();
        loadData ();

        return view;
    }

    /**
     * No-op, like setLoading, setRefreshing and setInnerPageOpen below: these ProgressView calls
     * change nothing on this screen.
     */
    @Override
    public void showProgress(final boolean visible)
    {
    }

    @Override
    public void setLoading(final boolean loading)
    {
    }

    @Override
    public void setRefreshing (final boolean refreshing) {

    }

    @Override
    public void setInnerPageOpen(final boolean enabled)
    {
    }

    /**
     * CardListener's progress call; a no-op here as well.
     */
    @Override
    public void setProgressVisible(final boolean visible)
    {
    }

    /**
     * Treats the value as a page index, not a percentage. For example, 0 smooth-scrolls to the
     * first, and currently only, card.
     */
    @Override
    public void setProgress(final int progress) {
        viewPager.setCurrentItem (progress, true);
    }

    /**
     * With no arguments, nothing is read or bound, and currentCard stays as it was.
     */
    private void loadCardFromArguments()
    {
        if (getArguments () != null) {
            currentCard = getArguments ().getParcelable ("CARD_MODEL");
            // Known at once: a sync that arrives before the delayed bind looks the card up by it.
            cardId = currentCard.getId();
            // The Handler is bound to the calling thread's looper, so reloadCard runs on that
            // thread about 1000 ms later.
            new Handler().postDelayed (this::reloadCard, 1000);
        }
    }

    /**
     * Copies the card's fields into this fragment, records it as the current card in preferences,
     * rebuilds the pager for it, sizes the side padding to the screen and, when needed, redraws
     * the widget.
     */
    private void bindCard(Card card)
    {
        cardId = card.getId();
        cardName = card.getName();
        cardEmail = card.getEmail();
        cardPhone = card.getPhone();
        cardLink = card.getLink();
        cardFlagged = Boolean.parseBoolean (card.getFlagged());
        // Read on every bind, including binds after a sync, so the flag always comes from the
        // fragment's original arguments.
        isCreationUpdate = getArguments ().getBoolean ("CARD_CREATION_UPDATE");

        // Skips the preference write while detached. The context fields are not reachable then.
        if (getActivity() != null) {
            prefs.putString(context, "CARD_ID", cardId);
        }

        cards.clear();
        cards.add (card);

        // setHasOptionsMenu only invalidates the menu when the value changes. Turning it off and
        // then on forces the menu to be rebuilt for the new card.
        setHasOptionsMenu (false);
        setHasOptionsMenu (true);

        setupAdapter();

        // The mask keeps only the size bucket from screenLayout. On an xlarge screen, each side
        // gets 180 dp; on a large one, 80 dp. Small and normal screens keep the layout's own
        // padding.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setPagePadding (180);
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setPagePadding (80);
                break;
        }

        // Redraws the widget only after a creation update, and only when this card's id matches
        // the stored widget card id, ignoring case.
        if (isCreationUpdate && !AppUtils.isEmptyOrNull (cardId) && cardId.equalsIgnoreCase(prefs.getString (context, "ID_CARD_WIDGETS_CARD_ID"))) {
            final CardWidgetRenderer widgetRenderer = new CardWidgetRenderer();

            widgetRenderer.render (context, 0, cards, prefs);
        }
    }

    /**
     * Uses "first last" only when both names are non-empty and neither is the literal text "null"
     * in any case. Otherwise it uses the full name, and falls back to the dashboard email when
     * that is empty or null. For example, first "Sam" with last "null" falls back to the full
     * name.
     */
    private String getUserDisplayName(SharedPreferenceData prefs) {
        String listIconName = "";
        if (!prefs.getString(context, "USER_FIRST_NAME").isEmpty() && (!prefs.getString(context, "USER_FIRST_NAME").equalsIgnoreCase("null") && !prefs.getString(context, "USER_LAST_NAME").isEmpty()) && !(prefs.getString(context, "USER_LAST_NAME").equalsIgnoreCase("null")))
            listIconName = prefs.getString(context, "USER_FIRST_NAME") + " " + prefs.getString(context, "USER_LAST_NAME");
        else
            listIconName = AppUtils.isEmptyOrNull(prefs.getString(context, "USER_FULL_NAME")) ? prefs.getString(context, "EMAIL_ID_DASHBOARD") : prefs.getString(context, "USER_FULL_NAME");
        return listIconName;
    }

    /**
     * Runs from the delayed post in loadCardFromArguments. It clears errors and progress before
     * binding, so the card appears on a clean screen.
     */
    private void reloadCard()
    {
        clearErrors();
        hideProgress();
        bindCard (currentCard);
    }

    /**
     * The first pass shows progress and binds the card from the arguments. After onPause sets
     * needsReload, it requests fresh data instead, and the result arrives in
     * onDashboardDataResponseEvent.
     */
    private void loadData()
    {
        // The helpers are recreated on every call, including each reload from onResume.
        prefs = new SharedPreferenceData();
        cardDataHelper = new AddCredentialApi();
        cardInfoHelper = new CardInfoRequest();
        sessionHelper = new AuthPresenter();
        setupToolbar();

        if (needsReload) {
            // The flag is reset before the request, so a later onResume() does not fire the request
            // again unless onPause() has run in between.
            needsReload = false;

            // When offline, the card from the arguments is bound as well, so the screen still
            // shows it. The request below is sent either way.
            if (!AppUtils.isNetworkConnected(getActivity())) {
                loadCardFromArguments();
            }

            cardActions.createCard(getActivity(), coordinatorLayout, requestHelper, "demoapp", AppUtils.getVersionString(getActivity (), false), getResources ().getString (R.string.app_type), prefs.getString(context, "USER_TOKEN"), prefs.getString(context, "DEVICE_TOKEN"), this);
        }
        else {
            showProgress();

            loadCardFromArguments();
        }
    }

    /**
     * pagePadding and pageMargin are both zero, so pad2 equals pad. For example, 80 becomes 80 dp
     * of padding on the left and right.
     */
    private void setPagePadding(final int pad)
    {
        final float pagePadding = 0;
        final int pageMargin = 0;
        final int pad2 = pad + (int)pagePadding;

        // With clipping off, neighbouring pages can draw into the padding. The offscreen limit
        // keeps up to three pages on each side alive.
        viewPager.setClipToPadding (false);
        viewPager.setPageMargin (AppUtils.dpToPx (context, pageMargin));
        viewPager.setPadding (AppUtils.dpToPx (context, pad2), 0, AppUtils.dpToPx (context, pad2), 0);
        viewPager.setOffscreenPageLimit (3);
    }

    /**
     * Needs an AppCompatActivity host with a support action bar. prefs must already be set, which
     * is why loadData assigns it before calling this.
     */
    private void setupToolbar()
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getUserDisplayName(prefs));
        toolbar.setContentDescription (getUserDisplayName(prefs));
        ViewCompat.setAccessibilityHeading (toolbar, true);
    }

    /**
     * Does nothing when currentCard is null, so the previous adapter stays. The sixth argument is
     * false when support is null or all three support fields are null. It is true when any of them
     * is set. For example, an admin name with no email takes the last branch and passes true.
     */
    private void setupAdapter()
    {
        CardPagerAdapter cardAdapter1;
        if (currentCard != null) {
            if (currentCard.getSupport() != null) {
                if (currentCard.getSupport().getAdminName() != null && currentCard.getSupport().getAdminEmail() != null && currentCard.getSupport().getCustomMessage() != null)
                    cardAdapter1 = new CardPagerAdapter (getActivity(), cards, this, this, true, true, "1");
                else if (currentCard.getSupport().getAdminName() == null && currentCard.getSupport().getAdminEmail() == null && currentCard.getSupport().getCustomMessage() == null)
                    cardAdapter1 = new CardPagerAdapter (getActivity(), cards, this, this, true, false, "1");
                else
                    cardAdapter1 = new CardPagerAdapter (getActivity(), cards, this, this, true, true, "1");
            } else
                cardAdapter1 = new CardPagerAdapter (getActivity(), cards, this, this, true, false, "1");
            cardAdapter = cardAdapter1;
            viewPager.setAdapter (cardAdapter);
        }
    }

    /**
     * Confirms deletion in a dialog. A yes starts email verification for the card's id, using the
     * stored EMAIL_ID and this device's id.
     */
    @Override
    public void onCardSelected(final Card card)
    {
        // Only onPositiveButton acts. Cancelling or dismissing leaves the card untouched.
        new AppDialogs (getActivity(), getResources ().getString (R.string.delete_card), getResources ().getString (R.string.are_you_sure_you_want_to_delete_), getActivity ().getResources ().getString (R.string.yes_continue), getActivity ().getResources ().getString (R.string.no_thanks), new DialogCallback() {
            @Override
            public void onPositiveButton() {
                // A new local CardDashboard that shadows the field. Results still come back
                // through this fragment, which is passed as the listener.
                final CardDashboard cardActions = new CardDashboard();

                cardActions.startEmailVerification(getActivity(), prefs, sessionHelper, "demoapp", AppUtils.getVersionString (getActivity (), false), getActivity ().getResources ().getString (R.string.app_type), prefs.getString(context,"EMAIL_ID"), new DeviceIdProvider().getDeviceId(getActivity()), card.getId(), coordinatorLayout, CardCreationFragment2.this, CardCreationFragment2.this);
            }

            @Override
            public void onTextEntered(CharSequence input) {

            }

            @Override
            public void onOptionSelected(int position, String selectedCodeName, String selectedCode, Organization organization) {

            }

            @Override
            public void onNegativeButton() {

            }
        });
    }

    /**
     * Opens the barcode scanner with currentCard's id under "SCANNER_CARD_ID". The announcement
     * text is the two strings joined.
     */
    @Override
    public void onCardAdded(final Card card)
    {
        final FragmentActivity activity = getActivity();
        final Bundle bundle = new Bundle ();

        AppUtils.startActivityAnnounce(activity, BarCodeScannerActivity.class, bundle, "SCANNER_CARD_ID", currentCard.getId(), true, getString(R.string.send_data) + getString(R.string.Heading));
    }

    /**
     * Replaces the screen with the contact info page, built from the tapped card's support data,
     * support email and phone.
     */
    @Override
    public void onCardUpdated(final Card card) {
        Fragment fragment = new ContactInfoFragment();
        Bundle data = new Bundle();

        AppUtils.replaceFragmentWithSupport (fragment, getActivity(), data, card.getSupport (), card.getSupportEmail (), card.getPhone (), ContactInfoFragment.helpHeadingTitle);
    }

    /**
     * Opens the web page screen with the bound card's phone as the mobile value and an empty
     * email.
     */
    @Override
    public void onCardClosed(final Card card) {
        Fragment fragment = new WebPageFragment();
        Bundle data = new Bundle();
        String mobile = cardPhone;
        String email = "";

        AppUtils.replaceFragmentWithUrls (getActivity(), fragment, WebPageFragment.TAG, data, mobile, email);
    }

    /**
     * Opens the web page screen with an empty mobile value and the bound card's link in the email
     * slot.
     */
    @Override
    public void onCardError(Card card) {
        Fragment fragment = new WebPageFragment();
        Bundle data = new Bundle();
        String mobile = "";
        String email = cardLink;

        AppUtils.replaceFragmentWithUrls (getActivity(), fragment, WebPageFragment.TAG, data, mobile, email);
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach (context);

        // Stored for later use; onDestroyView also uses this stored context to unregister the
        // observer.
        this.context = context;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);

        // Each orientation change is posted on the bus as an OrientationEvent carrying the
        // degrees.
        orientationListener = new OrientationManager.OrientationListener() {
            @Override
            public void onOrientationChanged(int degrees) {
                BusProvider.getBus().post(new OrientationEvent(degrees));
            }
        };

        // A missing setting reads as 0, so it is treated as auto-rotate off. Only the value 1
        // counts as on.
        final int isAutoRotateOn = android.provider.Settings.System.getInt(getActivity ()
                        .getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        if (isAutoRotateOn == 1) {
            if (orientationListener != null)
                OrientationManager.getInstance ().register (orientationListener);
        }
        else {
            if (orientationListener != null)
                OrientationManager.getInstance ().unregister (orientationListener);
        }

        // Re-checks the auto-rotate setting whenever it changes, and skips the check when getActivity()
        // returns null. Both branches reset CardPagerAdapter2.screenRotation to 0.
        getActivity ().getContentResolver ().registerContentObserver(Settings.System
                        .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver = new ContentObserver(new Handler()) {

                    @Override
                    public void onChange(boolean selfChange) {
                        if (getActivity () != null) {
                            final int isAutoRotateOn = android.provider.Settings.System
                                    .getInt(getActivity ()
                                                    .getContentResolver(),
                                            Settings.System.ACCELEROMETER_ROTATION,
                                            0);
                            if (isAutoRotateOn == 1) {
                                if (orientationListener != null) {
                                    CardPagerAdapter2.screenRotation = 0;
                                    OrientationManager.getInstance().register(orientationListener);
                                }
                            } else {
                                if (orientationListener != null) {
                                    CardPagerAdapter2.screenRotation = 0;
                                    OrientationManager.getInstance ().unregister(orientationListener);
                                }
                                // After auto-rotate is switched off, the adapter is refreshed one
                                // second later so the pages redraw with the reset rotation.
                                new Handler().postDelayed(this::refreshAdapter, 1000);
                            }
                        }
                    }

                    // The null check covers a settings change that arrives before the first bind
                    // has created an adapter.
                    private void refreshAdapter() {
                        if (cardAdapter != null)
                            cardAdapter.refresh();
                    }
                });
    }

    /**
     * Sends an unlink request carrying the given message, with the stored auth, user and device
     * tokens and this device's id.
     */
    @Override
    public void onMessage(String message) {
        cardActions.unlinkCard(getActivity(), cardDataHelper, "CardDetailNativeFragment", "demoapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), prefs.getString(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()), prefs.getString(getActivity(), "USER_TOKEN"), prefs.getString(getActivity(), "DEVICE_TOKEN"), message, this);
    }

    @Override
    public void onCardChanged (Card card)
    {
    }

    /**
     * Opens the card setup flow in editing mode for the given card. isEditing stays true
     * afterwards.
     */
    @Override
    public void onCardRemoved(final Card card)
    {
        isEditing = true;
        CardDetailInteractor interactor = new CardDetailInteractor();

        cardActions.initializeCard(getActivity(), prefs, interactor, "demoapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), card, prefs.getString(getActivity(), "USER_TOKEN"), prefs.getString(getActivity(), "DEVICE_TOKEN"), isEditing, this, coordinatorLayout, this);
    }

    @Override
    public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater)
    {
        // Cleared first so repeated calls, for example after the invalidation in bindCard, do not
        // leave duplicate items.
        menu.clear();

        inflater.inflate(R.menu.fragment_card_creation, menu);
        super.onCreateOptionsMenu (menu, inflater);

        final MenuItem editMenu = menu.findItem (R.id.edit_card);
        // The edit item is hidden each time the menu is built.
        editMenu.setVisible(false);

        AppUtils.style_menu_items (getActivity (), menu);
    }

    /**
     * Undoes what onViewCreated set up, since both registrations outlive the view otherwise.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the register in onViewCreated so the orientation listener stops receiving updates.
        if (orientationListener != null)
            OrientationManager.getInstance ().unregister (orientationListener);

        if (rotationObserver != null) {
            context.getContentResolver ().unregisterContentObserver (rotationObserver);
            rotationObserver = null;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks that onResume() should reload the data from the server rather than reuse the arguments.
        needsReload = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On the first resume, needsReload is still false and nothing runs, because inflateView
        // has already loaded. Only a resume after onPause reloads.
        if (needsReload)
            loadData ();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.edit_card:
                // Editing needs a bound, editable card. Otherwise a snackbar says the card cannot
                // be edited.
                if (currentCard != null && currentCard.isEditable()) {
                    isEditing = true;

                    new CardDashboard ().initializeCard(getActivity(), prefs, new CardDetailInteractor(), "demoapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), currentCard, prefs.getString(context, "USER_TOKEN"), prefs.getString(context, "DEVICE_TOKEN"), isEditing, this, coordinatorLayout, this);
                }
                else
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, getResources().getString(R.string.message_card_is_not_editable), true);
                break;

            case R.id.get_help:
                Fragment fragment = new ContactInfoFragment();
                Bundle data = new Bundle();

                // Uses currentCard's support data. A tap before any card is bound would
                // dereference a null currentCard.
                AppUtils.replaceFragmentWithSupport (fragment, getActivity(), data, currentCard.getSupport (), currentCard.getSupportEmail (), currentCard.getPhone (), ContactInfoFragment.helpHeadingTitle);
                break;
        }

        // super.onOptionsItemSelected runs for every item, including the two handled above, and its result is
        // returned.
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void bindViews(final View view) {

        // The toolbar is looked up through requireActivity(), not the inflated view. All other views come from
        // this fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        viewPager = view.findViewById(R.id.view_pager);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        relativeParent = view.findViewById(R.id.relative_parent_native);
        popUpParent = view.findViewById(R.id.linear_pop_up_parent);
        dialogPhoto = view.findViewById(R.id.dialog_photo);
        photoUserName = view.findViewById(R.id.photo_user_name);
        buttonClose = view.findViewById(R.id.button_close);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Here and in the next three handlers, the event is passed straight to the matching
     * CardDashboard method, which acts on it.
     */
    @Subscribe
    public void onCardInfoError(CardInfoErrorEvent event) throws Exception {
        cardActions.onCardCheckResult(event);
    }

    @Subscribe
    public void onCardInfoEvent(CardInfoServerEvent response) throws Exception {
        cardActions.onUploadResult(response);
    }

    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent event) throws Exception {
        cardActions.onCardCheckFailure(event);
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckSuccessEvent event) {
        cardActions.onTokenReceived(event);
    }

    /**
     * Known session error codes go to the session error handler, but only once SUCCESS_DASHBOARD
     * has been stored. Any other error shows as a snackbar with the mapped message.
     */
    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent event) throws Exception {
        ErrorMessages messages = new ErrorMessages();

        if (messages.getErrorCodes().contains(event.getErrorCode()) && !prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty())
            AppUtils.handleSessionError(getActivity(), prefs, event.getErrorCode(), event.getErrorMessage());
        else
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getMessage(getActivity(), event.getErrorCode(), event.getErrorMessage()), true);
    }

    @Subscribe
    public void onDashboardDataResponseEvent(SyncSuccessEvent event) {
        // A card that is no longer native clears the native flag, and each non-null fragment is
        // removed. A CardCreationFragment then replaces the screen with the card found for cardId.
        if (!event.getResponse().getMeta().isNativeCard()) {
            UserSession.getInstance().setNativeCard(false);

            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }

            // The replacement screen receives the card from the response whose id matches cardId.
            AppUtils.replaceFragmentCard(getActivity(), new CardCreationFragment(), "CardDetailFragment", new Bundle(), false, cardActions.findCardById(event.getResponse().getCards(), cardId));
        }
        else {
            UserSession.getInstance().setNativeCard(true);

            try {
                // When the response no longer contains this card, all fragments are removed, any
                // expired-token flag is cleared, the session is marked ended, and the activity
                // goes back.
                if (!cardActions.containsCardId(event.getResponse().getCards(), cardId)) {
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }

                    if (UserSession.getInstance().isTokenExpired()) {
                        UserSession.getInstance().setTokenExpired(false);
                    }

                    UserSession.getInstance().setSessionEnded(true);

                    getActivity().onBackPressed();
                }
                else {
                    // When the card is still present, the fresh copy becomes currentCard and is
                    // bound, which rebuilds the pager.
                    currentCard = cardActions.findCardById(event.getResponse().getCards(), cardId);

                    bindCard(currentCard);
                }
            }
            catch (Exception e) {
                // Any failure in the lookup or the bind is only logged, and the screen keeps what
                // it showed before.
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlink results are passed to CardDashboard's email-verification result handlers. Success
     * goes here and failure goes to the handler below.
     */
    @Subscribe
    public void onDeleteCardEvent(UnlinkResponseEvent event) {
        cardActions.onEmailVerifyResult(event);
    }

    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent event) throws Exception {
        cardActions.onVerifyFailed(event);
    }
}
