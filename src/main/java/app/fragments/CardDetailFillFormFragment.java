/*
 * Drives a multi-step form for adding a card from an organization template or editing an existing
 * card. The steps are security (authentication) fields, card details, photo upload and a final
 * confirmation. The step names sit on stepStack, and its top decides which layout and which
 * toolbar item (Next, Save, Agree) are shown and what pressing them submits. Submissions go
 * through CardDetailInteractor, EventBusMarker and AuthPresenter with this fragment as listener,
 * and the Otto @Subscribe handlers push the next step the server names or leave the screen on
 * success. inflateView must bind views and create helpers before setupScreen, and
 * onCreateOptionsMenu must store menu before any step method toggles its items.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.camera.overlay.CameraOverlayActivity;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.responderid.R;

import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardListener;
import app.nav.CardResult;

import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CardFormCallback;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.FieldValueResolver;
import app.db.DashboardDatabase;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.PermissionType;

import model.Card;
import app.card.model.FormField;

import app.auth.AuthPresenter;
import app.auth.AuthSuccessEvent;
import app.auth.AuthenticateEmailErrorEvent;
import app.auth.AutoRegistrationErrorEvent;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;
import app.auth.RegisterSuccessEvent;

import app.auth2.CardDashboard;
import app.login.JwtHelper;

import app.token.EventBusMarker;
import app.token.GetTokenErrorEvent;
import app.token.GetTokenResponseEvent;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import adapters.FormFieldAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import analytics.Analytics;
import cardinfo.CardInfo;
import images.ImageLoader;
import model.CardField;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import signature.BitmapCache;
import com.squareup.otto.Subscribe;

/**
 * Registered as the click listener for every tappable view in setClickListeners, as the
 * CardFormCallback behind the photo-source dialog opened by showRetryDialog, and as the listener
 * handed to the interactor, presenter and token requests.
 */
