/*
 * Runs a screen where the user picks a country, types a phone number, sends it through a user
 * check and, once verified, saves it to preferences and leaves the screen. inflateView binds the
 * views, wires the listeners and seeds a ten-digit minimum. afterTextChanged and onActivityResult
 * keep isPhoneValid in step with that minimum, and onClick reads it on submit. Submitting calls
 * loginWithPhone, and the @Subscribe handlers then start an add-credential or verify call, open
 * the code screen, or show an error. Both success paths end in completeVerification, which writes
 * country, number and minimum to preferences and pops the back stack.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import io.id123.responderid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import analytics.Analytics;

import app.auth.DialogText;
import app.auth.EmailChangeRequest;
import app.auth.LoginPhoneDataResponseEvent;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;
import app.common.RegionResolver;

import kotlin.jvm.internal.DefaultConstructorMarker;

import session.UserSession;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import app.verify.CredentialApi;
import app.verify.VerifyEmailDataResponse;
import app.verify.VerifyErrorEvent;
import organizations.Organization;
import prefs.SharedPreferenceData;
import com.squareup.otto.Subscribe;
import kotlin.text.StringsKt;





/**
 * Serves as its own TextWatcher for the number field and its own click listener for the submit
 * button, country row and parent layout. It also passes itself to each of its three service calls.
 * All view fields stay null until bindViews runs, and each read of one throws an
 * uninitialized-property exception while it is still null.
 */
