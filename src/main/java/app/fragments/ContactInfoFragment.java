/*
 * Builds a help screen that shows an institution's support contacts and a line of tappable support
 * links. inflateView drives it in a fixed order. bindViews finds the widgets and the activity's
 * toolbar. setupToolbar saves the action bar's current title into toolbarTitle before replacing
 * it. readArguments loads the support model, institution name and feedback URL. bindSupportInfo
 * fills or hides each contact row and finishes with setupSupportLinks. That last step reads both
 * toolbarTitle and cardFeedbackUrl, so it only works after the earlier calls. Tapping the feedback
 * link swaps this fragment for a WebPageFragment through commitFragment.
 */
package app.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AppUtils;

import io.id123.responderid.R;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import models.AssistanceContacts;

public final class ContactInfoFragment extends BaseFragment {
    public static final Companion Companion = new Companion(null);
    public static String helpHeadingTitle = "Get Help Heading";
    private TextView contactHeading;
    private TextView phoneHeading;
    private TextView emailHeading;
    private LinearLayout supportLayout;
    private LinearLayout contactLayout;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private Toolbar toolbar;
    private AssistanceContacts supportModel;
    private TextView adminName;
    private TextView phoneNumber;
    private TextView adminMail;
    private TextView customMessage;
    private TextView emailSupportLink;
    /**
     * These start empty, but readArguments can overwrite institutionName and cardFeedbackUrl with
     * null, because Bundle.getString returns null for a missing key. toolbarTitle is filled by
     * setupToolbar.
     */
    private String institutionName = "";
    private String cardFeedbackUrl = "";
    private String toolbarTitle = "";


