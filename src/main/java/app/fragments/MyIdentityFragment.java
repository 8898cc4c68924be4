/*
 * Shows and edits the user's account profile: photo, first and last name, primary and alternate
 * emails, phone, gender, date of birth, address, country and a stored signature, with the name,
 * address, signature and email sections folding open and shut. inflateView fills the views from
 * shared preferences and the local database. saveProfile sends a profile update on every resume,
 * every update-button tap and the menu save item. A ProfileResponseEvent is handled by writing
 * preferences and the database in the background and then refreshing the views on the main thread.
 * Photo changes leave for camera, gallery and cropper screens and come back through
 * onActivityResult request codes into a preview panel whose accept button uploads tempImagePath.
 * Removing an alternate email runs a dialog, an EmailChangeRequest, an unlink call and a
 * verification screen, all keyed on the alternateEmail field, and results arrive as Otto
 * @Subscribe events.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import analytics.SessionHelper;
import app.auth.EmailChangeRequest;
import app.auth.LoginPhoneDataErrorEvent;
import app.auth.LoginPhoneDataResponseEvent;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CardFormCallback;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.PermissionRequester;
import app.common.ProfilePhotoCallback;
import app.common.RegionResolver;
import app.db.DashboardDatabase;
import com.camera.overlay.CameraOverlayActivity;
import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;
import kotlin.Unit;
import kotlin.text.StringsKt;
import organizations.Organization;
import profile.ProfileErrorEvent;
import profile.ProfileResponseEvent;
import profile.ProfileService;
import requests.ProfileRequest;
import session.UserSession;
import signature.BitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import images.ImageLoader;
import model.UserInfo;
import prefs.SharedPreferenceData;
import adapters.EmailListAdapter;
import com.squareup.otto.Subscribe;

public final class MyIdentityFragment extends BaseFragment implements TextWatcher, CardFormCallback, View.OnClickListener, ProfilePhotoCallback, EmailListAdapter.OnEmailActionListener {

    /**
     * Instance of the nested Companion class, which has only a private constructor.
     */
    public static final Companion Companion = new Companion();

    // The constant userProfileTag.
    public static String userProfileTag = "UserProfile";

    private TextView textViewFullName;

    private ImageView imageViewProfileImage;

    private ImageView imageTakeProfile;

    private ImageView imageArrowSignButton;

    private ImageView imageArrowIconButton;

    private ImageView imageViewSignature;

    private ImageView imageSignatureArrowSignButton;

    private ImageView imageViewSignatureIcon;

    /**
     * True after a gallery pick result (request 1) and false after a camera result (request 2).
     * text_change reopens the same source, and handleProfileResponse reports it as picture_source.
     * It starts false, so the first text_change opens the camera.
     */
    private boolean isLibrarySource;

    private ImageView imageViewLock;

    /**
     * Set by onTextEdited when the street field, while focused, holds text that differs from the
     * stored user_street value, ignoring case. cityEdited, zipEdited and stateEdited follow the
     * same rule for user_city, user_zip and user_state.
     */
    private boolean streetEdited;

    private ImageView imageViewLockIconCamera;

    private boolean cityEdited;

    private ImageView imageEmailArrow;

    private boolean zipEdited;

    private ScrollView scrollViewProfile;

    private boolean stateEdited;

    private View viewFullNameBottom;

    /**
     * Set when a camera or gallery image is placed in the preview. text_accept submits only while
     * it is true and clears it first, so a second tap does nothing until a new image arrives.
     */
    private boolean photoUpdatePending;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Once submitProfileUpdate sets this, every later saveProfile call, including the one in
     * onResume, uploads tempImagePath. cancelEditing clears it, and updates then go out with no
     * image path.
     */
    private boolean isEditingPhoto;

    private RecyclerView additionalEmailRecyclerView;

    /**
     * Set on each successful profile response before populateProfileFields runs. From then on that
     * method no longer copies names into the first and last name fields, so what the user typed
     * stays.
     */
    private boolean profileFetched;

    /**
     * Backing list for the email RecyclerView: the primary email first, then any alternates, then
     * the "LAST_LIST_ITEM" marker, which onEmailItemClick treats as the add-email row. bindViews
     * creates a new list each time it runs.
     */
    private List<String> emailList;

    /**
     * Set by onUnlinkPhoto. When a profile with a null photo URL later reaches
     * populateProfileFields, that method clears this flag, deletes the saved image and shows the
     * placeholder.
     */
    private boolean photoRemoved;

    /**
     * Address picked for removal. onRemoveEmailClick writes it, and the dialog's positive button,
     * onCheckUserServerEvent, onChangeEmailEvent and the request 33 result all read it, so it has
     * to keep the same value until that chain finishes.
     */
    private String alternateEmail;

    private Toolbar toolbar;

    private EmailListAdapter emailAdapter;

    /**
     * Set only by the update button. The next successful profile response shows the server message
     * in a snackbar and clears the flag, so responses that arrive while it is false show no
     * message.
     */
    private boolean showUpdateSnackbar;

    /**
     * DEFAULT_REGION, read once in inflateView and passed to each database write in
     * saveProfileData's background thread. Other calls read the preference again each time.
     */
    private String defaultRegion;

    private EditText editTextFirstName;

    private EditText editTextLastName;

    private EditText editTextStreet;

    private EditText editTextTownCity;

    private EditText editTextZipCode;

    private EditText editTextState;

    private TableRow tableRowEditEmail;

    private TableRow tableRowEditPhone;

    private TableRow tableRowLayoutCountry;

    private TableRow tableRowLayoutSignatureHeader;

    private TableRow tableRowLayoutAddress;

    private TableRow tableRowLayoutFullName;

    private LinearLayout linearLayoutGender;

    private LinearLayout linearLayoutAddressComplete;

    private LinearLayout linearRotateLeft;

    private LinearLayout linearRotateRight;

    private LinearLayout linearLayoutUpdate;

    private LinearLayout layoutSignatureImage;

    private LinearLayout linearAddSignature;

    private LinearLayout linearLayoutSignatureComplete;

    private LinearLayout linearLayoutUserName;

    private TextView textViewUserEmail;

    private TextView textViewUserPhone;

    private TextView textViewGender;

    private TextView textViewDateOfBirth;

    private TextView textViewCountryName;

    private SharedPreferenceData sharedPreferenceData;

    private TextView textCancelButton;

    /**
     * Options menu stored by onCreateOptionsMenu. cancelEditing and submitProfileUpdate call
     * findItem on it directly, so they need that method to have run first. onPhotoTaken and
     * onGalleryImageSelected make the same call inside a try block.
     */
    private Menu menu;

    private TextView textAcceptButton;

    /**
     * Created in inflateView. It holds the user record, whose columns are read by key, such as
     * user_street or user_photo_byte_array.
     */
    private DashboardDatabase databaseHelper;

    private TextView textProfileData;

    /**
     * Last request built by saveProfile or submitProfileUpdate. onUnlinkPhoto sends it again with
     * the unlink-photo action.
     */
    private ProfileRequest profileRequest;

    private TextView textChangeButton;

    private TextView textViewUpdateButton;

    private TextView removeSignatureButton;

    /**
     * Analytics parameter maps kept between calls. Each put replaces the earlier status, cause or
     * picture_source value, so each logged event carries the latest values only.
     */
    private final HashMap<String, Object> failureEventParams = new HashMap<>();

    private final HashMap<String, Object> nameUnchangedEventParams = new HashMap<>();

    private final HashMap<String, Object> successEventParams = new HashMap<>();

    /**
     * Sends the update and unlink-photo requests built in sendProfileRequest, with this fragment
     * as the listener.
     */
    private ProfileService profileRequestHelper = new ProfileService();

    /**
     * Sends the "email" request started by the remove-email dialog's positive button.
     */
    private EmailChangeRequest profileApi = new EmailChangeRequest();

    /**
     * Sends the unlink-alternate-email request from unlinkAlternateEmail.
     */
    private AddCredentialApi unlinkHelper = new AddCredentialApi();

    /**
     * Checks for, loads, opens and deletes the stored signature image.
     */
    private BitmapCache signatureHelper = new BitmapCache();

    /**
     * Final, so every ProfileRequest built in this class carries this same date of birth.
     * textViewDateOfBirth is only written, never read back into a request.
     */
    private final String dateOfBirth = "";

    /**
     * Sent as the request's country code. populateProfileFields replaces the "US" default with the
     * user_country_code database value, and a country picker result replaces it with index 0 of
     * the returned list.
     */
    private String selectedCountryCode = "US";

    private String selectedCountryName = "US";

    /**
     * Each collapsed flag records whether its section is hidden. The matching toggle method flips
     * it and turns the section's arrow to 90 degrees when collapsed and -90 when expanded.
     */
    private boolean addressCollapsed = true;

    private boolean nameCollapsed = true;

    private boolean signatureCollapsed = true;

    /**
     * Empty until inflateView sets it to the file path.
     */
    private String tempImagePath = "";

    private boolean emailCollapsed = true;

    /**
     * Shows or hides the email RecyclerView (visibility 0 is VISIBLE, 8 is GONE) and turns its
     * arrow. It then rebuilds the row's spoken description from the same prompt followed by the
     * expanded or collapsed string.
     */
    private final void toggleEmailSection() {
        String description;
        int state;
        if (emailCollapsed) {
            emailCollapsed = false;
            additionalEmailRecyclerView.setVisibility(0);
            imageEmailArrow.setRotation(-90.0F);
            description = getString(io.id123.responderid.R.string.id123_double_tap_to_change_your_email);
            state = io.id123.responderid.R.string.expanded;
        } else {
            emailCollapsed = true;
            additionalEmailRecyclerView.setVisibility(8);
            imageEmailArrow.setRotation(90.0F);
            description = getString(io.id123.responderid.R.string.id123_double_tap_to_change_your_email);
            state = io.id123.responderid.R.string.collapsed;
        }
        AppUtils.setAccessibilityDescription(tableRowEditEmail, description + getString(state));
    }

    /**
     * Deletes the stored signature only when one exists. It then shows the add-signature row and
     * greys the remove button out at 0.3 alpha, the same state refreshSignatureView sets when no
     * signature is stored. An exception from the delete is printed and leaves the views unchanged.
     */
    private final void removeSignature() {
        try {
            if (signatureHelper.hasSavedSignature(getActivity(), sharedPreferenceData)) {
                signatureHelper.deleteSignature(getActivity(), sharedPreferenceData, false);
                layoutSignatureImage.setVisibility(8);
                linearAddSignature.setVisibility(0);
                removeSignatureButton.setEnabled(false);
                removeSignatureButton.setClickable(false);
                removeSignatureButton.setAlpha(0.3F);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Discards the previewed photo and returns to the profile scroll view. Rotation is reset to
     * 360 degrees, which draws the same as 0. Clearing isEditingPhoto means later saveProfile
     * calls send no image path. The only caller, in onViewClick, ignores the Unit it returns.
     */
    private final Unit cancelEditing() {
        imageTakeProfile.setImageBitmap(null);
        imageTakeProfile.setRotation(360.0F);
        isEditingPhoto = false;
        scrollViewProfile.setVisibility(0);
        linearLayoutUpdate.setVisibility(8);
        setHasOptionsMenu(true);
        menu.findItem(io.id123.responderid.R.id.menu_save_item).setVisible(false);
        String title = requireActivity().getResources().getString(io.id123.responderid.R.string.edit_profile);
        setToolbarTitle(title);
        return Unit.INSTANCE;
    }

    /**
     * Runs on the main thread in onPostExecute, after saveProfileData has finished in
     * doInBackground. It acts only when the status is "success", compared ignoring case. It
     * refreshes the views from the response user, restores the name fields' tap-to-focus state and
     * logs one analytics event.
     */
    private final void handleProfileResponse(ProfileResponseEvent mProfileResponseEvent) {
        if (StringsKt.equals(mProfileResponseEvent.getResponse().getStatus(), "success", true)) {
            // Only the update button sets this, so the server message is shown once per button tap
            // and not for the automatic saves from onResume.
            if (showUpdateSnackbar) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, mProfileResponseEvent.getResponse().getMessage(), false);
                showUpdateSnackbar = false;
            }
            // Must be set before populateProfileFields below, which skips copying names into the
            // edit fields once this is true, so the values the user typed are kept.
            profileFetched = true;
            String photoUrl = mProfileResponseEvent.getResponse().getUser().getPhotoUrl();
            String fullName = mProfileResponseEvent.getResponse().getUser().getFullName();
            String firstName = mProfileResponseEvent.getResponse().getUser().getFirstName();
            String lastName = mProfileResponseEvent.getResponse().getUser().getLastName();
            String email = mProfileResponseEvent.getResponse().getUser().getEmail();
            String phone = mProfileResponseEvent.getResponse().getUser().getPhone();
            String street = mProfileResponseEvent.getResponse().getUser().getStreet();
            String city = mProfileResponseEvent.getResponse().getUser().getCity();
            String zip = mProfileResponseEvent.getResponse().getUser().getZip();
            String state = mProfileResponseEvent.getResponse().getUser().getState();
            String gender = mProfileResponseEvent.getResponse().getUser().getGender();
            String dob = mProfileResponseEvent.getResponse().getUser().getDob();
            String country = AppUtils.getCountryNameForCode(mProfileResponseEvent.getResponse().getUser().getCountryCode());
            String countryCode = mProfileResponseEvent.getResponse().getUser().getCountryShortName();
            // fromServer is true, so the profile image view is not reloaded here.
            // populateProfileFields still downloads and saves a non-empty photo URL.
            populateProfileFields(photoUrl, fullName, firstName, lastName, email, phone, street, city, zip, state, gender, dob, country, countryCode, true, mProfileResponseEvent.getResponse().getUser().getAlternateEmails());
            // setFocusable(false) also turns off focusable-in-touch-mode, so each name field needs
            // another click, handled in setupNameFields, before it takes focus again.
            editTextFirstName.setFocusable(false);
            editTextLastName.setFocusable(false);
            // Called after doInBackground has already written the response into the preferences.
            SessionHelper.save(requireActivity(), sharedPreferenceData);
            // A response whose non-empty first name matches the name field, ignoring case and
            // surrounding spaces, is logged as a photo update with picture_source library or
            // camera. For example, server "ana" and field " Ana " match. Every other success,
            // including one with an empty first name, logs PROFILE_UPDATE.
            if (!AppUtils.isEmptyOrNull(mProfileResponseEvent.getResponse().getUser().getFirstName())) {
                String savedFirstName = mProfileResponseEvent.getResponse().getUser().getFirstName();
                if (StringsKt.equals(savedFirstName, editTextFirstName.getText().toString().trim(), true)) {
                    successEventParams.put("status", "success");
                    if (isLibrarySource) {
                        successEventParams.put("picture_source", "library");
                    } else {
                        successEventParams.put("picture_source", "camera");
                    }
                    Analytics.logEventWithParams(Analytics.PROFILE_PHOTO_UPDATE, successEventParams);
                    return;
                }
            }
            Analytics.logEvent(Analytics.PROFILE_UPDATE, "status", "success");
        }
    }

    /**
     * Runs in doInBackground, off the main thread. On a success status it copies the response user
     * into shared preferences, storing null names as empty strings and null alternate emails as an
     * empty list, and it starts a separate thread that writes the user to the database.
     */
    private final void saveProfileData(final ProfileResponseEvent mProfileResponseEvent) {
        if (StringsKt.equals(mProfileResponseEvent.getResponse().getStatus(), "success", true)) {
            // COUNTRY_NAME and COUNTRY_ALPHABETIC_CODE are written only when the response carries
            // a value, so a null leaves the previously stored one in place.
            if (mProfileResponseEvent.getResponse().getUser().getCountryCode() != null) {
                Application application = Id123Application.Companion.getInstance();
                Context applicationContext = application.getApplicationContext();
                sharedPreferenceData.putString(applicationContext, "COUNTRY_NAME", AppUtils.getCountryNameForCode(mProfileResponseEvent.getResponse().getUser().getCountryCode()));
            }
            if (mProfileResponseEvent.getResponse().getUser().getCountryShortName() != null) {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "COUNTRY_ALPHABETIC_CODE", mProfileResponseEvent.getResponse().getUser().getCountryShortName());
            }
            // The database write runs on its own thread because it loads the photo from its URL.
            // The user is saved first with no image, then saved again with the PNG bytes when a
            // photo URL exists, or again with no image otherwise.
            new Thread() {
                @Override
                public void run() {
                    databaseHelper.saveUserInfo(mProfileResponseEvent.getResponse().getUser(), null, defaultRegion);
                    if (mProfileResponseEvent.getResponse().getUser().getPhotoUrl() != null) {
                        byte[] photoBytes = AppUtils.bitmapToPngBytes(AppUtils.loadBitmapFromUrl(mProfileResponseEvent.getResponse().getUser().getPhotoUrl()));
                        databaseHelper.saveUserInfo(mProfileResponseEvent.getResponse().getUser(), photoBytes, defaultRegion);
                    } else {
                        databaseHelper.saveUserInfo(mProfileResponseEvent.getResponse().getUser(), null, defaultRegion);
                    }
                }
            }.start();
            if (mProfileResponseEvent.getResponse().getUser().getFullName() != null) {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_FULL_NAME", mProfileResponseEvent.getResponse().getUser().getFullName());
            } else {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_FULL_NAME", "");
            }
            if (mProfileResponseEvent.getResponse().getUser().getFirstName() != null) {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_FIRST_NAME", mProfileResponseEvent.getResponse().getUser().getFirstName());
            } else {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_FIRST_NAME", "");
            }
            if (mProfileResponseEvent.getResponse().getUser().getLastName() != null) {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_LAST_NAME", mProfileResponseEvent.getResponse().getUser().getLastName());
            } else {
                Application application = Id123Application.Companion.getInstance();
                sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "USER_LAST_NAME", "");
            }
            Context context;
            ArrayList<String> list;
            if (mProfileResponseEvent.getResponse().getUser().getAlternateEmails() != null) {
                Application application = Id123Application.Companion.getInstance();
                context = application == null ? null : application.getApplicationContext();
                list = mProfileResponseEvent.getResponse().getUser().getAlternateEmails();
            } else {
                Application application = Id123Application.Companion.getInstance();
                context = application == null ? null : application.getApplicationContext();
                list = new ArrayList<>();
            }
            // Key read back by inflateView and by the request 33 result when they rebuild
            // emailList.
            sharedPreferenceData.putList(context, "ALTERNATE_EMAILS", list);
            Application application = Id123Application.Companion.getInstance();
            // The phone and both photo URLs are stored exactly as received, including null.
            sharedPreferenceData.putString(application == null ? null : application.getApplicationContext(), "PHONE_NUMBER", mProfileResponseEvent.getResponse().getUser().getPhone());
            Application application1 = Id123Application.Companion.getInstance();
            sharedPreferenceData.putString(application1 == null ? null : application1.getApplicationContext(), "USER_PROFILE_PHOTO", mProfileResponseEvent.getResponse().getUser().getPhotoUrl());
            Application application2 = Id123Application.Companion.getInstance();
            sharedPreferenceData.putString(application2 == null ? null : application2.getApplicationContext(), "USER_PROFILE_THUMB_PHOTO", mProfileResponseEvent.getResponse().getUser().getThumbPhoto());
            // Downloads the photo whose URL was just stored under USER_PROFILE_PHOTO.
            Application application3 = Id123Application.Companion.getInstance();
            Context applicationContext = application3.getApplicationContext();
            Application application4 = Id123Application.Companion.getInstance();
            AppUtils.downloadAndSaveImage(applicationContext, sharedPreferenceData.getString(application4.getApplicationContext(), "USER_PROFILE_PHOTO"));
        }
    }

    /**
     * Copies the stored first and last names into the fields when they are non-empty. It then
     * opens the photo dialog with the joined name and a bitmap taken from the current profile
     * image. This fragment is passed for both callback arguments.
     */
    private final void showPhotoChooser() {
        String firstName = sharedPreferenceData.getString(getActivity(), "USER_FIRST_NAME");
        if (!AppUtils.isEmptyOrNull(firstName)) {
            editTextFirstName.setText(firstName);
        }
        String lastName = sharedPreferenceData.getString(getActivity(), "USER_LAST_NAME");
        if (!AppUtils.isEmptyOrNull(lastName)) {
            editTextLastName.setText(lastName);
        }
        // The name is joined from the stored values, so "Ana" and "Ruiz" give "Ana Ruiz".
        String name = firstName + " " + lastName;
        Bitmap bitmap = AppUtils.getBitmapFromView(imageViewProfileImage);
        new AppDialogs(getActivity(), name, bitmap, true, this, this);
    }

    /**
     * Accepts the previewed photo. It saves a bitmap of the preview, shows the file at
     * tempImagePath in the profile image view, returns to the scroll view and sends an "update"
     * with the current fields and tempImagePath as the image.
     */
    private final void submitProfileUpdate() {
        // Set before the request, so later saveProfile calls, including those from onResume, also
        // upload tempImagePath.
        isEditingPhoto = true;
        setHasOptionsMenu(true);
        menu.findItem(io.id123.responderid.R.id.menu_save_item).setVisible(false);
        String title = requireActivity().getResources().getString(io.id123.responderid.R.string.edit_profile);
        setToolbarTitle(title);
        saveRotatedImage(imageTakeProfile);
        imageViewProfileImage.setImageBitmap(BitmapFactory.decodeFile(new File(tempImagePath).getAbsolutePath()));
        scrollViewProfile.setVisibility(0);
        linearLayoutUpdate.setVisibility(8);
        if (isEditingPhoto) {
            // Built from the same fields as saveProfile. fileName is the last path segment of
            // tempImagePath, which is Image.jpg once inflateView has set it.
            profileRequest = new ProfileRequest.Builder()
                    .firstName(editTextFirstName.getText().toString())
                    .lastName(editTextLastName.getText().toString())
                    .fileName(new File(tempImagePath).getName())
                    .gender(getSelectedGender())
                    .dateOfBirth(dateOfBirth)
                    .street(editTextStreet.getText().toString())
                    .city(editTextTownCity.getText().toString())
                    .zip(editTextZipCode.getText().toString())
                    .state(editTextState.getText().toString())
                    .countryCode(selectedCountryCode)
                    .build();
            String appVersion = AppUtils.getVersionString(getActivity(), false);
            String appType = requireActivity().getResources().getString(io.id123.responderid.R.string.app_type);
            String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
            String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
            sendProfileRequest(getActivity(), "responderid123", appVersion, appType, userToken, deviceToken, "update", profileRequest, tempImagePath);
        }
    }

    /**
     * inflateView calls this after its populateProfileFields call, so the setText calls of that
     * first fill do not reach onTextEdited. Later fills from handleProfileResponse do reach it.
     */
    private final void addTextWatchers() {
        editTextFirstName.addTextChangedListener(this);
        editTextLastName.addTextChangedListener(this);
        editTextStreet.addTextChangedListener(this);
        editTextTownCity.addTextChangedListener(this);
        editTextZipCode.addTextChangedListener(this);
        editTextState.addTextChangedListener(this);
    }

    /**
     * Shows or hides the address block with an alpha animation and turns its arrow.
     */
    private final void toggleAddressSection() {
        float rotation;
        if (addressCollapsed) {
            addressCollapsed = false;
            linearLayoutAddressComplete.setVisibility(0);
            linearLayoutAddressComplete.animate().alpha(1.0F);
            rotation = -90.0F;
        } else {
            addressCollapsed = true;
            linearLayoutAddressComplete.setVisibility(8);
            linearLayoutAddressComplete.animate().alpha(0.0F);
            rotation = 90.0F;
        }
        imageArrowSignButton.setRotation(rotation);
    }

    /**
     * Fills every profile view from one set of values. inflateView passes cached values with
     * fromServer false, and handleProfileResponse passes a server response with fromServer true.
     * It also rebuilds emailList and its adapter and reads the country code back from the
     * database.
     */
    private final void populateProfileFields(String profilePic, String fullName, String firstName, String lastName, String email, String phone, String address, String city, String zipCode, String state, String gender, String dob, String country, String countryCode, boolean fromServer, ArrayList<String> arrayList) {
        // A non-empty photo URL is downloaded and saved in both cases. Only the cached path sets
        // the image view, using the database bytes when present or else loading the URL.
        if (!AppUtils.isEmptyOrNull(profilePic)) {
            imageViewProfileImage.setRotation(360.0F);
            if (!fromServer) {
                byte[] byteArray;
                if (databaseHelper == null) {
                    byteArray = null;
                } else {
                    byteArray = databaseHelper.getUserInfoBlob("user_photo_byte_array");
                }
                if (byteArray != null) {
                    imageViewProfileImage.setImageBitmap(AppUtils.decodeBitmap(byteArray));
                } else {
                    // Posted so that the view's height and width are read on a later turn of the
                    // main thread's queue, not during inflation, when they can still be 0.
                    imageViewProfileImage.post(() -> ImageLoader.getInstance().loadImage(profilePic, imageViewProfileImage, imageViewProfileImage.getHeight(), imageViewProfileImage.getWidth(), 0));
                }
            }
            AppUtils.downloadAndSaveImage(getActivity(), profilePic);
        } else if (profilePic == null && photoRemoved) {
            photoRemoved = false;
            AppUtils.clearSavedImage(getActivity());
            imageViewProfileImage.setImageResource(io.id123.responderid.R.drawable.place_holder_profile_icon_gray_white_background);
        }
        // Names are copied into the fields only when at least one is non-empty and no server
        // profile has been applied yet.
        if ((!AppUtils.isEmptyOrNull(firstName) || !AppUtils.isEmptyOrNull(lastName)) && !profileFetched) {
            editTextFirstName.setText(firstName);
            editTextLastName.setText(lastName);
        }
        // The header prefers fullName. If both names are empty it shows the add-your-name prompt;
        // otherwise it joins them, so "Ana" and "Ruiz" show "Ana Ruiz".
        if (!AppUtils.isEmptyOrNull(fullName)) {
            textViewFullName.setText(fullName);
        } else if (AppUtils.isEmptyOrNull(firstName) && AppUtils.isEmptyOrNull(lastName)) {
            textViewFullName.setText(getResources().getString(io.id123.responderid.R.string.add_your_name));
        } else {
            String name = firstName + " " + lastName;
            textViewFullName.setText(name);
        }
        textViewUserEmail.setText(email);
        // Rebuilt in order: primary email, alternates, then the "LAST_LIST_ITEM" marker. With two
        // alternates the list holds four entries and the marker sits at position 3.
        emailList.clear();
        emailList.add(email);
        if (arrayList != null) {
            emailList.addAll(arrayList);
        }
        emailList.add("LAST_LIST_ITEM");
        emailAdapter = new EmailListAdapter(requireContext(), emailList, this);
        additionalEmailRecyclerView.setAdapter(emailAdapter);
        // An empty phone leaves the text and hint as they were. The strings "null" and "false", in
        // any case, show the hint instead. Otherwise the dial code for countryCode and the number
        // are joined with one space.
        if (!AppUtils.isEmptyOrNull(phone)) {
            if (!StringsKt.equals(phone, "null", true) && !StringsKt.equals(phone, "false", true)) {
                String phoneText = RegionResolver.getDialCode(getActivity(), countryCode) + " " + phone;
                textViewUserPhone.setText(phoneText);
            } else {
                textViewUserPhone.setHint(requireActivity().getResources().getString(io.id123.responderid.R.string.phone_number_hint));
            }
        }
        editTextStreet.setText(address);
        editTextTownCity.setText(city);
        editTextZipCode.setText(zipCode);
        editTextState.setText(state);
        // "Non-conforming" in any case is shown as "Non-Conforming". An empty gender shows the
        // placeholder label, which getSelectedGender turns back into "" when a request is built.
        if (!AppUtils.isEmptyOrNull(gender)) {
            if (!StringsKt.equals(gender, "Non-conforming", true)) {
                textViewGender.setText(gender);
            } else {
                textViewGender.setText("Non-Conforming");
            }
        } else {
            textViewGender.setText(requireActivity().getResources().getString(io.id123.responderid.R.string.gender));
        }
        // If DateFormatter throws, the exception is printed and the date view keeps its previous
        // text.
        try {
            textViewDateOfBirth.setText(new DateFormatter().formatDate(dob));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (country.length() > 0) {
            textViewCountryName.setText(country);
        } else {
            textViewCountryName.setHint(requireActivity().getResources().getString(io.id123.responderid.R.string.select_country));
        }
        // The database value replaces both the "US" default and any earlier picker choice. The
        // countryCode argument is used only for the phone dial code.
        selectedCountryCode = databaseHelper.getUserInfoString("user_country_code");
        AppUtils.hideKeyboard(getActivity());
    }

    // Whitespace-only input gets cleaned up; address fields that differ from the stored value are flagged as edited.
    private final void onTextEdited(Editable editable) {
        EditText target;
        // Each branch finds the field by comparing the Editable by identity with that field's
        // editable text. A name field with any non-blank text returns untouched.
        if (editable == editTextFirstName.getEditableText()) {
            if (editTextFirstName.getText().toString().trim().length() != 0) {
                return;
            }
            target = editTextFirstName;
        } else if (editable == editTextLastName.getEditableText()) {
            if (editTextLastName.getText().toString().trim().length() != 0) {
                return;
            }
            target = editTextLastName;
        } else if (editable == editTextStreet.getEditableText()) {
            // A non-blank address value equal to the stored database value ignoring case, such as
            // "Main St" against "main st", sets no flag. A different value counts only while the
            // field has focus, so text set while the field is not focused is not flagged.
            if (editTextStreet.getText().toString().trim().length() != 0) {
                String street = editTextStreet.getText().toString().trim();
                if (StringsKt.equals(street, databaseHelper == null ? null : databaseHelper.getUserInfoString("user_street"), true)) {
                    return;
                }
                if (editTextStreet.hasFocus()) {
                    streetEdited = true;
                }
                return;
            }
            target = editTextStreet;
        } else if (editable == editTextTownCity.getEditableText()) {
            if (editTextTownCity.getText().toString().trim().length() != 0) {
                String city = editTextTownCity.getText().toString().trim();
                if (StringsKt.equals(city, databaseHelper == null ? null : databaseHelper.getUserInfoString("user_city"), true)) {
                    return;
                }
                if (editTextTownCity.hasFocus()) {
                    cityEdited = true;
                }
                return;
            }
            target = editTextTownCity;
        } else if (editable == editTextZipCode.getEditableText()) {
            if (editTextZipCode.getText().toString().trim().length() != 0) {
                String zip = editTextZipCode.getText().toString().trim();
                if (StringsKt.equals(zip, databaseHelper == null ? null : databaseHelper.getUserInfoString("user_zip"), true)) {
                    return;
                }
                if (editTextZipCode.hasFocus()) {
                    zipEdited = true;
                }
                return;
            }
            target = editTextZipCode;
        } else if (editable == editTextState.getEditableText()) {
            if (editTextState.getText().toString().trim().length() != 0) {
                String state = editTextState.getText().toString().trim();
                if (StringsKt.equals(state, databaseHelper == null ? null : databaseHelper.getUserInfoString("user_state"), true)) {
                    return;
                }
                if (editTextState.hasFocus()) {
                    stateEdited = true;
                }
                return;
            }
            target = editTextState;
        } else {
            // An Editable from any other source is ignored.
            return;
        }
        // Reached only for a field that is empty or holds only whitespace.
        AppUtils.removeSpaces(editable, target);
    }

    /**
     * Like the other toggles, but it also shows or hides the divider under the full name and
     * updates the row's spoken description.
     */
    private final void toggleNameSection() {
        String description;
        int state;
        if (nameCollapsed) {
            nameCollapsed = false;
            linearLayoutUserName.setVisibility(0);
            linearLayoutUserName.animate().alpha(1.0F);
            imageArrowIconButton.setRotation(-90.0F);
            viewFullNameBottom.setVisibility(0);
            description = getString(io.id123.responderid.R.string.full_name);
            state = io.id123.responderid.R.string.expanded;
        } else {
            nameCollapsed = true;
            linearLayoutUserName.setVisibility(8);
            linearLayoutUserName.animate().alpha(0.0F);
            imageArrowIconButton.setRotation(90.0F);
            viewFullNameBottom.setVisibility(8);
            description = getString(io.id123.responderid.R.string.full_name);
            state = io.id123.responderid.R.string.collapsed;
        }
        AppUtils.setAccessibilityDescription(tableRowLayoutFullName, description + getString(state));
    }

    /**
     * Replaces the content of the activity's FragmentContainer and adds the transaction to the
     * back stack under tag, so Back returns to this screen.
     */
    private final void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(tag);
        transaction.replace(io.id123.responderid.R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * The name fields start unfocusable. Clicking one makes it focusable in touch mode, so a field
     * takes focus only after it has been clicked.
     */
    private final void setupNameFields() {
        editTextFirstName.setFocusable(false);
        editTextLastName.setFocusable(false);
        editTextFirstName.setOnClickListener(view -> editTextFirstName.setFocusableInTouchMode(true));
        editTextLastName.setOnClickListener(view -> editTextLastName.setFocusableInTouchMode(true));
    }

    /**
     * Handles a camera result. It shows the bitmap held by UserSession in the preview, marks a
     * photo update as pending, retitles the toolbar and swaps the scroll view for the preview
     * panel. Any exception, including one from a menu that is not yet created, is printed and
     * stops the remaining steps.
     */
    private final void onPhotoTaken() {
        try {
            imageTakeProfile.setImageBitmap(UserSession.Companion.getInstance().getBitmap());
            photoUpdatePending = true;
            String title = requireActivity().getResources().getString(io.id123.responderid.R.string.update_photo);
            setToolbarTitle(title);
            scrollViewProfile.setVisibility(8);
            linearLayoutUpdate.setVisibility(0);
            setHasOptionsMenu(true);
            menu.findItem(io.id123.responderid.R.id.menu_save_item).setVisible(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same steps as onPhotoTaken, but the bitmap is loaded through the content resolver from the
     * URI the cropper left in UserSession.
     */
    private final void onGalleryImageSelected(Uri imageUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), imageUri);
            imageTakeProfile.setImageBitmap(bitmap);
            photoUpdatePending = true;
            String title = requireActivity().getResources().getString(io.id123.responderid.R.string.update_photo);
            setToolbarTitle(title);
            scrollViewProfile.setVisibility(8);
            linearLayoutUpdate.setVisibility(0);
            setHasOptionsMenu(true);
            menu.findItem(io.id123.responderid.R.id.menu_save_item).setVisible(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Every listed row and button goes through onClick to onViewClick, which switches on the view
     * id.
     */
    private final void registerClickListeners() {
        tableRowLayoutAddress.setOnClickListener(this);
        tableRowLayoutSignatureHeader.setOnClickListener(this);
        tableRowEditEmail.setOnClickListener(this);
        tableRowEditPhone.setOnClickListener(this);
        linearLayoutGender.setOnClickListener(this);
        tableRowLayoutCountry.setOnClickListener(this);
        imageViewProfileImage.setOnClickListener(this);
        textChangeButton.setOnClickListener(this);
        textCancelButton.setOnClickListener(this);
        linearRotateLeft.setOnClickListener(this);
        linearRotateRight.setOnClickListener(this);
        textAcceptButton.setOnClickListener(this);
        linearLayoutUpdate.setOnClickListener(this);
        textViewUpdateButton.setOnClickListener(this);
        layoutSignatureImage.setOnClickListener(this);
        removeSignatureButton.setOnClickListener(this);
        linearAddSignature.setOnClickListener(this);
        imageViewLockIconCamera.setOnClickListener(this);
        tableRowLayoutFullName.setOnClickListener(this);
        textProfileData.setOnClickListener(this);
    }

    /**
     * Turns the placeholder label back into "", so for example an untouched gender row sends ""
     * and not the label text.
     */
    private String getSelectedGender() {
        String gender = textViewGender.getText().toString();
        return gender.equals(getString(io.id123.responderid.R.string.gender)) ? "" : gender;
    }

    /**
     * Passes a bitmap taken from the view, not its source bitmap, to AppUtils.saveImageToFile. The
     * rotate buttons and submitProfileUpdate call it after changing the preview.
     */
    private final void saveRotatedImage(ImageView rotatedImageView) {
        AppUtils.saveImageToFile(getActivity(), AppUtils.getBitmapFromView(rotatedImageView));
    }

    /**
     * Shows or hides the signature body with an alpha animation and turns its arrow.
     */
    private final void toggleSignatureSection() {
        float rotation;
        if (signatureCollapsed) {
            signatureCollapsed = false;
            linearLayoutSignatureComplete.setVisibility(0);
            linearLayoutSignatureComplete.animate().alpha(1.0F);
            rotation = -90.0F;
        } else {
            signatureCollapsed = true;
            linearLayoutSignatureComplete.setVisibility(8);
            linearLayoutSignatureComplete.animate().alpha(0.0F);
            rotation = 90.0F;
        }
        imageSignatureArrowSignButton.setRotation(rotation);
    }

    /**
     * Shows the signature header icons and hides the signature body. It then shows either the
     * saved signature with an enabled remove button, or the add-signature row with the button
     * disabled at 0.3 alpha. A null bitmap keeps the image view's old content while the image
     * layout is still shown.
     */
    private final void refreshSignatureView() {
        try {
            imageViewSignatureIcon.setVisibility(0);
            imageViewLock.setVisibility(0);
            imageSignatureArrowSignButton.setVisibility(0);
            linearLayoutSignatureComplete.setVisibility(8);
            if (signatureHelper.hasSavedSignature(getActivity(), sharedPreferenceData)) {
                Bitmap bitmap = signatureHelper.getSignatureBitmap(getActivity(), sharedPreferenceData, 1, false);
                if (bitmap != null) {
                    imageViewSignature.setImageBitmap(bitmap);
                }
                layoutSignatureImage.setVisibility(0);
                linearAddSignature.setVisibility(8);
                removeSignatureButton.setEnabled(true);
                removeSignatureButton.setClickable(true);
                removeSignatureButton.setAlpha(1.0F);
            } else {
                layoutSignatureImage.setVisibility(8);
                linearAddSignature.setVisibility(0);
                removeSignatureButton.setEnabled(false);
                removeSignatureButton.setClickable(false);
                removeSignatureButton.setAlpha(0.3F);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The host must be an AppCompatActivity with a support action bar. The title goes to the
     * action bar, the activity title and the toolbar's content description. The toolbar is marked
     * important for accessibility (1 is IMPORTANT_FOR_ACCESSIBILITY_YES) and as a heading.
     */
    private final void setToolbarTitle(String titleText) {
        toolbar.setImportantForAccessibility(1);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleText);
        Activity activity = (AppCompatActivity) getActivity();
        activity.setTitle(titleText);
        toolbar.setContentDescription(titleText);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Asks for confirmation before removing alternateEmail. Only the positive button acts: it
     * sends an "email" request for that address through EmailChangeRequest, with this fragment as
     * the listener and the stored DEFAULT_REGION. An exception while building the dialog is
     * swallowed without output.
     */
    private final void showRemoveEmailDialog() {
        try {
            new AppDialogs(getActivity(), getResources().getString(io.id123.responderid.R.string.remove_email_address),
                    getResources().getString(io.id123.responderid.R.string.remove_email_dialog_msg),
                    getResources().getString(io.id123.responderid.R.string.remove),
                    getResources().getString(io.id123.responderid.R.string.cancel),
                    getResources().getColor(io.id123.responderid.R.color.destructive_button_bck_color),
                    getResources().getColor(io.id123.responderid.R.color.black_color), new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence input) {
                }

                @Override
                public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                }

                @Override
                public void onPositiveButton() {
                    // The three values below are read at the moment the button is pressed, not
                    // when the dialog was built.
                    String appVersion = AppUtils.getVersionString(getActivity(), false);
                    String appType = requireActivity().getResources().getString(io.id123.responderid.R.string.app_type);
                    String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
                    profileApi.send(getActivity(), "responderid123", appVersion, appType, alternateEmail, "email", deviceId, MyIdentityFragment.this, sharedPreferenceData.getString(getContext(), "DEFAULT_REGION"));
                }

                @Override
                public void onNegativeButton() {
                }
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Sends the unlink-alternate-email action with the auth token stored by onCheckUserServerEvent
     * and DEFAULT_REGION. An exception from the send is swallowed without output.
     */
    private final void unlinkAlternateEmail(Context context, String appName, String appVersion, String appType, String authToken, String deviceId, String userToken, String deviceToken, String alternateEmail) {
        try {
            unlinkHelper.send(context, appName, appVersion, appType, authToken, "unlink-alternate-email", deviceId, userToken, deviceToken, alternateEmail, this,
                    sharedPreferenceData.getString(context, "DEFAULT_REGION"));
        } catch (Exception exception) {
        }
    }

    /**
     * Builds a ProfileRequest from the current fields and sends it as an "update", after hiding
     * the keyboard. onResume, the update button and the menu save item call it.
     */
    private final void saveProfile() {
        AppUtils.hideKeyboard(getActivity());
        profileRequest = new ProfileRequest.Builder()
                .firstName(editTextFirstName.getText().toString())
                .lastName(editTextLastName.getText().toString())
                .fileName(new File(tempImagePath).getName())
                .gender(getSelectedGender())
                .dateOfBirth(dateOfBirth)
                .street(editTextStreet.getText().toString())
                .city(editTextTownCity.getText().toString())
                .zip(editTextZipCode.getText().toString())
                .state(editTextState.getText().toString())
                .countryCode(selectedCountryCode)
                .build();
        String imagePath;
        // Both branches require isAdded(). isEditingPhoto only decides whether tempImagePath is
        // uploaded with the fields or null is sent instead.
        if (isEditingPhoto) {
            if (!isAdded()) {
                return;
            }
            imagePath = tempImagePath;
        } else {
            if (!isAdded()) {
                return;
            }
            imagePath = null;
        }
        String appVersion = AppUtils.getVersionString(getActivity(), false);
        String appType = requireActivity().getResources().getString(io.id123.responderid.R.string.app_type);
        String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
        String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
        sendProfileRequest(getActivity(), "responderid123", appVersion, appType, userToken, deviceToken, "update", profileRequest, imagePath);
    }

    /**
     * Shared path for "update" and "unlink-photo". It adds the stored photo and thumbnail URLs and
     * the region from preferences, then sends through ProfileService with this fragment as the
     * listener.
     */
    private final void sendProfileRequest(Context context, String appName, String appVersion, String appType, String userToken, String deviceToken, String requestType, ProfileRequest mProfileRequest, String mTempImagePath) {
        String photoUrl = sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO");
        String thumbUrl = sharedPreferenceData.getString(getActivity(), "USER_PROFILE_THUMB_PHOTO");
        String region = sharedPreferenceData.getString(context, "DEFAULT_REGION");
        // No migration payload is sent with a profile update.
        profileRequestHelper.updateProfile(context, appName, appVersion, appType, userToken, deviceToken, requestType, mProfileRequest, photoUrl, thumbUrl, mTempImagePath, this, region);
    }

    @Override
    public void onRemoveEmailClick(int position, String email) {
        try {
            alternateEmail = email;
            showRemoveEmailDialog();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public final Menu getMenu() {
        return menu;
    }

    /**
     * Dispatches on the clicked view's id. Each case returns after handling, and any other id does
     * nothing.
     */
    public final void onViewClick(View view) {
        switch (view.getId()) {
            case io.id123.responderid.R.id.address_table_layout:
                toggleAddressSection();
                return;
            case io.id123.responderid.R.id.full_name_table_layout:
                toggleNameSection();
                return;
            case io.id123.responderid.R.id.gender_linear_layout:
                // Shows the gender options. The chosen text goes straight into textViewGender and
                // is sent by the next save through getSelectedGender.
                new AppDialogs(getActivity(), requireActivity().getResources().getString(io.id123.responderid.R.string.gender), AppUtils.getGenderOptions(),
                        new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }

                    @Override
                    public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                        textViewGender.setText(selectData);
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });
                return;
            // The camera icon and the profile image both open the photo dialog.
            case io.id123.responderid.R.id.icon_camera:
            case io.id123.responderid.R.id.profile_image:
                showPhotoChooser();
                return;
            // The signature image and the add-signature row both open DigitalSignatureFragment,
            // after hiding the keyboard for the clicked view.
            case io.id123.responderid.R.id.layout_signature_image:
            case io.id123.responderid.R.id.linear_add_signature:
                AppUtils.hideKeyboardForView(getActivity(), view);
                signatureHelper.openSignatureScreen(getContext(), new DigitalSignatureFragment(), DigitalSignatureFragment.Companion.getTag());
                return;
            // Each rotate tap adds or subtracts 90 degrees and saves again. Two left taps from 0
            // give -90, then -180.
            case io.id123.responderid.R.id.linear_rotate_left:
                imageTakeProfile.setRotation(imageTakeProfile.getRotation() - 90);
                saveRotatedImage(imageTakeProfile);
                return;
            case io.id123.responderid.R.id.linear_rotate_right:
                imageTakeProfile.setRotation(imageTakeProfile.getRotation() + 90);
                saveRotatedImage(imageTakeProfile);
                return;
            case io.id123.responderid.R.id.remove_signature_button:
                removeSignature();
                return;
            case io.id123.responderid.R.id.signature_header_table_layout:
                toggleSignatureSection();
                return;
            // Request code 18 returns to the case 18 branch of onActivityResult.
            case io.id123.responderid.R.id.table_layout_country:
                AppUtils.hideKeyboardForView(getActivity(), view);
                AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class, 18, true);
                return;
            case io.id123.responderid.R.id.table_layout_edit_email:
                toggleEmailSection();
                return;
            // The phone row opens EditPhoneFragment when a number is shown and AddPhoneFragment
            // when the view has no text. A phone stored as "null" or "false" sets only a hint, so
            // it opens the add screen.
            case io.id123.responderid.R.id.table_layout_edit_phone: {
                BaseFragment fragment;
                String tag;
                if (textViewUserPhone.getText().toString().length() > 0) {
                    fragment = new EditPhoneFragment();
                    tag = EditPhoneFragment.CLASS_TAG;
                } else {
                    fragment = new AddPhoneFragment();
                    tag = "AddAPhoneFragment";
                }
                showFragment(fragment, tag);
                return;
            }
            // Submits only while an image is pending. The flag is cleared before submitting, so a
            // double tap sends one request.
            case io.id123.responderid.R.id.text_accept:
                if (photoUpdatePending) {
                    photoUpdatePending = false;
                    submitProfileUpdate();
                }
                return;
            case io.id123.responderid.R.id.text_cancel:
                cancelEditing();
                return;
            // Retakes the photo from the last used source: request 1 for the library, otherwise
            // request 2 for the camera overlay.
            case io.id123.responderid.R.id.text_change:
                if (isLibrarySource) {
                    AppUtils.pickImage(getActivity(), 1);
                    return;
                }
                AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);
                return;
            case io.id123.responderid.R.id.tv_profile_data:
                AppUtils.replaceFragment(new RegionSwitchFragment(), requireActivity(), RegionSwitchFragment.TAG);
                return;
            // Marks the coming response to show its message, then saves when the fragment is
            // attached.
            case io.id123.responderid.R.id.update_button:
                showUpdateSnackbar = true;
                if (isAdded()) {
                    saveProfile();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles the request codes started from this screen. resultCode -1 is Activity.RESULT_OK, and
     * other results are ignored. The preferences helper is recreated when null and given the
     * current context before any case reads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sharedPreferenceData == null) {
            sharedPreferenceData = new SharedPreferenceData();
        }
        sharedPreferenceData.setContext(getContext());
        switch (requestCode) {
            // Library pick: the chosen URI is sent to CropperActivity under request 16, and the
            // cropped result comes back as case 16.
            case 1:
                if (resultCode == -1 && getActivity() != null && data != null) {
                    isLibrarySource = true;
                    AppUtils.startActivityForResultWithUri(getActivity(), CropperActivity.class, data.getData(), 16, true, false);
                }
                break;
            // Camera result: the photo is read from UserSession in onPhotoTaken, not from data.
            case 2:
                if (resultCode == -1) {
                    isLibrarySource = false;
                    onPhotoTaken();
                }
                break;
            // The cropped image URI is taken from UserSession, not from data.
            case 16:
                if (resultCode == -1) {
                    onGalleryImageSelected(UserSession.Companion.getInstance().getUri());
                }
                break;
            // The picker returns a string list under KEY_ARRAY_DATA. Index 3 is shown as the
            // country name, and index 0 becomes selectedCountryCode for the next save.
            case 18:
                if (resultCode == -1) {
                    ArrayList<String> countryData = data.getStringArrayListExtra("KEY_ARRAY_DATA");
                    selectedCountryName = countryData.get(3);
                    ArrayList<String> countryCodeData = data.getStringArrayListExtra("KEY_ARRAY_DATA");
                    selectedCountryCode = countryCodeData.get(0);
                    textViewCountryName.setText(selectedCountryName);
                }
                break;
            // Verification finished for the address being removed. It is dropped from the stored
            // list, the list is written to the database record and to preferences, and emailList
            // is rebuilt with EMAIL_ID first and the marker last, as populateProfileFields builds
            // it.
            case 33:
                if (resultCode == -1) {
                    ArrayList<String> arrayList = sharedPreferenceData.getList("ALTERNATE_EMAILS");
                    try {
                        // indexOf returns an int, so remove(int) runs. An address missing from the
                        // list gives -1, and the IndexOutOfBoundsException that follows is
                        // swallowed with the list unchanged.
                        arrayList.remove(arrayList.indexOf(alternateEmail));
                    } catch (Exception exception) {
                    }
                    UserInfo userInfo = databaseHelper.getUserInfo(sharedPreferenceData);
                    userInfo.setAlternateEmails(arrayList);
                    // The record is saved again with the photo bytes already stored for it.
                    byte[] photoBytes = databaseHelper.getUserInfoBlob("user_photo_byte_array");
                    databaseHelper.saveUserInfo(userInfo, photoBytes, sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION"));
                    Application application = Id123Application.Companion.getInstance();
                    sharedPreferenceData.putList(application == null ? null : application.getApplicationContext(), "ALTERNATE_EMAILS", arrayList);
                    Analytics.logEvent(Analytics.REMOVE_ALTERNATE_EMAIL, "status", "success");
                    emailList.clear();
                    emailList.add(sharedPreferenceData.getString(getActivity(), "EMAIL_ID"));
                    emailList.addAll(arrayList);
                    emailList.add("LAST_LIST_ITEM");
                    Context context = getContext();
                    emailAdapter = new EmailListAdapter(context, emailList, this);
                    additionalEmailRecyclerView.setAdapter(emailAdapter);
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, data.getStringExtra("VERYFY_OTP_SUCCESS_MSG"), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Position 0 is the primary email and opens ChangeEmailFragment. The last position is the
     * marker row and opens AddAlternateEmailFragment, and other positions do nothing. After a fill
     * the list holds at least the email and the marker, so both checks never match the same
     * position.
     */
    @Override
    public void onEmailItemClick(int position) {
        if (position == 0) {
            showFragment(new ChangeEmailFragment(), ChangeEmailFragment.currentTag);
        }
        if (position == emailList.size() - 1) {
            showFragment(new AddAlternateEmailFragment(), AddAlternateEmailFragment.tag);
        }
    }

    /**
     * Each edit in the six watched fields is routed to onTextEdited. The before and during hooks
     * below do nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        onTextEdited(editable);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Clears the existing items, inflates this screen's menu and stores it in the menu field used
     * by the photo preview methods. The save item is hidden, and every other call in this class
     * also sets it hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(io.id123.responderid.R.menu.fragment_edit_profile, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        AppUtils.style_menu_items(getActivity(), menu);
        menu.findItem(io.id123.responderid.R.id.menu_save_item).setVisible(false);
    }

    /**
     * Sets the activity title back to the dashboard string. An activity must still be attached at
     * this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = (AppCompatActivity) getActivity();
        activity.setTitle(requireActivity().getResources().getString(io.id123.responderid.R.string.dashboard));
    }

    /**
     * Photo dialog choice: takePhoto passes true and chooseFromLibrary passes false to
     * PermissionRequester.
     */
    @Override
    public void takePhoto() {
        new PermissionRequester(getActivity(), true);
    }

    /**
     * Sets photoRemoved before sending, so the profile that comes back with a null photo URL
     * clears the saved image. The last built profileRequest is resent with the "unlink-photo"
     * action and no image path. Exceptions are swallowed without output.
     */
    @Override
    public void onUnlinkPhoto() {
        try {
            photoRemoved = true;
            if (isAdded()) {
                String appVersion = AppUtils.getVersionString(getActivity(), false);
                String appType = requireActivity().getResources().getString(io.id123.responderid.R.string.app_type);
                String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
                String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
                sendProfileRequest(getActivity(), "responderid123", appVersion, appType, userToken, deviceToken, "unlink-photo", profileRequest, null);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void chooseFromLibrary() {
        new PermissionRequester(getActivity(), false);
    }

    /**
     * Last network step of the removal chain. On success it logs an attempt and opens
     * EmailVerifyCodeActivity under request 33 with the address and this screen's tag. The result
     * is handled by case 33 of onActivityResult.
     */
    @Subscribe
    public final void onChangeEmailEvent(UnlinkResponseEvent unLinkResponseEvent) {
        try {
            if (StringsKt.equals(unLinkResponseEvent.getResponse().getStatus(), "success", true)) {
                Analytics.logEvent(Analytics.REMOVE_ALTERNATE_EMAIL, "status", "attempt");
                Bundle extras = new Bundle();
                extras.putString("TEMP_ALTERNATE_EMAIL_ADDRESS", alternateEmail);
                AppUtils.startActivityForResultExtra(getActivity(), EmailVerifyCodeActivity.class, extras, "CLASS_TAG", userProfileTag, 33, true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A listed error code while SUCCESS_DASHBOARD is non-empty goes to AppUtils.handleSessionError
     * and shows no snackbar. Every other case shows the message mapped from the asset file in a
     * snackbar, with the last argument true.
     */
    @Subscribe
    public final void onChangeEmailEventError(UnlinkErrorEvent unlinkErrorEvent) {
        try {
            String message;
            if (new ErrorMessages().getErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
                CharSequence successDashboard = sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
                if (successDashboard.length() > 0) {
                    AppUtils.handleSessionError(getActivity(), sharedPreferenceData, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
                    return;
                }
                message = ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            } else {
                message = ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same session-error rule as onChangeEmailEventError, applied to the email request sent from
     * the remove dialog. Exceptions are swallowed without output.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(LoginPhoneDataErrorEvent loginPhoneDataErrorEvent) {
        try {
            if (new ErrorMessages().getErrorCodes().contains(loginPhoneDataErrorEvent.getErrorCode())) {
                CharSequence successDashboard = sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
                if (successDashboard.length() > 0) {
                    AppUtils.handleSessionError(getActivity(), sharedPreferenceData, loginPhoneDataErrorEvent.getErrorCode(), loginPhoneDataErrorEvent.getErrorMessage());
                    return;
                }
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), loginPhoneDataErrorEvent.getErrorCode(), loginPhoneDataErrorEvent.getErrorMessage()), true);
        } catch (Exception exception) {
        }
    }

    /**
     * Second step of the removal chain. On success it stores the new AUTH_TOKEN, reads it back
     * along with the user and device tokens, and unlinks alternateEmail.
     */
    @Subscribe
    public final void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        if ("success".equalsIgnoreCase(loginPhoneDataResponseEvent.getResponse().getStatus())) {
            sharedPreferenceData.putString(getActivity(), "AUTH_TOKEN", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken());
            String appVersion = AppUtils.getVersionString(getActivity(), false);
            String appType = requireActivity().getResources().getString(io.id123.responderid.R.string.app_type);
            String authToken = sharedPreferenceData.getString(getActivity(), "AUTH_TOKEN");
            String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
            String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
            String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
            unlinkAlternateEmail(getActivity(), "responderid123", appVersion, appType, authToken, deviceId, userToken, deviceToken, alternateEmail);
        }
    }

    /**
     * Every registered click goes to onViewClick.
     */
    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    /**
     * A listed error code while SUCCESS_DASHBOARD is non-empty goes to the session handler and
     * shows no snackbar. Every other error shows the mapped message. Unlike the other error
     * handlers, exceptions here are not caught.
     */
    @Subscribe
    public final void onProfileUpdateErrorEvent(ProfileErrorEvent profileErrorEvent) throws Exception {
        if (new ErrorMessages().getErrorCodes().contains(profileErrorEvent.getErrorCode())) {
            CharSequence successDashboard = sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage()), true);
        }
        // Chooses the analytics event by comparing the last saved first name with the field. Saved
        // "Ana" against field "Anna" logs a PROFILE_UPDATE failure, and equal names, ignoring
        // case, log a PROFILE_PHOTO_UPDATE failure.
        String savedFirstName = sharedPreferenceData.getString(getActivity(), "USER_FIRST_NAME");
        if (!StringsKt.equals(savedFirstName, editTextFirstName.getText().toString().trim(), true)) {
            failureEventParams.put("status", "failure");
            failureEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.PROFILE_UPDATE, failureEventParams);
        } else {
            nameUnchangedEventParams.put("status", "failure");
            nameUnchangedEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.PROFILE_PHOTO_UPDATE, nameUnchangedEventParams);
        }
    }

    @Subscribe
    @SuppressLint("StaticFieldLeak")
    public final void onProfileUpdateResponseEvent(final ProfileResponseEvent mProfileResponseEvent) {
        // saveProfileData writes preferences off the main thread in doInBackground.
        // handleProfileResponse touches views, so it runs on the main thread in onPostExecute, and
        // only when isAdded() returns true.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveProfileData(mProfileResponseEvent);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A fragment that was detached while the task ran skips the view refresh, but the
                // preferences and the database thread have already been handled.
                if (isAdded()) {
                    handleProfileResponse(mProfileResponseEvent);
                }
                super.onPostExecute(result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * The save item also goes through saveProfile, and every item then falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == io.id123.responderid.R.id.menu_save_item) {
            saveProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each resume sends an update with the values currently shown and flips the email section. On
     * first display inflateView expands the email list and this call collapses it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        saveProfile();
        toggleEmailSection();
    }

    /**
     * Looks up every view. The toolbar comes from the activity's layout, not from this fragment's
     * view. The initial spoken descriptions say collapsed, matching the collapsed flags' starting
     * values.
     */
    @Override
    public void bindViews(View view) {
        toolbar = (Toolbar) requireActivity().findViewById(io.id123.responderid.R.id.toolbar);
        editTextFirstName = (EditText) view.findViewById(io.id123.responderid.R.id.first_name_text);
        editTextLastName = (EditText) view.findViewById(io.id123.responderid.R.id.last_name_text);
        tableRowEditEmail = (TableRow) view.findViewById(io.id123.responderid.R.id.table_layout_edit_email);
        AppUtils.setAccessibilityDescription(tableRowEditEmail,
                getString(io.id123.responderid.R.string.id123_double_tap_to_change_your_email)
                        + getString(io.id123.responderid.R.string.collapsed));
        tableRowEditPhone = (TableRow) view.findViewById(io.id123.responderid.R.id.table_layout_edit_phone);
        AppUtils.setAccessibilityDescription(tableRowEditPhone,
                getString(io.id123.responderid.R.string.id123_double_tap_to_change_your_phone_number)
                        + getString(io.id123.responderid.R.string.button));
        linearLayoutGender = (LinearLayout) view.findViewById(io.id123.responderid.R.id.gender_linear_layout);
        tableRowLayoutAddress = (TableRow) view.findViewById(io.id123.responderid.R.id.address_table_layout);
        linearLayoutAddressComplete = (LinearLayout) view.findViewById(io.id123.responderid.R.id.address_complete_layout);
        tableRowLayoutCountry = (TableRow) view.findViewById(io.id123.responderid.R.id.table_layout_country);
        AppUtils.setAccessibilityDescription(tableRowLayoutCountry,
                getString(io.id123.responderid.R.string.id123_double_tap_to_change_your_country)
                        + getString(io.id123.responderid.R.string.button));
        textViewUserEmail = (TextView) view.findViewById(io.id123.responderid.R.id.user_email);
        textViewUserPhone = (TextView) view.findViewById(io.id123.responderid.R.id.user_phone);
        imageViewProfileImage = (ImageView) view.findViewById(io.id123.responderid.R.id.profile_image);
        AppUtils.setAccessibilityDescription(imageViewProfileImage,
                getString(io.id123.responderid.R.string.id123_double_tap_to_change_cards_photo)
                        + getString(io.id123.responderid.R.string.button_image));
        textViewGender = (TextView) view.findViewById(io.id123.responderid.R.id.gender_text);
        textViewDateOfBirth = (TextView) view.findViewById(io.id123.responderid.R.id.date_of_birth_text);
        textViewCountryName = (TextView) view.findViewById(io.id123.responderid.R.id.country_name);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(io.id123.responderid.R.id.coordinatorLayout);
        imageTakeProfile = (ImageView) view.findViewById(io.id123.responderid.R.id.take_profile);
        linearRotateLeft = (LinearLayout) view.findViewById(io.id123.responderid.R.id.linear_rotate_left);
        linearRotateRight = (LinearLayout) view.findViewById(io.id123.responderid.R.id.linear_rotate_right);
        textCancelButton = (TextView) view.findViewById(io.id123.responderid.R.id.text_cancel);
        textAcceptButton = (TextView) view.findViewById(io.id123.responderid.R.id.text_accept);
        textProfileData = (TextView) view.findViewById(io.id123.responderid.R.id.tv_profile_data);
        textChangeButton = (TextView) view.findViewById(io.id123.responderid.R.id.text_change);
        textViewUpdateButton = (TextView) view.findViewById(io.id123.responderid.R.id.update_button);
        linearLayoutUpdate = (LinearLayout) view.findViewById(io.id123.responderid.R.id.layout_update);
        editTextStreet = (EditText) view.findViewById(io.id123.responderid.R.id.street_text);
        editTextTownCity = (EditText) view.findViewById(io.id123.responderid.R.id.town_city_text);
        editTextZipCode = (EditText) view.findViewById(io.id123.responderid.R.id.zip_code_text);
        editTextState = (EditText) view.findViewById(io.id123.responderid.R.id.state_text);
        imageArrowSignButton = (ImageView) view.findViewById(io.id123.responderid.R.id.arrow_sign);
        imageArrowIconButton = (ImageView) view.findViewById(io.id123.responderid.R.id.arrow_icon);
        imageEmailArrow = (ImageView) view.findViewById(io.id123.responderid.R.id.img_email_arrow_icon);
        layoutSignatureImage = (LinearLayout) view.findViewById(io.id123.responderid.R.id.layout_signature_image);
        linearAddSignature = (LinearLayout) view.findViewById(io.id123.responderid.R.id.linear_add_signature);
        imageViewSignature = (ImageView) view.findViewById(io.id123.responderid.R.id.image_view_signature);
        scrollViewProfile = (ScrollView) view.findViewById(io.id123.responderid.R.id.scroll_view_profile);
        imageSignatureArrowSignButton = (ImageView) view.findViewById(io.id123.responderid.R.id.img_signature_arrow);
        imageViewSignatureIcon = (ImageView) view.findViewById(io.id123.responderid.R.id.signature_icon);
        imageViewLock = (ImageView) view.findViewById(io.id123.responderid.R.id.icon_lock);
        linearLayoutSignatureComplete = (LinearLayout) view.findViewById(io.id123.responderid.R.id.table_layout_digital_signature);
        removeSignatureButton = (TextView) view.findViewById(io.id123.responderid.R.id.remove_signature_button);
        linearLayoutUserName = (LinearLayout) view.findViewById(io.id123.responderid.R.id.linear_name);
        viewFullNameBottom = view.findViewById(io.id123.responderid.R.id.full_name_bottom_view);
        textViewFullName = (TextView) view.findViewById(io.id123.responderid.R.id.full_name_text);
        tableRowLayoutSignatureHeader = (TableRow) view.findViewById(io.id123.responderid.R.id.signature_header_table_layout);
        tableRowLayoutFullName = (TableRow) view.findViewById(io.id123.responderid.R.id.full_name_table_layout);
        AppUtils.setAccessibilityDescription(tableRowLayoutFullName,
                getString(io.id123.responderid.R.string.full_name) + getString(io.id123.responderid.R.string.collapsed));
        imageViewLockIconCamera = (ImageView) view.findViewById(io.id123.responderid.R.id.icon_camera);
        imageViewLockIconCamera = (ImageView) view.findViewById(io.id123.responderid.R.id.icon_camera);
        additionalEmailRecyclerView = (RecyclerView) view.findViewById(io.id123.responderid.R.id.rv_additional_email_address);
        // Created here so that it exists before populateProfileFields clears and refills it.
        emailList = new ArrayList<>();
        additionalEmailRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(io.id123.responderid.R.layout.fragment_my_identity, group, false);
        sharedPreferenceData = new SharedPreferenceData();
        // bindViews must run before populateProfileFields, which needs emailList and the views.
        bindViews(view);
        String title = requireActivity().getResources().getString(io.id123.responderid.R.string.my_account);
        setToolbarTitle(title);
        Activity activity = getActivity();
        String absolutePath;
        File filesDir;
        // With no activity or files directory the prefix is null, and string concatenation then
        // makes tempImagePath "null/Image.jpg".
        if (activity != null && (filesDir = activity.getFilesDir()) != null) {
            absolutePath = filesDir.getAbsolutePath();
        } else {
            absolutePath = null;
        }
        tempImagePath = absolutePath + "/Image.jpg";
        defaultRegion = sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION");
        databaseHelper = new DashboardDatabase(getActivity());
        // Looks up the display name of the stored DEFAULT_REGION abbreviation for the storage
        // notice.
        String regionName = databaseHelper.getRegionByAbbr(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION")).getName();
        String profileDataText = getString(io.id123.responderid.R.string.this_profile_data_is_stored_in, regionName);
        SpannableString spannable = new SpannableString(profileDataText);
        // StyleSpan(1) is Typeface.BOLD. The span covers the first place the region name appears,
        // so a name of length 6 found at index 31 is bolded over characters 31 to 36.
        spannable.setSpan(new StyleSpan(1), profileDataText.indexOf(regionName),
                profileDataText.indexOf(regionName) + regionName.length(), 0);
        textProfileData.setText(spannable);
        setupNameFields();
        AppUtils.setHintWithSizes(getActivity(), editTextFirstName, requireActivity().getString(io.id123.responderid.R.string.first_name_small),
                requireActivity().getString(io.id123.responderid.R.string.id123_mandatory_field));
        AppUtils.setHintWithSizes(getActivity(), editTextLastName, requireActivity().getString(io.id123.responderid.R.string.last_name_small),
                requireActivity().getString(io.id123.responderid.R.string.id123_mandatory_field));
        String profilePic = sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO");
        String fullName = sharedPreferenceData.getString(getActivity(), "USER_FULL_NAME");
        String firstName = sharedPreferenceData.getString(getActivity(), "USER_FIRST_NAME");
        String lastName = sharedPreferenceData.getString(getActivity(), "USER_LAST_NAME");
        // Names, phone, photo and country come from shared preferences. Email, address, gender and
        // date of birth come from the database record.
        String email = databaseHelper.getUserInfoString("user_email");
        String phone = sharedPreferenceData.getString(getActivity(), "PHONE_NUMBER");
        String street = databaseHelper.getUserInfoString("user_street");
        String city = databaseHelper.getUserInfoString("user_city");
        String zip = databaseHelper.getUserInfoString("user_zip");
        String state = databaseHelper.getUserInfoString("user_state");
        String gender = databaseHelper.getUserInfoString("user_gender");
        String country = sharedPreferenceData.getString(getActivity(), "COUNTRY_NAME");
        String countryCode = sharedPreferenceData.getString(getActivity(), "COUNTRY_ALPHABETIC_CODE");
        // fromServer is false, so the cached photo bytes or the photo URL are shown in the image
        // view.
        populateProfileFields(profilePic, fullName, firstName, lastName, email, phone, street, city, zip, state, gender, databaseHelper.getUserInfoString("user_dob"), country, countryCode, false, sharedPreferenceData.getList("ALTERNATE_EMAILS"));
        setHasOptionsMenu(true);
        addTextWatchers();
        refreshSignatureView();
        // Forcing the flag to true before toggling always leaves the signature section expanded,
        // whatever refreshSignatureView left.
        signatureCollapsed = true;
        toggleSignatureSection();
        // emailCollapsed starts true, so this first call expands the email list. Each later call,
        // including the one in onResume, flips it again.
        toggleEmailSection();
        registerClickListeners();
        return view;
    }

    /**
     * Nested holder with only a private constructor. Its single instance is the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