public final class AddPhoneFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    public static final Companion companion = new Companion(null);
    private ImageView imageFlag;
    private TextView textCountryCode;
    private TextView textRequired;
    /**
     * Written only through setPhoneValid and true once the typed length reaches the parsed
     * mMinimumDigit. Submit sends the request only while it is true.
     */
    private boolean isPhoneValid;
    private LinearLayout layoutCountyCode;
    private RelativeLayout relativeParentLayout;
    private EditText editTextVerifyInput;
    private TextView textSubmitButton;
    private TextView textNote;
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Analytics payload for verify failures. onVerifyErrorEvent overwrites its status and cause
     * keys on each failure, so it holds only the latest values.
     */
    private final HashMap<String, Object> mParamsError;

    /**
     * Service objects are created with the fragment and reused for every request.
     * sharedPreferenceData is the store that every handler here reads and writes.
     */
    private EmailChangeRequest loginWithPhoneService = new EmailChangeRequest();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private AddCredentialApi addCredentialApi = new AddCredentialApi();
    private CredentialApi credentialApi = new CredentialApi();

    /**
     * Minimum phone length kept as text. inflateView sets it to "10", a country pick replaces it
     * with the list's third entry, and it is parsed with Integer.valueOf wherever it is compared.
     */
    private String mMinimumDigit = "";

    /**
     * Analytics payload for the failures handled by onAddPhoneEventError; like mParamsError, each
     * failure overwrites its status and cause keys.
     */
    private final HashMap<String, Object> mUnlinkParamsError;

    /**
     * Country value taken from RegionResolver at start and replaced by the first entry of a
     * country pick. It is written to COUNTRY_ALPHABETIC_CODE both on inflate and on completion.
     */
    private String mCodeName = "";

    /**
     * Must run before any other method here touches a view field.
     */
    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the hosting activity rather than to this fragment's layout, so it
        // is looked up there.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) findViewById;
        kotlin.jvm.internal.Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.not_receive_code);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.not_receive_code)");
        this.textNote = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.submit_button);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.submit_button)");
        this.textSubmitButton = (TextView) findViewById3;
        // Both locals read the same field. The throw call never returns, so the null assignment
        // after it cannot run. The button is labelled with its own text plus " Button".
        TextView textView = this.textSubmitButton;
        TextView textView2 = null;
        if (textView == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
            textView = null;
        }
        TextView textView3 = this.textSubmitButton;
        if (textView3 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
        } else {
            textView2 = textView3;
        }
        AppUtils.setAccessibilityDescription(textView, textView2.getText() + " Button");
        View findViewById4 = view.findViewById(R.id.flag_image);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.flag_image)");
        this.imageFlag = (ImageView) findViewById4;
        View findViewById5 = view.findViewById(R.id.country_code);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.country_code)");
        this.textCountryCode = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.text_view_name_mandatory_star);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.t…view_name_mandatory_star)");
        this.textRequired = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.verificationInput);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.verificationInput)");
        this.editTextVerifyInput = (EditText) findViewById7;
        View findViewById8 = view.findViewById(R.id.relative_parent);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.relative_parent)");
        this.relativeParentLayout = (RelativeLayout) findViewById8;
        View findViewById9 = view.findViewById(R.id.coordinatorLayout);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) findViewById9;
        View findViewById10 = view.findViewById(R.id.layout_county_code);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.layout_county_code)");
        this.layoutCountyCode = (LinearLayout) findViewById10;
    }

    /**
     * Registers this fragment as click listener on the submit button, the country row and the
     * parent layout. Clicks on the parent reach onClick but match neither id there, so they do
     * nothing.
     */
    @Override
    public void resetState() {
        TextView textView = this.textSubmitButton;
        RelativeLayout relativeLayout = null;
        if (textView == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
            textView = null;
        }
        textView.setOnClickListener(this);
        LinearLayout linearLayout = this.layoutCountyCode;
        if (linearLayout == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mLayoutCountyCode");
            linearLayout = null;
        }
        linearLayout.setOnClickListener(this);
        RelativeLayout relativeLayout2 = this.relativeParentLayout;
        if (relativeLayout2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutParentLayout");
        } else {
            relativeLayout = relativeLayout2;
        }
        relativeLayout.setOnClickListener(this);
    }

    /**
     * Turns on the up arrow, sets the add-phone title, copies that text into the toolbar's content
     * description and marks the toolbar as an accessibility heading. It needs an AppCompatActivity
     * with a support action bar; a null activity or bar fails the null check and throws.
     */
    private final void setupToolbar() {
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNull(compatActivity);
        ActionBar supportActionBar = compatActivity.getSupportActionBar();
        kotlin.jvm.internal.Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity compatActivity2 = (AppCompatActivity) getActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNull(compatActivity2);
        ActionBar supportActionBar2 = compatActivity2.getSupportActionBar();
        kotlin.jvm.internal.Intrinsics.checkNotNull(supportActionBar2);
        supportActionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity compatActivity3 = (AppCompatActivity) getActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNull(compatActivity3);
        ActionBar supportActionBar3 = compatActivity3.getSupportActionBar();
        kotlin.jvm.internal.Intrinsics.checkNotNull(supportActionBar3);
        supportActionBar3.setTitle(requireActivity().getResources().getString(R.string.add_phone_number));
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.setContentDescription(getString(R.string.add_phone_number));
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    /**
     * Order matters: bindViews fills the view fields that resetState, setupToolbar and showNote
     * then read, and the text watcher is attached only after the input field exists.
     */
    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(layoutInflater);
        View inflate = layoutInflater.inflate(R.layout.fragment_add_phone, viewGroup, false);
        bindViews(inflate);
        resetState();
        setupToolbar();
        showNote();
        EditText editText = this.editTextVerifyInput;
        TextView textView = null;
        if (editText == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
            editText = null;
        }
        editText.addTextChangedListener(this);
        // Default minimum before any country is chosen. With "10", nine typed digits keep the
        // number invalid and the tenth makes it valid.
        String str = "10";
        this.mMinimumDigit = str;
        FragmentActivity activity = getActivity();
        TextView textView2 = this.textCountryCode;
        if (textView2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
        } else {
            textView = textView2;
        }
        // Converts the code shown in the layout at this moment into a country value. It is saved
        // right away so the preference holds a value even if the user never picks a country.
        String countryNameWithCode = RegionResolver.getCountryName(activity, textView.getText().toString(), false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(countryNameWithCode, "getCountryNameMinimumDig…e.text.toString(), false)");
        this.mCodeName = countryNameWithCode;
        sharedPreferenceData.putString(getActivity(), "COUNTRY_ALPHABETIC_CODE", this.mCodeName);
        // Without this flag onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        // The first spoken description uses the united_states string, regardless of what the code
        // view currently shows.
        String unitedStates = requireActivity().getResources().getString(R.string.united_states);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unitedStates, "requireActivity().resour…g(R.string.united_states)");
        setCountryDescription(unitedStates);
        return inflate;
    }

    /**
     * Clears any items already in the menu before the default handling, so this screen shows no
     * option items from earlier contributors.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menu, "menu");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Handles the two request codes this class starts with: 18 from the country list opened in
     * onClick, and 32 from the code screen opened in onAddPhoneEvent. Only RESULT_OK (-1) leads to
     * action; any other code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 18) {
            if (requestCode == 32 && resultCode == -1) {
                completeVerification();
                return;
            }
            return;
        }
        // The country list returns KEY_ARRAY_DATA, and four of its entries are read here. Entry 0
        // is the flag asset name and the country value, 1 is the code text to show, 2 is the
        // minimum digit count and 3 is the spoken description.
        if (resultCode == -1) {
            ImageView imageView = this.imageFlag;
            if (imageView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mImageFlag");
                imageView = null;
            }
            imageView.setBackground(null);
            TextView textView2 = this.textCountryCode;
            if (textView2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
                textView2 = null;
            }
            kotlin.jvm.internal.Intrinsics.checkNotNull(intent);
            // The list is fetched from the intent again for each entry. A missing intent or list
            // fails the null check and throws.
            ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("KEY_ARRAY_DATA");
            kotlin.jvm.internal.Intrinsics.checkNotNull(stringArrayListExtra);
            textView2.setText(stringArrayListExtra.get(1));
            ImageView imageView2 = this.imageFlag;
            if (imageView2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mImageFlag");
                imageView2 = null;
            }
            FragmentActivity activity = getActivity();
            ArrayList<String> stringArrayListExtra2 = intent.getStringArrayListExtra("KEY_ARRAY_DATA");
            kotlin.jvm.internal.Intrinsics.checkNotNull(stringArrayListExtra2);
            String str = stringArrayListExtra2.get(0);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![0]");
            imageView2.setImageDrawable(loadFlagDrawable(activity, str));
            ArrayList<String> stringArrayListExtra3 = intent.getStringArrayListExtra("KEY_ARRAY_DATA");
            kotlin.jvm.internal.Intrinsics.checkNotNull(stringArrayListExtra3);
            String newCountryCode = stringArrayListExtra3.get(0);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(newCountryCode, "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![0]");
            this.mCodeName = newCountryCode;
            ArrayList<String> stringArrayListExtra4 = intent.getStringArrayListExtra("KEY_ARRAY_DATA");
            kotlin.jvm.internal.Intrinsics.checkNotNull(stringArrayListExtra4);
            String minimumDigit = stringArrayListExtra4.get(2);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(minimumDigit, "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![2]");
            this.mMinimumDigit = minimumDigit;
            // Re-checks the number already typed against the new minimum, so switching country can
            // change validity without new typing. For example, 8 digits are invalid under "10" but
            // valid under "8". A non-numeric minimum throws inside the try, is logged, and leaves
            // isPhoneValid as it was.
            try {
                EditText editText = this.editTextVerifyInput;
                if (editText == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
                    editText = null;
                }
                int length = editText.getText().toString().length();
                Integer minimumDigits = Integer.valueOf(this.mMinimumDigit);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(minimumDigits, "valueOf(mMinimumDigit)");
                if (length >= minimumDigits.intValue()) {
                    setPhoneValid(true);
                } else {
                    setPhoneValid(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<String> stringArrayListExtra5 = intent.getStringArrayListExtra("KEY_ARRAY_DATA");
            kotlin.jvm.internal.Intrinsics.checkNotNull(stringArrayListExtra5);
            String countryDescription = stringArrayListExtra5.get(3);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(countryDescription, "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![3]");
            setCountryDescription(countryDescription);
        }
    }

    /**
     * Appends a bold, coloured note label to the note view, then a space and the sending message.
     * Because it appends, each extra call would repeat the text.
     */
    private final void showNote() {
        String str = requireActivity().getString(R.string.note);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "requireActivity().getString(R.string.note)");
        SpannableString spannableString = new SpannableString(Html.fromHtml(formatNoteText(str)));
        // StyleSpan(1) is Typeface.BOLD, applied over the whole label on top of the <b> tag from
        // formatNoteText.
        spannableString.setSpan(new StyleSpan(1), 0, spannableString.length(), 0);
        TextView textView = this.textNote;
        if (textView == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextNoteStandard");
            textView = null;
        }
        textView.append(spannableString);
        TextView textView2 = this.textNote;
        if (textView2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextNoteStandard");
            textView2 = null;
        }
        textView2.append(kotlin.jvm.internal.Intrinsics.stringPlus(" ", requireActivity().getString(R.string.note_we_will_be_sending)));
    }

    /**
     * Wraps the text in a font tag whose colour is the resource colour as hex with its alpha
     * included. For example, an opaque 0xFF333333 gives <font color=#ff333333><b>text</b></font>.
     */
    private final String formatNoteText(String str) {
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=#");
        builder.append(Integer.toHexString(requireContext().getResources().getColor(R.color.dark_gray_invert_white)));
        builder.append("><b>");
        builder.append(str);
        builder.append("</b></font>");
        return builder.toString();
    }

    /**
     * Reads the asset flags/<name>.png, so the name "x" opens flags/x.png. A missing or unreadable
     * asset is logged and null is returned, which leaves the flag view with no image.
     */
    private final Drawable loadFlagDrawable(Context context, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(context);
        AssetManager assetManager = context.getAssets();
        Drawable drawable = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("flags/");
            builder.append(str);
            builder.append(".png");
            InputStream fileInputStream = assetManager.open(builder.toString());
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fileInputStream, "assetManager.open(\"flags/$flagPath.png\")");
            drawable = Drawable.createFromStream(fileInputStream, null);
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Runs after each edit. Validity depends only on length, not content: with a minimum of 10,
     * "555123456" is invalid and "5551234567" is valid.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editable, "s");
        int isValid = 0;
        EditText editText = this.editTextVerifyInput;
        TextView textView = null;
        if (editText == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
            editText = null;
        }
        int length = editText.getText().toString().length();
        Integer minimumDigits = Integer.valueOf(this.mMinimumDigit);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(minimumDigits, "valueOf(mMinimumDigit)");
        if (length >= minimumDigits.intValue()) {
            isValid = 1;
        }
        if (isValid != 0) {
            setPhoneValid(true);
        } else {
            setPhoneValid(false);
        }
        // The required star is shown (0, VISIBLE) only while the field is empty and removed from
        // layout (8, GONE) otherwise.
        if (kotlin.jvm.internal.Intrinsics.areEqual(editable.toString(), "")) {
            TextView textView2 = this.textRequired;
            if (textView2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextRequired");
            } else {
                textView = textView2;
            }
            textView.setVisibility(0);
            return;
        }
        TextView textView3 = this.textRequired;
        if (textView3 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextRequired");
        } else {
            textView = textView3;
        }
        textView.setVisibility(8);
    }

    /**
     * Required by TextWatcher; like onTextChanged below, it only checks its argument for null and
     * does nothing else.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(charSequence, "s");
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(charSequence, "s");
    }

    /**
     * The country row hides the keyboard and opens the country list with request code 18, which
     * onActivityResult answers. Submit hides the keyboard first, then checks the input in order.
     */
    @Override
    public void onClick(View view) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        if (id == R.id.layout_county_code) {
            AppUtils.hideKeyboardForView(getActivity(), view);
            AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class, 18, true);
        } else if (id == R.id.submit_button) {
            AppUtils.hideKeyboardFromActivity(getActivity());
            EditText editText = this.editTextVerifyInput;
            CoordinatorLayout coordinatorLayout = null;
            if (editText == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
                editText = null;
            }
            // An empty field is caught before validity is checked, so it gets the please-enter
            // message rather than the invalid-number one.
            if (editText.getText().toString().length() == 0) {
                CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
                if (coordinatorLayout2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                } else {
                    coordinatorLayout = coordinatorLayout2;
                }
                AppUtils.showSnackbarOnLayout(coordinatorLayout, getString(R.string.please_enter_phone_number), true);
            } else if (isPhoneValid) {
                FragmentActivity activity = getActivity();
                String versionString = AppUtils.getVersionString(getActivity(), false);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(versionString, "getVersionCodeName(activity, false)");
                String appType = requireActivity().getResources().getString(R.string.app_type);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appType, "requireActivity().resour…String(R.string.app_type)");
                StringBuilder builder = new StringBuilder();
                TextView textView = this.textCountryCode;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
                    textView = null;
                }
                // The full number is the code view text followed directly by the typed digits,
                // with no separator: "+44" and "7700900000" give "+447700900000".
                builder.append((Object) textView.getText());
                EditText editText2 = this.editTextVerifyInput;
                if (editText2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
                    editText2 = null;
                }
                builder.append((Object) editText2.getText());
                String lastSegment = builder.toString();
                String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceID().getDeviceId(activity)");
                // loginWithPhone sends this combined number as the phone value, together with the
                // version string, app type and device id.
                loginWithPhone(activity, "YOUR_APP_ID", versionString, appType, lastSegment, deviceId);
            } else {
                CoordinatorLayout coordinatorLayout3 = this.coordinatorLayout;
                if (coordinatorLayout3 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                } else {
                    coordinatorLayout = coordinatorLayout3;
                }
                // Reached when the field is not empty but shorter than the current minimum.
                AppUtils.showSnackbarOnLayout(coordinatorLayout, requireActivity().getResources().getString(R.string.invalid_phone_number_msg), true);
            }
        }
    }

    /**
     * On a "success" status in any letter case, records an attempt and opens the code-entry screen
     * with request code 32. The screen receives the same combined number under
     * PHONE_NUMBER_BUNDLE_KEY plus a class tag. Any other status is ignored here, and a RESULT_OK
     * return from that screen leads to completeVerification.
     */
    @Subscribe
    public final void onAddPhoneEvent(UnlinkResponseEvent unLinkResponseEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unLinkResponseEvent, "unLinkResponseEvent");
        if (StringsKt.equals(unLinkResponseEvent.getResponse().getStatus(), "success", true)) {
            Analytics.trackEvent(Analytics.instance, "status", "attempt");
            FragmentActivity activity = getActivity();
            Bundle bundle = new Bundle();
            StringBuilder builder = new StringBuilder();
            TextView textView = this.textCountryCode;
            EditText editText = null;
            if (textView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
                textView = null;
            }
            builder.append((Object) textView.getText());
            EditText editText2 = this.editTextVerifyInput;
            if (editText2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
            } else {
                editText = editText2;
            }
            builder.append((Object) editText.getText());
            AppUtils.startActivityForResultTwoExtras(activity, PhoneVerifyCodeActivity.class, bundle, "PHONE_NUMBER_BUNDLE_KEY", builder.toString(), "CLASS_TAG", "AddAPhoneFragment", 32, true);
        }
    }

    /**
     * Session error codes go to handleSessionError only when SUCCESS_DASHBOARD holds a non-empty
     * value. Otherwise, and for every other code, the resolved message is shown in a snackbar.
     * Each failure is then logged with status failure and the resolved message as cause.
     */
    @Subscribe
    public final void onAddPhoneEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unlinkErrorEvent, "unlinkErrorEvent");
        if (new ErrorMessages().getSessionErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
            boolean hasDashboard = false;
            // An empty stored SUCCESS_DASHBOARD string counts as having no dashboard.
            if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
                hasDashboard = true;
            }
            if (hasDashboard) {
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            } else {
                CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
                if (coordinatorLayout == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                    coordinatorLayout = null;
                }
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
            }
        } else {
            CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
            if (coordinatorLayout2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                coordinatorLayout2 = null;
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout2, ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
        }
        this.mUnlinkParamsError.put("status", "failure");
        HashMap<String, Object> mParamsError = this.mUnlinkParamsError;
        String errorMessage = ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(errorMessage, "getJsonErrorMsgFromAsset…kErrorEvent.errorMessage)");
        mParamsError.put("cause", errorMessage);
        Analytics.trackEvents(Analytics.instance, this.mUnlinkParamsError);
    }

    /**
     * Uses the event's title as the error code and its message as the fallback text. A null title
     * or a non-session code goes straight to the snackbar. A session code follows the same
     * SUCCESS_DASHBOARD rule as the other error handlers. Unlike them, nothing is sent to
     * analytics here.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(DialogText loginPhoneDataErrorEvent) throws Exception {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginPhoneDataErrorEvent, "loginPhoneDataErrorEvent");
        CoordinatorLayout coordinatorLayout = null;
        if (loginPhoneDataErrorEvent.getTitle() == null || !new ErrorMessages().getSessionErrorCodes().contains(loginPhoneDataErrorEvent.getTitle())) {
            CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
            if (coordinatorLayout2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            } else {
                coordinatorLayout = coordinatorLayout2;
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), loginPhoneDataErrorEvent.getTitle(), loginPhoneDataErrorEvent.getMessage()), true);
            return;
        }
        boolean hasDashboard = false;
        if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
            hasDashboard = true;
        }
        if (hasDashboard) {
            AppUtils.handleSessionError(getActivity(), sharedPreferenceData, loginPhoneDataErrorEvent.getTitle(), loginPhoneDataErrorEvent.getMessage());
            return;
        }
        CoordinatorLayout coordinatorLayout3 = this.coordinatorLayout;
        if (coordinatorLayout3 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
        } else {
            coordinatorLayout = coordinatorLayout3;
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), loginPhoneDataErrorEvent.getTitle(), loginPhoneDataErrorEvent.getMessage()), true);
    }

    /**
     * Acts only when registered is "false" in any letter case. Any other value, such as "true",
     * opens the already-linked error dialog instead.
     */
    @Subscribe
    public final void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginPhoneDataResponseEvent, "loginPhoneDataResponseEvent");
        if (StringsKt.equals(loginPhoneDataResponseEvent.getResponse().getData().getRegistered(), "false", true)) {
            // The auth token is stored before the status check so that the add-credential branch
            // can read it back from preferences.
            sharedPreferenceData.putString(getActivity(), "AUTH_TOKEN", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken());
            // A success status adds the credential using the stored auth, user and device tokens
            // and the combined number. Any other status records an attempt and requests
            // verification with the response's own auth token, using "add-credential" as the
            // purpose.
            if (StringsKt.equals(loginPhoneDataResponseEvent.getResponse().getStatus(), "success", true)) {
                FragmentActivity activity = getActivity();
                String versionString = AppUtils.getVersionString(getActivity(), false);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(versionString, "getVersionCodeName(activity, false)");
                String appType = requireActivity().getResources().getString(R.string.app_type);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appType, "requireActivity().resour…String(R.string.app_type)");
                String authToken = sharedPreferenceData.getString(getActivity(), "AUTH_TOKEN");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(authToken, "sharedPreferenceData.sha…    Constants.AUTH_TOKEN)");
                String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceID()\n             …   .getDeviceId(activity)");
                String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
                String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
                StringBuilder builder = new StringBuilder();
                TextView textView = this.textCountryCode;
                EditText editText = null;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
                    textView = null;
                }
                builder.append((Object) textView.getText());
                EditText editText2 = this.editTextVerifyInput;
                if (editText2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
                } else {
                    editText = editText2;
                }
                builder.append((Object) editText.getText());
                addCredential(activity, "YOUR_APP_ID", versionString, appType, authToken, deviceId, userToken, deviceToken, builder.toString());
            } else {
                Analytics.trackEvent(Analytics.instance, "status", "attempt");
                credentialApi.verifyCredential(getActivity(), "YOUR_APP_ID", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken(), "add-credential", new DeviceIdProvider().getDeviceId(getActivity()), sharedPreferenceData.getString(getActivity(), "USER_TOKEN"), sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN"), AppUtils.getVersionString(getActivity(), false), getResources().getString(R.string.app_type), this);
            }
            // Both branches tag the session's last action as add-credential. A null session fails
            // the null check and throws.
            UserSession userSession = UserSession.Companion.getSession();
            kotlin.jvm.internal.Intrinsics.checkNotNull(userSession);
            userSession.setLastAction("add-credential");
            return;
        }
        // The dialog only shows the already-linked message. Each of its callbacks does nothing
        // beyond null checks, so dismissing it leaves the screen unchanged.
        new AppDialogs(getActivity(), requireActivity().getResources().getString(R.string.error_title), requireActivity().getResources().getString(R.string.this_phone_number_already_linked), requireActivity().getResources().getString(android.R.string.ok), new DialogCallback() {
            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selectData, "selectData");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(organization, "organization");
            }

            @Override
            public void onTextEntered(CharSequence input) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "input");
            }
        });
    }

    /**
     * Final step for both the code-screen result and a successful verify. It stores the country
     * value, the typed number without its code, the minimum digits and the code text as separate
     * preferences. All writes come before popBackStack leaves this screen, and success is logged
     * last.
     */
    private final void completeVerification() {
        sharedPreferenceData.putString(getActivity(), "COUNTRY_ALPHABETIC_CODE", this.mCodeName);
        SharedPreferenceData preferenceData = sharedPreferenceData;
        FragmentActivity activity = getActivity();
        EditText editText = this.editTextVerifyInput;
        TextView textView = null;
        if (editText == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
            editText = null;
        }
        preferenceData.putString(activity, "PHONE_NUMBER", editText.getText().toString());
        sharedPreferenceData.putString(getActivity(), "COUNTRY_PHONE_MINIMUM_DIGITS", this.mMinimumDigit);
        SharedPreferenceData preferenceData2 = sharedPreferenceData;
        FragmentActivity activity2 = getActivity();
        TextView textView2 = this.textCountryCode;
        if (textView2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
        } else {
            textView = textView2;
        }
        preferenceData2.putString(activity2, "COUNTRY_PHONE_CODE", textView.getText().toString());
        requireFragmentManager().popBackStack();
        Analytics.trackEvent(Analytics.instance, "status", "success");
    }

    /**
     * Builds the country row's content description as the double-tap hint, a newline, then the
     * current-country phrase, a space and the given name.
     */
    private final void setCountryDescription(String str) {
        LinearLayout linearLayout = this.layoutCountyCode;
        if (linearLayout == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mLayoutCountyCode");
            linearLayout = null;
        }
        linearLayout.setContentDescription(requireActivity().getResources().getString(R.string.id123_double_tap_select_country) + "\n" + requireActivity().getResources().getString(R.string.current_selected_country_is) + " " + str);
    }

    /**
     * Follows the same dashboard rule as onAddPhoneEventError, but records the failure in
     * mParamsError instead.
     */
    @Subscribe
    public final void onVerifyErrorEvent(VerifyErrorEvent verifyErrorEvent) throws Exception {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(verifyErrorEvent, "verifyErrorEvent");
        // Errors outside the session code set get a snackbar with the error message, and all
        // errors reach analytics below.
        if (new ErrorMessages().getSessionErrorCodes().contains(verifyErrorEvent.getErrorCode())) {
            boolean hasDashboard = false;
            if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0) {
                hasDashboard = true;
            }
            if (hasDashboard) {
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
            } else {
                CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
                if (coordinatorLayout == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                    coordinatorLayout = null;
                }
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()), true);
            }
        } else {
            CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
            if (coordinatorLayout2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                coordinatorLayout2 = null;
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout2, ErrorMessages.getErrorMessage(getActivity(), verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()), true);
        }
        this.mParamsError.put("status", "failure");
        HashMap<String, Object> mParamsError = this.mParamsError;
        String errorMessage = ErrorMessages.getErrorMessage(getActivity(), verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(errorMessage, "getJsonErrorMsgFromAsset…yErrorEvent.errorMessage)");
        mParamsError.put("cause", errorMessage);
        Analytics.trackEvents(Analytics.instance, this.mParamsError);
    }

    /**
     * Acts only when the status inside the data is "success" in any letter case; other statuses
     * are ignored.
     */
    @Subscribe
    public final void onVerifyResponseEvent(VerifyEmailDataResponse verifyEmailDataResponse) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(verifyEmailDataResponse, "verifyEmailDataResponse");
        if (StringsKt.equals(verifyEmailDataResponse.getData().getStatus(), "success", true)) {
            // Tokens are saved before completeVerification so they are stored by the time the
            // screen pops.
            AppUtils.saveTokens(getActivity(), verifyEmailDataResponse, sharedPreferenceData);
            completeVerification();
        }
    }

    private final void setPhoneValid(boolean valid) {
        isPhoneValid = valid;
    }

    /**
     * Forwards its arguments in order, inserts "add-credential" after the auth token, and appends
     * this fragment and the stored DEFAULT_REGION.
     */
    private final void addCredential(Context context, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8) {
        addCredentialApi.addCredential(context, str, str2, str3, str4, "add-credential", str5, str6, str7, str8, this, sharedPreferenceData.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Calls checkUser with "phone" inserted between the number and the device id, and appends this
     * fragment and the stored DEFAULT_REGION.
     */
    private final void loginWithPhone(Context context, String str, String str2, String str3, String str4, String str5) {
        loginWithPhoneService.checkUser(context, str, str2, str3, str4, "phone", str5, this, sharedPreferenceData.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Has no members and is reached through the static companion field. The marker constructor
     * only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Creates the two analytics maps. The view fields stay null until inflateView runs bindViews.
     */
    public AddPhoneFragment() {
        this.mParamsError = new HashMap<>();
        this.mUnlinkParamsError = new HashMap<>();
    }
}
