/*
 * Base for card add and edit screens. bindViews looks up the shared header, bottom bar, help,
 * delete and terms views, and marks the session's card screen active. While a card is updating, it
 * also turns on the options menu and builds an edit-card dialog whose callback clears that flag.
 * Later calls such as setupCardHeader, updateIssuedTypeView, setClickListeners, showSnackbar and
 * setStepNameAndShow work on those bound views, so bindViews has to run first. The action bar
 * title and step name live in static fields shared by every instance and read through Companion,
 * and submitCardData needs setPresenter to have run.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.Objects;

import app.common.AppDialogs;
import app.common.AppUtils;




import io.id123.responderid.R;
import app.token.EventBusMarker;
import models.AssistanceContacts;
import organizations.Organization;
import session.UserSession;
import androidx.core.view.ViewCompat;
import kotlin.text.StringsKt;

public abstract class AbstractCardFragment extends BaseFragment {

    /**
     * Single instance that forwards to the static title and step name accessors.
     */
    public static final Companion companion = new Companion();
    /**
     * Static, so the value written by the last setupActionBar or setActionBarTitle call is seen by
     * every instance and by Companion.
     */
    private static String actionBarTitle;
    /**
     * Static like actionBarTitle, and written only by setStepNameAndShow.
     */
    private static String stepName;
    public ImageView helpIcon;
    /**
     * Picks the name returned by getModeName; false until setInvitationMode is called.
     */
    private boolean invitationMode;
    private CoordinatorLayout coordinatorLayout;
    private TextView tvStepName, tvIssuedType, tvTermsOfUse;
    private CardView cardViewBottomBar;
    private ImageView deleteIcon;
    private LinearLayout linearHelpDeleteTermsBottom, linearIssuedType;
    private LinearLayout linearDataPrivacyCommitment;
    /**
     * Null until setPresenter runs, and submitCardData uses it without a check.
     */
    private EventBusMarker presenter;

    public static final String getActionBarTitle() {
        return actionBarTitle;
    }

    public static final String getStepName() {
        return stepName;
    }

    public static final void setActionBarTitle(String mTitle) {
        actionBarTitle = mTitle;
    }

    /**
     * Index 0 is the organization name, and index 1 is the title of the last item whose data URL
     * equals mDataUrl ignoring case, or null when none match. With items whose URLs are "a/x" and
     * "A/X" and mDataUrl "a/x", the loop never breaks, so the second item's title wins.
     */
    public final String[] findOrganizationInfo(Organization mOrganization, String mDataUrl) {
        String[] mOrganizationInfo = new String[2];
        mOrganizationInfo[0] = mOrganization.getName();
        for (int i = 0; i < mOrganization.getItems().size(); i++) {
            if (StringsKt.equals(mOrganization.getItems().get(i).getDataUrl(), mDataUrl, true)) {
                mOrganizationInfo[1] = mOrganization.getItems().get(i).getTitle();
            }
        }
        return mOrganizationInfo;
    }

    public final String getModeName() {
        String name = "search";
        if (this.invitationMode) {
            name = "invitation";
        }
        return name;
    }

    /**
     * Appends rather than replaces, so the styled terms text follows whatever text the view
     * already holds from the layout; the black color and underline cover the whole appended
     * string.
     */
    private final void setupTermsOfUse() {
        SpannableString mString = new SpannableString(getString(R.string.terms_of_use));
        mString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, mString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mString.setSpan(new UnderlineSpan(), 0, mString.length(), 0);
        TextView textView = this.tvTermsOfUse;
        textView.append(mString);
        // The spoken description is the view's full text plus the link word, so screen readers
        // announce the terms as a link.
        AppUtils.setAccessibilityDescription(tvTermsOfUse, tvTermsOfUse.getText() + getString(R.string.link));
        textView = this.tvTermsOfUse;
        // LinkMovementMethod lets clickable spans inside the text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Builds "<mText>. <learn more>" and styles only the learn-more tail black, bold and
     * underlined. For mText "Self issued" (11 chars) plus ". ", start is 13, so the spans run from
     * 13 to the builder's end.
     */
    private final void showIssuedType(String mText) {
        SpannableStringBuilder mBuilder = new SpannableStringBuilder();
        mBuilder.append(mText);
        mBuilder.append(". ");
        int start = mBuilder.length();
        mBuilder.append(getString(R.string.learn_more));
        mBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), start,
                mBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, mBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBuilder.setSpan(new UnderlineSpan(), start, mBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = this.tvIssuedType;
        textView.setText(mBuilder);

        AppUtils.setAccessibilityDescription(tvIssuedType, tvIssuedType.getText() + getString(R.string.link));
    }

    public final LinearLayout getLinearHelpDeleteTermsBottom() {
        LinearLayout linearLayout = this.linearHelpDeleteTermsBottom;
        return linearLayout;
    }

    public final ImageView getHelpIcon() {
        ImageView imageView = this.helpIcon;
        return imageView;
    }

    /**
     * Forwards every argument, plus this fragment, to the presenter's requestToken, so
     * setPresenter must have run first.
     */
    public final void submitCardData(Context mContext, String mUrl, String mUserName, String mReceiverEmail, String mLetterToAttestator, String mESignature, String mSignatureToken, String mLaunchRequestId, String mSelectedAttributes) {
        EventBusMarker eventBusMarker = this.presenter;
        eventBusMarker.requestToken(mContext, mUrl, mUserName, mReceiverEmail, mLetterToAttestator, mESignature, mSignatureToken, mLaunchRequestId, this, mSelectedAttributes);
    }

    /**
     * The context must be an AppCompatActivity with a support action bar. A null title (the
     * dashboard hides the action bar's title) gives "null".
     */
    public final String getActionBarTitleText(Context mContext) {
        ActionBar mActionBar = ((AppCompatActivity) mContext).getSupportActionBar();
        CharSequence cs = mActionBar.getTitle();
        String mTitle = String.valueOf(cs);
        return mTitle;
    }

    public final CardView getCardViewBottomBar() {
        CardView cardView = this.cardViewBottomBar;
        return cardView;
    }

    public final CoordinatorLayout getCoordinatorLayout() {
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        return coordinatorLayout;
    }

    public final boolean isInvitationMode() {
        return this.invitationMode;
    }

    public final void setPresenter(EventBusMarker mEventBusMarker) {
        this.presenter = mEventBusMarker;
    }

    public final void setInvitationMode(boolean z) {
        this.invitationMode = z;
    }

    /**
     * With non-null data and at least one of phone, email or website non-empty, both the bottom
     * row and the help icon are shown. With null data or all three empty, only the icon is hidden
     * and the bottom row keeps its current visibility.
     */
    public void updateHelpVisibility(final AssistanceContacts data) {
        if (data != null && (!AppUtils.isEmptyOrNull(data.getPhone()) || !AppUtils.isEmptyOrNull(data.getEmail()) || !AppUtils.isEmptyOrNull(data.getWebsite()))) {
            getLinearHelpDeleteTermsBottom().setVisibility(View.VISIBLE);
            getHelpIcon().setVisibility(View.VISIBLE);
        } else {
            getHelpIcon().setVisibility(View.GONE);
        }
    }

    public final void setHelpIcon(ImageView imageView) {
        this.helpIcon = imageView;
    }

    /**
     * One listener serves the help icon, delete icon, issued-type text and terms text, so it must
     * tell them apart by view; call after bindViews, which sets all four.
     */
    public final void setClickListeners(View.OnClickListener mClickListener) {
        getHelpIcon().setOnClickListener(mClickListener);
        ImageView imageView = this.deleteIcon;
        imageView.setOnClickListener(mClickListener);
        TextView textView = this.tvIssuedType;
        textView.setOnClickListener(mClickListener);
        textView = this.tvTermsOfUse;
        textView.setOnClickListener(mClickListener);
    }

    /**
     * Needs bindViews first so the coordinator layout is set; mIndefinite is passed unchanged to
     * AppUtils.
     */
    public void showSnackbar(String mMessage, boolean mIndefinite) {
        CoordinatorLayout mCoordinatorLayout = this.coordinatorLayout;
        AppUtils.showSnackbarOnLayout(mCoordinatorLayout, mMessage, mIndefinite);
    }

    /**
     * The name also goes into the static field, so getStepName and Companion return the most
     * recent step set by any instance; the view is marked as an accessibility heading.
     */
    public final void setStepNameAndShow(String mStepName) {
        stepName = mStepName;
        TextView textView = this.tvStepName;
        textView.setText(stepName);
        TextView textView1 = this.tvStepName;
        ViewCompat.setAccessibilityHeading(textView1, true);
    }

    /**
     * The title is read back from the action bar after being set. Any failure in that read-back is
     * logged and keeps the title set (the dashboard hides the bar's title, which then reads back null).
     */
    public final void setupActionBar(Context mContext, String mTitle) {
        // The casts and getSupportActionBar calls assume an AppCompatActivity with a support
        // action bar; a null bar throws here, before the try block can catch anything.
        AppCompatActivity mAppCompatActivity = (AppCompatActivity) mContext;
        ActionBar actionBar = mAppCompatActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar1 = mAppCompatActivity.getSupportActionBar();
        actionBar1.setDisplayShowHomeEnabled(true);
        ActionBar actionBar2 = mAppCompatActivity.getSupportActionBar();
        actionBar2.setTitle(mTitle);

        try {
            ActionBar mActionBar = ((AppCompatActivity) mContext).getSupportActionBar();
            CharSequence cs = mActionBar.getTitle();
            Objects.requireNonNull(cs);

            actionBarTitle = String.valueOf(cs);
        } catch (Exception e) {
            e.printStackTrace();
            actionBarTitle = mTitle;
        }
    }

    /**
     * Both modes hide the data privacy commitment and differ only in the title. Any exception from
     * the calls below is dropped with no log, for example a null privacy view when the layout
     * lacks that section.
     */
    public final void setupCardHeader(Context mContext, boolean mIsAddMode) {
        try {
            if (mIsAddMode) {
                setupActionBar(mContext, mContext.getResources().getString(R.string.add_card_header));
                LinearLayout linearLayout = this.linearDataPrivacyCommitment;
                linearLayout.setVisibility(View.GONE);
            } else {
                setupActionBar(mContext, mContext.getResources().getString(R.string.edit_card));
                LinearLayout linearLayout2 = this.linearDataPrivacyCommitment;
                linearLayout2.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always shows the bottom bar. Only an issuance type equal to "self-issued" in any case yields
     * text; any other type, including null, leaves the issued-type view's text as it was. Issued
     * cards hide the delete icon, and all others show it.
     */
    public final void updateIssuedTypeView(String issuanceType, boolean mIsIssued) {
        String mToDisplayText = "";
        // CardView is a FrameLayout subclass, so the bottom bar can be held by that type.
        FrameLayout frameLayout = this.cardViewBottomBar;
        frameLayout.setVisibility(View.VISIBLE);
        if (StringsKt.equals(issuanceType, "self-issued", true)) {
            mToDisplayText = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
        }

        if (!AppUtils.isEmptyOrNull(mToDisplayText)) {
            showIssuedType(mToDisplayText);
        }
        if (mIsIssued) {
            ImageView imageView = this.deleteIcon;
            imageView.setVisibility(View.GONE);
            return;
        }

        ImageView imageView2 = this.deleteIcon;
        imageView2.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        UserSession userSession = UserSession.Companion.getInstance();
        if (userSession.isCardUpdating()) {
            if (menu.findItem(R.id.next_menu_item) != null) {
                menu.findItem(R.id.next_menu_item).setEnabled(false);
            }
        }
    }

    @Override
    public void bindViews(View view) {
        // Calls super first, then marks the session as showing a card screen before any view
        // lookups.
        super.bindViews(view);
        UserSession userSession = UserSession.Companion.getInstance();
        userSession.setCardScreenActive(true);


        View findViewById = view.findViewById(R.id.coordinatorLayout);
        this.coordinatorLayout = (CoordinatorLayout) findViewById;
        View findViewById2 = view.findViewById(R.id.tv_step_name);
        this.tvStepName = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_issued_type);
        this.tvIssuedType = (TextView) findViewById3;

        View findViewById4 = view.findViewById(R.id.help_icon);
        setHelpIcon((ImageView) findViewById4);
        AppUtils.setAccessibilityDescription(getHelpIcon(), getString(R.string.get_help) + getString(R.string.button));

        View findViewById5 = view.findViewById(R.id.delete_icon);
        this.deleteIcon = (ImageView) findViewById5;
        View findViewById6 = view.findViewById(R.id.linear_bottom_bar);
        this.cardViewBottomBar = (CardView) findViewById6;
        View findViewById7 = view.findViewById(R.id.linear_help_delete_terms_bottom);
        this.linearHelpDeleteTermsBottom = (LinearLayout) findViewById7;
        // The issued-type row may be absent from the layout, hence the null check; when present it
        // starts hidden.
        this.linearIssuedType = (LinearLayout) view.findViewById(R.id.linear_issued_type);
        LinearLayout linearLayout = this.linearIssuedType;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        View findViewById8 = view.findViewById(R.id.text_terms_use);
        this.tvTermsOfUse = (TextView) findViewById8;
        this.linearDataPrivacyCommitment = (LinearLayout) view.findViewById(R.id.linear_data_privacy_commitment);
        // Has to follow the terms view lookup above, since it writes into that view.
        setupTermsOfUse();
        UserSession userSession2 = UserSession.Companion.getInstance();
        // For a card that is still updating, the options menu is enabled so onPrepareOptionsMenu
        // can disable next, and an edit-card dialog with an OK button is built; either of its
        // buttons clears the updating flag.
        if (userSession2.isCardUpdating()) {
            setHasOptionsMenu(true);
            new AppDialogs(getActivity(),
                    requireActivity().getResources().getString(R.string.edit_card),
                    requireActivity().getResources().getString(R.string.message_card_is_not_editable),
                    requireActivity().getResources().getString(android.R.string.ok),
                    new CardSelectionCallback());

        }
    }

    /**
     * Accessors that forward to the class's static methods; the private constructor leaves the
     * companion field as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getActionBarTitle() {
            return AbstractCardFragment.getActionBarTitle();
        }

        public final String getStepName() {
            return AbstractCardFragment.getStepName();
        }

        public final void setActionBarTitle(String str) {
            AbstractCardFragment.setActionBarTitle(str);
        }
    }
}