public class CardDetailFillFormFragment extends BaseFragment
    implements CardFormCallback, CardListener, View.OnClickListener {
  /**
   * Public and mutable; whatever value it holds is passed to unlinkCard in onMessage.
   */
  public static String CARD_CREATE_FIELD = "CardCreateField";
  private FormFieldAdapter newFieldsAdapter;
  private RelativeLayout profileRelativeLayout;
  private FormFieldAdapter confirmFieldsAdapter;
  private RelativeLayout parentLayout;
  private RelativeLayout termsLayout;
  /**
   * Scroll offset captured in onHelpClicked and openLearnMore before navigating away; scrollToTop
   * scrolls back to it 50 ms after the view is recreated, and it stays 0 until one of those
   * captures runs.
   */
  private int scrollPosition;
  private RelativeLayout profilePicLayout;
  /**
   * Last photo decoded from the camera session or the library. setupScreen shows it when set, and
   * loadProfileImage drops it whenever the top step is create-card or update-card.
   */
  private Bitmap bitmap;
  private RelativeLayout confirmCardImageLayout;
  /**
   * Stored profile photo URL and card photo URL, both recorded by loadProfileImage when it loads a
   * URL; submitCard compares them, ignoring case, when creating a card to pick the photo flag.
   */
  private String storedProfilePhoto;
  public Menu menu;
  private CardView bottomBarCard;
  private String storedCardPhoto;
  private TextView changeText;
  private NestedScrollView scrollView;
  private Bundle bundle;
  private TextView instituteName;
  private WebView termsWebView;
  private TextView userNameText;
  private CardDashboard cardDashboard;
  private TextView cancelText;
  private AddCredentialApi addCredentialApi;
  private TextView acceptText;
  private TextView moderationText;
  private TextView tempNameText;
  private TextView orgNameText;
  private TextView termsText;
  private TextView stepNameText;
  private TextView learnMoreText;
  private TextView issuedTypeText;
  private TextView uploadPhotoText;
  private TextView imageMandatoryText;
  private TextView addCardButton;
  private TextView templateNameText;
  /**
   * Upper-cased template name, card title and organization name copied from the server card or
   * CardInfo; showConfirmStep and showUploadPhotoStep put each one on screen only when it is
   * non-empty.
   */
  private String templateNameValue;
  private TextView templateNameText_;
  private String orgTypeValue;
  private TextView orgTypeText;
  private String instituteNameValue;
  private TextView orgTypeText2;
  private TextView instituteNameConfirm;
  private TextView instituteNameUpdate;
  private Toolbar toolbar;
  private LinearLayout linearList;
  private LinearLayout updateLayout;
  private LinearLayout rotateLeftLayout;
  private LinearLayout rotateRightLayout;
  private LinearLayout addSignatureLayout;
  private EventBusMarker eventBusMarker;
  private LinearLayout whiteLayout;
  public MenuItem menuItem;
  private LinearLayout signatureImageLayout;
  private LinearLayout lineForWhiteLayout;
  private LinearLayout agreeButtonLayout;
  private LinearLayout stepOneLayout;
  private LinearLayout stepTwoLayout;
  private LinearLayout stepThreeLayout;
  private LinearLayout updatePhotoLayout;
  private LinearLayout topLayout;
  private CoordinatorLayout coordinatorLayout;
  private RecyclerView cardDetailList;
  private Organization organization;
  private RecyclerView authFieldsList;
  private CardInfo cardInfo;
  private RecyclerView confirmFieldsList;
  private BitmapCache bitmapCache;
  private ImageView profileImage;
  private ImageView takeProfileImage;
  private ImageView helpIcon;
  private CardDetailInteractor cardDetailInteractor;
  private ImageView deleteIcon;
  private AuthPresenter authPresenter;
  private ImageView signatureImageView;
  private SharedPreferenceData sharedPrefs;
  private Context context;
  private ImageView confirmProfileImage;
  private FormFieldAdapter cardFieldsAdapter;
  private ImageView profileImageSmall;
  /**
   * Fields of the details step, shared by reference with cardFieldsAdapter. validateFields and
   * formatDateFields pair entry i here with input view i of the adapter, so the order must match
   * the adapter's rows.
   */
  private final ArrayList<CardField> cardFields = new ArrayList<>();
  private String imagePath = "";
  private String cardId = "";
  /**
   * Values collected from the details step by validateFields, then normalised in place by
   * formatDateFields before submitCardRequest sends them.
   */
  private final ArrayList<FormField> fieldValues = new ArrayList<>();
  /**
   * Passed by uploadPhoto to submitCard, which clears it and puts in a single thumb entry.
   */
  private final ArrayList<FormField> uploadFieldValues = new ArrayList<>();
  private String cardName = "";
  /**
   * Position of the chosen template within organization.getCards(), kept as text. It is parsed
   * with Integer.valueOf wherever the organization card is indexed, and refreshCardData appends it
   * to the template name to find the card: name Badge and position 2 give Badge2, which matches
   * the card at index 2 whose template name is Badge.
   */
  private String selectedPosition = "";
  /**
   * Sent as the request type with every create, update and issue call; setupScreen switches it to
   * invitation for the deep-link flow or when the arguments set IS_FIELD_VALUE.
   */
  private String requestType = "search";
  /**
   * Input views of the adapter that matches the top step, rebuilt on each formatDateFields call.
   */
  private ArrayList<EditText> editTextsAll = new ArrayList<>();
  private ArrayList<TextView> errorViews = new ArrayList<>();
  /**
   * Validation flags set by validateFields and never reset by it; they stay set until the user
   * dismisses the error dialog with its negative button in submitForm or validateAndSave. While
   * any is true, both methods show that dialog instead of submitting. The names follow the code
   * path that sets them, not the kind of error: a mandatory numeric field that fails, for example,
   * sets dateErrorFlag.
   */
  private boolean lengthErrorFlag = false;
  private boolean requiredErrorFlag = false;
  private boolean numericLengthFlag = false;
  private boolean invalidNumericFlag = false;
  private boolean notEditable = false;
  private boolean numericErrorFlag = false;
  private boolean dateErrorFlag = false;
  private boolean dateRangeErrorFlag = false;
  private boolean numericRangeErrorFlag = false;
  private boolean minLengthError = false;
  /**
   * Set when the card's thumb field is mandatory, by validateFields or by loadFromCardInfo and
   * loadFromCardDetail, which also clear it for a non-mandatory thumb; it steers validateAndUpload
   * and the update branches of submitCard.
   */
  private boolean thumbnailProvided = false;
  /**
   * False for a new card from an organization template and true when editing an existing CardInfo;
   * refreshCardData chooses it, and it picks create or update calls and the analytics event.
   */
  private boolean isUpdateMode = false;
  /**
   * Records whether the last accepted photo came from the library (result 1) or the camera (result
   * 2); pickPhoto reopens the same source when the user taps Change.
   */
  private boolean fromLibrary = false;
  private boolean isFieldValue = false;
  private boolean dateFieldFlag = false;
  /**
   * Returned by checkStoragePermission; set true only in the permission requester's
   * onPermissionGranted callback and never reset in this class.
   */
  private boolean permissionDenied = false;
  /**
   * When true, the next inflateView reruns setupScreen even with saved state. It is set before
   * opening help, learn more, a terms link or the signature screen, and cleared as setup starts.
   */
  private boolean needsSetup = false;
  /**
   * Set together with needsSetup, and by loadFromCardDetail and the check-card-exists result. In
   * setupScreen it makes the organization path load photoUrl, or the stored profile photo, instead
   * of always the stored profile photo.
   */
  private boolean profilePhotoPending = false;
  private boolean cardInfoVisible = false;
  /**
   * Set when the not-editable dialog is closed with its negative button, so a rebuilt setupScreen
   * does not show it again.
   */
  private boolean notEditableDismissed = false;
  private boolean isRegisterFlow = false;
  /**
   * Once true, the Save item submits the confirmation directly instead of opening the terms view
   * first; set by the Agree item and by the delayed handlers after a failed confirmation.
   */
  private boolean forceSave = false;
  private String apiToken = "";
  private final HashMap<String, Object> analyticsParams = new HashMap<>();
  private final HashMap<String, Object> analyticsParamsUpdate = new HashMap<>();
  private final HashMap<String, Object> successParams = new HashMap<>();
  private final HashMap<String, Object> successParamsUpdate = new HashMap<>();
  /**
   * Guards submitForm and validateAndSave against repeat taps: set on entry and cleared by a
   * runnable posted one second later, so taps inside that second are ignored.
   */
  private boolean submitInProgress = false;
  /**
   * Photo origin recorded in onActivityResult; reported as pic_source on success, with profile-pic
   * when it is still empty.
   */
  private String photoSource = "";
  /**
   * Photo state flags. hasNewPhoto marks a freshly accepted or loaded card photo, photoReady and
   * photoSkipped are set when a picked photo is accepted, photoRequired comes from the template's
   * thumb field, and hasCardPhoto records whether the last loadProfileImage call had a URL.
   * submitCard and getFieldsWithoutThumb branch on their combination.
   */
  private boolean hasNewPhoto = false;
  private boolean photoReady = false;
  private boolean hasCardPhoto = false;
  private boolean photoSkipped = false;
  private boolean photoRequired = false;
  private boolean isUploading = false;
  /**
   * Set by the thumbnail lookups when the card's thumb field is marked verified, and cleared when
   * loadProfileImage falls back to the stored profile photo.
   */
  private boolean hasExistingPhoto = false;
  /**
   * Marks that setupScreen has run for this instance, so inflateView skips it on later inflations
   * unless needsSetup asks for it.
   */
  private boolean isScreenSetup = false;
  private String photoUrl = "";
  /**
   * Text typed into each details input, keyed by input index, saved before leaving the screen and
   * handed by setupScreen to the new adapter so the rebuilt form shows it again;
   * savedConfirmFields does the same for the security-step inputs.
   */
  private SparseArray<String> savedCardFields = new SparseArray<>();
  private boolean isDeleting = false;
  /**
   * True when the template or card is institution-issued or has authentication fields; it forces
   * the update-card mode in onAgreeClicked and submitWithToken.
   */
  public boolean isInstitutionIssued = false;
  /**
   * Security-step fields taken from the template's authentication fields, and the values
   * validateAndSave collects from them for the check-card-exists call.
   */
  private final ArrayList<CardField> authFieldList = new ArrayList<>();
  private final ArrayList<FormField> authFieldValues = new ArrayList<>();
  /**
   * Id of the user's card instance, as opposed to cardId, which holds the template id; filled from
   * CardInfo or from server card results and sent with every update and issue call.
   */
  private String cardKey = "";
  private SparseArray<String> savedConfirmFields = new SparseArray<>();
  /**
   * Names of the steps reached, in order: check-card-exists, update-card, upload-photo and
   * confirm-update. The top entry picks the visible layout, the menu items and what Next does, and
   * handleBackStack pops it on Back. Every caller of peek needs at least one entry, since
   * Stack.peek throws EmptyStackException on an empty stack.
   */
  private Stack<String> stepStack = new Stack<>();
  /**
   * Mode sent with the check-card-exists issue call: 4 when the template has authentication
   * fields, 3 when it goes straight to details. submitConfirmUpdate always sends 2 instead.
   */
  private int requestMode = 2;
  /**
   * Fields of the card returned for confirm-update; showConfirmStep casts it to ArrayList, so it
   * must hold one.
   */
  private List<CardField> confirmFields = new ArrayList<>();
  private String cardTitle = "";
  /**
   * Holds the value of the returned card's picture field keyed thumb, which the confirm step loads
   * into its image.
   */
  private String signatureUrl = "";
  /**
   * Set when the thumb field is mandatory yet neither the card nor the user profile has a photo;
   * it shows the mandatory-image message in the upload step.
   */
  private boolean thumbMissing = false;
  /**
   * Limits the isUnderReview moderation dialog to one showing per fragment instance.
   */
  private boolean shownUnderReview = false;

  /**
   * Registration call with the card-invite type and fixed Android platform strings, reached from
   * onServerEvent when the server reports the user as not registered; the region comes from
   * DEFAULT_REGION.
   */
  private void sendCardInvite(Context context, String namespace, String version, String appType, String authToken,
                              String token, String deviceId, String deviceName) {
    authPresenter.registerUser(context, namespace, version, appType,
        authToken, token, deviceId, "Android", deviceName, "Android",
        this, sharedPrefs.getString(context, "DEFAULT_REGION"), "card-invite");
  }

  /**
   * Sends the detail values as a new card or as an update, picked by isUpdateMode. Either way the
   * values are date-normalised and then stripped of photo entries by getFieldsWithoutThumb. Create
   * passes the photo flag true and the given requestMode; update passes false and the fixed
   * message update-card. Only create logs an attempt event here.
   */
  private void submitCardRequest(Context context, String namespace, String version, String appType, String requestType,
                                 String token, String cardId, String userToken, String deviceToken,
                                 ArrayList<FormField> fieldValues, String imagePath, String requestMode) {

    if (!isUpdateMode) {
      isUploading = false;
      cardDetailInteractor.createCard(context, namespace, version, appType, requestType, token, cardId, userToken,
          deviceToken, getFieldsWithoutThumb(formatDateFields(fieldValues)),
          imagePath, true, cardKey, requestMode, "", this,
          sharedPrefs.getString(context, "DEFAULT_REGION"));

      Analytics.logEvent(Analytics.CREATE_CARD_EVENT, "status", "attempt");

    } else {
      isUploading = true;
      cardDetailInteractor.updateCard(context, namespace, version, appType,
          token, cardKey, cardId, userToken, deviceToken,
          getFieldsWithoutThumb(formatDateFields(fieldValues)),
          imagePath, false, "update-card", this,
          sharedPrefs.getString(context, "DEFAULT_REGION"));

    }
  }

  /**
   * Builds the form from the arguments. It must run after bindViews and after sharedPrefs exists,
   * because readArguments writes prefs and setupSignature reads them.
   */
  @SuppressLint("WrongConstant")
  private void setupScreen() {
    // Recorded first so inflateView will not run setup again on a later inflation unless
    // needsSetup is set.
    isScreenSetup = true;
    setHasOptionsMenu(true);
    cardDetailInteractor = new CardDetailInteractor();
    eventBusMarker = new EventBusMarker();
    authPresenter = new AuthPresenter();
    bundle = new Bundle();
    // sharedPrefs still holds the instance made in inflateView here, and readArguments writes
    // CARD_ID through it; the next statement replaces it with a fresh instance that the rest of
    // the fragment uses.
    readArguments();
    sharedPrefs = new SharedPreferenceData();
    setupSignature(bitmapCache);
    updateActionBarTitle();
    // Fixed file in the app's files directory; validateFields sends its name, Image.jpg, as the
    // value of thumb and logo fields.
    imagePath = getActivity().getFilesDir().getAbsolutePath() + "/Image.jpg";

    // The selector is template name plus position, matched against each organization card as
    // templateName + index; the list returned is the same cardFields object, so the result needs
    // no assignment.
    refreshCardData(organization, cardInfo, cardFields, instituteName,
        tempNameText, orgNameText,
        cardName + selectedPosition);

    // The list starts hidden and showCardListDelayed reveals it 50 ms later, after the scroll to
    // the fields has been posted.
    cardDetailList.setVisibility(RecyclerView.GONE);
    Context applicationContext = context.getApplicationContext();
    cardDetailList.setLayoutManager(new LinearLayoutManager(applicationContext));

    confirmFieldsList.setLayoutManager(new LinearLayoutManager(applicationContext));
    authFieldsList.setLayoutManager(new LinearLayoutManager(applicationContext));

    // Security fields always get a create-mode adapter; details follow the card's editability when
    // editing and are fully editable for a new card.
    if (cardInfo != null) {
      newFieldsAdapter = new FormFieldAdapter(context, cardInfo.isEditable(),
          authFieldList, false, false, "en");
      authFieldsList.setAdapter(newFieldsAdapter);
      cardFieldsAdapter = new FormFieldAdapter(context, cardInfo.isEditable(),
          cardFields, isUpdateMode, isFieldValue, "en");
    } else {
      newFieldsAdapter = new FormFieldAdapter(context, true, authFieldList,
          false, false, "en");
      authFieldsList.setAdapter(newFieldsAdapter);
      cardFieldsAdapter = new FormFieldAdapter(context, true, cardFields,
          isUpdateMode, isFieldValue, "en");
    }

    // Restores text typed before the user left for help, learn more, terms or the signature
    // screen; both arrays are empty on a first setup.
    if (cardFieldsAdapter != null) {
      cardFieldsAdapter.setSavedValues(savedCardFields);
    }
    if (newFieldsAdapter != null) {
      newFieldsAdapter.setSavedValues(savedConfirmFields);
    }
    cardDetailList.setAdapter(cardFieldsAdapter);
    cardDetailList.setNestedScrollingEnabled(false);
    // Posted so the scroll runs after layout, when the list's position on screen is known.
    scrollView.post(this::scrollToFields);

    new Handler().postDelayed(this::showCardListDelayed, 50);

    errorViews = cardFieldsAdapter.getHeaderViews();
    if (AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_FIRST_NAME"))
        && AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_LAST_NAME"))) {
      AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_FULL_NAME"));
    } else {
      sharedPrefs.getString(context, "USER_FIRST_NAME");
      sharedPrefs.getString(context, "USER_LAST_NAME");
    }

    // Adding from an organization: with a pending photo, photoUrl is shown if set, otherwise the
    // stored profile photo; with no pending photo but a stored profile photo, that photo fills
    // both views; with neither, nothing loads. Editing: the button is relabelled and the card's
    // own thumbnail is shown.
    if (organization != null) {
      if (profilePhotoPending || sharedPrefs.getString(context, "USER_PROFILE_PHOTO").isEmpty()) {
        if (profilePhotoPending) {
          if (!AppUtils.isEmptyOrNull(photoUrl)) {
            loadProfileImage(photoUrl, profileImage);
          } else {
            loadProfileImage(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"), profileImage);
            loadProfileImage(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"), profileImageSmall);
          }
        }
      } else {
        loadProfileImage(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"), profileImage);
        loadProfileImage(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"), profileImageSmall);
      }
    } else {
      addCardButton.setText(context.getResources().getString(R.string.update_card_capital));
      AppUtils.setAccessibilityDescription(addCardButton, getString(R.string.update_card_capital) + " Button");
      refreshThumbnail();
    }

    if (bitmap != null) {
      profileImage.setImageBitmap(bitmap);
    }

    // Editing a card the server marks as not editable: photo upload is hidden, notEditable makes
    // Next fall through to the default handler, the Next item appears after 500 ms, and a dialog
    // explains the restriction unless it was already dismissed.
    if (organization == null && cardInfo != null && !cardInfo.isEditable() && !notEditableDismissed) {
      uploadPhotoText.setVisibility(View.GONE);
      notEditable = true;
      new Handler().postDelayed(this::showNotificationPopup, 500);
      new AppDialogs(context, getResources().getString(R.string.edit_card),
          getResources().getString(R.string.message_card_is_not_editable),
          context.getResources().getString(android.R.string.ok),
          new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence authCode) {
            }

            @Override
            public void onNegativeButton() {
              notEditableDismissed = true;
            }

            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onOptionSelected(int requestCode, String titleType, String titleName, Organization organization) {
            }
          });
    }

    // An empty SUCCESS_DASHBOARD means no sign-in has completed, since onAutoRegistrationEvent is
    // what writes it; the screen then follows the deep-link invitation flow with request type
    // invitation.
    if (sharedPrefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
      requestType = "invitation";
      // A link with ctid and iid but no token opens the welcome screen for result 26, and the
      // session is marked as holding a pending invitation and a handled deep link.
      if (AppUtils.getQueryParam(getActivity(), "token") == null && AppUtils.getQueryParam(getActivity(), "ctid") != null && AppUtils.getQueryParam(getActivity(), "iid") != null) {
        Bundle welcomeBundle = new Bundle();
        welcomeBundle.putInt("REQUEST_CODE", 26);
        AppUtils.startActivityForResultAnim(getActivity(), WelcomeAddIdCard.class, welcomeBundle, true, 26, "");
        UserSession.getInstance().setInvitationPending(true);
        UserSession.getInstance().setDeepLinkHandled(true);
      } else {
        JwtHelper jwtHelper = new JwtHelper();
        // An expired token shows the invalid-link message and restarts the welcome screen 100 ms
        // later.
        if (jwtHelper.isExpired(AppUtils.getQueryParam(getActivity(), "token"))) {
          AppUtils.showSnackbar(getActivity().getResources().getString(R.string.invalid_link), getActivity(), true);
          new Handler().postDelayed(this::restartWelcome, 100);
        } else {
          String token = AppUtils.getQueryParam(context, "token");

          // A usable token registers the user with this fragment as listener; without one the
          // welcome screen opens as in the branch above.
          if (token != null) {
            authPresenter.registerUser(getActivity(), "responderid123",
                AppUtils.getVersionString(getActivity(), false),
                getActivity().getResources().getString(R.string.app_type), token,
                "token", new DeviceIdProvider().getDeviceId(getActivity()), this,
                sharedPrefs.getString(applicationContext, "DEFAULT_REGION"));
          } else {
            Bundle welcomeBundle = new Bundle();
            welcomeBundle.putInt("REQUEST_CODE", 26);
            AppUtils.startActivityForResultAnim(getActivity(), WelcomeAddIdCard.class, welcomeBundle, true, 26, "");
            UserSession.getInstance().setInvitationPending(true);
            UserSession.getInstance().setDeepLinkHandled(true);
          }
        }
      }
    } else {
      // Already signed in: the request type stays search unless the arguments set IS_FIELD_VALUE.
      if (isFieldValue) {
        requestType = "invitation";
      }
    }

    // On devices whose name contains the string checked here, the keyboard watcher is skipped and
    // the scroll view gets a fixed 50 dp bottom margin, the same margin onKeyboardLayoutChanged
    // applies while the keyboard is closed.
    if (!AppUtils.getDeviceName().contains("Chromebook")) {
      watchKeyboardLayout();
    }
    if (AppUtils.getDeviceName().contains("Chromebook")) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(context, 50)));
      scrollView.setLayoutParams(params);
    }
  }

  /**
   * Returns the organization id and the id of the card whose template name matches cardName,
   * ignoring case. When several match, the last one wins; when none does, the second slot stays
   * null.
   */
  private String[] getIssuerInfo(Organization organization, String cardName) {
    String[] issuerInfo = new String[2];
    issuerInfo[0] = organization.getId();
    for (int i = 0; i < organization.getCards().size(); i++) {
      if (organization.getCards().get(i).getTemplateName().equalsIgnoreCase(cardName)) {
        issuerInfo[1] = organization.getCards().get(i).getId();
      }
    }
    return issuerInfo;
  }

  /**
   * Fills the header labels and cardFields for the chosen mode and pushes the first step. For an
   * organization, the card matched by template name plus index decides: authentication fields give
   * mode 4, the check-card-exists step and the security field list; otherwise mode 3 and
   * update-card, with template fields added only while the stack is empty so a rebuild does not
   * duplicate them. For an existing CardInfo the update mode is set and the card's fields replace
   * the list.
   */
  private ArrayList<CardField> refreshCardData(Organization organization,
                                               CardInfo cardInfo,
                                               ArrayList<CardField> cardFields, TextView titleView,
                                               TextView templateView, TextView orgView, String selectedString) {
    // The mode is chosen by the field, while the values are read from the organization argument;
    // setupScreen passes the same object.
    if (this.organization != null) {
      isUpdateMode = false;
      for (int i = 0; i < organization.getCards().size(); i++) {
        if (organization.getCards().get(i).getTemplateName() != null
            && String.valueOf(organization.getCards().get(i).getTemplateName() + i).equals(selectedString)) {
          this.cardId = organization.getCards().get(i).getId();
          this.cardTitle = organization.getCards().get(i).getTitle();
          titleView.setText(organization.getCards().get(i).getTitle());
          templateView.setText(organization.getCards().get(i).getTemplateName().toUpperCase());
          userNameText.setText(organization.getCards().get(i).getTitle());
          orgView.setText(organization.getName());

          // photoRequired is computed before any step is pushed, so later photo loads see it.
          checkPhotoRequired(organization.getCards().get(i).getFields());

          if (organization.getCards().get(i).getAuthenticationFields() != null) {
            requestMode = 4;
            if (!stepStack.contains("check-card-exists")) {
              stepStack.add("check-card-exists");
            }
            authFieldList.clear();
            authFieldList.addAll(organization.getCards().get(i).getAuthenticationFields());
            isInstitutionIssued = true;
          } else {
            requestMode = 3;
            if (stepStack.size() == 0) {
              cardFields.addAll(organization.getCards().get(i).getFields());
            }
            if (!stepStack.contains("update-card")) {
              stepStack.add("update-card");
            }
          }

          // Institution-issued cards also set isInstitutionIssued, which forces update-card
          // submissions.
          if (organization.getCards().get(i).getIssuanceType().equalsIgnoreCase("institution-issued")) {
            isInstitutionIssued = true;
          }
        }
      }
    } else if (cardInfo != null) {
      isUpdateMode = true;
      // When the session asked for a photo upload, loadFromCardInfo pushes upload-photo and loads
      // the card photo; otherwise update-card is pushed once, unless upload-photo is already
      // stacked.
      if (UserSession.getInstance().isUploadPhotoRequested()) {
        loadFromCardInfo(this.cardInfo);
      } else if (!stepStack.contains("update-card") && !stepStack.contains("upload-photo")) {
        stepStack.add("update-card");
      }
      titleView.setText(cardInfo.getTitle());
      templateView.setText(cardInfo.getTemplateName().toUpperCase());
      userNameText.setText(cardInfo.getTitle());
      orgView.setText(cardInfo.getOrganizationName());
      // Cleared first so a repeated setup after returning from help does not append the fields
      // twice.
      cardFields.clear();
      this.cardId = cardInfo.getTemplateId();
      this.cardTitle = cardInfo.getTitle();
      this.cardKey = cardInfo.getCardId();

      checkPhotoRequired(cardInfo.getFields());

      cardFields.addAll(cardInfo.getFields());
      if (cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
        isInstitutionIssued = true;
      }
    }

    // Every form gets a photo field, even when the template has none
    if (!AppUtils.toJson(cardFields).toString().contains("thumb") && cardFields.size() > 0) {
      // The added field is an optional, non-required picture keyed thumb with an empty value;
      // validateFields later fills it with the image file name.
      CardField cardField = new CardField("picture", "", "", "thumb", "", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 0, "");
      cardField.setType("picture");
      cardField.setLabel("");
      cardField.setHint("");
      cardField.setKey("thumb");
      cardField.setValue("");
      cardField.setMandatory(Boolean.FALSE);
      cardField.setRequired(Boolean.FALSE);
      cardField.setVerified(null);
      cardFields.add(cardField);
    }
    return cardFields;
  }

  /**
   * Copies the launch arguments into fields. The moderation dialog is offered on every call but
   * shownUnderReview limits it to one showing, and apiToken is taken from the arguments only while
   * still empty, so a token fetched later survives a rebuild.
   */
  private void readArguments() {
    if (getArguments() != null) {
      cardName = getArguments().getString("CARD_NAME");
      selectedPosition = getArguments().getString("SELECT_DATA_POSITION");
      organization = getArguments().getParcelable("ORGANIZATION_MODEL");
      cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
      if (cardInfo != null && getActivity() != null) {
        sharedPrefs.putString(context, "CARD_ID", cardInfo.getCardId());
      }
      showUnderReviewDialog(cardInfo);
      if (getArguments() != null) {
        if (apiToken == null || apiToken.equalsIgnoreCase("")) {
          apiToken = getArguments().getString("API_TOKEN");
        }
      }
      if (getArguments() != null) {
        isFieldValue = getArguments().getBoolean("IS_FIELD_VALUE");
      }
    }
  }

  /**
   * Validates the detail fields, then runs date normalisation, then submits. Any exception during
   * validation is printed and nothing is submitted.
   */
  private void submitForm() {
    // A second call inside the one-second window is ignored; the posted runnable clears the flag.
    if (!submitInProgress) {
      new Handler().postDelayed(this::clearSubmitFlagDelayed, 1000);
      submitInProgress = true;
      // Validation reads each input view; any exception here stops the submission silently,
      // leaving the flag to clear on its timer.
      try {
        fieldValues.clear();
        editTextsAll.clear();
        validateFields(
            fieldValues,
            new ArrayList<>(),
            cardFields, cardFieldsAdapter);
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }

      // Any flag set by this or an earlier validation blocks submission until the dialog's
      // negative button clears them all.
      if (lengthErrorFlag || requiredErrorFlag || numericLengthFlag
          || invalidNumericFlag || numericErrorFlag || dateErrorFlag || dateRangeErrorFlag
          || numericRangeErrorFlag
          || minLengthError) {
        AppUtils.hideKeyboardFromActivity(context);
        new AppDialogs(context, getResources().getString(R.string.oops_title),
            getResources().getString(R.string.minimum_length_error),
            context.getResources().getString(android.R.string.ok),
            new DialogCallback() {

              @Override
              public void onTextEntered(CharSequence authCode) {
              }

              @Override
              public void onNegativeButton() {
                lengthErrorFlag = false;
                requiredErrorFlag = false;
                numericLengthFlag = false;
                invalidNumericFlag = false;
                numericErrorFlag = false;
                dateErrorFlag = false;
                dateRangeErrorFlag = false;
                numericRangeErrorFlag = false;
                minLengthError = false;
              }

              @Override
              public void onPositiveButton() {
              }

              @Override
              public void onOptionSelected(int requestCode,
                                         String titleType,
                                         String titleName,
                                         Organization organization) {
              }
            });
      } else {
        // Reformats valid date values in place and sets dateFieldFlag when a date does not parse
        // with its field's format.
        formatDateFields(fieldValues);
        AppUtils.hideKeyboardFromActivity(context);
        if (dateFieldFlag) {
          new AppDialogs(context, getResources().getString(R.string.oops_title),
              getResources().getString(R.string.minimum_length_error),
              context.getResources().getString(android.R.string.ok),
              new DialogCallback() {

                @Override
                public void onTextEntered(CharSequence authCode) {
                }

                @Override
                public void onNegativeButton() {
                  dateFieldFlag = false;
                }

                @Override
                public void onPositiveButton() {
                }

                @Override
                public void onOptionSelected(int requestCode,
                                           String titleType,
                                           String titleName,
                                           Organization organization) {
                }
              });
        } else {
          // All checks passed: submit through the token or update path.
          onAgreeClicked();
        }
      }
    }
  }

  /**
   * Asks for confirmation, then starts email verification for deleting the card identified by
   * cardInfo. isDeleting stays true until an unlink result or error arrives, and while it is set,
   * onErrorEvent and onServerEvent ignore check-user events.
   */
  private void confirmDeleteCard() {
    new AppDialogs(getActivity(), getResources().getString(R.string.delete_card),
        getResources().getString(R.string.are_you_sure_you_want_to_delete_),
        getResources().getString(R.string.yes_continue),
        getResources().getString(R.string.no_thanks),
        new DialogCallback() {

          @Override
          public void onTextEntered(CharSequence authCode) {
          }

          @Override
          public void onNegativeButton() {
          }

          @Override
          public void onPositiveButton() {
            isDeleting = true;
            cardDashboard.startEmailVerification(
                getActivity(),
                sharedPrefs,
                authPresenter,
                "responderid123",
                AppUtils.getVersionString(getActivity(), false),
                getResources().getString(R.string.app_type),
                sharedPrefs.getString(getActivity(), "EMAIL_ID"),
                new DeviceIdProvider().getDeviceId(getActivity()),
                cardInfo.getCardId(), coordinatorLayout,
                CardDetailFillFormFragment.this, CardDetailFillFormFragment.this);
          }

          @Override
          public void onOptionSelected(int requestCode,
                                     String titleType,
                                     String titleName,
                                     Organization organization) {
          }
        });
  }

  /**
   * Confirmation step: shows the card the server returned, with Save as the only action item, and
   * builds a new adapter from confirmFields each time. Needs menu from onCreateOptionsMenu.
   */
  private void showConfirmStep() {
    stepOneLayout.setVisibility(View.GONE);
    stepTwoLayout.setVisibility(View.GONE);
    updatePhotoLayout.setVisibility(View.GONE);
    stepThreeLayout.setVisibility(View.VISIBLE);

    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(true);
    menu.findItem(R.id.next_menu_item).setVisible(false);
    stepNameText.setText(context.getResources().getString(R.string.confirm_your_information));
    AppUtils.setAccessibilityDescription(stepNameText,
        getString(R.string.confirm_your_information) + " Heading");
    if (confirmFields != null) {
      if (cardInfo != null) {
        confirmFieldsAdapter = new FormFieldAdapter(context, cardInfo.isEditable(),
            (ArrayList<CardField>) confirmFields, false, false, "en");
      } else {
        confirmFieldsAdapter = new FormFieldAdapter(context, true,
            (ArrayList<CardField>) confirmFields, false, false, "en");
      }
      confirmFieldsList.setAdapter(confirmFieldsAdapter);
    }
    // The image load is posted so the view has its measured size when ImageLoader reads it.
    if (signatureUrl != null && !signatureUrl.equals("")) {
      confirmCardImageLayout.setVisibility(View.VISIBLE);
      confirmProfileImage.post(this::loadSignatureImage);
    }
    if (instituteNameValue != null && !instituteNameValue.equals("")) {
      instituteNameConfirm.setText(instituteNameValue);
    }
    if (orgTypeValue != null && !orgTypeValue.equals("")) {
      orgTypeText.setText(orgTypeValue);
    }
    if (templateNameValue != null && !templateNameValue.equals("")) {
      templateNameText.setText(templateNameValue);
    }
  }

  /**
   * Normalises date values in place and returns the same list. Inputs come from the details
   * adapter when the top step is update-card and from the security adapter otherwise, and entry i
   * is read with cardFields entry i and input i. An optional field with empty input is left alone;
   * a valid date is parsed and formatted back with its field's format; the first invalid one sets
   * dateFieldFlag and ends the pass. A null value becomes empty; the text null is skipped.
   */
  private ArrayList<FormField> formatDateFields(ArrayList<FormField> fieldValues) {
    editTextsAll.clear();
    if (stepStack.peek().equals("update-card")) {
      editTextsAll.addAll(cardFieldsAdapter.getInputViewList());
    } else {
      editTextsAll.addAll(newFieldsAdapter.getInputViewList());
    }
    for (int i = 0; i < fieldValues.size(); i++) {
      if (!AppUtils.isEmptyOrNull(fieldValues.get(i).getType())) {
        if (fieldValues.get(i).getType().equalsIgnoreCase("date and time")
            || fieldValues.get(i).getType().equalsIgnoreCase("date")) {
          if (fieldValues.get(i).getValue() != null && !fieldValues.get(i).getValue().isEmpty()
              && !fieldValues.get(i).getValue().equals("null")) {
            if (!cardFields.get(i).isRequired()
                && editTextsAll.get(i).getText().toString().trim().equalsIgnoreCase("")) {
              dateFieldFlag = false;
            } else {
              if (new DateFormatter().isValidDate(fieldValues.get(i).getValue().trim(),
                  cardFields.get(i).getFormat())) {
                dateFieldFlag = false;
                String finalStr;
                if (cardFields.get(i).getSourceKey() != null && cardFields.get(i).getSourceKey().equalsIgnoreCase("dob")) {
                  finalStr = new DateFormatter().format(
                      new DateFormatter().parse(fieldValues.get(i).getValue(), cardFields.get(i).getFormat()), cardFields.get(i).getFormat());
                  fieldValues.get(i).setValue(finalStr);
                } else {
                  finalStr = new DateFormatter().format(
                      new DateFormatter().parse(fieldValues.get(i).getValue(), cardFields.get(i).getFormat()), cardFields.get(i).getFormat());
                  fieldValues.get(i).setValue(finalStr);
                }
              } else {
                dateFieldFlag = true;
                return fieldValues;
              }
            }
          } else if (fieldValues.get(i).getValue() == null) {
            dateFieldFlag = false;
            fieldValues.get(i).setValue("");
          }
        }
      }
    }
    return fieldValues;
  }

  /**
   * Details step: Next validates and submits through submitForm.
   */
  private void showDetailsStep() {
    stepOneLayout.setVisibility(View.GONE);
    stepTwoLayout.setVisibility(View.VISIBLE);
    stepThreeLayout.setVisibility(View.GONE);
    updatePhotoLayout.setVisibility(View.GONE);

    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.next_menu_item).setVisible(true);
    stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
    AppUtils.setAccessibilityDescription(stepNameText,
        getString(R.string.enter_your_details) + " Heading");
  }

  /**
   * Removes photo entries in place before sending. Update without an accepted photo: logo goes,
   * and thumb goes only with a mandatory thumbnail and an existing verified photo; the loop stops
   * at thumb. Update after accepting a photo: only the first logo goes. Create with photoRequired:
   * logo and thumb go. Create otherwise: nothing changes. Example, update with thumbnailProvided
   * and hasExistingPhoto: [name, logo, thumb] loses logo at index 1, thumb shifts into index 1 and
   * goes too, leaving [name].
   */
  private ArrayList<FormField> getFieldsWithoutThumb(ArrayList<FormField> fieldValues) {
    for (int i = 0; i < fieldValues.size(); i++) {
      if (isUpdateMode) {
        if (!photoSkipped) {
          if (fieldValues.get(i).getKey().equalsIgnoreCase("logo")) {
            fieldValues.remove(i);
          }
          if (fieldValues.get(i).getKey().equalsIgnoreCase("thumb")) {
            if (thumbnailProvided && hasExistingPhoto) {
              fieldValues.remove(i);
              break;
            } else {
              break;
            }
          }
        } else {
          if (!fieldValues.get(i).getKey().equalsIgnoreCase("logo")) {
            continue;
          }
          fieldValues.remove(i);
          break;
        }
      } else if (photoRequired) {
        if (fieldValues.get(i).getKey().equalsIgnoreCase("logo")) {
          fieldValues.remove(i);
        }
        if (fieldValues.get(i).getKey().equalsIgnoreCase("thumb")) {
          fieldValues.remove(i);
          break;
        }
      }
    }
    return fieldValues;
  }

  /**
   * Switches to the details step with the fields returned by the check-card-exists call.
   * update-card is pushed without a duplicate check, and the new adapter gets no saved values, so
   * earlier typed text is not restored.
   */
  private void showCardFields(List<CardField> fields) {
    stepStack.add("update-card");
    stepOneLayout.setVisibility(View.GONE);
    stepTwoLayout.setVisibility(View.VISIBLE);
    updatePhotoLayout.setVisibility(View.GONE);
    stepThreeLayout.setVisibility(View.GONE);
    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.next_menu_item).setVisible(true);
    stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
    AppUtils.setAccessibilityDescription(stepNameText,
        getString(R.string.enter_your_details) + " Heading");
    cardFields.clear();
    cardFields.addAll(fields);
    if (cardInfo != null) {
      cardFieldsAdapter = new FormFieldAdapter(context, cardInfo.isEditable(),
          cardFields, false, false, "en");
    } else {
      cardFieldsAdapter = new FormFieldAdapter(context, true, cardFields,
          false, false, "en");
    }
    cardDetailList.setAdapter(cardFieldsAdapter);
  }

  /**
   * Saves the scroll position and every typed value and sets needsSetup so the returning
   * inflateView rebuilds the form with them, then replaces this fragment with the contact screen.
   * For a new card the contacts come from the organization card at selectedPosition, which must be
   * numeric; when editing they come from cardInfo, together with its email.
   */
  private void onHelpClicked() {
    AppUtils.hideKeyboardFromActivity(context);
    needsSetup = true;
    profilePhotoPending = true;
    scrollPosition = scrollView.getScrollY();
    if (cardFieldsAdapter != null && cardFieldsAdapter.getInputViewList() != null) {
      ArrayList<EditText> editTexts = cardFieldsAdapter.getInputViewList();
      for (int i = 0; i < editTexts.size(); i++) {
        savedCardFields.append(i, editTexts.get(i).getText().toString());
      }
    }
    if (newFieldsAdapter != null && newFieldsAdapter.getInputViewList() != null) {
      ArrayList<EditText> editTexts = newFieldsAdapter.getInputViewList();
      for (int i = 0; i < editTexts.size(); i++) {
        savedConfirmFields.append(i, editTexts.get(i).getText().toString());
      }
    }
    if (organization != null) {
      AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), getActivity(), new Bundle(),
          organization.getCards().get(Integer.valueOf(selectedPosition)).getAssistanceContacts(), organization.getName(), "",
          ContactInfoFragment.helpHeadingTitle);
    } else {
      AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), getActivity(), new Bundle(),
          cardInfo.getAssistanceContacts(), cardInfo.getOrganizationName(), cardInfo.getEmail(),
          ContactInfoFragment.helpHeadingTitle);
    }
  }

  /**
   * Accepts the edited photo: saves the preview view's bitmap, decodes imagePath into the main
   * image and sets the flags that make submission treat the photo as provided (photoRequired
   * cleared, photoSkipped and photoReady set). The card layout, bottom bar and Next item come
   * back, and the menu item only once the issued-type bar has been shown.
   */
  private void onAcceptPhoto() {
    setHasOptionsMenu(true);
    menu.findItem(R.id.next_menu_item).setVisible(true);
    if (menuItem != null && cardInfoVisible) {
      menuItem.setVisible(true);
    }
    updateActionBarTitle();
    persistImage(takeProfileImage);
    Bitmap bitmap1 = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
    profileImage.setImageBitmap(bitmap1);
    hasNewPhoto = true;
    photoReady = true;
    photoSkipped = true;
    photoRequired = false;

    topLayout.setVisibility(View.VISIBLE);
    bottomBarCard.setVisibility(View.VISIBLE);
    updateLayout.setVisibility(View.GONE);
  }

  // One per screen: each view's listener is removed when that view is destroyed.
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

  /**
   * Watches layout changes to adjust the bottom bar and margins as the soft keyboard opens and
   * closes; onDestroyView unregisters the listener.
   */
  private void watchKeyboardLayout() {
    keyboardListener = () -> onKeyboardLayoutChanged(params);
    parentLayout.getViewTreeObserver()
        .addOnGlobalLayoutListener(keyboardListener);
  }

  @Override
  public void onDestroyView() {
    // Removed from the decor view's observer and nulled so each view instance holds at most one
    // listener.
    if (keyboardListener != null && getActivity() != null) {
      getActivity().getWindow().getDecorView().getViewTreeObserver()
          .removeOnGlobalLayoutListener(keyboardListener);
      keyboardListener = null;
    }
    super.onDestroyView();
  }

  /**
   * Shows the camera result in the photo editor, hiding the form and bottom bar and retitling the
   * toolbar; an exception is printed and leaves the screen as it was.
   */
  private void onCameraPhotoTaken() {
    try {
      bitmap = UserSession.getInstance().getCapturedBitmap();
      takeProfileImage.setImageBitmap(bitmap);
      topLayout.setVisibility(View.GONE);
      bottomBarCard.setVisibility(View.GONE);
      updateLayout.setVisibility(View.VISIBLE);
      setToolbarTitle(context.getResources().getString(R.string.update_photo));
      setHasOptionsMenu(true);
      if (menuItem != null) {
        menuItem.setVisible(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same save-and-rebuild preparation as onHelpClicked, then opens the learn-more screen with the
   * card's issuance type.
   */
  private void openLearnMore() {
    AppUtils.hideKeyboardFromActivity(context);
    needsSetup = true;
    profilePhotoPending = true;
    scrollPosition = scrollView.getScrollY();
    if (cardFieldsAdapter != null && cardFieldsAdapter.getInputViewList() != null) {
      ArrayList<EditText> editTexts = cardFieldsAdapter.getInputViewList();
      for (int i = 0; i < editTexts.size(); i++) {
        savedCardFields.append(i, editTexts.get(i).getText().toString());
      }
    }
    if (newFieldsAdapter != null && newFieldsAdapter.getInputViewList() != null) {
      ArrayList<EditText> editTexts = newFieldsAdapter.getInputViewList();
      for (int i = 0; i < editTexts.size(); i++) {
        savedConfirmFields.append(i, editTexts.get(i).getText().toString());
      }
    }
    if (organization != null) {
      AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), getActivity(), LearnMoreFragment.tag,
          new Bundle(),
          "CARD_ISSUANCE_TYPE",
          organization.getCards().get(Integer.valueOf(selectedPosition)).getIssuanceType());
    } else {
      AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), getActivity(), LearnMoreFragment.tag,
          new Bundle(),
          "CARD_ISSUANCE_TYPE",
          cardInfo.getIssuanceType());
    }
  }

  /**
   * Change in the photo editor reopens the last source: library pick with request 1, or the camera
   * overlay with request 2; both return through onActivityResult.
   */
  private void pickPhoto() {
    if (fromLibrary) {
      AppUtils.pickImage(context, 1);
    } else {
      AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);
    }
  }

  /**
   * Looks only at the first picture field keyed thumb. photoRequired becomes true when that field
   * is not editable, or is editable but not mandatory; an editable mandatory field leaves the flag
   * unchanged, and nothing here sets it back to false.
   */
  private void checkPhotoRequired(ArrayList<CardField> cardFields) {
    for (int i = 0; i < cardFields.size(); i++) {
      if (cardFields.get(i).getType().equalsIgnoreCase("picture") && cardFields
          .get(i).getKey().equalsIgnoreCase("thumb")) {
        if (!cardFields.get(i).isEditable()) {
          photoRequired = true;
        }
        if (cardFields.get(i).isEditable() && !cardFields.get(i).isMandatory()) {
          photoRequired = true;
        }
        break;
      }
    }
  }

  /**
   * Loads the cropped library image into the photo editor with the same layout switch as the
   * camera path; any exception is printed.
   */
  private void onLibraryPhotoPicked(Uri imageUri) {
    try {
      bitmap = MediaStore.Images.Media.getBitmap(
          context.getContentResolver(), imageUri);
      takeProfileImage.setImageBitmap(bitmap);
      topLayout.setVisibility(View.GONE);
      bottomBarCard.setVisibility(View.GONE);
      updateLayout.setVisibility(View.VISIBLE);
      setToolbarTitle(context.getResources().getString(R.string.update_photo));
      setHasOptionsMenu(true);
      if (menuItem != null) {
        menuItem.setVisible(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the value of the first picture field keyed thumb, or an empty string when there is
   * none or cardInfo is null. A field verified as TRUE also sets hasExistingPhoto; false or null
   * leaves that flag unchanged.
   */
  private String findThumbnailUrl(final CardInfo cardInfo) {
    if (cardInfo != null) {
      for (int i = 0; i < cardInfo.getFields().size(); i++) {
        if (!AppUtils.isEmptyOrNull(cardInfo.getFields().get(i).getType())) {
          if (cardInfo.getFields().get(i).getType().equalsIgnoreCase("picture")) {
            if (cardInfo.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
              String photoUrl = cardInfo.getFields().get(i).getValue();
              if (cardInfo.getFields().get(i).isVerified() != null) {
                if (cardInfo.getFields().get(i).isVerified()) {
                  this.hasExistingPhoto = true;
                }
              }
              return photoUrl;
            }
          }
        }
      }
    }
    return "";
  }

  /**
   * Each tap turns the preview by 90 degrees and saves the view's bitmap again right away.
   */
  private void rotatePhoto(boolean left) {
    if (left) {
      takeProfileImage.setRotation(takeProfileImage.getRotation() - 90);
    } else {
      takeProfileImage.setRotation(takeProfileImage.getRotation() + 90);
    }
    persistImage(takeProfileImage);
  }

  /**
   * Same lookup as findThumbnailUrl, for a card returned by the server.
   */
  private String findThumbnailUrlFromCard(final Card cardDetail) {
    if (cardDetail != null) {
      for (int i = 0; i < cardDetail.getFields().size(); i++) {
        if (!AppUtils.isEmptyOrNull(cardDetail.getFields().get(i).getType())) {
          if (cardDetail.getFields().get(i).getType().equalsIgnoreCase("picture")) {
            if (cardDetail.getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
              String photoUrl = cardDetail.getFields().get(i).getValue();
              if (cardDetail.getFields().get(i).isVerified() != null) {
                if (cardDetail.getFields().get(i).isVerified()) {
                  this.hasExistingPhoto = true;
                }
              }
              return photoUrl;
            }
          }
        }
      }
    }
    return "";
  }

  /**
   * Decides where the card photo comes from and which previews show. A kept bitmap is shown as is,
   * with the small preview from photoUrl or the stored profile photo. Otherwise a non-empty URL is
   * loaded and recorded as CARD_PHOTO and storedCardPhoto; with photoRequired it loads only when
   * it differs from the stored profile photo. Without a URL the stored profile photo is used when
   * present and not photoRequired, and a copy is downloaded. The load callbacks save loaded images
   * to file.
   */
  private void loadProfileImage(String photoUrl, ImageView imageView) {
    // On the create-card or update-card step a kept bitmap is discarded so the remote or stored
    // photo wins.
    if (stepStack != null && stepStack.size() > 0
        && (stepStack.peek().equalsIgnoreCase("create-card") || stepStack.peek().equalsIgnoreCase("update-card"))) {
      bitmap = null;
    }
    if (bitmap != null) {
      profileImage.setImageBitmap(bitmap);
      if (!AppUtils.isEmptyOrNull(photoUrl)) {
        profileImageSmall.post(() -> loadCardPhotoFromUrl(photoUrl));
        profilePicLayout.setVisibility(View.VISIBLE);
      } else if (!AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO")) && !photoRequired) {
        profilePicLayout.setVisibility(View.VISIBLE);
        profileImageSmall.post(this::loadUserPhotoPlaceholder);
      } else {
        profilePicLayout.setVisibility(View.GONE);
      }
    } else if (!AppUtils.isEmptyOrNull(photoUrl)) {

      profilePicLayout.setVisibility(View.VISIBLE);
      if (photoRequired) {
        if (!photoUrl.equalsIgnoreCase(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"))) {
          imageView.post(() -> loadPhotoWithCallback(photoUrl, imageView));
          profileImageSmall.post(() -> loadCardPhotoSmall(photoUrl));
        }
      } else {
        profilePicLayout.setVisibility(View.GONE);
        // The layout is hidden at once and shown again 200 ms later while the two loads run.
        new Handler().postDelayed(this::showPhotoLayout, 200);
        imageView.post(() -> loadPhotoFromCamera(photoUrl, imageView));
        profileImageSmall.post(() -> loadCardPhoto(photoUrl));
      }

      sharedPrefs.putString(context, "CARD_PHOTO", photoUrl);
      storedProfilePhoto = sharedPrefs.getString(context, "USER_PROFILE_PHOTO");
      storedCardPhoto = photoUrl;
      hasNewPhoto = true;
      hasCardPhoto = true;

    } else {
      profilePicLayout.setVisibility(View.VISIBLE);
      hasCardPhoto = false;
      if (!AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO")) && !photoRequired) {
        imageView.post(() -> loadProfilePhotoInto(imageView));
        profileImage.post(this::loadProfilePlaceholder);
        profileImageSmall.post(this::loadProfilePlaceholderSmall);
        AppUtils.downloadAndSaveImage(context,
            sharedPrefs.getString(context, "USER_PROFILE_PHOTO"));
        // Falling back to the profile photo means the card has no verified photo of its own.
        hasExistingPhoto = false;
      } else {
        profilePicLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Requests an API token for the organization and template; onGetTokenResponseEvent submits with
   * the answer, and onGetTokenErrorEvent reports a failure.
   */
  private void requestCardDetails(Context context, String namespace, String version,
                                  String appType, String userToken, String deviceToken, String organizationId,
                                  String templateId) {
    eventBusMarker.requestToken(context, namespace,
        version, appType, userToken, deviceToken,
        organizationId, templateId, this,
        sharedPrefs.getString(context, "DEFAULT_REGION"));
  }

  /**
   * Wires every tappable view to onClick; setupTermsText must run after readArguments because it
   * reads organization and selectedPosition.
   */
  private void setClickListeners() {
    changeText.setOnClickListener(this);
    rotateLeftLayout.setOnClickListener(this);
    rotateRightLayout.setOnClickListener(this);
    cancelText.setOnClickListener(this);
    updateLayout.setOnClickListener(this);
    addCardButton.setOnClickListener(this);
    uploadPhotoText.setOnClickListener(this);
    addSignatureLayout.setOnClickListener(this);
    signatureImageLayout.setOnClickListener(this);

    agreeButtonLayout.setOnClickListener(this);
    helpIcon.setOnClickListener(this);
    acceptText.setOnClickListener(this);

    setupTermsText();

    deleteIcon.setOnClickListener(this);
    // Hidden rather than removed when adding a new card, so the layout keeps its space.
    if (organization != null) {
      deleteIcon.setVisibility(View.INVISIBLE);
    }
    learnMoreText.setOnClickListener(this);
  }

  /**
   * Discards the edited photo and returns to the form. Rotation 360 leaves the preview upright for
   * the next photo. Save is shown here, not Next.
   */
  private void cancelPhotoEdit() {
    takeProfileImage.setImageBitmap(null);
    takeProfileImage.setRotation(360);
    topLayout.setVisibility(View.VISIBLE);
    bottomBarCard.setVisibility(View.VISIBLE);
    updateLayout.setVisibility(View.GONE);
    setHasOptionsMenu(true);
    menu.findItem(R.id.save_menu_item).setVisible(true);
    if (menuItem != null && cardInfoVisible) {
      menuItem.setVisible(true);
    }
    updateActionBarTitle();
  }

  /**
   * Writes the view's current bitmap through AppUtils.saveImageToFile.
   */
  private void persistImage(ImageView imageView) {
    AppUtils.saveImageToFile(getActivity(),
        AppUtils.getBitmapFromView(imageView));
  }

  private void markFieldValid(EditText input, TextView header) {
    input.setBackground(context.getResources().getDrawable(R.drawable.blue_bottom_line));
    header.setTextColor(context.getResources().getColor(R.color.black_color));
  }

  private void markFieldInvalid(EditText input, TextView header) {
    input.setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
    header.setTextColor(context.getResources().getColor(R.color.dark_pink));
  }

  /**
   * Checks each input of the given adapter against its field and collects accepted values into
   * fieldValues, marking each input valid or invalid. Input i is paired with field i, header i and
   * error view i, so the field list must be the adapter's own list. Error flags are only ever set
   * here, never cleared, and editTexts is only cleared. thumb and logo are sent as the image file
   * name, and a null key skips the field.
   */
  private void validateFields(ArrayList<FormField> fieldValues,
                              ArrayList<EditText> editTexts,
                              ArrayList<CardField> cardFields,
                              FormFieldAdapter cardFieldsAdapterLocal) {
    fieldValues.clear();
    editTexts.clear();
    ArrayList<EditText> inputs = cardFieldsAdapterLocal.getInputViewList();
    ArrayList<TextView> headers = cardFieldsAdapterLocal.getHeaderViews();
    // No inputs means no values and no flags.
    if (inputs.size() > 0) {
      for (int i = 0; i < inputs.size(); i++) {
        cardFieldsAdapterLocal.getErrorViews()[i].setText("");
        cardFieldsAdapterLocal.getErrorViews()[i].setVisibility(View.GONE);
        FormField formField = new FormField();
        CardField field = cardFields.get(i);
        if (field.getKey() == null) {
          continue;
        }
        // A mandatory thumb also sets thumbnailProvided.
        if (field.getKey().equalsIgnoreCase("thumb")) {
          formField.setKey(field.getKey());
          formField.setValue(new File(imagePath).getName());
          formField.setType(field.getType());
          fieldValues.add(formField);
          if (field.isMandatory() != null && field.isMandatory()) {
            thumbnailProvided = true;
          }
          continue;
        }
        if (field.getKey().equalsIgnoreCase("logo")) {
          formField.setKey(field.getKey());
          formField.setValue(new File(imagePath).getName());
          formField.setType(field.getType());
          fieldValues.add(formField);
          continue;
        }
        EditText input = inputs.get(i);
        String text = input.getText().toString().trim();
        // True for numeric or date types; date and time is not included.
        boolean numericOrDate = !AppUtils.isEmptyOrNull(field.getType()) && field.getType().equalsIgnoreCase("numeric")
            || !AppUtils.isEmptyOrNull(field.getType()) && field.getType().equalsIgnoreCase("date");

        // isMandatory returns a Boolean (checked for null above), so unboxing a null here throws;
        // submitForm catches that and stops, while validateAndSave only prints it.
        if (!field.isMandatory()) {
          // Optional, editable, required: empty input is accepted as an empty string. Non-empty
          // numeric input needs digits only and at least the minimum length, else minLengthError;
          // a date must parse with the field's format, else numericRangeErrorFlag; other text
          // needs the minimum length, else numericLengthFlag. Example: minimum 4 and numeric text
          // 123 set minLengthError and add nothing.
          if (field.isEditable() && field.isRequired()) {
            if (!text.equalsIgnoreCase("")) {
              if (numericOrDate) {
                if (field.getType().equalsIgnoreCase("numeric")) {
                  if (!TextUtils.isDigitsOnly(text) || field.getMinLength() > text.length()) {
                    minLengthError = true;
                    markFieldInvalid(input, headers.get(i));
                  } else {
                    markFieldValid(input, headers.get(i));
                    formField.setKey(field.getKey());
                    formField.setValue(text);
                    formField.setType(field.getType());
                    fieldValues.add(formField);
                  }
                }
                if (field.getType().equalsIgnoreCase("date")) {
                  if (!new DateFormatter().isValidDate(text, field.getFormat())) {
                    numericRangeErrorFlag = true;
                    markFieldInvalid(input, headers.get(i));
                    continue;
                  }
                  markFieldValid(input, headers.get(i));
                  formField.setKey(field.getKey());
                  formField.setValue(text);
                  formField.setType(field.getType());
                  fieldValues.add(formField);
                }
                continue;
              }
              if (field.getMinLength() > text.length()) {
                numericLengthFlag = true;
                markFieldInvalid(input, headers.get(i));
                continue;
              }
              formField.setKey(field.getKey());
              formField.setValue(text);
            } else {
              formField.setKey(field.getKey());
              formField.setValue("");
            }
            formField.setType(field.getType());
            fieldValues.add(formField);
            markFieldValid(input, headers.get(i));
            continue;
          }

          // Reached only for fields that are not editable. Required ones take the typed text, with
          // non-digit numeric text or an unparsable date sent as null.
          if (!field.isEditable() || field.isRequired()) {
            if (!field.isEditable() && !field.isMandatory() && field.isRequired()) {
              if (numericOrDate) {
                if (field.getType().equalsIgnoreCase("numeric")) {
                  if (!TextUtils.isDigitsOnly(text)) {
                    formField.setValue(null);
                  } else {
                    formField.setValue(text);
                  }
                  markFieldValid(input, headers.get(i));
                  formField.setKey(field.getKey());
                  formField.setType(field.getType());
                  fieldValues.add(formField);
                }
                if (!field.getType().equalsIgnoreCase("date")) {
                  continue;
                }
                if (!new DateFormatter().isValidDate(text, field.getFormat())) {
                  formField.setValue(null);
                } else {
                  formField.setValue(text);
                }
              } else {
                formField.setValue(text);
              }
            } else if (field.isEditable() || !field.isMandatory() || !field.isRequired()) {
              if (field.isMandatory()) {
                continue;
              }
              if (field.isEditable() || field.isRequired()) {
                formField.setKey(field.getKey());
                if (field.getValue() != null) {
                  formField.setValue(field.getValue());
                } else {
                  formField.setValue("");
                }
                formField.setType(field.getType());
                fieldValues.add(formField);
                continue;
              }
              if (!numericOrDate) {
                formField.setKey(field.getKey());
                String resolved;
                if (field.getSource() != null) {
                  if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                    resolved = FieldValueResolver.resolveDeepLink(field.getSourceKey());
                  } else {
                    resolved = "";
                  }
                } else {
                  resolved = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
                      new DashboardDatabase(context));
                }
                if (!resolved.isEmpty()) {
                  formField.setValue(resolved);
                } else if (field.getValue() != null) {
                  formField.setValue(field.getValue());
                } else {
                  formField.setValue("");
                }
                formField.setType(field.getType());
                fieldValues.add(formField);
                continue;
              }
              // Numeric: non-digit text sends null; otherwise the resolved value, or the field's
              // own value when that is empty.
              if (field.getType().equalsIgnoreCase("numeric")) {
                if (!TextUtils.isDigitsOnly(text)) {
                  formField.setValue(null);
                } else {
                  String resolved;
                  if (field.getSource() != null) {
                    if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                      resolved = FieldValueResolver.resolveDeepLink(field.getSourceKey());
                    } else {
                      resolved = "";
                    }
                  } else {
                    resolved = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
                        new DashboardDatabase(context));
                  }
                  if (resolved.isEmpty()) {
                    resolved = field.getValue();
                  }
                  formField.setValue(resolved);
                }
                markFieldValid(input, headers.get(i));
                formField.setKey(field.getKey());
                formField.setType(field.getType());
                fieldValues.add(formField);
              }
              if (!field.getType().equalsIgnoreCase("date")) {
                continue;
              }
              // Date: a deeplink value is parsed and reformatted with the field's format. If
              // nothing resolves, a valid typed date is sent; an invalid one sends the field's
              // value with 00:00:00 replaced by the current time when it carries a time, else
              // null.
              formField.setKey(field.getKey());
              String resolvedDate;
              if (field.getSource() != null) {
                if (field.getSource().equalsIgnoreCase("external:deeplink")) {
                  String deeplinkValue = FieldValueResolver.resolveDeepLink(field.getSourceKey());
                  resolvedDate = new DateFormatter().format(new DateFormatter().parse(deeplinkValue, field.getFormat()),
                      field.getFormat());
                } else {
                  resolvedDate = "";
                }
              } else {
                resolvedDate = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
                    new DashboardDatabase(context));
              }
              if (!resolvedDate.isEmpty()) {
                formField.setValue(resolvedDate);
              } else if (!new DateFormatter().isValidDate(text, field.getFormat())) {
                if (new DateFormatter().hasTime(field.getValue())) {
                  formField.setValue(field.getValue().replace("00:00:00", AppUtils.getCurrentTime()));
                } else {
                  formField.setValue(null);
                }
              } else {
                formField.setValue(text);
              }
            } else {
              if (!numericOrDate) {
                formField.setKey(field.getKey());
                String resolved = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
                    new DashboardDatabase(context));
                if (resolved.isEmpty()) {
                  if (field.getValue() == null) {
                    formField.setValue("");
                  } else {
                    formField.setValue(field.getValue());
                  }
                } else {
                  formField.setValue(resolved);
                }
                if (field.getMinLength() > text.length()) {
                  numericErrorFlag = true;
                  markFieldInvalid(input, headers.get(i));
                  continue;
                }
                formField.setType(field.getType());
                fieldValues.add(formField);
                markFieldValid(input, headers.get(i));
                continue;
              }
              if (field.getType().equalsIgnoreCase("numeric")) {
                if (!TextUtils.isDigitsOnly(text)) {
                  formField.setValue(null);
                } else {
                  formField.setValue(text);
                }
                markFieldValid(input, headers.get(i));
                formField.setKey(field.getKey());
                formField.setType(field.getType());
                fieldValues.add(formField);
              }
              if (!field.getType().equalsIgnoreCase("date")) {
                continue;
              }
              if (!new DateFormatter().isValidDate(text, field.getFormat())) {
                formField.setValue(null);
              } else {
                formField.setValue(text);
              }
            }
            markFieldValid(input, headers.get(i));
            formField.setKey(field.getKey());
            formField.setType(field.getType());
            fieldValues.add(formField);
            continue;
          }

          // Editable but not required: prefill from the resolved source
          formField.setKey(field.getKey());
          String resolved = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
              new DashboardDatabase(context));
          if (resolved.isEmpty()) {
            if (field.getValue() == null) {
              formField.setValue("");
            } else {
              formField.setValue(field.getValue());
            }
          } else {
            formField.setValue(resolved);
          }
          // The typed text, not the prefilled value, is checked against the minimum length;
          // shorter text sets numericErrorFlag and drops the field.
          if (field.getMinLength() <= text.length()) {
            formField.setType(field.getType());
            fieldValues.add(formField);
            markFieldValid(input, headers.get(i));
            continue;
          }
          numericErrorFlag = true;
          markFieldInvalid(input, headers.get(i));
          continue;
        }

        // Mandatory fields from here. Empty input is accepted only when the field is not required,
        // using the resolved or stored value; when editing, barcode-id always keeps its stored
        // value. A required empty field sets requiredErrorFlag.
        if (text.equalsIgnoreCase("")) {
          if (!field.isRequired() && text.equalsIgnoreCase("")) {
            markFieldValid(input, headers.get(i));
            String resolved = FieldValueResolver.resolve(field.getSource(), field.getSourceKey(), field.getFormat(),
                new DashboardDatabase(context));
            if (resolved.isEmpty()) {
              if (field.getValue() == null) {
                formField.setValue("");
              } else {
                formField.setValue(field.getValue());
              }
            } else {
              formField.setValue(resolved);
            }
            if (organization == null && field.getKey().equalsIgnoreCase("barcode-id")) {
              if (field.getValue() != null) {
                formField.setValue(field.getValue());
              } else {
                formField.setValue("");
              }
            }
            formField.setKey(field.getKey());
            formField.setType(field.getType());
            fieldValues.add(formField);
            continue;
          }
          requiredErrorFlag = true;
          markFieldInvalid(input, headers.get(i));
          continue;
        }
        // Numeric input failing digits or minimum length sets dateErrorFlag; a date that does not
        // parse sets dateRangeErrorFlag; other text shorter than the minimum sets lengthErrorFlag
        // below.
        if (numericOrDate) {
          if (field.getType().equalsIgnoreCase("numeric")) {
            if (!TextUtils.isDigitsOnly(text) || field.getMinLength() > text.length()) {
              dateErrorFlag = true;
              markFieldInvalid(input, headers.get(i));
            } else {
              markFieldValid(input, headers.get(i));
              formField.setKey(field.getKey());
              formField.setValue(text);
              formField.setType(field.getType());
              fieldValues.add(formField);
            }
          }
          if (!field.getType().equalsIgnoreCase("date")) {
            continue;
          }
          if (!new DateFormatter().isValidDate(text, field.getFormat())) {
            dateRangeErrorFlag = true;
            markFieldInvalid(input, headers.get(i));
            continue;
          }
        } else if (field.getMinLength() > text.length()) {
          markFieldInvalid(input, headers.get(i));
          lengthErrorFlag = true;
          continue;
        }
        // Accepted: the trimmed typed text is sent as is.
        markFieldValid(input, headers.get(i));
        formField.setKey(field.getKey());
        formField.setValue(text);
        formField.setType(field.getType());
        fieldValues.add(formField);
      }
    }
    // Logs the number of collected values at error level under tag afdd.
    Log.e("afdd", "" + fieldValues.size());
  }

  private void onKeyboardLayoutChanged(LinearLayout.LayoutParams layoutParams) {
    // Params are applied only when they change (the bar was set along with them)
    if (AppUtils.keyboardMarginApplied(parentLayout, scrollView, layoutParams)) {
      return;
    }
    Rect r = new Rect();
    // r is filled with the part of the window that is still visible
    parentLayout.getWindowVisibleDisplayFrame(r);

    int rootHeight = parentLayout.getRootView().getHeight();
    // The keyboard counts as open when the hidden strip exceeds 15% of the root height: root 2000
    // px with visible bottom 1100 gives 900 > 300, so the margin drops to 0 and the bottom bar
    // hides.
    int heightDiff = rootHeight - (r.bottom);
    if (heightDiff > rootHeight * 0.15) {
      // keyboard is open
      layoutParams.setMargins(0, 0, 0, 0);
      scrollView.setLayoutParams(layoutParams);
      bottomBarCard.setVisibility(View.GONE);
    } else {
      // Closed keyboard: the 50 dp margin returns and, unless the terms view is up, showIssuedType
      // brings back the bottom bar; errors, such as a cleared context, are swallowed.
      try {
        layoutParams.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(context, 50)));
        scrollView.setLayoutParams(layoutParams);
        if (termsLayout.getVisibility() == View.GONE) {
          showIssuedType(bottomBarCard);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Posted 50 ms after onViewCreated so scrollToTop runs once the view has laid out.
   */
  private void scheduleFetch() {
    new Handler().postDelayed(this::scrollToTop, 50);
  }

  private void finishActivity() {
    getActivity().finish();
  }

  /**
   * Security step, used when the template has authentication fields; Next runs validateAndSave.
   */
  private void showSecurityStep() {
    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.next_menu_item).setVisible(true);
    stepOneLayout.setVisibility(View.VISIBLE);
    stepTwoLayout.setVisibility(View.GONE);
    stepThreeLayout.setVisibility(View.GONE);
    updatePhotoLayout.setVisibility(View.GONE);
    stepNameText.setText(context.getResources().getString(R.string.security_questions));
    AppUtils.setAccessibilityDescription(stepNameText,
        getString(R.string.security_questions) + " Heading");
  }

  /**
   * After a failed confirmation: forceSave makes the next Save skip the terms page, and the terms
   * view is closed; scheduled one second after the error.
   */
  private void onConfirmFailed() {
    forceSave = true;
    toggleTermsView(false);
  }

  /**
   * Shows the saved signature, or the add-signature prompt when none is stored. Needs bitmapCache
   * and the signature views, so it runs after bindViews and after inflateView creates the cache;
   * any exception is printed and leaves the views as they were.
   */
  private void setupSignature(BitmapCache bitmapCache) {
    try {
      addSignatureLayout.setBackgroundColor(getResources().getColor(R.color.light_sky_blue));
      whiteLayout.setBackgroundColor(getResources().getColor(R.color.white));
      signatureImageLayout.setBackgroundColor(getResources().getColor(R.color.light_sky_blue));
      lineForWhiteLayout.setBackgroundColor(getResources().getColor(R.color.white));
      if (bitmapCache.hasSavedSignature(context, sharedPrefs)) {
        Bitmap bitmap1 = bitmapCache.getSignatureBitmap(context, sharedPrefs, 1, false);
        if (bitmap1 != null) {
          signatureImageView.setImageBitmap(bitmap1);
        }
        signatureImageLayout.setVisibility(View.VISIBLE);
        addSignatureLayout.setVisibility(View.GONE);
      } else {
        signatureImageLayout.setVisibility(View.GONE);
        addSignatureLayout.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openWelcomeScreen() {
    AppUtils.relaunchActivity(getActivity(), WelcomeAddIdCard.class);
  }

  /**
   * Loads the terms page with JavaScript and multiple windows allowed, showing a cancelable
   * progress indicator from page start to page finish; offline, cached copies are preferred over
   * the network.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void loadTerms(WebView webView, String URL) {
    WebSettings webSettings = webView.getSettings();
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setWebChromeClient(AppUtils.createWebChromeClient());
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        hideProgress();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showProgress();
        setProgressCancelable(true);
      }
    });
    webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 5); // 5MB
    webView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    if (!AppUtils.isNetworkConnected(getActivity())) {
      webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webView.loadUrl(URL);
  }

  /**
   * Same as onConfirmFailed, scheduled after a token error on the confirm step.
   */
  private void onGetTokenRetry() {
    forceSave = true;
    toggleTermsView(false);
  }

  /**
   * Same as onConfirmFailed, scheduled after an issue-card error for confirm-update.
   */
  private void onIssueRetry() {
    forceSave = true;
    toggleTermsView(false);
  }

  /**
   * The context must be an AppCompatActivity with a support action bar. The title set here is what
   * onAgreeClicked and submitWithToken later compare with the add-card header, so every title
   * change also shifts the submission mode.
   */
  private void setToolbarTitle(String title) {
    ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) context).getSupportActionBar().setDisplayShowHomeEnabled(true);
    ((AppCompatActivity) context).getSupportActionBar().setTitle(title);
    toolbar.setContentDescription(title);
    ViewCompat.setAccessibilityHeading(toolbar, true);
  }

  private void showCardList() {
    cardDetailList.setVisibility(RecyclerView.VISIBLE);
  }

  /**
   * Next on the upload-photo step. New card with no photo, nothing accepted and no required photo:
   * ask for a photo. No stored profile photo, a mandatory thumbnail and neither a new nor an
   * existing photo: ask with the required-photo text. Otherwise upload. Each case first calls
   * checkStoragePermission and returns silently when it reports false.
   */
  private void validateAndUpload() {
    if (organization != null && !hasNewPhoto && !photoSkipped && !photoRequired) {
      if (!checkStoragePermission()) {
        return;
      }
      AppUtils.showSnackbarOnLayout(
          coordinatorLayout,
          context.getString(R.string.please_provide_photo_for_your_card), true);
    } else if (AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"))
        && thumbnailProvided && !hasNewPhoto && !hasExistingPhoto) {
      if (!checkStoragePermission()) {
        return;
      }
      AppUtils.showSnackbarOnLayout(
          coordinatorLayout,
          context.getString(R.string.please_provide_photo_for_your_card_if_photo_required), true);
    } else {
      if (checkStoragePermission()) {
        uploadPhoto();
      }
    }
  }

  /**
   * Same as clearSubmitFlagDelayed; posted by validateAndSave.
   */
  private void clearSubmitFlag() {
    submitInProgress = false;
  }

  /**
   * Upload-photo step: fills the template labels and shows the mandatory-image message when
   * thumbMissing is set.
   */
  private void showUploadPhotoStep() {
    stepOneLayout.setVisibility(View.GONE);
    stepTwoLayout.setVisibility(View.GONE);
    stepThreeLayout.setVisibility(View.GONE);
    updatePhotoLayout.setVisibility(View.VISIBLE);
    stepNameText.setText(context.getResources().getString(R.string.upload_your_photo));
    AppUtils.setAccessibilityDescription(stepNameText,
        getString(R.string.upload_your_photo) + " Heading");
    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.next_menu_item).setVisible(true);
    if (instituteNameValue != null && !instituteNameValue.equals("")) {
      instituteNameUpdate.setText(instituteNameValue);
    }
    if (orgTypeValue != null && !orgTypeValue.equals("")) {
      orgTypeText2.setText(orgTypeValue);
    }
    if (templateNameValue != null && !templateNameValue.equals("")) {
      templateNameText_.setText(templateNameValue);
    }
    if (thumbMissing) {
      imageMandatoryText.setVisibility(View.VISIBLE);
    } else {
      imageMandatoryText.setVisibility(View.GONE);
    }
  }

  /**
   * Scrolls by the list's screen y minus the scroll view's y, and reports the same distance
   * through the nested-scroll dispatch calls so nested-scrolling parents receive it.
   */
  private void scrollToFields() {
    scrollView.startNestedScroll(NestedScrollView.SCROLL_AXIS_VERTICAL);
    int[] loc = new int[2];
    cardDetailList.getLocationOnScreen(loc);
    int dy = (int) (loc[1] - scrollView.getY());
    scrollView.setScrollY(dy);
    scrollView.dispatchNestedPreScroll(0, dy, null, null);
    scrollView.dispatchNestedScroll(0, 0, 0, dy, null);
    scrollView.stopNestedScroll();
  }

  /**
   * On screens AppUtils reports as small, shrinks the header text and sets the photo box to 180 by
   * 240 sp-based pixels; exceptions are swallowed.
   */
  private void adjustLayoutForTablet() {
    try {
      if (AppUtils.isSmallScreen(getActivity())) {
        scrollView.setVerticalScrollBarEnabled(true);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Math.round(AppUtils.dpToPx(context, Math.round(getActivity().getResources().getDimension(R.dimen.dp_2))));
        buttonLayout.setMargins(margin, margin, margin, margin);

        instituteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_18));
        tempNameText.setLayoutParams(buttonLayout);
        tempNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_14));
        userNameText.setLayoutParams(buttonLayout);
        userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_20));
        orgNameText.setLayoutParams(buttonLayout);
        orgNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_18));

        profileImage.getLayoutParams().height = AppUtils.spToPx(getActivity(), 240.0F);
        profileImage.getLayoutParams().width = AppUtils.spToPx(getActivity(), 180.0F);
        profileRelativeLayout.getLayoutParams().height = profileImage.getLayoutParams().height;
        profileRelativeLayout.getLayoutParams().width = profileImage.getLayoutParams().width;
      } else {
        scrollView.setVerticalScrollBarEnabled(true);
      }
    } catch (Exception e) {
    }
  }

  private void showCardListDelayed() {
    cardDetailList.setVisibility(RecyclerView.VISIBLE);
  }

  /**
   * Builds the bold, underlined terms link. It is hidden when adding from an organization whose
   * selected card has no terms URL, or when editing a card with empty terms. A tap marks the form
   * for rebuild and opens the organization card's terms URL, or cardInfo's otherwise.
   */
  private void setupTermsText() {

    SpannableString termsString = new SpannableString(getString(R.string.terms_of_use));
    termsString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0,
        termsString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    termsString.setSpan(new UnderlineSpan(), 0, termsString.length(), 0);

    termsString.setSpan(new StyleSpan(Typeface.BOLD), 0, termsString.length(), 0);
    termsString.setSpan(new StyleSpan(Typeface.BOLD), 0, termsString.length(), 0);

    termsText.append(termsString);

    termsText.setMovementMethod(LinkMovementMethod.getInstance());
    if (organization == null || !AppUtils.isEmptyOrNull(organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsUrl())) {
      if (cardInfo != null && AppUtils.isEmptyOrNull(cardInfo.getTerms())) {
        termsText.setVisibility(View.INVISIBLE);
      }
    } else {
      termsText.setVisibility(View.INVISIBLE);
    }
    termsText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        needsSetup = true;
        profilePhotoPending = true;
        if (organization != null && !AppUtils.isEmptyOrNull(organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsUrl())) {
          AppUtils.openUrl(getActivity(), organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsUrl());
        } else {
          AppUtils.openUrl(getActivity(), cardInfo.getTermsUrl());
        }
      }
    });
  }

  /**
   * Posted after 500 ms by setupScreen for cards that are not editable.
   */
  private void showNotificationPopup() {
    menu.findItem(R.id.next_menu_item).setVisible(true);
  }

  /**
   * Shows the bottom bar with self-issued or institution-issued text. Needs organization or
   * cardInfo to be set; it also sets cardInfoVisible, which lets the photo editor restore the menu
   * item when it closes.
   */
  private void showIssuedType(CardView bottomBarCard) {
    cardInfoVisible = true;
    bottomBarCard.setVisibility(View.VISIBLE);
    String issuedType = "";
    if (organization != null) {
      if (!organization.getCards().get(Integer.parseInt(selectedPosition)).getIssuanceType().equalsIgnoreCase(
          "institution-issued")) {
        issuedType = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
      } else {
        issuedType = getString(R.string.this_card_is) + " " + getString(R.string.Institution_issued);
      }
    } else {
      if (!cardInfo.getIssuanceType().equalsIgnoreCase("institution-issued")) {
        issuedType = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
      } else {
        issuedType = getString(R.string.this_card_is) + " " + getString(R.string.Institution_issued);
      }
    }
    issuedTypeText.setText(issuedType);
  }

  private void restartWelcome() {
    AppUtils.restartActivity(getActivity(), WelcomeAddIdCard.class);
  }

  /**
   * Opens or closes the terms view and does nothing once the fragment is detached, since delayed
   * handlers call it. Opening loads the organization card's terms URL, so it needs organization,
   * and leaves only Agree visible; closing shows Save on the confirm-update step and Next
   * otherwise, then restores the bottom bar and title.
   */
  private void toggleTermsView(boolean isVisible) {
    if (!isAdded()) {
      return;
    }
    if (isVisible) {
      if (menuItem != null) {
        menuItem.setVisible(false);
      }
      showProgress();
      termsLayout.setVisibility(View.VISIBLE);
      bottomBarCard.setVisibility(View.GONE);
      setToolbarTitle(context.getResources().getString(R.string.terms_and_conditions_amp));
      loadTerms(termsWebView, organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsUrl());
      menu.findItem(R.id.save_menu_item).setVisible(false);
      menu.findItem(R.id.next_menu_item).setVisible(false);
      menu.findItem(R.id.agree_menu_item).setVisible(true);
    } else {
      if (stepStack.peek().equals("confirm-update")) {
        menu.findItem(R.id.next_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(true);
      } else {
        menu.findItem(R.id.next_menu_item).setVisible(true);
        menu.findItem(R.id.save_menu_item).setVisible(false);
      }
      menu.findItem(R.id.agree_menu_item).setVisible(false);
      if (menuItem != null) {
        menuItem.setVisible(true);
      }
      termsLayout.setVisibility(View.GONE);
      showIssuedType(bottomBarCard);
      updateActionBarTitle();
    }
  }

  /**
   * Posted one second after submitForm starts, reopening submission.
   */
  private void clearSubmitFlagDelayed() {
    submitInProgress = false;
  }

  /**
   * Shows the moderation dialog at most once per instance, and only when the card status's
   * isUnderReview is TRUE.
   */
  private void showUnderReviewDialog(final CardInfo cardInfo) {
    if (!shownUnderReview) {
      if (cardInfo != null) {
        if (cardInfo.getStatus() != null) {
          if (cardInfo.getStatus().isUnderReview() != null) {
            if (cardInfo.getStatus().isUnderReview()) {
              shownUnderReview = true;
              new AppDialogs(getActivity(),
                  getResources().getString(R.string.under_review),
                  getResources().getString(
                      R.string.under_moderation_text),
                  getResources().getString(R.string.ok),
                  new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence authCode) {
                    }

                    @Override
                    public void onNegativeButton() {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onOptionSelected(int requestCode,
                                               String titleType,
                                               String titleName,
                                               Organization organization) {
                    }
                  });
            }
          }
        }
      }
    }
  }

  /**
   * Loads the confirm step's card photo from signatureUrl at the view's measured size.
   */
  private void loadSignatureImage() {
    ImageLoader.getInstance().loadImage(
        signatureUrl, confirmProfileImage,
        confirmProfileImage.getHeight(), confirmProfileImage.getWidth(), 0,
        new ImageLoader.ImageLoadCallback() {

          @Override
          public void onLoadFailed() {
          }

          @Override
          public void onLoaded(Bitmap bitmap) {
          }
        });
  }

  /**
   * Copies credentials, cards, photo, name and auth token from a check-user result into
   * preferences; used when the registered value is neither true nor false.
   */
  private void storeUserData(CheckSuccessEvent authServerEvents, SharedPreferenceData sharedPrefData) {
    sharedPrefData.putString(getActivity(),
        "CREDENTIALS",
        authServerEvents.getResult().getData().getCredentials());
    sharedPrefData.putString(getActivity(),
        "CARDS",
        authServerEvents.getResult().getData().getCards());
    sharedPrefData.putString(getActivity(),
        "PHOTO",
        authServerEvents.getResult().getData().getPhoto());
    sharedPrefData.putString(getActivity(),
        "NAME",
        authServerEvents.getResult().getData().getName());
    sharedPrefData.putString(getActivity(),
        "AUTH_TOKEN",
        authServerEvents.getResult().getData().getAuthToken());
  }

  private void showPhotoLayout() {
    profilePicLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Photo upload submission. The list is cleared and given one thumb entry, so only that goes out,
   * and the session is marked as uploading. With photoRequired the photo flag is photoRequired on
   * create and false on update. Otherwise, after the permission check, update picks the flag from
   * thumbnailProvided, hasExistingPhoto and photoSkipped, and create sends true only when the
   * stored profile and card photos differ and no picked photo was accepted.
   */
  private void submitCard(Context context, String namespace, String version, String appType,
                          String reqType, String token, String cardId, String userToken,
                          String deviceToken, ArrayList<FormField> fieldValues, String imagePath,
                          String reqType_reqMode) {
    fieldValues.clear();

    FormField formField = new FormField();
    formField.setKey("thumb");
    formField.setValue("image.png");
    formField.setType("photo");
    fieldValues.add(formField);
    UserSession.getInstance().setPhotoUploading(true);

    // Example: create with photoRequired sends [thumb] into getFieldsWithoutThumb, which removes
    // it, so the field list sent is empty.
    if (photoRequired) {
      if (!isUpdateMode) {
        isUploading = false;
        cardDetailInteractor.createCard(context, namespace, version, appType, reqType,
            token, cardId, userToken, deviceToken,
            getFieldsWithoutThumb(formatDateFields(fieldValues)),
            imagePath,
            photoRequired, cardKey, reqType_reqMode, "", this,
            sharedPrefs.getString(context, "DEFAULT_REGION"));
        Analytics.logEvent(Analytics.CREATE_CARD_EVENT, "status", "attempt");

      } else {

        isUploading = true;
        cardDetailInteractor.updateCard(context, namespace, version, appType,
            token, cardKey, cardId, userToken, deviceToken,
            getFieldsWithoutThumb(formatDateFields(fieldValues)),
            imagePath, false,
            reqType_reqMode, this,
            sharedPrefs.getString(context, "DEFAULT_REGION"));
      }
    } else {
      if (checkStoragePermission()) {
        if (isUpdateMode) {
          isUploading = true;
          // Mandatory thumbnail, existing verified photo and no accepted photo: flag false.
          if (thumbnailProvided && hasExistingPhoto && !photoSkipped) {
            if (checkStoragePermission()) {
              cardDetailInteractor.updateCard(context, namespace, version, appType,
                  token, cardKey, cardId, userToken, deviceToken,
                  getFieldsWithoutThumb(formatDateFields(fieldValues)),
                  imagePath, false, reqType_reqMode, this,
                  sharedPrefs.getString(context, "DEFAULT_REGION"));
            }
          } else if (thumbnailProvided && hasExistingPhoto && photoSkipped) {
            if (checkStoragePermission()) {
              cardDetailInteractor.updateCard(context, namespace, version, appType,
                  token, cardKey, cardId, userToken, deviceToken,
                  getFieldsWithoutThumb(formatDateFields(fieldValues)),
                  imagePath, thumbnailProvided, reqType_reqMode, this,
                  sharedPrefs.getString(context, "DEFAULT_REGION"));
            }
          } else if (thumbnailProvided && !hasExistingPhoto && photoSkipped) {
            if (checkStoragePermission()) {
              cardDetailInteractor.updateCard(context, namespace, version, appType,
                  token, cardKey, cardId, userToken, deviceToken,
                  getFieldsWithoutThumb(formatDateFields(fieldValues)),
                  imagePath, thumbnailProvided, reqType_reqMode, this,
                  sharedPrefs.getString(context, "DEFAULT_REGION"));
            }
          } else if (thumbnailProvided && !hasExistingPhoto && !photoSkipped) {
            if (sharedPrefs.getString(context, "USER_PROFILE_PHOTO").isEmpty() || hasCardPhoto) {
              if (checkStoragePermission()) {
                cardDetailInteractor.updateCard(context, namespace, version, appType,
                    token, cardKey, cardId, userToken, deviceToken, getFieldsWithoutThumb(formatDateFields(fieldValues)),
                    imagePath, false, reqType_reqMode, this,
                    sharedPrefs.getString(context, "DEFAULT_REGION"));
              }
            } else {
              if (checkStoragePermission()) {
                cardDetailInteractor.updateCard(context, namespace, version, appType,
                    token, cardKey, cardId, userToken, deviceToken, getFieldsWithoutThumb(formatDateFields(fieldValues)),
                    imagePath, true, reqType_reqMode, this,
                    sharedPrefs.getString(context, "DEFAULT_REGION"));
              }
            }
          } else {
            cardDetailInteractor.updateCard(context, namespace, version, appType,
                token, cardKey, cardId, userToken, deviceToken, getFieldsWithoutThumb(formatDateFields(fieldValues)),
                imagePath, true, reqType_reqMode, this,
                sharedPrefs.getString(context, "DEFAULT_REGION"));
          }

          Analytics.logEvent(Analytics.UPDATE_CARD_EVENT, "status", "attempt");
        } else {
          isUploading = false;
          // Creating from an organization whose card photo differs from the profile photo, with no
          // picked photo accepted: flag true; otherwise photoRequired, which is false on this
          // branch.
          if (organization != null && storedProfilePhoto != null && storedCardPhoto != null && !storedProfilePhoto.equalsIgnoreCase(storedCardPhoto) && !photoReady) {
            cardDetailInteractor.createCard(context, namespace, version, appType, reqType,
                token, cardId, userToken, deviceToken,
                getFieldsWithoutThumb(formatDateFields(fieldValues)),
                imagePath, true, cardKey, reqType_reqMode, "", this,
                sharedPrefs.getString(context, "DEFAULT_REGION"));
          } else {
            cardDetailInteractor.createCard(context, namespace, version, appType, reqType,
                token, cardId, userToken, deviceToken,
                getFieldsWithoutThumb(formatDateFields(fieldValues)),
                imagePath, photoRequired, cardKey, reqType_reqMode, "", this,
                sharedPrefs.getString(context, "DEFAULT_REGION"));
          }
          Analytics.logEvent(Analytics.CREATE_CARD_EVENT, "status", "attempt");

        }
      }
    }
  }

  /**
   * Loads a URL into the view and, once loaded, saves the bitmap through saveImageToFile; failures
   * are ignored.
   */
  private void loadPhotoFromCamera(String photoUrl, ImageView imageView) {
    ImageLoader.getInstance().loadImage(
        photoUrl, imageView,
        imageView.getHeight(), imageView.getWidth(), 0,
        new ImageLoader.ImageLoadCallback() {

          @Override
          public void onLoadFailed() {
          }

          @Override
          public void onLoaded(Bitmap bitmap) {
            AppUtils.saveImageToFile(context, bitmap);
          }
        });
  }

  /**
   * Shows the edited card's own thumbnail, if it has one.
   */
  private void refreshThumbnail() {
    loadProfileImage(findThumbnailUrl(cardInfo), profileImage);
  }

  /**
   * Small-preview loaders follow. Calls that use the stored profile photo pass the grey profile
   * placeholder drawable as the final argument; the others pass 0.
   */
  private void loadCardPhoto(String url) {
    ImageLoader.getInstance().loadImage(
        url,
        profileImageSmall,
        profileImageSmall.getHeight(), profileImageSmall.getWidth(), 0);
  }

  private void loadProfilePhotoInto(ImageView imageView) {
    ImageLoader.getInstance().loadImage(
        sharedPrefs.getString(context, "USER_PROFILE_PHOTO"),
        imageView,
        imageView.getHeight(), imageView.getWidth(), 0);
  }

  private void loadProfilePlaceholder() {
    ImageLoader.getInstance().loadImage(
        sharedPrefs.getString(context, "USER_PROFILE_PHOTO"),
        profileImage,
        profileImage.getHeight(), profileImage.getWidth(),
        R.drawable.place_holder_profile_icon_gray_white_background);
  }

  private void loadProfilePlaceholderSmall() {
    ImageLoader.getInstance().loadImage(
        sharedPrefs.getString(context, "USER_PROFILE_PHOTO"),
        profileImageSmall,
        profileImageSmall.getHeight(), profileImageSmall.getWidth(),
        R.drawable.place_holder_profile_icon_gray_white_background);
  }

  private void loadCardPhotoFromUrl(String photoUrl) {
    ImageLoader.getInstance().loadImage(photoUrl,
        profileImageSmall,
        profileImageSmall.getHeight(), profileImageSmall.getWidth(), 0);
  }

  private void loadUserPhotoPlaceholder() {
    ImageLoader.getInstance().loadImage(
        sharedPrefs.getString(context, "USER_PROFILE_PHOTO"),
        profileImageSmall,
        profileImageSmall.getHeight(), profileImageSmall.getWidth(),
        R.drawable.place_holder_profile_icon_gray_white_background);
  }

  /**
   * Same as loadPhotoFromCamera.
   */
  private void loadPhotoWithCallback(String photoUrl, ImageView imageView) {
    ImageLoader.getInstance().loadImage(
        photoUrl,
        imageView,
        imageView.getHeight(), imageView.getWidth(), 0,
        new ImageLoader.ImageLoadCallback() {
          @Override
          public void onLoadFailed() {
          }

          @Override
          public void onLoaded(Bitmap bitmap) {
            AppUtils.saveImageToFile(context, bitmap);
          }
        });
  }

  private void loadCardPhotoSmall(String photoUrl) {
    ImageLoader.getInstance().loadImage(
        photoUrl, profileImageSmall,
        profileImageSmall.getHeight(), profileImageSmall.getWidth(), 0);
  }

  /**
   * Restores the offset saved before leaving the screen, which is not necessarily the top.
   */
  private void scrollToTop() {
    scrollView.smoothScrollTo(0, scrollPosition);
  }

  /**
   * Submits the details. Editing goes straight to submitCardRequest. Creating uses the saved API
   * token when there is one; otherwise it first requests a token, whose response submits through
   * submitWithToken.
   */
  private void onAgreeClicked() {
    if (isUpdateMode) {
      String requestMode;
      // The mode comes from the toolbar title. It is "create-card" only while the title is still
      // the add-card header and the card is not institution issued. Any other title, including the
      // photo editor or terms title, gives "update-card".
      // The dashboard hides the title, which then reads back as null.
      if (!(String.valueOf(((AppCompatActivity) context)
          .getSupportActionBar().getTitle()).equals(context.getResources()
              .getString(R.string.add_card_header))) || isInstitutionIssued) {
        requestMode = "update-card";
      } else {
        requestMode = "create-card";
      }

      submitCardRequest(context, "responderid123",
          AppUtils.getVersionString(context, false),
          context.getResources().getString(R.string.app_type),
          requestType,
          apiToken,
          cardId,
          sharedPrefs.getString(context, "USER_TOKEN"),
          sharedPrefs.getString(context, "DEVICE_TOKEN"),
          fieldValues,
          imagePath, requestMode);

    } else {
      if (apiToken != null && !apiToken.equalsIgnoreCase("")) {
        submitWithToken(apiToken);
      } else {
        requestCardDetails(context, "responderid123",
            AppUtils.getVersionString(context, false),
            context.getResources().getString(R.string.app_type),
            sharedPrefs.getString(context, "USER_TOKEN"),
            sharedPrefs.getString(context, "DEVICE_TOKEN"),
            getIssuerInfo(organization, cardName)[0],
            getIssuerInfo(organization, cardName)[1]);
      }
    }
  }

  /**
   * Routes taps by view id; does nothing once the fragment is detached.
   */
  private void handleClick(View v) {
    if (!isAdded()) {
      return;
    }
    switch (v.getId()) {
      case R.id.add_card_button: {
        // Add card runs submitForm when a photo is required or the storage check reports true.
        if (photoRequired || checkStoragePermission()) {
          submitForm();
        }
        break;
      }
      case R.id.btn_upload_photo: {
        showRetryDialog();
        break;
      }
      case R.id.delete_icon: {
        confirmDeleteCard();
        break;
      }
      case R.id.help_icon: {
        onHelpClicked();
        break;
      }
      // Either signature view opens the signature screen and marks the form for rebuild on return.
      case R.id.layout_signature_image:
      case R.id.linear_add_signature: {
        if (bitmapCache != null) {
          needsSetup = true;
          profilePhotoPending = true;
          bitmapCache.openSignatureScreen(requireContext(),
              new DigitalSignatureFragment(),
              DigitalSignatureFragment.Companion.getTag());
        }
        break;
      }
      case R.id.linear_agree_button: {
        onAgreeClicked();
        break;
      }
      case R.id.linear_rotate_left: {
        rotatePhoto(true);
        break;
      }
      case R.id.linear_rotate_right: {
        rotatePhoto(false);
        break;
      }
      case R.id.profile_image: {
        if (cardInfo != null && cardInfo.isEditable()) {
          showRetryDialog();
        }
        break;
      }
      case R.id.text_accept: {
        onAcceptPhoto();
        break;
      }
      case R.id.text_cancel: {
        cancelPhotoEdit();
        break;
      }
      case R.id.text_change: {
        pickPhoto();
        break;
      }
      case R.id.tv_learn_more: {
        openLearnMore();
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Briefly hides and reshows the field list, then opens the photo-source dialog with this
   * fragment as its callback, reached through takePhoto or chooseFromLibrary.
   */
  private void showRetryDialog() {
    cardDetailList.setVisibility(RecyclerView.GONE);
    new Handler().postDelayed(this::showCardList, 50);
    new AppDialogs(context, this);
  }

  /**
   * Sends the photo through submitCard with the upload-photo message and the shared field-value
   * list.
   */
  private void uploadPhoto() {
    submitCard(context, "responderid123",
        AppUtils.getVersionString(context, false),
        context.getResources().getString(R.string.app_type),
        requestType, apiToken, cardId,
        sharedPrefs.getString(context, "USER_TOKEN"),
        sharedPrefs.getString(context, "DEVICE_TOKEN"),
        uploadFieldValues, imagePath, "upload-photo");
  }

  /**
   * Moves to the confirm step with the card the server returned: records its key and fields, takes
   * the first picture field keyed thumb as the confirm image, and fills the labels.
   */
  private void showConfirmUpdate(CardResult cardResult) {
    stepStack.add("confirm-update");
    cardKey = cardResult.getCard().getCard().getCardId();
    confirmFields = cardResult.getCard().getCard().getFields();
    for (int i = 0; i < cardResult.getCard().getCard().getFields().size(); i++) {
      if (!AppUtils
          .isEmptyOrNull(cardResult.getCard().getCard().getFields().get(i).getType())
          && cardResult.getCard().getCard().getFields().get(i).getType().equalsIgnoreCase("picture")
          && cardResult.getCard().getCard().getFields().get(i).getKey().equalsIgnoreCase("thumb")) {
        signatureUrl = cardResult.getCard().getCard().getFields().get(i).getValue();
        break;
      }
    }
    templateNameValue = cardResult.getCard().getCard().getTemplateName().toUpperCase();
    instituteNameValue = cardResult.getCard().getCard().getTitle();
    orgTypeValue = cardResult.getCard().getCard().getOrganizationName();
    showConfirmStep();
  }

  /**
   * Overload that supplies a throwaway editTexts list.
   */
  private void validateFields(ArrayList<FormField> values, ArrayList<CardField> fields, FormFieldAdapter adapter) {
    validateFields(values, new ArrayList<>(), fields, adapter);
  }

  /**
   * Prepares the upload-photo step for an existing card. Only the first field keyed thumb is read:
   * its mandatory flag sets thumbnailProvided, and a mandatory thumb with no value and no stored
   * profile photo sets thumbMissing and clears hasNewPhoto and photoSkipped. The placeholder goes
   * up, the card photo loads, and upload-photo is pushed once. The photo loads before
   * checkPhotoRequired runs, so that load sees the previous photoRequired value.
   */
  private void loadFromCardInfo(CardInfo cardInfo) {
    cardTitle = cardInfo.getTitle();
    cardKey = cardInfo.getCardId();
    for (CardField cardField : cardInfo.getFields()) {
      if (!cardField.getKey().equalsIgnoreCase("thumb")) {
        continue;
      }
      if (cardField.isMandatory() != null) {
        if (cardField.isMandatory()) {
          thumbnailProvided = true;
        } else {
          thumbnailProvided = false;
        }
        if (cardField.isMandatory()
            && AppUtils.isEmptyOrNull(cardField.getValue()) && AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"))) {
          thumbMissing = true;
          hasNewPhoto = false;
          photoSkipped = false;
        } else {
          thumbMissing = false;
        }
      }
      break;
    }
    bitmap = null;
    profileImage.setImageDrawable(requireContext().getResources()
        .getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
    photoUrl = findThumbnailUrl(cardInfo);
    loadProfileImage(photoUrl, profileImage);
    checkPhotoRequired(cardInfo.getFields());
    templateNameValue = cardInfo.getTemplateName().toUpperCase();
    instituteNameValue = cardInfo.getTitle();
    orgTypeValue = cardInfo.getOrganizationName();
    if (!stepStack.contains("upload-photo")) {
      stepStack.add("upload-photo");
    }
  }

  /**
   * Same as loadFromCardInfo for a card returned by the server, but it also stores the photo URL
   * in preferences, marks a photo as pending and shows the upload step at once.
   */
  private void loadFromCardDetail(Card cardDetail) {
    cardTitle = cardDetail.getTitle();
    cardKey = cardDetail.getCardId();
    for (CardField cardField : cardDetail.getFields()) {
      if (!cardField.getKey().equalsIgnoreCase("thumb")) {
        continue;
      }
      if (cardField.isMandatory() != null) {
        if (cardField.isMandatory()) {
          thumbnailProvided = true;
        } else {
          thumbnailProvided = false;
        }
        if (cardField.isMandatory()
            && AppUtils.isEmptyOrNull(cardField.getValue()) && AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"))) {
          thumbMissing = true;
          hasNewPhoto = false;
          photoSkipped = false;
        } else {
          thumbMissing = false;
        }
      }
      break;
    }
    bitmap = null;
    profileImage.setImageDrawable(requireContext().getResources().getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
    photoUrl = findThumbnailUrlFromCard(cardDetail);
    sharedPrefs.putString(context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", photoUrl);
    profilePhotoPending = true;
    loadProfileImage(photoUrl,
        profileImage);

    checkPhotoRequired(cardDetail.getFields());

    templateNameValue = cardDetail.getTemplateName().toUpperCase();
    instituteNameValue = cardDetail.getTitle();
    orgTypeValue = cardDetail.getOrganizationName();

    if (!stepStack.contains("upload-photo")) {
      stepStack.add("upload-photo");
    }
    showUploadPhotoStep();
  }

  /**
   * Starts a storage permission request and returns permissionDenied as it stands when the
   * requester's constructor returns. That field turns true only inside onPermissionGranted and
   * stays true afterwards.
   */
  private boolean checkStoragePermission() {
    new PermissionRequester(
        PermissionType.STORAGE, 7, context,
        true, context.getResources().getString(R
        .string.here_needs_read_and_write_storage_permission),
        new PermissionCallback() {
          @Override
          public void onPermissionGranted() {
            permissionDenied = true;
          }
        });
    return permissionDenied;
  }

  /**
   * Pops the whole back stack; returns true when there are no fragments or the pop was requested,
   * false when an exception occurs.
   */
  private boolean popBackStack() {
    try {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      if (fm.getFragments().size() == 0) {
        return true;
      } else {
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Authenticates with the given type. register sets isRegisterFlow and logs a register attempt;
   * any other type, such as restore, logs a login attempt. isRegisterFlow is later passed to the
   * email verification screen.
   */
  private void sendAuthRequest(Context context, String namespace, String version, String appType,
                               String authToken, String type, String deviceId, String deviceName) {
    String event;
    if (type.equalsIgnoreCase("register")) {
      isRegisterFlow = true;
      event = Analytics.REGISTER_EVENT;
    } else {
      isRegisterFlow = false;
      event = Analytics.LOGIN_EVENT;
    }
    Analytics.logEvent(event, "status", "attempt");
    authPresenter.authenticateUser(context, namespace, version, appType, authToken, type, deviceId,
        "Android", deviceName, "Android", this, sharedPrefs.getString(context, "DEFAULT_REGION"));
  }

  /**
   * Next on the security step: validates the authentication inputs into authFieldValues, then
   * requests a token; the token response calls submitWithToken, which sends authFieldValues for
   * check-card-exists. Unlike submitForm, an exception during validation is printed and the flag
   * checks still run.
   */
  private void validateAndSave() {
    if (!submitInProgress) {
      new Handler().postDelayed(this::clearSubmitFlag, 1000);
      submitInProgress = true;
      try {
        fieldValues.clear();
        editTextsAll.clear();
        validateFields(
            authFieldValues,
            new ArrayList<>(),
            authFieldList,
            newFieldsAdapter);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (lengthErrorFlag || requiredErrorFlag || numericLengthFlag
          || invalidNumericFlag
          || numericErrorFlag || dateErrorFlag || dateRangeErrorFlag
          || numericRangeErrorFlag
          || minLengthError) {
        AppUtils.hideKeyboardFromActivity(context);
        new AppDialogs(context, getResources().getString(R.string.oops_title),
            getResources().getString(R.string.minimum_length_error),
            context.getResources().getString(android.R.string.ok),
            new DialogCallback() {

              @Override
              public void onTextEntered(CharSequence authCode) {
              }

              @Override
              public void onNegativeButton() {
                lengthErrorFlag = false;
                requiredErrorFlag = false;
                numericLengthFlag = false;
                invalidNumericFlag = false;
                numericErrorFlag = false;
                dateErrorFlag = false;
                dateRangeErrorFlag = false;
                numericRangeErrorFlag = false;
                minLengthError = false;
              }

              @Override
              public void onPositiveButton() {
              }

              @Override
              public void onOptionSelected(int requestCode,
                                         String titleType,
                                         String titleName,
                                         Organization organization) {
              }
            });
      } else {
        formatDateFields(fieldValues);
        AppUtils.hideKeyboardFromActivity(context);
        if (dateFieldFlag) {
          new AppDialogs(context, getResources().getString(R.string.oops_title),
              getResources().getString(R.string.minimum_length_error),
              context.getResources().getString(android.R.string.ok),
              new DialogCallback() {

                @Override
                public void onTextEntered(CharSequence authCode) {
                }

                @Override
                public void onNegativeButton() {
                  dateFieldFlag = false;
                }

                @Override
                public void onPositiveButton() {
                }

                @Override
                public void onOptionSelected(int requestCode,
                                           String titleType,
                                           String titleName,
                                           Organization organization) {
                }
              });
        } else {
          requestCardDetails(context, "responderid123",
              AppUtils.getVersionString(context, false),
              context.getResources().getString(R.string.app_type),
              sharedPrefs.getString(context, "USER_TOKEN"),
              sharedPrefs.getString(context, "DEVICE_TOKEN"),
              getIssuerInfo(organization, cardName)[0],
              getIssuerInfo(organization, cardName)[1]);
        }
      }
    }
  }

  @Override
  public void onCardAdded(Card card) {
  }

  /**
   * Restores the saved scroll position once the view exists.
   */
  @Override
  public void onViewCreated(View target, Bundle bundle) {
    super.onViewCreated(target, bundle);
    scheduleFetch();
  }

  /**
   * Back handling for the steps. With zero or one step it ends the card flow in the session and
   * returns true. Otherwise, with jumpTo it pops the current step, then shows the new top and
   * returns false. Example: [check-card-exists, update-card] with jumpTo pops to check-card-exists
   * and shows the security step. onCreateOptionsMenu calls it with false to reapply the current
   * step.
   */
  public boolean handleBackStack(boolean jumpTo) {
    if (stepStack.size() != 1 && stepStack.size() != 0) {
      if (jumpTo) {
        stepStack.pop();
      }
      if (stepStack.peek().equals("check-card-exists")) {
        showSecurityStep();
      } else if (stepStack.peek().equals("update-card")) {
        showDetailsStep();
      } else if (stepStack.peek().equals("confirm-update")) {
        showConfirmStep();
      } else if (stepStack.peek().equals("upload-photo")) {
        showUploadPhotoStep();
      }
      return false;
    } else {
      UserSession.getInstance().setCardFlowActive(false);
      return true;
    }
  }

  @Override
  public void onCardChanged(Card card) {
  }

  @Override
  public void onCardUpdated(Card card) {
  }

  /**
   * Unlinks the card named by value, using the stored auth, user and device tokens.
   */
  @Override
  public void onMessage(String value) {
    cardDashboard.unlinkCard(getActivity(), addCredentialApi, CARD_CREATE_FIELD, "responderid123",
        AppUtils.getVersionString(getActivity(), false),
        getActivity().getResources().getString(R.string.app_type),
        sharedPrefs.getString(getActivity(), "AUTH_TOKEN"),
        new DeviceIdProvider().getDeviceId(getActivity()),
        sharedPrefs.getString(getActivity(), "USER_TOKEN"),
        sharedPrefs.getString(getActivity(), "DEVICE_TOKEN"), value, this);
  }

  /**
   * Add-card header for a new card and edit-card otherwise; exceptions, for example from a cleared
   * context after detach, are swallowed.
   */
  public void updateActionBarTitle() {
    try {
      String title;
      if (organization != null) {
        title = context.getResources().getString(R.string.add_card_header);
      } else {
        title = context.getResources().getString(R.string.edit_card);
      }
      setToolbarTitle(title);
    } catch (Exception e) {
    }
  }

  @Override
  public void onCardRemoved(Card card) {
  }

  /**
   * Request codes: 1 is a library pick, forwarded to the cropper as 16; 2 is the camera capture;
   * 16 shows the cropped image; 26 is the welcome screen, whose result 27 closes the task's
   * activities; 33 is email verification, and any result but OK finishes the activity.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 1:
        menu.findItem(R.id.next_menu_item).setVisible(true);
        if (resultCode == Activity.RESULT_OK
            && context != null) {
          photoSource = "library";
          fromLibrary = true;
          AppUtils.startActivityForResultWithUri(getActivity(),
              CropperActivity.class, intent.getData(),
              16, true, false);
        }
        break;
      case 2:
        if (resultCode == Activity.RESULT_OK) {
          photoSource = "camera";
          fromLibrary = false;
          menu.findItem(R.id.next_menu_item).setVisible(false);
          onCameraPhotoTaken();
        }
        break;
      case 16:
        if (resultCode == Activity.RESULT_OK) {
          menu.findItem(R.id.next_menu_item).setVisible(false);
          onLibraryPhotoPicked(UserSession.getInstance().getCroppedImageUri());
        }
        break;
      case 26:
        if (resultCode == 27) {
          getActivity().finishAffinity();
        }
        break;
      case 33:
        if (resultCode != Activity.RESULT_OK) {
          getActivity().finish();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept for the many context lookups; onDetach clears it, which is why delayed callbacks such
    // as toggleTermsView check isAdded first.
    this.context = context;
  }

  @Override
  public void onCardSelected(Card card) {
  }

  /**
   * Inflates the menu and stores it in menu, which every step method uses, then picks the starting
   * step. A card that is not editable hides Save and shows Next only when notEditable is set;
   * otherwise the top step or the presence of authentication fields picks upload-photo, security
   * or details. handleBackStack(false) then reapplies the top step when more than one is stacked.
   */
  @Override
  public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
    optionsMenu.clear();
    inflater.inflate(R.menu.fragment_card_detail_fill_form, optionsMenu);
    menu = optionsMenu;
    optionsMenu.findItem(R.id.agree_menu_item).setVisible(false);
    if (cardInfo != null && !cardInfo.isEditable()) {
      optionsMenu.findItem(R.id.save_menu_item).setVisible(false);
      if (notEditable) {
        optionsMenu.findItem(R.id.next_menu_item).setVisible(true);
      } else {
        optionsMenu.findItem(R.id.next_menu_item).setVisible(false);
      }
      stepNameText.setText(context.getResources().getString(R.string.enter_your_details));
      AppUtils.setAccessibilityDescription(stepNameText,
          getString(R.string.enter_your_details) + " Heading");
    } else if (!stepStack.isEmpty() && stepStack.peek().equals("upload-photo")) {
      showUploadPhotoStep();
    } else if (authFieldList != null && authFieldList.size() > 0) {
      showSecurityStep();
    } else {
      showDetailsStep();
    }
    super.onCreateOptionsMenu(optionsMenu, inflater);
    handleBackStack(false);
    AppUtils.style_menu_items(getActivity(), optionsMenu);
  }

  /**
   * Camera choice from the photo dialog: clears the uploading mark and passes true to
   * PermissionRequester; chooseFromLibrary passes false.
   */
  @Override
  public void takePhoto() {
    UserSession.getInstance().setPhotoUploading(false);
    new PermissionRequester(getActivity(), true);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    context = null;
  }

  @Override
  public void chooseFromLibrary() {
    UserSession.getInstance().setPhotoUploading(false);
    new PermissionRequester(getActivity(), false);
  }

  /**
   * After a successful authentication, stores the email claim from the deep-link token and opens
   * email verification for result 33.
   */
  @Subscribe
  public void onAuthenticationEvent(AuthSuccessEvent event) throws Exception {
    if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
      String emailId = new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "email");
      if (emailId != null) {
        sharedPrefs.putString(getActivity(), "EMAIL_ID", emailId);
      }
      sharedPrefs.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
      AppUtils.startActivityForResultBooleans(getActivity(), EmailVerifyCodeActivity.class,
          new Bundle(), "IS_NOT_REGISTERED", isRegisterFlow,
          "IS_FROM_DEEP_LINKING", true, 33, true);
    }
  }

  @Subscribe
  public void onAuthenticationEventError(AuthenticateEmailErrorEvent errorEvent) {
    AppUtils.showSnackbarOnLayout(coordinatorLayout,
        ErrorMessages.getMessage(getActivity(),
            errorEvent.getCode(), errorEvent.getMessage()), true);
  }

  /**
   * A successful registration stores the user and device tokens and writes SUCCESS_DASHBOARD,
   * which later setups read as signed in. The email claim is read from the deep-link token, and
   * failures there are ignored.
   */
  @Subscribe
  public void onAutoRegistrationEvent(RegisterSuccessEvent event) {
    if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
      String analyticsEvent;
      if (event.getResponse().getAction().equalsIgnoreCase("register")) {
        isRegisterFlow = true;
        analyticsEvent = Analytics.REGISTER_EVENT;
      } else {
        isRegisterFlow = false;
        analyticsEvent = Analytics.LOGIN_EVENT;
      }
      Analytics.logEvent(analyticsEvent, "status", "attempt");
      try {
        String emailId = new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "email");
        if (emailId != null) {
          sharedPrefs.putString(getActivity(), "EMAIL_ID", emailId);
        }
      } catch (Exception e) {
      }
      sharedPrefs.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
      sharedPrefs.putString(getActivity(), "USER_TOKEN", event.getResponse().getUserToken());
      sharedPrefs.putString(getActivity(), "DEVICE_TOKEN", event.getResponse().getDeviceToken());
      sharedPrefs.putString(getActivity(), "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
    }
  }

  /**
   * Shows the error and closes the activity 500 ms later.
   */
  @Subscribe
  public void onAutoRegistrationEventError(AutoRegistrationErrorEvent errorEvent) {
    AppUtils.showSnackbarOnLayout(coordinatorLayout,
        ErrorMessages.getMessage(getActivity(),
            errorEvent.getCode(), errorEvent.getMessage()), true);
    new Handler().postDelayed(this::finishActivity, 500);
  }

  /**
   * Session error codes for a signed-in user go to the shared session handler; anything else shows
   * a snackbar. The failure and its message are tracked for create or update, and on the confirm
   * step the confirmation is reset one second later so Save can be retried.
   */
  @Subscribe
  public void onCardDetailErrorEvent(CardDetailErrorEvent errorEvent) throws Exception {
    if (new ErrorMessages().getSessionErrorCodes().contains(errorEvent.getCode()) && !sharedPrefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
      AppUtils.handleSessionError(context, sharedPrefs, errorEvent.getCode(), errorEvent.getMessage());
    } else {
      AppUtils.showSnackbarOnLayout(coordinatorLayout,
          ErrorMessages.getMessage(context, errorEvent.getCode(), errorEvent.getMessage()),
          true);
    }
    if (isUpdateMode) {
      analyticsParamsUpdate.put("status", "failure");
      analyticsParamsUpdate.put("cause", ErrorMessages.getMessage(context, errorEvent.getCode(), errorEvent.getMessage()));
    } else {
      analyticsParams.put("status", "failure");
      analyticsParams.put("cause", ErrorMessages.getMessage(context, errorEvent.getCode(), errorEvent.getMessage()));
    }
    if (isUpdateMode) {
      Analytics.trackEvent(Analytics.UPDATE_CARD_EVENT, analyticsParamsUpdate);
    } else {
      Analytics.trackEvent(Analytics.CREATE_CARD_EVENT, analyticsParams);
    }

    if (stepStack.peek().equals("confirm-update")) {
      new Handler().postDelayed(this::onConfirmFailed, 1000);
    }
  }

  @Subscribe
  public void onCheckUserErrorEvent(CheckUserErrorEvent errorEvent) throws Exception {
    // Delegates to cardDashboard; onErrorEvent receives the same event type as well.
    cardDashboard.onCardCheckFailure(errorEvent);
  }

  @Subscribe
  public void onCheckUserServerEvent(CheckSuccessEvent event) {
    // Delegates to cardDashboard; onServerEvent also receives CheckSuccessEvent.
    cardDashboard.onTokenReceived(event);
  }

  @Override
  public void onClick(View v) {
    if (isAdded()) {
      handleClick(v);
    }
  }

  /**
   * Delete finished, so check-user events are handled normally again.
   */
  @Subscribe
  public void onDeleteCardEvent(UnlinkResponseEvent event) {
    isDeleting = false;
    cardDashboard.onEmailVerifyResult(event);
  }

  @Subscribe
  public void onDeleteCardEventError(UnlinkErrorEvent errorEvent) throws Exception {
    isDeleting = false;
    cardDashboard.onVerifyFailed(errorEvent);
  }

  /**
   * Outside a delete, a check-user error shows the message and reopens the welcome screen after
   * 500 ms.
   */
  @Subscribe
  public void onErrorEvent(CheckUserErrorEvent networkEvent) {
    if (!isDeleting) {
      AppUtils.showSnackbar(ErrorMessages.getMessage(getActivity(),
          networkEvent.getCode(), networkEvent.getMessage()), getActivity(), false);
      new Handler().postDelayed(this::openWelcomeScreen, 500);
    }
  }

  /**
   * Same session routing as onCardDetailErrorEvent, then the confirm step is reset after one
   * second.
   */
  @Subscribe
  public void onGetTokenErrorEvent(GetTokenErrorEvent errorEvent) throws Exception {
    if (new ErrorMessages().getSessionErrorCodes().contains(errorEvent.getCode()) && !sharedPrefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
      AppUtils.handleSessionError(context, sharedPrefs, errorEvent.getCode(), errorEvent.getMessage());
    } else {
      AppUtils.showSnackbarOnLayout(coordinatorLayout,
          ErrorMessages.getMessage(context, errorEvent.getCode(), errorEvent.getMessage()),
          true);
    }
    if (stepStack.peek().equals("confirm-update")) {
      new Handler().postDelayed(this::onGetTokenRetry, 1000);
    }
  }

  /**
   * Keeps the token for later calls and submits with it.
   */
  @Subscribe
  public void onGetTokenResponseEvent(GetTokenResponseEvent event) {
    if (event.getData().getStatus().equalsIgnoreCase("success")) {
      apiToken = event.getData().getToken();
      submitWithToken(apiToken);
    }
  }

  /**
   * The error message names the step that failed. confirm-update schedules the reset and shows
   * field errors on the details adapter, check-card-exists shows them on the security adapter,
   * upload-photo shows the first error as a snackbar, and any other message is ignored.
   */
  @Subscribe
  public void onIssueCardServerErrorEvent(CardIssueError errorEvent) {
    FormFieldAdapter currentFormFieldAdapter;
    if (errorEvent.getMessage().equalsIgnoreCase("confirm-update")) {
      new Handler().postDelayed(this::onIssueRetry, 1000);
      currentFormFieldAdapter = cardFieldsAdapter;
    } else if (errorEvent.getMessage().equalsIgnoreCase("check-card-exists")) {
      currentFormFieldAdapter = newFieldsAdapter;
    } else {
      if (errorEvent.getMessage().equalsIgnoreCase("upload-photo")) {
        AppUtils.showSnackbarOnLayout(coordinatorLayout, errorEvent.getErrors().get(0).getErrorMessage(),
            true);
      }
      return;
    }
    currentFormFieldAdapter.showValidationErrors(errorEvent.getErrors());
  }

  /**
   * Result of an issue, create, update or upload call, routed by its message and the server's next
   * step. check-card-exists leads to confirm, upload-photo or the details form with the returned
   * fields; create, update and upload lead to upload-photo or confirm; any other message that
   * reports success ends the flow.
   */
  @Subscribe
  public void onIssueCardServerEvent(CardResult cardResult) {
    if (cardResult.getMessage().equalsIgnoreCase("check-card-exists")) {
      if (cardResult.getCard().getNextStepAction().equalsIgnoreCase("confirm-update")) {
        showConfirmUpdate(cardResult);
      } else {
        if (cardResult.getCard().getNextStepAction().equalsIgnoreCase("upload-photo")) {
          loadFromCardDetail(cardResult.getCard().getCard());
        } else {
          cardTitle = cardResult.getCard().getCard().getTitle();
          cardKey = cardResult.getCard().getCard().getCardId();
          profileImage.setImageDrawable(requireContext().getResources()
              .getDrawable(R.drawable.place_holder_profile_icon_gray_white_background));
          photoUrl = findThumbnailUrlFromCard(cardResult.getCard().getCard());
          sharedPrefs.putString(context, "CARD_ENTER_YOUR_INFORMATION_PHOTO", photoUrl);
          profilePhotoPending = true;
          loadProfileImage(photoUrl,
              profileImage);

          showCardFields(cardResult.getCard().getCard().getFields());
        }
      }
    } else if (cardResult.getMessage().equalsIgnoreCase("update-card")
        || cardResult.getMessage().equalsIgnoreCase("create-card")
        || cardResult.getMessage().equalsIgnoreCase("upload-photo")) {
      if (cardResult.getCard().getNextStepAction().equalsIgnoreCase("upload-photo")) {
        loadFromCardDetail(cardResult.getCard().getCard());
      } else if (cardResult.getCard().getNextStepAction().equalsIgnoreCase("confirm-update")) {
        showConfirmUpdate(cardResult);
      }
    } else {
      // Success: tracks pic_source (library, camera or profile-pic), clears both card sources,
      // asks the session to refresh cards, credentials and the dashboard, then opens the dashboard
      // when the welcome activity is on top or pops the back stack otherwise.
      if (cardResult.getCard().getStatus().equalsIgnoreCase("success")) {
        UserSession.getInstance().setCardFlowActive(false);
        if (isUpdateMode) {
          successParamsUpdate.put("status", "success");
          if (photoSource.equalsIgnoreCase("library")) {
            successParamsUpdate.put("pic_source", "library");
          } else if (photoSource.equalsIgnoreCase("camera")) {
            successParamsUpdate.put("pic_source", "camera");
          } else {
            successParamsUpdate.put("pic_source", "profile-pic");
          }
        } else {
          successParams.put("status", "success");
          if (photoSource.equalsIgnoreCase("library")) {
            successParams.put("pic_source", "library");
          } else if (photoSource.equalsIgnoreCase("camera")) {
            successParams.put("pic_source", "camera");
          } else {
            successParams.put("pic_source", "profile-pic");
          }
        }
        if (isUpdateMode) {
          Analytics.trackEvent(Analytics.UPDATE_CARD_EVENT, successParamsUpdate);
        } else {
          Analytics.trackEvent(Analytics.CREATE_CARD_EVENT, successParams);
        }

        organization = null;
        cardInfo = null;
        UserSession.getInstance().setRefreshCards(true);
        UserSession.getInstance().setRefreshCredentials(true);
        UserSession.getInstance().setRefreshDashboard(true);
        if (ActivityUtils.getTopActivityName(context)
            .equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
          AppUtils.startActivityAndFinish(getActivity(),
              DashboardNativeActivity.class, null, true);
        } else {
          popBackStack();
        }
      }
    }
  }

  /**
   * Outside a delete, stores the auth token and marks the session authenticated. A real photo URL
   * becomes the profile photo, while empty or the text null removes it. Registered true offers a
   * login through a restore authentication or goes back to welcome; false sends the card invite;
   * anything else stores the user data.
   */
  @Subscribe
  public void onServerEvent(CheckSuccessEvent event) {
    if (!isDeleting) {
      sharedPrefs.putString(getActivity(), "AUTH_TOKEN", event.getResult().getData().getAuthToken());
      UserSession.getInstance().setAuthenticated(true);
      if (event.getResult().getData().getPhoto() != null && !event.getResult().getData().getPhoto().isEmpty() && !event.getResult().getData().getPhoto().equalsIgnoreCase("null")) {
        sharedPrefs.putString(getActivity(), "USER_PROFILE_PHOTO", event.getResult().getData().getPhoto());
      } else {
        sharedPrefs.remove(getActivity(), "USER_PROFILE_PHOTO");
      }
      if (event.getResult().getData().getName() != null && !event.getResult().getData().getName().isEmpty()) {
        event.getResult().getData().getName().equalsIgnoreCase("null");
      }
      if (event.getResult().getData().getRegistered()
          .equalsIgnoreCase("true")) {
        String message;
        if (!AppUtils.isEmptyOrNull(event.getResult().getMessage())) {
          message = event.getResult().getMessage();
        } else {
          message = getActivity().getResources().getString(R.string.this_email_already_registered);
        }
        new AppDialogs(
            getActivity(),
            getActivity().getResources().getString(
                R.string.login_small),
            message,
            getActivity().getResources().getString(
                R.string.yes_continue),
            getActivity().getResources().getString(
                R.string.no_thanks),
            new DialogCallback() {
              @Override
              public void onTextEntered(CharSequence authCode) {
              }

              @Override
              public void onNegativeButton() {
                AppUtils.relaunchActivity(getActivity(), WelcomeAddIdCard.class);
              }

              @Override
              public void onPositiveButton() {
                sendAuthRequest(
                    getActivity(),
                    "responderid123",
                    AppUtils.getVersionString(getActivity(), false),
                    getActivity().getResources().getString(
                        R.string.app_type),
                    event.getResult().getData().getAuthToken(),
                    "restore",
                    new DeviceIdProvider().getDeviceId(getActivity()), AppUtils.getDeviceName());
              }

              @Override
              public void onOptionSelected(int requestCode,
                                         String titleType,
                                         String titleName,
                                         Organization organization) {
              }
            });
      } else if (event.getResult().getData().getRegistered()
          .equalsIgnoreCase("false")) {
        sendCardInvite(getActivity(), "responderid123", AppUtils.getVersionString(getActivity(), false),
            getActivity().getResources().getString(R.string.app_type), event.getResult().getData().getAuthToken(),
            AppUtils.getQueryParam(context, "token"), new DeviceIdProvider().getDeviceId(getActivity()), AppUtils.getDeviceName());
      } else {
        storeUserData(event, sharedPrefs);
      }
    }
  }

  @Override
  public void onCardError(Card card) {
  }

  /**
   * Agree submits the confirmation with forceSave set. Next validates for the top step unless the
   * card is not editable. Save opens the terms page first for an organization card with a terms
   * URL until forceSave is set, and otherwise submits the confirmation.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.agree_menu_item:
        forceSave = true;
        submitConfirmUpdate(apiToken);
        return true;
      case R.id.next_menu_item:
        if (!notEditable) {
          if (stepStack.peek().equals("check-card-exists")) {
            validateAndSave();
          } else if (stepStack.peek().equals("upload-photo")) {
            validateAndUpload();
          } else if (stepStack.peek().equals("update-card")) {
            submitForm();
          }
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.save_menu_item:
        if (organization != null && !forceSave
            && !AppUtils.isEmptyOrNull(organization.getCards().get(Integer.valueOf(selectedPosition)).getTermsUrl())) {
          toggleTermsView(true);
        } else {
          submitConfirmUpdate(apiToken);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCardClosed(Card card) {
  }

  /**
   * On the security step, issues the check-card-exists call with the collected authentication
   * values and requestMode; otherwise submits the details, with create-card or update-card chosen
   * from the toolbar title and isInstitutionIssued exactly as in onAgreeClicked.
   */
  public void submitWithToken(String token) {
    if (stepStack.peek().equals("check-card-exists")) {
      cardDetailInteractor.issueCard(context, "responderid123",
          AppUtils.getVersionString(context, false),
          context.getResources().getString(R.string.app_type), requestType, token,
          cardKey, cardId, sharedPrefs.getString(context, "USER_TOKEN"),
          sharedPrefs.getString(context, "DEVICE_TOKEN"), authFieldValues, this, "check-card-exists", requestMode,
          null, null, sharedPrefs.getString(context, "DEFAULT_REGION"));
    } else {
      String requestMode;
      if (!(String.valueOf(((AppCompatActivity) context)
          .getSupportActionBar().getTitle()).equals(context.getResources()
              .getString(R.string.add_card_header))) || isInstitutionIssued) {
        requestMode = "update-card";
      } else {
        requestMode = "create-card";
      }
      submitCardRequest(context, "responderid123",
          AppUtils.getVersionString(context, false),
          context.getResources().getString(R.string.app_type),
          requestType, token, cardId,
          sharedPrefs.getString(context, "USER_TOKEN"),
          sharedPrefs.getString(context, "DEVICE_TOKEN"),
          fieldValues, imagePath, requestMode);
    }
  }

  /**
   * Confirms the card with no field values, the confirm-update message and mode 2.
   */
  public void submitConfirmUpdate(String token) {
    cardDetailInteractor.issueCard(context, "responderid123",
        AppUtils.getVersionString(context, false),
        context.getResources().getString(R.string.app_type), requestType, token,
        cardKey, cardId, sharedPrefs.getString(context, "USER_TOKEN"),
        sharedPrefs.getString(context, "DEVICE_TOKEN"), new ArrayList<>(), this, "confirm-update", 2,
        null, null, sharedPrefs.getString(context, "DEFAULT_REGION"));
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Binds views. Step-three views are looked up inside stepThreeLayout, so institute_name there
   * resolves to that layout's copy rather than the header's.
   */
  @Override
  public void bindViews(View view) {
    toolbar = requireActivity().findViewById(R.id.toolbar);
    instituteName = view.findViewById(R.id.institute_name);
    linearList = view.findViewById(R.id.linear_list);
    coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
    cardDetailList = view.findViewById(R.id.card_detail_list_view);
    profileImage = view.findViewById(R.id.profile_image);
    profileImageSmall = view.findViewById(R.id.img_profile_image);
    userNameText = view.findViewById(R.id.user_name);
    updateLayout = view.findViewById(R.id.layout_update);
    takeProfileImage = view.findViewById(R.id.take_profile);
    rotateLeftLayout = view.findViewById(R.id.linear_rotate_left);
    rotateRightLayout = view.findViewById(R.id.linear_rotate_right);
    cancelText = view.findViewById(R.id.text_cancel);
    acceptText = view.findViewById(R.id.text_accept);
    moderationText = view.findViewById(R.id.text_moderation);
    profileRelativeLayout = view.findViewById(R.id.profile_relative);
    tempNameText = view.findViewById(R.id.user_temp_name);
    orgNameText = view.findViewById(R.id.user_org_name);

    addCardButton = view.findViewById(R.id.add_card_button);
    bottomBarCard = view.findViewById(R.id.linear_bottom_bar);

    helpIcon = view.findViewById(R.id.help_icon);
    AppUtils.setAccessibilityDescription(helpIcon, getString(R.string.get_help) + " Button");
    parentLayout = view.findViewById(R.id.relative_parent_card_detail);
    scrollView = view.findViewById(R.id.nested_scrollview);
    addSignatureLayout = view.findViewById(R.id.linear_add_signature);
    whiteLayout = view.findViewById(R.id.linear_white);
    signatureImageLayout = view.findViewById(R.id.layout_signature_image);
    lineForWhiteLayout = view.findViewById(R.id.linear__line_for_white);
    termsLayout = view.findViewById(R.id.relative_terms_condition);
    termsWebView = view.findViewById(R.id.web_view_add_request);
    signatureImageView = view.findViewById(R.id.image_view_signature);
    uploadPhotoText = view.findViewById(R.id.btn_upload_photo);
    AppUtils.setAccessibilityDescription(uploadPhotoText,
        getString(R.string.upload_photo) + " Button");
    changeText = view.findViewById(R.id.text_change);
    agreeButtonLayout = view.findViewById(R.id.linear_agree_button);
    termsText = view.findViewById(R.id.text_terms_use);
    stepNameText = view.findViewById(R.id.tv_step_name);
    deleteIcon = view.findViewById(R.id.delete_icon);
    AppUtils.setAccessibilityDescription(deleteIcon, getString(R.string.delete_card) + " Button");
    learnMoreText = view.findViewById(R.id.tv_learn_more);
    // Underlines learn more by adding the paint flag to the existing ones.
    learnMoreText.setPaintFlags(learnMoreText.getPaintFlags()
        | Paint.UNDERLINE_TEXT_FLAG);

    authFieldsList = view.findViewById(R.id.rv_authentication_fields);
    confirmFieldsList = view.findViewById(R.id.rv_confirmation_fields);

    stepOneLayout = view.findViewById(R.id.layout_step1);
    stepTwoLayout = view.findViewById(R.id.layout_step2);
    stepThreeLayout = view.findViewById(R.id.layout_step3);
    updatePhotoLayout = view.findViewById(R.id.layout_update_photo);
    issuedTypeText = view.findViewById(R.id.tv_issued_type);

    confirmProfileImage = stepThreeLayout.findViewById(R.id.iv_profile_image);
    templateNameText = stepThreeLayout.findViewById(R.id.tv_template_name);
    templateNameText_ = updatePhotoLayout.findViewById(R.id.tv_template_name_);
    orgTypeText = stepThreeLayout.findViewById(R.id.tv_organisation_type);
    confirmCardImageLayout = stepThreeLayout.findViewById(R.id.layout_confirm_page_card_image);
    orgTypeText2 = updatePhotoLayout.findViewById(R.id.tv_organisation_type_);
    instituteNameConfirm = stepThreeLayout.findViewById(R.id.institute_name);
    instituteNameUpdate = updatePhotoLayout.findViewById(R.id.institute_name_);
    profilePicLayout = stepTwoLayout.findViewById(R.id.layout_form_input_profile_pic);
    imageMandatoryText = updatePhotoLayout.findViewById(R.id.tv_image_madatory_msg);
    topLayout = view.findViewById(R.id.linear_top);
  }

  /**
   * Inflates and binds the layout and creates the helpers setupScreen needs. Setup runs on a first
   * inflation or when needsSetup asks for it; with saved state it either jumps to the dashboard
   * when the welcome activity is on top or pops every back-stack entry. Listener wiring comes
   * after setup because setupTermsText reads the arguments.
   */
  @Override
  public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_card_detail_fille_form, container, false);
    bindViews(view);
    bitmapCache = new BitmapCache();
    cardDashboard = new CardDashboard();
    addCredentialApi = new AddCredentialApi();
    sharedPrefs = new SharedPreferenceData();
    if ((savedInstanceState == null && !isScreenSetup) || needsSetup) {
      needsSetup = false;
      setupScreen();
    } else if (ActivityUtils.getTopActivityName(context)
        .equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
      AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null,
          true);
    } else {
      FragmentManager manager = getActivity().getSupportFragmentManager();
      for (int i = manager.getBackStackEntryCount(); i > 0; i--) {
        manager.popBackStackImmediate();
      }
    }
    adjustLayoutForTablet();
    setClickListeners();
    showIssuedType(bottomBarCard);
    return view;
  }

  /**
   * Left empty; the WebView client calls showProgress and hideProgress directly.
   */
  @Override
  public void setProgressVisible(boolean show) {
  }
}
