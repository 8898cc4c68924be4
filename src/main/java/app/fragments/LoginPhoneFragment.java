/*
 * Hosts the phone-number login screen, where the user picks a country, types a number and submits
 * it. Each text change compares the typed length with the minimum length for the chosen country,
 * which sets the submit button's enabled flag, its opacity and its spoken description. Submitting
 * sends the country code plus number through the shared request client, and results come back as
 * Otto bus events handled by the @Subscribe methods. A success status stores the auth token and
 * opens the code verification screen; a successful result from that screen clears the logged-in
 * flag and finishes the host activity. A login-data event either warns that the number is not
 * linked or saves the returned account data and starts a restore request.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import java.io.IOException;
import java.io.InputStream;

import io.id123.responderid.R;

import app.common.AppDialogs;
import app.common.AvatarLoader;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;

import app.auth.AuthErrorEvent;
import app.auth.AuthResponseHolder;
import app.auth.DialogText;
import app.auth.EmailChangeRequest;
import app.auth.LoginPhoneDataResponseEvent;

import analytics.Analytics;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import app.common.AppUtils;
import com.squareup.otto.Subscribe;

public class LoginPhoneFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    private TextView loginPhoneButton,countryCodeText,noteText;
    private CoordinatorLayout coordinatorLayout;
    private EditText phoneInput;
    private ImageView flagImage;
    private LinearLayout countryLayout;
    private TextView clickNextText;
    /**
     * One request client is created in inflateView and shared by the phone login and restore
     * requests; both pass this fragment along with the request.
     */
    private EmailChangeRequest phoneAuthClient;
    // minimum number of digits required for the selected country
    private String phoneLength ="";
    /**
     * Gates the submit click; it starts false whatever the button's starting opacity is, so the
     * button does nothing until the typed length is checked once.
     */
    private boolean buttonEnabled = false;
    private SharedPreferenceData sessionStore;

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_phone, container, false);
        bindViews(view);
        resetState();
        setNoteText();
        // Both helpers must exist before any click or bus event, because sendPhoneLogin,
        // saveCredentials and the restore request read them without null checks.
        phoneAuthClient = new EmailChangeRequest();
        sessionStore = new SharedPreferenceData();
        new AvatarLoader().load(getActivity(), sessionStore);
        // Set before the text watcher is added so afterTextChanged always parses a number; it
        // matches the default United States description set below until the country picker returns
        // a different length.
        phoneLength = "10";
        phoneInput.addTextChangedListener(this);
        AppUtils.setHintWithSizes(getActivity(),phoneInput,getActivity().getString(R.string.enter_your_phone_number),getActivity().getString(R.string.id123_mandatory_field));
        countryLayout.setContentDescription(getActivity().getResources().getString(R.string.id123_double_tap_select_country)+"\n"+getActivity().getResources().getString(R.string.current_selected_country_is)+" "+getActivity().getResources().getString(R.string.united_states));
        setupClickText();
        // Runs before any setButtonEnabled call, so the first description follows whatever opacity
        // the layout gave the button.
        updateButtonDescription();

        return view;
    }

    private void requestRestore(final Context context, final String clientId, final String clientVersion, final String app_type,
                                final String token, String appDeviceId, String deviceNickName) {
        // Sends the literal action "restore" and "Android" twice, then logs an analytics attempt;
        // the outcome is not tracked here.
        phoneAuthClient.sendRestoreRequest(context, clientId, clientVersion, app_type, token, "restore", appDeviceId,
                "Android", deviceNickName, "Android", this);
        Analytics.track(Analytics.EVENT_RESTORE, "status", "attempt");
    }

    private void setNoteText() {
        // The note string is wrapped in font and bold HTML, parsed, and then bolded over its whole
        // length; append keeps any text the layout already put in the view ahead of it.
        SpannableString ss = new SpannableString(Html.fromHtml(formatBoldFont(getActivity().getString(R.string.note))));
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        noteText.append(ss);
        noteText.append(" "+getActivity().getString(R.string.standerd_text));

    }

    private String formatBoldFont(final String text) {
        return "<font color=#354352><b>" + text + "</b></font>";
    }

    @Override
    public void bindViews(final View view) {
        noteText = view.findViewById(R.id.note_text);
        loginPhoneButton = view.findViewById(R.id.login_phone_button);
        flagImage = view.findViewById(R.id.flag_image);
        countryCodeText = view.findViewById(R.id.country_code);
        phoneInput = view.findViewById(R.id.verificationInput);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        clickNextText = view.findViewById(R.id.text_by_click_next);
        countryLayout = view.findViewById(R.id.linear_select_country);
    }

    @Override
    public void resetState() {
        loginPhoneButton.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
    }

    /**
     * Reads "flags/<flagName>.png" from the app assets; on an IOException it returns null, so the
     * flag image is cleared instead of failing, and the stream is closed in finally on both paths.
     */
    private Drawable loadFlag(final Context context, final String flagName) {
        AssetManager assetManager = context.getAssets();
        InputStream ims = null;
        Drawable drawable = null;
        try {
            ims = assetManager.open("flags/" + flagName + ".png");
            drawable = Drawable.createFromStream(ims, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return drawable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the country picker
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {

            countryCodeText.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(1));
            flagImage.setImageDrawable(loadFlag(getActivity(), data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0)));
            phoneLength = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(2);
            countryLayout.setContentDescription(getActivity().getResources().getString(R.string.id123_double_tap_select_country)+"\n"
                    +getActivity().getResources().getString(R.string.current_selected_country_is)+" "
                    +data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            // The length check is repeated here because changing country does not fire the text
            // watcher; a length that does not parse as a number is caught and leaves the button
            // state as it was.
            try {
                String num = phoneInput.getText().toString();
                if (num.length() >= Integer.valueOf(phoneLength)) {
                    setButtonEnabled(true);
                } else {
                    setButtonEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // result of the phone verification screen
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {

               UserSession.getInstance().setLoggedIn(false);
            getActivity().finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Enables the button once the length reaches the minimum, e.g. with phoneLength "10" nine
     * digits give 9 >= 10, false, and a tenth digit gives 10 >= 10, true; it counts characters,
     * not digits.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String num = phoneInput.getText().toString();
        if (num.length() >= Integer.valueOf(phoneLength))
            setButtonEnabled(true);
        else
            setButtonEnabled(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.linear_select_country:
                AppUtils.hideKeyboardForView(getActivity(), view);
                AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class, 18, true);
                break;
            case R.id.login_phone_button:
                AppUtils.hideKeyboardForView(getActivity(), view);
                // A disabled button ignores the click apart from hiding the keyboard; empty input
                // can only get past this check when the required length is zero or less.
                if (buttonEnabled) {
                    if (phoneInput.getText().toString().isEmpty()) {
                        AppUtils.showSnackbarOnLayout(coordinatorLayout,getActivity().getResources().getString(R.string.please_enter_phone_number),true);
                    } else {

                        // The number sent is the code text and the typed text joined with nothing
                        // between, e.g. "+1" and "5551234567" give "+15551234567".
                        sendPhoneLogin(getActivity(), "YOUR_CLIENT_ID",
                                AppUtils.getVersionString(getActivity(), false),
                                getActivity().getResources().getString(R.string.app_type),
                                countryCodeText.getText().toString()+phoneInput.getText().toString(),
                                new DeviceIdProvider().getDeviceId(getActivity()));
                    }
                }
                break;
        }
    }


    private void setupClickText() {
        String stext = getString(R.string.privacy_policy);
        SpannableString ss = new SpannableString(stext);
        // The span's own click does nothing and only strips the underline; opening the policy is
        // done by the TextView's click listener set below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        clickNextText.append(ss);
        // LinkMovementMethod is what lets the TextView pass touches to the clickable span.
        clickNextText.setMovementMethod(LinkMovementMethod.getInstance());
        clickNextText.setOnClickListener(view -> openPrivacyPolicy(view));
    }

    private void openPrivacyPolicy(final View view) {
        replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, new Bundle(),  getResources().getString(R.string.privacy_policy));
    }

    /**
     * Adds the login type "phone" and the "DEFAULT_REGION" value from preferences to the request;
     * the parameter named app_version receives the app_type resource.
     */
    private void sendPhoneLogin(Context context, final String client_id, final String client_version,final String app_version,final String phone_number ,String deviceId) {
        phoneAuthClient.sendPhoneLoginRequest(context, client_id, client_version, app_version,
                phone_number,"phone",deviceId, this,
                sessionStore.getString(context,"DEFAULT_REGION"));
    }

    /**
     * Opacity 1.0 marks enabled and 0.5 marks disabled; updateButtonDescription reads the opacity
     * back, so the two values here must stay in step with its check.
     */
    private void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        if (buttonEnabled) {
            loginPhoneButton.setAlpha((float) 1.0);
        } else {
            loginPhoneButton.setAlpha((float) 0.5);
        }
        updateButtonDescription();
    }

    private void updateButtonDescription() {
        double alphaValue = loginPhoneButton.getAlpha();
        String phoneButtonDescription;
        // Exact comparison works because 0.5 is stored exactly as a float and as a double, so a
        // button dimmed by setButtonEnabled(false) always matches.
        if(alphaValue == 0.5){
            phoneButtonDescription = getResources().getString(R.string.id123_login_dim);
        }else{
            phoneButtonDescription = getResources().getString(R.string.id123_login);

        }

        loginPhoneButton.setContentDescription(phoneButtonDescription);
    }

    @Subscribe
    public void onAuthenticationEvent(final AuthResponseHolder event) {

        // Statuses other than "success" (compared case-insensitively) are ignored here; errors
        // come through the separate error subscribers.
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
           sessionStore.put(getActivity(),"AUTH_TOKEN",event.getResponse().getAuthToken());
            FragmentActivity activity = getActivity();
            Bundle bundle = new Bundle();
            // The number passed on is rebuilt from the fields when the event arrives, so it
            // reflects any edits made after the request was sent.
            String phoneNumber = countryCodeText.getText().toString()+phoneInput.getText().toString();
            AppUtils.startActivityForResultTwoExtras(activity,PhoneVerifyCodeActivity.class,bundle,
                    "PHONE_NUMBER_BUNDLE_KEY",phoneNumber,"CLASS_TAG",
                    "LoginPhoneFragment",33,true);
        }
    }

    private void saveCredentials(final LoginPhoneDataResponseEvent event,
                                        final SharedPreferenceData preferences) {
        // Writes five keys, overwriting the AUTH_TOKEN that onAuthenticationEvent may have stored
        // earlier.
        preferences.put(getActivity(), "CREDENTIALS", event.getResponse().getData().getCredentials());
        preferences.put(getActivity(), "CARDS", event.getResponse().getData().getCards());
        preferences.put(getActivity(), "PHOTO", event.getResponse().getData().getPhoto());
        preferences.put(getActivity(), "NAME",event.getResponse().getData().getName());
        preferences.put(getActivity(), "AUTH_TOKEN", event.getResponse().getData().getAuthToken());
    }

    /**
     * Uses add rather than replace, so this fragment stays beneath the new one, and the tagged
     * back-stack entry lets Back remove it; the info text goes into the bundle under "INFO_KEY"
     * before it becomes the arguments.
     */
    private void replaceFragment(final Fragment f, final String tag, final Bundle bundle, String info) {
        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("INFO_KEY", info);
        f.setArguments(bundle);
        fm.addToBackStack(tag);
        fm.add(R.id.FragmentContainer, f);
        fm.commit();
    }

    @Subscribe
    public void onServerPhoneEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        // "false" is compared case-insensitively; any other value, including "true", takes the
        // restore path.
        if(loginPhoneDataResponseEvent.getResponse().getData().getRegistered().equalsIgnoreCase("false"))
        {
            // The dialog offers only the OK label, and every callback method is empty, so no
            // choice in it leads to any further action.
            new AppDialogs( getActivity(), getActivity().getResources().getString(R.string.oops_title),
                    getActivity().getResources().getString(R.string.phone_number_is_not_linked), getActivity().getResources().getString(android.R.string.ok), new DialogCallback() {
                @Override
                public void onOptionSelected(int position, String id, String displayName, Organization organization) {

                }

                @Override
                public void onPositiveButton() {

                }

                @Override
                public void onTextEntered(CharSequence message) {

                }

                @Override
                public void onNegativeButton() {

                }
            });

        }
        else {
            // Saving must come first, because the restore request reads AUTH_TOKEN back from
            // preferences and so gets the token from this response.
            saveCredentials(loginPhoneDataResponseEvent,sessionStore);
            requestRestore(getActivity(),
                    "YOUR_CLIENT_ID",
                    AppUtils.getVersionString(getActivity(), false),
                    getActivity().getResources().getString(R.string.app_type),
                    sessionStore.getString(getActivity(),"AUTH_TOKEN"),
                    new DeviceIdProvider().getDeviceId(getActivity()),
                    AppUtils.getDeviceName());

            // The session state is set right after the restore request is sent, not when it
            // completes.
            UserSession.getInstance().setState("restore");
        }
    }

    @Subscribe
    public void onAuthenticationEventError(final AuthErrorEvent errorEvent) {
        // Turns the error code and message into display text through ErrorMessages and shows it as
        // a snackbar on the coordinator layout.
        AppUtils.showSnackbarOnLayout(coordinatorLayout,ErrorMessages.getMessage(getActivity(),errorEvent.getErrorCode(),errorEvent.getErrorMessage()),true);
    }

    @Subscribe
    public void onErrorPhoneEvent(DialogText dialogText) {
        // Same as the auth error handler, except the dialog title is passed in place of an error
        // code.
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getMessage(getActivity(),dialogText.getTitle(),dialogText.getMessage()), true);

    }
}