    /**
     * Builds the text of emailSupportLink as "<email_support> <support link>", adding " <or_small>
     * <form link>" when a feedback URL is present and the previous screen's title qualifies. Each
     * link is a span over its whole string, from 0 to its length.
     */
    private final void setupSupportLinks() {
        SpannableString spannableString = new SpannableString(getString(R.string.support_info));
        SpannableString spannableString2 = new SpannableString(getString(R.string.fill_out_form));
        // The form link is styled only when cardFeedbackUrl is non-empty and the saved title
        // matches, ignoring case, the edit_card string, the card_feedback string or "". For
        // example, a previous title of "Card Feedback" in any letter case matches, provided it
        // equals the card_feedback resource ignoring case.
        if (!AppUtils.isEmptyOrNull(cardFeedbackUrl) && (StringsKt.equals(toolbarTitle, getResources().getString(R.string.edit_card), true)
                || StringsKt.equals(toolbarTitle, "", true)
                || StringsKt.equals(toolbarTitle, getResources().getString(R.string.card_feedback), true))
        ) {
            spannableString2.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    Intrinsics.checkNotNullParameter(widget, "widget");
                    // The feedback URL goes into the new fragment's arguments, and the terms URL
                    // is passed as an empty string.
                    commitFragment(new WebPageFragment(), WebPageFragment.TAG, new Bundle(), cardFeedbackUrl, "");
                }
            }, 0, spannableString2.length(), 0);
            spannableString2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, spannableString2.length(), 33);
            spannableString2.setSpan(new UnderlineSpan(), 0, spannableString2.length(), 0);
        }
        spannableString.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intrinsics.checkNotNullParameter(widget, "widget");
                // Passes the support_info string, which is the same text shown as the link.
                AppUtils.sendEmail(getContext(), getString(R.string.support_info));
            }
        }, 0, spannableString.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, spannableString.length(), 33);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        TextView textView = emailSupportLink;
        Intrinsics.checkNotNull(textView);
        // The appends add to whatever text the layout already gives this view, so the order of the
        // appends is the order the user reads.
        textView.append(Intrinsics.stringPlus(getString(R.string.email_support), " "));
        TextView textView2 = emailSupportLink;
        Intrinsics.checkNotNull(textView2);
        textView2.append(spannableString);
        // This must be the same test as the one that styled spannableString2. If the two differed,
        // the form text would be appended with no click span, or styled but never shown.
        if (!AppUtils.isEmptyOrNull(cardFeedbackUrl) && (StringsKt.equals(toolbarTitle, getResources().getString(R.string.edit_card), true)
                || StringsKt.equals(toolbarTitle, "", true)
                || StringsKt.equals(toolbarTitle, getResources().getString(R.string.card_feedback), true))
        ) {
            TextView textView3 = emailSupportLink;
            Intrinsics.checkNotNull(textView3);
            textView3.append(" " + getString(R.string.or_small) + " ");
            TextView textView4 = emailSupportLink;
            Intrinsics.checkNotNull(textView4);
            textView4.append(spannableString2);
        }
        TextView textView5 = emailSupportLink;
        Intrinsics.checkNotNull(textView5);
        // ClickableSpans in a TextView receive taps only when a LinkMovementMethod is set.
        textView5.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * If the fragment has no arguments, all three fields keep their previous values. The Unit
     * return carries no information.
     */
    private final Unit readArguments() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            Intrinsics.checkNotNull(bundle);
            supportModel = bundle.getParcelable("SUPPORT_MODEL");
            Bundle bundle2 = getArguments();
            Intrinsics.checkNotNull(bundle2);
            // Null if the key is absent, which then makes adminName show empty text.
            institutionName = bundle2.getString("INSTITUTION_NAME");
            Bundle bundle3 = getArguments();
            Intrinsics.checkNotNull(bundle3);
            cardFeedbackUrl = bundle3.getString("CARD_FEED_BACK_URL");
        }
        return Unit.INSTANCE;
    }

    /**
     * When a support model exists, the section is shown and each optional part (custom message,
     * phone, email) is either filled, linkified and given an accessibility label, or has its row
     * hidden. A null model hides the whole section. In both cases the support links are built at
     * the end.
     */
    private final Unit bindSupportInfo() {
        LinearLayout linearLayout;
        if (supportModel != null) {
            LinearLayout linearLayout2 = supportLayout;
            Intrinsics.checkNotNull(linearLayout2);
            linearLayout2.setVisibility(View.VISIBLE);
            TextView textView = adminName;
            Intrinsics.checkNotNull(textView);
            textView.setText(institutionName);
            AssistanceContacts gmcSupportModel = supportModel;
            Intrinsics.checkNotNull(gmcSupportModel);
            if (!AppUtils.isEmptyOrNull(gmcSupportModel.getCustomMessage())) {
                TextView textView2 = customMessage;
                Intrinsics.checkNotNull(textView2);
                AssistanceContacts gmcSupportModel2 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel2);
                textView2.setText(gmcSupportModel2.getCustomMessage());
                AppUtils.linkifyAll(getActivity(), customMessage);
                TextView adminText = customMessage;
                AssistanceContacts gmcSupportModel3 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel3);
                // The label is the message followed directly by the link string, with no separator
                // between them.
                AppUtils.setAccessibilityDescription(adminText, Intrinsics.stringPlus(gmcSupportModel3.getCustomMessage(), getString(R.string.link)));
            } else {
                LinearLayout linearLayout3 = contactLayout;
                Intrinsics.checkNotNull(linearLayout3);
                linearLayout3.setVisibility(View.GONE);
            }
            AssistanceContacts gmcSupportModel4 = supportModel;
            Intrinsics.checkNotNull(gmcSupportModel4);
            if (!AppUtils.isEmptyOrNull(gmcSupportModel4.getPhoneNumber())) {
                TextView textView3 = phoneNumber;
                Intrinsics.checkNotNull(textView3);
                AssistanceContacts gmcSupportModel5 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel5);
                textView3.setText(gmcSupportModel5.getPhoneNumber());
                AppUtils.linkifyAll(getActivity(), phoneNumber);
                TextView phoneText = phoneNumber;
                AssistanceContacts gmcSupportModel6 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel6);
                AppUtils.setAccessibilityDescription(phoneText, Intrinsics.stringPlus(gmcSupportModel6.getPhoneNumber(), getString(R.string.phone_number)));
            } else {
                LinearLayout linearLayout4 = phoneLayout;
                Intrinsics.checkNotNull(linearLayout4);
                linearLayout4.setVisibility(View.GONE);
            }
            AssistanceContacts gmcSupportModel7 = supportModel;
            Intrinsics.checkNotNull(gmcSupportModel7);
            if (!AppUtils.isEmptyOrNull(gmcSupportModel7.getEmail())) {
                TextView textView4 = adminMail;
                Intrinsics.checkNotNull(textView4);
                AssistanceContacts gmcSupportModel8 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel8);
                textView4.setText(gmcSupportModel8.getEmail());
                AppUtils.linkifyAll(getActivity(), adminMail);
                TextView emailText = adminMail;
                AssistanceContacts gmcSupportModel9 = supportModel;
                Intrinsics.checkNotNull(gmcSupportModel9);
                AppUtils.setAccessibilityDescription(emailText, Intrinsics.stringPlus(gmcSupportModel9.getEmail(), getString(R.string.link)));
            } else {
                linearLayout = emailLayout;
                Intrinsics.checkNotNull(linearLayout);
                linearLayout.setVisibility(View.GONE);
            }
        } else {
            // Only the support section is hidden here, so emailSupportLink still gets its links
            // from the call below.
            linearLayout = supportLayout;
            Intrinsics.checkNotNull(linearLayout);
            linearLayout.setVisibility(View.GONE);
        }
        setupSupportLinks();
        return Unit.INSTANCE;
    }

    /**
     * Puts str2 and str3 under the feedback and terms URL keys of the given bundle, so a caller's
     * bundle is modified. The target fragment then replaces whatever is in FragmentContainer.
     */
    private final void commitFragment(Fragment fragment, String str, Bundle bundle, String str2, String str3) {
        FragmentActivity activity = getActivity();
        Intrinsics.checkNotNull(activity);
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "activity!!.supportFragmentManager");
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "fragmentManager.beginTransaction()");
        bundle.putString("CARD_FEED_BACK_URL", str2);
        bundle.putString("CARD_TERMS_URL", str3);
        fragment.setArguments(bundle);
        // The back stack entry, tagged str, lets Back return to this screen.
        beginTransaction.addToBackStack(str);
        beginTransaction.replace(R.id.FragmentContainer, fragment);
        beginTransaction.commit();
    }

    /**
     * Each step looks up the support action bar again. A missing activity or action bar makes
     * checkNotNull throw instead of being skipped.
     */
    private final void setupToolbar(String str) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar;
        if (activity == null) {
            actionBar = null;
        } else {
            actionBar = activity.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar2;
        if (activity2 == null) {
            actionBar2 = null;
        } else {
            actionBar2 = activity2.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        ActionBar actionBar3;
        if (activity3 == null) {
            actionBar3 = null;
        } else {
            actionBar3 = activity3.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar3);
        // The old title is read before setTitle below, so toolbarTitle holds the title of the
        // screen that opened this one. A null title becomes the text "null" through
        // String.valueOf, which does not match the empty-title case in setupSupportLinks.
        toolbarTitle = String.valueOf(actionBar3.getTitle());
        AppCompatActivity activity4 = (AppCompatActivity) getActivity();
        ActionBar actionBar4;
        if (activity4 == null) {
            actionBar4 = null;
        } else {
            actionBar4 = activity4.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar4);
        actionBar4.setTitle(str);
        // toolbar is assigned in bindViews, which inflateView calls before this method.
        Toolbar toolbar2 = toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        // The content description and the heading flag let screen readers announce the new title
        // as a heading.
        toolbar2.setContentDescription(str);
        Toolbar toolbar3 = toolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar3 = null;
        }
        ViewCompat.setAccessibilityHeading(toolbar3, true);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        // Clears items added by the activity or earlier fragments, so this screen shows no menu
        // entries of its own. The call to setHasOptionsMenu in inflateView is what makes this
        // callback run.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * The order matters: the toolbar must be bound before setupToolbar, and the title and
     * arguments must be read before bindSupportInfo builds the links from them.
     */
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNull(layoutInflater);
        View inflate = layoutInflater.inflate(R.layout.fragment_help_contact_info, viewGroup, false);
        bindViews(inflate);
        setHasOptionsMenu(true);
        String string = getResources().getString(R.string.get_help);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.get_help)");
        setupToolbar(string);
        readArguments();
        bindSupportInfo();
        return inflate;
    }

    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the activity's layout, not to the inflated view, so it is looked
        // up through requireActivity, which throws if the fragment is not attached.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = ((Toolbar) findViewById);
        Intrinsics.checkNotNull(view);
        adminName = ((TextView) view.findViewById(R.id.admin_name));
        phoneNumber = ((TextView) view.findViewById(R.id.phone_number));
        adminMail = ((TextView) view.findViewById(R.id.admin_mail_id));
        customMessage = ((TextView) view.findViewById(R.id.custom_msg));
        emailSupportLink = ((TextView) view.findViewById(R.id.email_support_link));
        supportLayout = ((LinearLayout) view.findViewById(R.id.linear_support));
        contactLayout = ((LinearLayout) view.findViewById(R.id.linear_contact));
        phoneLayout = ((LinearLayout) view.findViewById(R.id.linear_phone_number));
        emailLayout = ((LinearLayout) view.findViewById(R.id.linear_email));
        // The three headings get accessibility labels made of the heading text followed by the
        // Heading string.
        contactHeading = ((TextView) view.findViewById(R.id.txtContactHeading));
        TextView textView = contactHeading;
        AppUtils.setAccessibilityDescription(textView, Intrinsics.stringPlus(getString(R.string.contact_your_institution), getString(R.string.Heading)));
        phoneHeading = ((TextView) view.findViewById(R.id.txtPhoneHeading));
        TextView textView2 = phoneHeading;
        AppUtils.setAccessibilityDescription(textView2, Intrinsics.stringPlus(getString(R.string.phone_number), getString(R.string.Heading)));

        emailHeading = ((TextView) view.findViewById(R.id.txtEmailHeading));
        TextView textView3 = emailHeading;
        AppUtils.setAccessibilityDescription(textView3, Intrinsics.stringPlus(getString(R.string.id123_email_address), getString(R.string.Heading)));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
