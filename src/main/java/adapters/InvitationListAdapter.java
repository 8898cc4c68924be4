/*
 * Lists card invitations, shows each one's status and expiry, and routes taps and long presses to
 * follow-up actions. getView inflates a row, and bindCard fills it from the CardInvitation at that
 * index and sets its listeners. A tap goes straight to the IssueCardResponse callback. A long
 * press goes through handleCardAction, which checks that the invitation's region is stored in the
 * dashboard database and switches the saved default region if needed before opening the archive
 * confirmation. confirmArchive and its dialog callbacks share the selecting and selectedPosition
 * fields with bindCard to highlight the row under confirmation, and confirmed actions go to the
 * InvitationListener as "view" or "archive".
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cards.IssueCardResponse;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Objects;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.DialogCallback;
import app.common.ErrorMessages;

import app.auth.AuthView;
import app.db.DashboardDatabase;
import app.notification.NotificationArchiver;
import app.notification.NotificationListener;

import invitation.CardInvitation;
import app.cardupdate.InvitationListener;
import session.UserSession;
import prefs.SharedPreferenceData;
import organizations.Organization;

public class InvitationListAdapter extends BaseAdapter {


    /**
     * Listeners look invitations up by the position captured at bind time, so a change to this
     * list without a refresh makes a click act on whatever now sits at that index.
     */
    private final ArrayList<CardInvitation> invitations;
    private final Context context;
    private final LayoutInflater inflater;
    private final InvitationListener invitationService;
    private final NotificationListener navigationHelper;
    private final AuthView cardController;
    private final SharedPreferenceData prefs;
    /**
     * Row index whose archive dialog is open; it is read only while selecting is true.
     */
    private int selectedPosition;
    private boolean selecting = false;
    private final NotificationArchiver requestHelper;
    private CoordinatorLayout coordinatorLayout;
    private DashboardDatabase dashboardStore;
    private IssueCardResponse invitationActions;

    public InvitationListAdapter(Context context, ArrayList<CardInvitation> items, AuthView controller, InvitationListener service, NotificationListener navigationHelper, CoordinatorLayout coordinatorLayout, IssueCardResponse invitationActions, DashboardDatabase dashboardStore) {
        this.context = context;
        this.invitations = items;
        this.invitationService = service;
        this.navigationHelper = navigationHelper;
        this.cardController = controller;
        this.invitationActions = invitationActions;
        this.coordinatorLayout = coordinatorLayout;
        this.dashboardStore = dashboardStore;
        this.prefs = new SharedPreferenceData();
        this.requestHelper = new NotificationArchiver();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return invitations.size();
    }

    @Override
    public Object getItem(int position) {
        return invitations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row instead of reusing convertView, so the alpha and
        // visibility changes made in bindCard never carry over to another invitation's row.
        InvitationViewHolder holder = new InvitationViewHolder();
        convertView = this.inflater.inflate(R.layout.list_item_card_invitation, parent, false);
        holder.parentLayout = convertView.findViewById(R.id.card_invitation_linear_parent);
        holder.backgroundView = convertView.findViewById(R.id.view_bg);
        holder.dotImage = convertView.findViewById(R.id.dot_image);
        holder.arrowImage = convertView.findViewById(R.id.image_view_arrow);
        holder.cardLayout = convertView.findViewById(R.id.linear_card_invitation);
        holder.instituteName = convertView.findViewById(R.id.institute_name);
        holder.invitedDate = convertView.findViewById(R.id.invited_date);
        holder.email = convertView.findViewById(R.id.invitation_email);
        holder.expirationDate = convertView.findViewById(R.id.invitation_expiration_date);
        convertView.setTag(holder);
        bindCard((InvitationViewHolder) convertView.getTag(), position);
        return convertView;
    }

    /**
     * Status is matched case-insensitively: "new" shows the theme dot and the arrow, "viewed"
     * shows a grey dot and the arrow, and "accepted" hides both and dims the texts to half
     * opacity. A null or other status keeps the layout defaults.
     */
    private void bindCard(final InvitationViewHolder holder, final int position){
        if (invitations.get(position).getStatus() != null && invitations.get(position).getStatus().equalsIgnoreCase("new")) {
            holder.dotImage.setImageResource(R.drawable.ic_responder_dot_theme);
            holder.dotImage.setVisibility(View.VISIBLE);
            holder.arrowImage.setVisibility(View.VISIBLE);
        } else if (invitations.get(position).getStatus() != null && invitations.get(position).getStatus().equalsIgnoreCase("viewed")){
            holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
            holder.dotImage.setVisibility(View.VISIBLE);
            holder.arrowImage.setVisibility(View.VISIBLE);
        } else if (invitations.get(position).getStatus() != null && invitations.get(position).getStatus().equalsIgnoreCase("accepted")) {
            holder.dotImage.setVisibility(View.INVISIBLE);
            holder.instituteName.setAlpha(0.5f);
            holder.invitedDate.setAlpha(0.5f);
            holder.expirationDate.setAlpha(0.5f);
            holder.email.setAlpha(0.5f);
            holder.arrowImage.setVisibility(View.INVISIBLE);
        }
        holder.instituteName.setText(invitations.get(position).getInstituteName());
        holder.email.setText(invitations.get(position).getEmail());
        // The spoken label is the institute name followed directly by the two resource strings,
        // with no separator added here.
        holder.parentLayout.setContentDescription(invitations.get(position).getInstituteName() + context.getString(R.string.card_invitation) + context.getString(R.string.button));
        // Any exception while formatting dates is printed and swallowed, which leaves the invited
        // and expiration texts as far as they got.
        try {
            String invitedText = context.getResources().getString(R.string.invited) + " " +
                    new DateFormatter(context).formatDate(invitations.get(position).getInvitedDate());
            holder.invitedDate.setText(invitedText);
            // The order of checks matters. Accepted wins over any expiry, a missing expiration
            // date hides the line, a date before now counts as expired, and anything else shows
            // the formatted expiry date.
            if (invitations.get(position).getStatus() != null && invitations.get(position).getStatus().equalsIgnoreCase("accepted")) {
                holder.expirationDate.setVisibility(View.VISIBLE);
                holder.expirationDate.setText(context.getResources().getString(R.string.invitation_accepted));
            } else if (AppUtils.isEmptyOrNull(invitations.get(position).getExpirationDate())) {
                holder.expirationDate.setVisibility(View.GONE);
            } else if (new DateFormatter().isBefore(invitations.get(position).getExpirationDate(), new DateFormatter().getCurrentDate())) {
                // Expired invitations are shown dimmed and without the dot and arrow
                holder.expirationDate.setVisibility(View.VISIBLE);
                // Every ":" is removed and every "ex" becomes "Ex", so a text such as "expired:"
                // would show as "Expired". handleCardTap compares against this same transformed
                // string, so the two must stay alike.
                String expiredDateText = context.getResources().getString(R.string.invitation_expired).replace(":", "").replace("ex", "Ex");
                holder.expirationDate.setText(expiredDateText);
                holder.instituteName.setAlpha(0.5f);
                holder.invitedDate.setAlpha(0.5f);
                holder.expirationDate.setAlpha(0.5f);
                holder.email.setAlpha(0.5f);
                holder.arrowImage.setVisibility(View.INVISIBLE);
                holder.dotImage.setVisibility(View.INVISIBLE);
            } else {
                holder.expirationDate.setVisibility(View.VISIBLE);
                // Only "ex" is capitalised here; colons are kept.
                String dateText = context.getResources().getString(R.string.invitation_expires).replace("ex", "Ex") +
                        " " + new DateFormatter().formatDate(invitations.get(position).getExpirationDate());
                holder.expirationDate.setText(dateText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is flagged to switch region before the tap is forwarded, and
                // requireNonNull throws if no session instance exists. The tap is not handled in
                // this class: the position, id, code, false for isLongPress and the row holder are
                // passed on.
                UserSession session = UserSession.getInstance();
                Objects.requireNonNull(session).setSwitchCurrentRegion(true);
                invitationActions.onInvitationClick(position, invitations.get(position).getId(), invitations.get(position).getCode(), false, holder);
            }
        });
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                handleCardAction(position, true, holder);
                return true;
            }
        });
        // A red background plus the overlay view mark the row that awaits archive confirmation;
        // every other row is set to white.
        if (selecting && position == selectedPosition) {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.red_light));
            holder.backgroundView.setVisibility(View.VISIBLE);
        } else {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.backgroundView.setVisibility(View.GONE);
        }
    }

    /**
     * In this file it is reached only from handleCardAction with isLongPress false. A "new"
     * invitation is recorded and reported as viewed; any other status opens its URL when online,
     * or shows the offline error snackbar.
     */
    private void handleCardTap(CardInvitation invitation, int position, InvitationViewHolder holder) {
        if (invitation.getStatus() != null && invitation.getStatus().equalsIgnoreCase("new")) {
            // The grey dot is set only when online and when the expiration text equals the expired
            // string as bindCard shows it, with its colons removed and "ex" capitalised.
            if (AppUtils.isNetworkConnected(context) && holder.expirationDate.getText().equals(context.getResources().getString(R.string.invitation_expired).replace(":", "").replace("ex", "Ex"))) {
                holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
            }
            // The URL is saved against the row position through the notification listener before
            // the "view" action is sent.
            this.navigationHelper.saveInt(invitation.getUrl(), position);
            invitationService.sendInvitationAction(invitation.getId(), "view");
        } else {
            if (AppUtils.isNetworkConnected(context)) {
                UserSession.getInstance().setExternalLinkOpened(true);
                // Needs context to be an Activity, since any other Context type makes this cast
                // throw ClassCastException. An empty or null URL opens nothing, but the
                // external-link flag has already been set.
                Activity activity = (Activity) context;
                if (!AppUtils.isEmptyOrNull(invitation.getUrl())) {
                    AppUtils.openUrl(activity, invitation.getUrl());
                }
            } else {
                // Offline: the message ErrorMessages gives for code "ENO01" is shown on the
                // coordinator layout.
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(context, "ENO01", null), true);
            }
        }
    }

    /**
     * Public because instances are handed to invitationActions.onInvitationClick and taken back by
     * handleCardAction.
     */
    public class InvitationViewHolder {
        LinearLayout parentLayout;
        ImageView dotImage;
        ImageView arrowImage;
        LinearLayout cardLayout;
        TextView instituteName;
        TextView invitedDate;
        TextView email;
        TextView expirationDate;
        View backgroundView;
    }

    /**
     * Highlights the row first, then asks for confirmation. Confirming sends "archive" for the
     * invitation id and cancelling only clears the highlight; nothing is removed from invitations
     * here.
     */
    public void confirmArchive(int position) {
        selecting = true;
        selectedPosition = position;
        notifyDataSetChanged();
        new AppDialogs(context, context.getResources().getString(R.string.confirmed_required_revoke),
                context.getResources().getString(R.string.are_you_sure_you_want_to_delete_card_invitation),
                context.getResources().getString(R.string.id123_delete),
                context.getResources().getString(android.R.string.cancel),
                true, new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence input) {

            }

            @Override
            public void onOptionSelected(int which, String subject, String message, Organization organization) {

            }

            @Override
            public void onPositiveButton() {
                // Exceptions from the lookup or the request are printed and swallowed after the
                // highlight has been cleared.
                try {
                    selecting = false;
                    notifyDataSetChanged();
                    invitationService.sendInvitationAction(invitations.get(position).getId(), "archive");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeButton() {
                selecting = false;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The deep-link lock flag is stored as true before any check, whichever branch follows.
     */
    public void handleCardAction(int position, boolean isLongPress, InvitationViewHolder holder) {
        this.prefs.putBoolean(context, "IS_FROM_DEEP_LINK_FOR_LOCK", true);
        // The invitation can only be handled once its region is known locally
        if (!dashboardStore.hasRecord("iDeeDashboardUserInfo", "region", invitations.get(position).getRegion())) {
            // Only the callback runs for an unknown region: it gets the position, id, code and
            // isLongPress, and no dialog or tap handling happens here.
            this.invitationActions.onRegionNotFound(position, invitations.get(position).getId(), invitations.get(position).getCode(), isLongPress);
        } else {
            // When the invitation's region differs from the saved default, the session is flagged
            // and the default is overwritten; for example, a saved "us" and an invitation region
            // "eu" leave "eu" stored.
            if (!prefs.getString(context, "DEFAULT_REGION").equals(invitations.get(position).getRegion())) {
                UserSession.getInstance().setRegionChanged(true);
                prefs.putString(context, "DEFAULT_REGION", invitations.get(position).getRegion());
            }
            // The long-press flag picks archive confirmation or the tap handling, both only after
            // the region has been checked and saved.
            if (isLongPress) {
                confirmArchive(position);
            } else {
                handleCardTap(invitations.get(position), position, holder);
            }
        }
    }
}
