/*
 * Screen titled with the add-card header that shows an error message from its arguments and how
 * many card invitations are pending, with a button that opens the invitation list. inflateView
 * drives setup: it binds views, hides the dashboard header when the host is
 * DashboardNativeActivity, and creates the preference reader. It then fills in the message, the
 * invitation text and the action bar, in that order. The count is read from preferences under
 * NEW_CARD_INVITATION_COUNT using the Context stored in onAttach, so setup must happen while the
 * fragment is attached.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import io.id123.responderid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.common.AppUtils;
import prefs.SharedPreferenceData;
import kotlin.text.StringsKt;


public final class InviteOnlyCardFragment extends BaseFragment implements View.OnClickListener {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static String inviteOnlyCardTag = "InviteOnlyCard";
    private TextView errorMessageView;
    private LinearLayout openInvitationLayout;
    private RelativeLayout toolLayout;
    private String organizationName = "";
    private TextView viewInvitationsButton;
    private TextView invitationTextView;
    /**
     * Created in inflateView before the first read; onResume and updateInvitationText both call
     * getValue on it.
     */
    private SharedPreferenceData invitationCounter;
    private Context context;
    /**
     * The count is kept as text, e.g. "3", so the branches in updateInvitationText compare strings
     * rather than numbers.
     */
    private String invitationCount = "";

    /**
     * Runs only when getArguments() is non-null. Otherwise the layout's default text stays and
     * organizationName keeps its empty-string default.
     */
    private final void bindErrorMessage() {
        if (getArguments() != null) {
            this.errorMessageView.setText(requireArguments().getString("ERROR_MESSAGE"));
            // Bundle.getString returns null for an absent key, so organizationName can become null
            // here.
            this.organizationName = requireArguments().getString("ORGANIZATION_NAME");
        }
    }

    @SuppressLint("SetTextI18n")
    private final void updateInvitationText() {
        // Prefixing "" turns whatever getValue returns into text, so a stored 0 becomes "0" and
        // matches the first branch.
        this.invitationCount = "" + this.invitationCounter.getValue(this.context, "NEW_CARD_INVITATION_COUNT");
        // 0 uses the plural resource and hides the button; 1 uses the singular resource; any other
        // value, e.g. 3, gives you_have + " 3 " + pending_invitations_2_line_text with the button
        // shown.
        if (StringsKt.equals(this.invitationCount, "0", true)) {
            TextView textView = this.invitationTextView;
            String youHave = this.context.getResources().getString(R.string.you_have);
            textView.setText(youHave + " " + this.invitationCount + " "
                    + this.context.getResources()
                    .getString(R.string.pending_invitations_2_line_text));
            this.viewInvitationsButton.setVisibility(View.GONE);
        } else if (StringsKt.equals(this.invitationCount, "1", true)) {
            TextView textView = this.invitationTextView;
            String youHave = this.context.getResources().getString(R.string.you_have);
            textView.setText(youHave + " " + this.invitationCount + " "
                    + this.context.getResources()
                    .getString(R.string.pending_invitation_2_line_text));
            this.viewInvitationsButton.setVisibility(View.VISIBLE);
        } else {
            TextView textView = this.invitationTextView;
            String youHave = this.context.getResources().getString(R.string.you_have);
            textView.setText(youHave + " " + this.invitationCount + " "
                    + this.context.getResources()
                    .getString(R.string.pending_invitations_2_line_text));
            this.viewInvitationsButton.setVisibility(View.VISIBLE);
        }

    }

    private final void setupActionBar() {
        // The first two steps quietly do nothing when there is no activity or no action bar.
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // This step has no null guard: a missing action bar makes checkNotNull throw, and a host
        // that is not an AppCompatActivity fails the cast.
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(this.requireActivity().getResources().getString(R.string.add_card_header));
    }

    public final void openInvitations() {
        // Replaces this screen with CardInvitationFragment through AppUtils.replaceFragment, under
        // that fragment's own tag.
        AppUtils.replaceFragment(new CardInvitationFragment(), this.getActivity(), CardInvitationFragment.Companion.getTAG());
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // This context is used for preferences and resources in updateInvitationText. It is set to
        // null again in onDetach(), so anything using it must run between the two calls.
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Clearing before super removes any items the menu already holds when this fragment builds
        // it.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Only the view-invitations button is given this listener in inflateView; clicks from
        // other ids are ignored.
        if (v.getId() == R.id.btn_view_invitations) {
            this.openInvitations();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the stored string is read again; the TextView and the button keep the state set by
        // updateInvitationText during inflateView.
        this.invitationCount = "" + this.invitationCounter.getValue(this.context, "NEW_CARD_INVITATION_COUNT");
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_only_card, container, false);
        this.errorMessageView = view.findViewById(R.id.text_view_error_msg);
        this.openInvitationLayout = view.findViewById(R.id.layout_open_invitation);
        this.invitationTextView = view.findViewById(R.id.tv_invitation_text);
        this.viewInvitationsButton = view.findViewById(R.id.btn_view_invitations);
        TextView button = this.viewInvitationsButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        FragmentActivity activity = this.getActivity();
        // The header belongs to the activity, not to this layout. It is hidden only for
        // DashboardNativeActivity, and checkNotNullExpressionValue throws if that activity has no
        // linear_top_header view.
        if (activity instanceof DashboardNativeActivity) {
            View header = ((DashboardNativeActivity) activity).findViewById(R.id.linear_top_header);
            Intrinsics.checkNotNullExpressionValue(header, "activity.findViewById(R.id.linear_top_header)");
            this.toolLayout = (RelativeLayout) header;
            RelativeLayout layout = this.toolLayout;
            layout.setVisibility(View.GONE);
        }

        // Must come before updateInvitationText, which reads the count through this object.
        this.invitationCounter = new SharedPreferenceData();
        this.bindErrorMessage();
        this.updateInvitationText();
        this.setupActionBar();
        this.setHasOptionsMenu(true);
        return view;
    }

    /**
     * Holds no members beyond its constructors; the marker constructor is the one the static
     * Companion field uses.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
