/*
 * Lists organisation search results with a name, an address built from whichever location fields
 * are present, and an optional verification status, and decides in handleClick what a tap does.
 * When the SUCCESS_DASHBOARD preference is non-empty, a tap may prompt for SSO sign-in, open the
 * invite-only screen through showError, open the card-template list through replaceFragment, or
 * hand an unknown region to RegionChangeListener. When that preference is empty and no user is
 * logged in, the tap starts the login screen. Read-only adapters and any tap that falls through
 * reach InstituteSelectListener. The context must be a FragmentActivity whose layout holds
 * R.id.FragmentContainer.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

import app.fragments.CardTemplateListFragment;
import app.fragments.InviteOnlyCardFragment;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.RegionResolver;



import app.db.DashboardDatabase;


import app.models.ErrorModel;
import analytics.Analytics;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;

public class OrganisationResultAdapter extends BaseAdapter {
    /**
     * This map is reused across taps; each event overwrites the same two keys before tracking.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    private final Context context;
    private final ArrayList<Organization> items;
    private final String instituteName;
    private final LayoutInflater inflater;
    private final OrganisationResultAdapter.InstituteSelectListener itemListener;
    private final FragmentActivity activity;
    /**
     * One Bundle serves every replaceFragment call: each call overwrites the same keys and sets
     * this same Bundle on the new fragment.
     */
    private final Bundle args;
    private final SharedPreferenceData preferences;
    /**
     * Only the first constructor assigns this; the readOnly constructor leaves it null.
     */
    RegionChangeListener regionCallback;
    private DashboardDatabase sessionPrefs;
    /**
     * When true, handleClick skips every check and goes straight to InstituteSelectListener.
     */
    private boolean readOnly = false;
    /**
     * Set just before the SSO dialog opens, so the host can read back through getPendingPosition
     * which row started it.
     */
    private int pendingPosition;

    public interface InstituteSelectListener {
        void onInstituteSelected(int position);
    }

    public interface RegionChangeListener {
        void onRegionSelected(String regionCode, int position, boolean flag);
    }

    /**
     * This constructor supports region switching and leaves readOnly false.
     */
    public OrganisationResultAdapter(Context context, ArrayList<Organization> items, String instituteName, OrganisationResultAdapter.InstituteSelectListener itemListener, RegionChangeListener regionCallback) {
        this.context = context;
        this.regionCallback = regionCallback;
        sessionPrefs = new DashboardDatabase(this.context);
        this.items = items;
        this.instituteName = instituteName;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemListener = itemListener;
        this.activity = (FragmentActivity) context;
        this.args = new Bundle();
        this.preferences = new SharedPreferenceData();
    }

    /**
     * This constructor takes readOnly but no RegionChangeListener.
     */
    public OrganisationResultAdapter(Context context, ArrayList<Organization> items, String instituteName, OrganisationResultAdapter.InstituteSelectListener itemListener, boolean readOnly) {
        this.context = context;
        this.items = items;
        this.instituteName = instituteName;
        this.sessionPrefs = new DashboardDatabase(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemListener = itemListener;
        this.activity = (FragmentActivity) context;
        this.args = new Bundle();
        this.preferences = new SharedPreferenceData();
        this.readOnly = readOnly;
    }

    /**
     * Branches are checked in order, and each one that navigates returns early. Only three kinds
     * of tap reach InstituteSelectListener at the end: taps in read-only mode, single-card taps
     * that pass the region checks, and taps made while logged in with an empty SUCCESS_DASHBOARD.
     */
    private void handleClick(int position, View v) {
        if (!readOnly) {
            if (!preferences.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                // The organisation's country is resolved to a region name, that is looked up as a
                // region record, and the record's abbreviation becomes regionCode. Every later
                // region check compares against this value.
                String regionCode = sessionPrefs.getRegionByAbbr(new RegionResolver().resolve(context, items.get(position).getCountry())).getAbbr();
                // The SSO prompt needs three conditions: getSsoEnabled parses to true (only
                // "true", in any case), the stored DEFAULT_REGION equals this organisation's
                // region, and no token is stored for its iid. For example, "TRUE" with a matching
                // region and no token shows the dialog and does nothing else.
                if (Boolean.parseBoolean(items.get(position).getSsoEnabled()) && preferences.getString(context, "DEFAULT_REGION").equalsIgnoreCase(regionCode) && sessionPrefs.getTokenByIid(items.get(position).getIid()) == null) {
                    pendingPosition = position;
                    new AppDialogs(context, "", context.getResources().getString(R.string.sso_organization_login_message_same_region), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), new DialogCallback() {
                        @Override
                        public void onOptionSelected(int listType, String countryCode, String abbr, Organization organization) {

                        }

                        @Override
                        public void onPositiveButton() {
                            // The pending flag is set before the browser opens so it is already
                            // recorded when the sign-in URL is handled.
                            UserSession.getInstance().setSsoPending(true);
                            String url = AppUtils.buildSsoSignInUrl(context, position, items.get(position), preferences);
                            AppUtils.openUrl(context, url);
                        }

                        @Override
                        public void onTextEntered(CharSequence s) {

                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
                    return;
                }

                // An organisation error with a message is checked before the card count, so it
                // wins over any card-based navigation.
                if (items.get(position).getError() != null && items.get(position).getError().getMessage() != null) {
                    showError(items.get(position).getError());
                    return;
                } else if (items.get(position).getCards().size() != 1) {
                    Fragment selectedFragment;
                    if (regionCode.equalsIgnoreCase(preferences.getString(context, "DEFAULT_REGION"))) {
                        selectedFragment = new CardTemplateListFragment();
                    } else {
                        // The pending flag is set on any region mismatch, before it is known
                        // whether the region is on record.
                        UserSession.getInstance().setSsoPending(true);
                        if (!sessionPrefs.hasRecord("iDeeDashboardUserInfo", "region", regionCode)) {
                            // An unknown region is handed to the host with flag true for this
                            // multi-card path; DEFAULT_REGION stays unchanged.
                            regionCallback.onRegionSelected(regionCode, position, true);
                            return;
                        }
                        // A known region becomes the default before the template list opens, so
                        // later taps in that region take the same-region branch.
                        preferences.putString(context, "DEFAULT_REGION", regionCode);
                        selectedFragment = new CardTemplateListFragment();
                    }
                    // The position argument is always 0 here, so SELECT_DATA_POSITION is "0"
                    // whatever row was tapped.
                    replaceFragment(selectedFragment, CardTemplateListFragment.TAG, activity, args, 0, items.get(position).getCards().size() > 0 ? items.get(position).getCards().get(0).getName() : null, items.get(position).getCards().size() > 0 ? items.get(position).getCards().get(0).getTermsConditions() : null, items.get(position));
                    return;
                } else {
                    // Exactly one card: the analytics event is tracked before any of the SSO or
                    // region checks below.
                    analyticsParams.put("institute-name", items.get(position).getInstituteName());
                    analyticsParams.put("user_registered", true);
                    Analytics.trackEvent(Analytics.ORGANISATION_SELECTED_EVENT, analyticsParams);
                    // A single SSO-enabled card opens the invite-only screen. A missing
                    // error is passed on to showError as a null message.
                    if (items.get(position).getCards().get(0).getSsoSettings() != null && items.get(position).getCards().get(0).getSsoSettings().isEnabled()) {
                        showError(items.get(position).getError());
                        return;
                    } else if (!regionCode.equalsIgnoreCase(preferences.getString(context, "DEFAULT_REGION"))) {
                        UserSession.getInstance().setSsoPending(true);
                        if (!sessionPrefs.hasRecord("iDeeDashboardUserInfo", "region", regionCode)) {
                            // Flag false tells the host this came from the single-card path,
                            // unlike the multi-card call above.
                            regionCallback.onRegionSelected(regionCode, position, false);
                            return;
                        } else preferences.putString(context, "DEFAULT_REGION", regionCode);
                    }
                }
            } else if (!UserSession.getInstance().isLoggedIn() || !preferences.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                // This check is always true in this branch, so every not-logged-in tap tracks the
                // event and starts login.
                if (preferences.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    analyticsParams.put("institute-name", items.get(position).getInstituteName());
                    analyticsParams.put("user_registered", false);
                    Analytics.trackEvent(Analytics.ORGANISATION_SELECTED_EVENT, analyticsParams);
                    // proceed to log in
                    AppUtils.startActivityWithAnim(activity, LoginEmailPhoneActivity.class, null, true, "Log In");
                    // The pending flags are set after the login activity is started.
                    UserSession.getInstance().setLoginPending(true);
                    UserSession.getInstance().setProfileIncomplete(true);
                }
                return;
            }
        }
        itemListener.onInstituteSelected(position);
    }


    /**
     * The organisation, the card name, the position as a string, the adapter's instituteName and
     * the terms go into the shared args under fixed keys. The new fragment then replaces the
     * container's content.
     */
    private void replaceFragment(Fragment someFragment, String TAG, FragmentActivity activity, Bundle args, int position, String cardName, String termsCondition, Organization model) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        args.putParcelable("ORGANIZATION_MODEL", model);
        args.putString("CARD_NAME", cardName);
        args.putString("SELECT_DATA_POSITION", String.valueOf(position));
        args.putString("INSTITUTE_NAME", instituteName);
        args.putString("TERMS_CONDITION", termsCondition);

        someFragment.setArguments(args);
        // Adding to the back stack under TAG lets back navigation return to this list.
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.FragmentContainer, someFragment);
        transaction.commit();
    }


    /**
     * A null model or a null message is passed on as a null ERROR_MESSAGE.
     */
    private void showError(ErrorModel model) {
        String errorMessage = model != null ? model.getMessage() : null;
        Bundle args = new Bundle();
        Fragment someFragment = new InviteOnlyCardFragment();
        // Like replaceFragment, this replaces R.id.FragmentContainer and adds the change to the
        // back stack, but it builds a fresh Bundle each time.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        args.putString("ERROR_MESSAGE", errorMessage);
        someFragment.setArguments(args);
        transaction.addToBackStack(InviteOnlyCardFragment.inviteOnlyCardTag);
        transaction.replace(R.id.FragmentContainer, someFragment);
        transaction.commit();
    }


    public int getPendingPosition() {
        return pendingPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        OrganisationResultAdapter.OrganisationViewHolder holder = null;

        // A new row builds its holder once and keeps it as the tag; recycled rows reuse it.
        if (view == null) {
            holder = new OrganisationResultAdapter.OrganisationViewHolder();
            view = inflater.inflate(R.layout.adapter_organisation_result, parent, false);
            holder.parentLayout = (LinearLayout) view.findViewById(R.id.linear_org_parent);
            holder.verificationLayout = (LinearLayout) view.findViewById(R.id.layout_verification_parent);
            holder.instituteNameView = (TextView) view.findViewById(R.id.institute_name);
            holder.placeView = (TextView) view.findViewById(R.id.institute_place_name);
            holder.verificationIcon = (AppCompatImageView) view.findViewById(R.id.iv_verification);
            holder.statusView = (TextView) view.findViewById(R.id.tv_verification_status);
            view.setTag(holder);
        } else {
            holder = (OrganisationResultAdapter.OrganisationViewHolder) view.getTag();
        }

        holder.instituteNameView.setText(items.get(position).getInstituteName());
        // set content description
        holder.instituteNameView.setContentDescription(this.context.getResources().getString(R.string.id123_double_tap_to_create_card) + " " + items.get(position).getInstituteName());
        String address = "";

        // Address cases in order: with locality L, state S and country C all non-empty, the result
        // is "L, S, C". With locality exactly null and area A, it is "A, S, C", or "A, C" when
        // state is null. With locality and a null state it is "L, C". Anything else shows the
        // country alone. So an empty-string state or locality, as opposed to null, drops straight
        // to the country.
        if (!AppUtils.isEmptyOrNull(items.get(position).getLocality()) && !AppUtils.isEmptyOrNull(items.get(position).getState()) && !AppUtils.isEmptyOrNull(items.get(position).getCountry())) {
            address = items.get(position).getLocality() + ", " + items.get(position).getState() + ", " + items.get(position).getCountry();
        } else if (items.get(position).getLocality() == null && !AppUtils.isEmptyOrNull(items.get(position).getArea()) && !AppUtils.isEmptyOrNull(items.get(position).getState()) && !AppUtils.isEmptyOrNull(items.get(position).getCountry())) {
            address = items.get(position).getArea() + ", " + items.get(position).getState() + ", " + items.get(position).getCountry();
        } else if (items.get(position).getLocality() == null && !AppUtils.isEmptyOrNull(items.get(position).getArea()) && items.get(position).getState() == null && !AppUtils.isEmptyOrNull(items.get(position).getCountry())) {
            address = items.get(position).getArea() + ", " + items.get(position).getCountry();
        } else if (!AppUtils.isEmptyOrNull(items.get(position).getLocality()) && items.get(position).getState() == null && !AppUtils.isEmptyOrNull(items.get(position).getCountry())) {
            address = items.get(position).getLocality() + ", " + items.get(position).getCountry();
        } else {
            // The fallback uses the country unchecked, so it may be empty or null.
            address = items.get(position).getCountry();
        }
        holder.placeView.setText(address);
        // The listener is replaced on each bind, so the captured position matches the row's
        // current organisation.
        holder.parentLayout.setOnClickListener(v -> {
            handleClick(position, v);
        });

        // Color.parseColor throws on an unrecognised colour string, and a null status throws as
        // well. Both are swallowed, and the verification views are then hidden so a recycled row
        // does not keep another organisation's status.
        try {
            if (items.get(position).getVerification() != null) {
                holder.verificationLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(items.get(position).getVerification().getStatus().getText());
                holder.statusView.setTextColor(Color.parseColor(items.get(position).getVerification().getStatus().getColor()));
                // show the verified icon only for a successful verification
                if (items.get(position).getVerification().getStatus().getCode().equals("SUCCESS")) {
                    holder.verificationIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_verified));
                    holder.verificationIcon.setVisibility(View.VISIBLE);
                } else {
                    // GONE is set explicitly so a recycled row that showed the icon does not keep
                    // it.
                    holder.verificationIcon.setVisibility(View.GONE);
                }
            } else {
                holder.verificationLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            holder.verificationLayout.setVisibility(View.GONE);
        }

        return view;
    }

    private class OrganisationViewHolder {
        LinearLayout parentLayout;
        LinearLayout verificationLayout;
        TextView instituteNameView;
        TextView placeView;
        AppCompatImageView verificationIcon;
        TextView statusView;
    }

}
