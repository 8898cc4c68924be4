/*
 * Runs the signature step of adding or updating a card. It reads the card, card info, organization
 * and token from the arguments, then fills a header with the template name, organisation type and
 * upper-cased card type. It shows either a stored signature image or an add-signature prompt.
 * Tapping the signature areas opens DigitalSignatureFragment. Next moves to
 * CreateCardConfirmInfoFragment once some signature exists, while Save writes the signature for
 * the card on a background task, refreshes the host pager and pops the back stack. Signature state
 * is read through BitmapCache together with SharedPreferenceData, and card deletion and unlinking
 * go through the CardDashboard presenter, whose results come back as @Subscribe events.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;
import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.db.DashboardDatabase;
import app.nav.CardListener;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import cardinfo.CardInfo;
import app.auth2.CardDashboard;
import io.id123.responderid.R;
import model.Card;
import prefs.SharedPreferenceData;
import session.UserSession;
import signature.BitmapCache;

import java.util.Locale;
import java.util.Objects;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import organizations.Organization;
import com.squareup.otto.Subscribe;

public class CreateCardAddSignatureFragment extends AbstractCardFragment implements View.OnClickListener, CardListener {

  /**
   * Set to true before opening the help, issued-type or terms screens. While it is true,
   * inflateView takes the load path instead of the restore path, and that load path resets it to
   * false.
   */
  private boolean shouldReloadCard = false;
  /**
   * Together with a non-null savedInstanceState, this sends inflateView down the restore path.
   */
  private boolean hasSavedState = false;

  /**
   * Passed to unlinkCard as the caller's tag.
   */
  public static String tag = "CreateCardAddSignatureStep";
  private Toolbar toolbar;
  private boolean isAddCard;

  /**
   * String form of an index into organization.getTemplates(). It is parsed with Integer.valueOf or
   * parseInt wherever organization is non-null, so it must then hold a valid index.
   */
  private String selectDataPosition = "";
  private CardInfo cardInfo;
  private Organization organization;
  private Card card;
  private LinearLayout updateLayout;
  private AuthPresenter responderHelper;
  private BitmapCache signatureHelper;
  private LinearLayout linearAddSignature;
  private TextView buttonNext;
  private ImageView imageViewSignature;
  private NestedScrollView nestedScrollView;
  private TextView buttonChangeSignature;
  private TextView instituteNameView;
  private TextView organisationTypeView;
  private TextView templateNameView;
  private String cardTypeUpper;
  private String templateName;
  private String organisationType;

  private CardDashboard presenter3;
  /**
   * Only replaced from the arguments while it is still null or empty. The value is handed on to
   * the confirm and signature fragments.
   */
  private String apiToken = "";
  /**
   * Limits the branch that loads the card's stored signature in updateSignatureImage to a single
   * pass.
   */
  private boolean isFirstSignatureLoad = true;
  /**
   * Set in onAttach and cleared in onDetach. The background save's onPostExecute checks it for
   * null because the task can finish after detach.
   */
  private Context context ;
  private TextView termsTextView;
  private AddCredentialApi cardDeleteController;
  private SharedPreferenceData sessionStorage;
  /**
   * Step name taken from companion in loadCardDetails and compared against the signature-related
   * titles in ensureSignatureReady.
   */
  private String actionTitle;
  private LinearLayout layoutSignatureImage;
  private LinearLayout linearIssuedType;
  private LinearLayout lnrDataPrivacyCommitment;
  /**
   * When true, inflateView shows the data-privacy row, and the issued-type row for self-issued
   * cards only.
   */
  private boolean isFirstStep = false;
  private Menu menu;
  private TextView tvPrivacyClickHere;
  private TextView labelInstitution;

  /**
   * Copies the bundle values into fields and leaves them untouched when there are no arguments.
   * sessionStorage must already exist, which inflateView guarantees by creating it before
   * loadCardDetails calls this.
   */
  private void readArguments() {
    if (getArguments() != null) {
      selectDataPosition = getArguments().getString("SELECT_DATA_POSITION");
      organization = getArguments().getParcelable("ORGANIZATION_MODEL");
      cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
      card = getArguments().getParcelable("CARD");
      isAddCard = getArguments().getBoolean("ADD_CARD");
      setInvitationMode(getArguments().getBoolean("IS_DEEP_LINK"));

      // When not adding a card, card must be non-null here because its id is stored under CARD_ID.
      if (!isAddCard) {
        if (getActivity() != null) {
          sessionStorage.saveString(context, "CARD_ID", card.getCardId());
        }
      }

      if (getArguments() != null) {
        // A token that is already set wins over the argument; only a null or empty one is
        // replaced.
        if (apiToken == null || apiToken.equalsIgnoreCase("")) {
          apiToken = getArguments().getString("API_TOKEN");
        }
      }

      // containsKey keeps the false default when the key is absent.
      if (getArguments().containsKey("IS_FIRST_STEP")) {
        isFirstStep = getArguments().getBoolean("IS_FIRST_STEP");
      }

    }

  }

  /**
   * Two-button dialog in which only the positive button acts: it starts email verification through
   * presenter3 with the stored email, the device id and card's id. card must be non-null when the
   * user confirms.
   */
  private void showDeleteConfirmation() {
    new AppDialogs(
            getActivity(),
            getResources().getString(R.string.delete_card),
            getResources().getString(R.string.are_you_sure_you_want_to_delete_),
            getResources().getString(R.string.yes_continue),
            getResources().getString(R.string.no_thanks),
            new DialogCallback() {
              @Override
              public void onTextEntered(CharSequence text) {

              }

              @Override
              public void onOptionSelected(int count, String cardType, String firstName, Organization org) {

              }

              @Override
              public void onPositiveButton() {
                // This fragment is passed for both trailing listener parameters.
                presenter3.startEmailVerification(getActivity(), sessionStorage,
                        responderHelper,
                        "demoapp",
                        AppUtils.getVersionString(getActivity(), false),
                        getResources().getString(R.string.app_type),
                        sessionStorage.getString(getActivity(), "EMAIL_ID"),
                        new DeviceIdProvider().getDeviceId(Objects.requireNonNull(getActivity())),
                        card.getCardId(),
                        getCoordinatorLayout(), CreateCardAddSignatureFragment.this, CreateCardAddSignatureFragment.this);
              }

              @Override
              public void onNegativeButton() {

              }
            }
    );
  }

  /**
   * Picks the help data in order of precedence: card first, then cardInfo when organization is
   * null, otherwise the organization template at selectDataPosition. In that last case the
   * organization name stands in for the organisation type and help info is empty. Example: card
   * null, organization set, selectDataPosition "2" reads templates.get(2).
   */
  private void openHelpScreen() {
    {

      AppUtils.hideKeyboardFromActivity(context);

      // Makes inflateView reload card details when this fragment's view is recreated on return.
      shouldReloadCard = true;
      if (card != null) {
        AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(),
                Objects.requireNonNull(getActivity()),
                new Bundle(),
                card.getAssistanceContacts(),
                card.getOrganisationType(),
                card.getHelpInfo(),
                ContactInfoFragment.helpHeadingTitle

        );


      } else if (organization == null) {

        AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(),
                Objects.requireNonNull(getActivity()),
                new Bundle(),
                cardInfo.getAssistanceContacts(),
                cardInfo.getOrganisationType(),
                cardInfo.getHelpInfo(),
                ContactInfoFragment.helpHeadingTitle

        );

      } else {
        AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(),
                Objects.requireNonNull(getActivity()),
                new Bundle(),
                organization.getTemplates().get(Integer.valueOf(selectDataPosition)).getAssistanceContacts(),
                organization.getName(),
                "",
                ContactInfoFragment.helpHeadingTitle

        );
      }

    }
  }

  /**
   * Uses the same precedence as openHelpScreen (card, then cardInfo when organization is null,
   * then the selected template) to pick the issuance type. That value is passed to
   * LearnMoreFragment under CARD_ISSUANCE_TYPE.
   */
  private void openIssuedTypeScreen() {
    AppUtils.hideKeyboardFromActivity(context);
    shouldReloadCard = true;
    if (card != null) {
      AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(),
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.tag,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              card.getIssuanceType()
      );

    } else if (organization == null) {
      AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(),
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.tag,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              cardInfo.getIssuanceType()
      );
    } else {
      AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(),
              Objects.requireNonNull(getActivity()),
              LearnMoreFragment.tag,
              new Bundle(),
              "CARD_ISSUANCE_TYPE",
              organization.getTemplates().get(Integer.valueOf(selectDataPosition)).getIssuanceType());
    }
  }

  private void underlinePrivacyText() {
    SpannableStringBuilder spanString = new SpannableStringBuilder(tvPrivacyClickHere.getText());
    int length = spanString.length();
    // The underline span covers the whole current text, adding to the underline paint flag set in
    // bindViews.
    spanString.setSpan(new UnderlineSpan(), 0, tvPrivacyClickHere.getText().length(), 0);
    spanString.setSpan(Typeface.BOLD, length, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    tvPrivacyClickHere.setText(spanString);
  }

  private void openDataPrivacy(View view) {
    Intent intent = new Intent(requireActivity(), DataPrivacyActivity.class);
    requireActivity().startActivity(intent);
  }

  /**
   * Advances when card has a stored signature of its own. Otherwise, tracing the nested checks, it
   * advances whenever a saved or a drawn signature exists and shows the dialog only when neither
   * does. Nothing happens when signatureHelper is null.
   */
  private void proceedToNext() {
    if (card != null && card.getCardId() != null && signatureHelper.hasCardSignature(context, card.getCardId())) {
      AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(),
              Objects.requireNonNull(getActivity()),
              CreateCardConfirmInfoFragment.TAG,
              new Bundle(),
              0,
              organization,
              cardInfo, card, apiToken, isAddCard, isInvitationMode(), false);
    } else if (signatureHelper != null) {

      if (!signatureHelper.hasSavedSignature(getActivity(), sessionStorage)) {
        if (signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
          AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(),
                  Objects.requireNonNull(getActivity()),
                  CreateCardConfirmInfoFragment.TAG,
                  new Bundle(),
                  0,
                  organization,
                  cardInfo, card, apiToken, isAddCard, isInvitationMode(), false);
        } else {
          // Single-button notice with empty callbacks, so dismissing it simply leaves the user on
          // this step.
          new AppDialogs(getActivity(), getResources().getString(R.string.digital_signature), getResources().getString(R.string.please_provide_signature_for_your_card), getResources().getString(R.string.ok), new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence text) {

            }

            @Override
            public void onOptionSelected(int selectedPosition, String fullName, String message, Organization organization) {

            }

            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {

            }
          });
        }
      } else {
        if (signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
          AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(),
                  Objects.requireNonNull(getActivity()),
                  CreateCardConfirmInfoFragment.TAG,
                  new Bundle(),
                  0,
                  organization,
                  cardInfo, card, apiToken, isAddCard, isInvitationMode(), false);
        } else {
          if (signatureHelper.hasSavedSignature(getActivity(), sessionStorage)) {
            AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(),
                    Objects.requireNonNull(getActivity()),
                    CreateCardConfirmInfoFragment.TAG,
                    new Bundle(),
                    0,
                    organization,
                    cardInfo, card, apiToken, isAddCard, isInvitationMode(), false);
          } else {
            new AppDialogs(getActivity(), getResources().getString(R.string.digital_signature), getResources().getString(R.string.please_provide_signature_for_your_card), getResources().getString(R.string.ok), new DialogCallback() {
              @Override
              public void onTextEntered(CharSequence text) {

              }

              @Override
              public void onOptionSelected(int selectedPosition, String fullName, String message, Organization organization) {

              }

              @Override
              public void onPositiveButton() {
              }

              @Override
              public void onNegativeButton() {

              }
            });
          }
        }
      }


    }
  }

  private boolean popBackStack() {
    boolean successfullyPopped;
    try {
      FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      // With nothing to pop this still reports success. Otherwise true only means popBackStack did not
      // throw.
      if (fragmentManager.getFragments().size() == 0) {
        return true;
      } else {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just the top
        // one.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        successfullyPopped = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      successfullyPopped = false;
    }
    return successfullyPopped;
  }

  /**
   * Tracing the branches: with neither a saved nor a drawn signature the dialog is shown. A drawn
   * signature is saved without clearing (delete false). A saved signature with nothing drawn is
   * saved with delete true, so clearSignature runs first.
   */
  private void validateAndSave() {
    if (signatureHelper != null) {
      if (!signatureHelper.hasSavedSignature(getActivity(), sessionStorage)) {
        if (!signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
          new AppDialogs(getActivity(), getResources().getString(R.string.digital_signature), getResources().getString(R.string.please_provide_signature_for_your_card), getResources().getString(R.string.ok), new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence text) {

            }

            @Override
            public void onOptionSelected(int selectedPosition, String fullName, String message, Organization organization) {

            }

            @Override
            public void onPositiveButton() {
            }

            @Override
            public void onNegativeButton() {

            }
          });
        } else {
          saveSignatureInBackground(false);
        }
      } else {
        if (!signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
          if (signatureHelper.hasSavedSignature(getActivity(), sessionStorage)) {
            saveSignatureInBackground(true);
          } else {
            new AppDialogs(getActivity(), getResources().getString(R.string.digital_signature), getResources().getString(R.string.please_provide_signature_for_your_card), getResources().getString(R.string.ok), new DialogCallback() {
              @Override
              public void onTextEntered(CharSequence text) {

              }

              @Override
              public void onOptionSelected(int selectedPosition, String fullName, String message, Organization organization) {

              }

              @Override
              public void onPositiveButton() {
              }

              @Override
              public void onNegativeButton() {

              }
            });

          }
        } else {
          saveSignatureInBackground(false);
        }
      }


    }

  }

  /**
   * readArguments must run first because every branch below reads card and cardInfo. card takes
   * precedence over cardInfo, and when both are null the header keeps its layout defaults.
   */
  private void loadCardDetails() {
    setHasOptionsMenu(true);
    actionTitle = companion.getStepName();
    readArguments();
    if (card != null) {
      // The card type must be non-null. toUpperCase uses the default locale here, unlike the
      // Locale.ROOT used for the Save label.
      cardTypeUpper = card.getCardType().toUpperCase();
      templateName = card.getTemplateName();
      organisationType = card.getOrganisationType();
      updateHelpVisibility(card.getAssistanceContacts());
    } else if (cardInfo != null) {
      cardTypeUpper = cardInfo.getCardType().toUpperCase();
      templateName = cardInfo.getTemplateName();
      organisationType = cardInfo.getOrganisationType();
      updateHelpVisibility(cardInfo.getAssistanceContacts());
    }


    // The step title depends on whether the action bar currently reads "Add Card", compared
    // case-insensitively.
    if (getActionBarTitleText(requireContext()).equalsIgnoreCase("Add Card")) {
      setStepNameAndShow(context.getResources().getString(R.string.add_your_signature));
    } else {
      setStepNameAndShow(context.getResources().getString(R.string.update_your_signature));
    }

    setupCardHeader(context, isAddCard);

    // Header views are only overwritten with non-empty values.
    if (templateName != null && !templateName.equals("")) {
      instituteNameView.setText(templateName);
    }
    if (organisationType != null && !organisationType.equals("")) {
      organisationTypeView.setText(organisationType);
    }
    if (cardTypeUpper != null && !cardTypeUpper.equals("")) {
      templateNameView.setText(cardTypeUpper);
    }

    if (card != null) {
      // The institution label is localized from the card template's language code, not the device
      // locale.
      labelInstitution.setText(AppUtils.getLocalizedResources(context, card.getCardTemplate().getLanguageCode()).getString(R.string.institution));
    }
  }

  private void setupClickListeners() {
    setClickListeners(this);
    updateLayout.setOnClickListener(this);
    buttonChangeSignature.setOnClickListener(this);
    layoutSignatureImage.setOnClickListener(this);
    linearAddSignature.setOnClickListener(this);
    buttonNext.setOnClickListener(this);
    // The privacy link gets its own lambda, while the other views route into onClick.
    tvPrivacyClickHere.setOnClickListener(view -> openDataPrivacy(view));
  }

  /**
   * Chooses between four cases: saved and drawn together, the card's own stored signature on the
   * first pass, only drawn or nothing, and saved only. The signature image and change button are
   * always shown together, and linearAddSignature is shown exactly when they are hidden.
   */
  private void updateSignatureImage() {

    Bitmap bitmap;
    if (signatureHelper.hasSavedSignature(getActivity(), sessionStorage) && signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
      // The last argument is true here and in the drawn-only branch, and false in the saved-only
      // branch.
      bitmap = signatureHelper.getSignatureBitmap(getActivity(), sessionStorage, 1, true);
      if (bitmap != null) {
        imageViewSignature.setImageBitmap(bitmap);
      }
      layoutSignatureImage.setVisibility(View.VISIBLE);
      linearAddSignature.setVisibility(View.GONE);
      buttonChangeSignature.setVisibility(View.VISIBLE);
      signatureHelper.cacheSignature(getActivity(), bitmap);
    } else if (card != null && card.getCardId() != null && signatureHelper.hasCardSignature(context, card.getCardId()) && isFirstSignatureLoad) {
      // Cleared before the database check, so an early return at the next line still stops this
      // branch from being retried.
      isFirstSignatureLoad = false;
      DashboardDatabase db = new DashboardDatabase(context);
      // When the card is not in the local database, the method returns with the views left as they
      // were.
      if (!db.hasCard(card.getCardId())) return;

      bitmap = signatureHelper.loadCardSignature(getActivity(), 1, card.getCardId());
      if (bitmap != null)
        imageViewSignature.setImageBitmap(bitmap);

      layoutSignatureImage.setVisibility(View.VISIBLE);
      linearAddSignature.setVisibility(View.GONE);
      buttonChangeSignature.setVisibility(View.VISIBLE);
      signatureHelper.cacheSignature(getActivity(), bitmap);
    } else if (!signatureHelper.hasSavedSignature(getActivity(), sessionStorage)) {
      // A drawn-only signature is displayed but, unlike the other image branches, not passed to
      // cacheSignature.
      if (signatureHelper.hasDrawnSignature(getActivity(), sessionStorage)) {
        bitmap = signatureHelper.getSignatureBitmap(getActivity(), sessionStorage, 1, true);
        if (bitmap != null) {
          imageViewSignature.setImageBitmap(bitmap);

        }
        layoutSignatureImage.setVisibility(View.VISIBLE);
        linearAddSignature.setVisibility(View.GONE);
        buttonChangeSignature.setVisibility(View.VISIBLE);
      } else {
        layoutSignatureImage.setVisibility(View.GONE);
        linearAddSignature.setVisibility(View.VISIBLE);
        buttonChangeSignature.setVisibility(View.GONE);
      }
    } else {
      bitmap = signatureHelper.getSignatureBitmap(getActivity(), sessionStorage, 1, false);
      if (bitmap != null) {
        imageViewSignature.setImageBitmap(bitmap);

      }
      layoutSignatureImage.setVisibility(View.VISIBLE);
      linearAddSignature.setVisibility(View.GONE);
      buttonChangeSignature.setVisibility(View.VISIBLE);
      signatureHelper.cacheSignature(getActivity(), bitmap);
    }
  }

  /**
   * On any step other than confirm, add-signature or update-signature, a leftover drawn signature
   * is deleted before the image is refreshed. Any exception, including one from a null
   * actionTitle, also deletes it and refreshes once more without a guard.
   */
  private void ensureSignatureReady() {
    try {
      if (!actionTitle.equalsIgnoreCase(context.getResources().getString(R.string.confirm_your_information))
              && !actionTitle.equalsIgnoreCase(context.getResources().getString(R.string.add_your_signature))
              && !actionTitle.equalsIgnoreCase(context.getResources().getString(R.string.update_your_signature)) && (signatureHelper.hasDrawnSignature(context, sessionStorage))) {
        signatureHelper.deleteSignature(getActivity(), sessionStorage, true);
      }
      updateSignatureImage();
    } catch (Exception e) {
      e.printStackTrace();
      signatureHelper.deleteSignature(getActivity(), sessionStorage, true);
      updateSignatureImage();
    }
  }


  private void enableScrolling() {
    try {
      // The scrollbar is enabled whatever isSmallScreen returns; only an exception, such as a
      // missing activity, skips it.
      AppUtils.isSmallScreen((Activity) Objects.requireNonNull(getActivity()));
      nestedScrollView.setVerticalScrollBarEnabled(true);
    } catch (Exception e) {

    }

  }

  @Override
  public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // bindViews must run before anything below touches the view fields.
    View view = inflater.inflate(R.layout.fragment_create_card_add_signature, container, false);

    bindViews(view);
    signatureHelper = new BitmapCache();
    responderHelper = new AuthPresenter();
    presenter3 = new CardDashboard();
    cardDeleteController = new AddCredentialApi();
    // The helpers must exist before loadCardDetails, since readArguments writes through
    // sessionStorage and updateSignatureImage uses signatureHelper.
    sessionStorage = new SharedPreferenceData();

    // Restore path. Card details are not loaded unless a sub-screen asked for a reload. Either the
    // dashboard is launched, when the welcome screen is on top, or popBackStack() is called once for each
    // count getBackStackEntryCount() returns.
    if ((savedInstanceState != null || hasSavedState) && !shouldReloadCard) {
      // Compares the class name of the top activity with the welcome screen's.
      if (ActivityUtils.getTopActivityName(context).equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
        AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
      } else {
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
          fragmentManager.popBackStack();
        }
      }
    } else {
      shouldReloadCard = false;
      loadCardDetails();
    }

    enableScrolling();
    setupClickListeners();
    // This call runs only when card or cardInfo is non-null.
    if (card != null || cardInfo != null) {
      updateIssuedTypeView((card != null) ? card.getIssuanceType() : cardInfo.getIssuanceType(), isAddCard);
    }
    setupCardHeader(context,isAddCard);
    // Needs at least one of card, organization and cardInfo to be non-null, tried in that order;
    // with organization set, selectDataPosition must parse.
    updateIssuedTypeView((card != null) ? card.getIssuanceType() : (organization != null) ? organization.getTemplates().get(Integer.parseInt(selectDataPosition)).getIssuanceType() : cardInfo.getIssuanceType(), isAddCard);

    if (card != null) {
      if (AppUtils.isEmptyOrNull(card.getTermsUrl())) {
        // INVISIBLE hides the terms link but keeps its layout space.
        termsTextView.setVisibility(View.INVISIBLE);
      }
    }
    ensureSignatureReady();

    // buttonNext is hidden only when cardInfo exists and is not editable. When editing an existing
    // card its label becomes the upper-cased Save string, which onClick compares
    // case-insensitively to choose saving over advancing.
    if (cardInfo == null || cardInfo.isEditable()) {
      if (!isAddCard && UserSession.getInstance().isEditingCard()) {
        buttonNext.setVisibility(View.VISIBLE);
        buttonNext.setText(getResources().getString(R.string.save).toUpperCase(Locale.ROOT));
      } else {
        buttonNext.setVisibility(View.VISIBLE);
      }
    } else {
      buttonNext.setVisibility(View.GONE);
    }
    if (isFirstStep) {
      // isFirstStep requires card and its issuance type to be non-null. Only "self-issued", in any
      // case, shows the issued-type row.
      if (card.getIssuanceType().equalsIgnoreCase("self-issued")) {
        linearIssuedType.setVisibility(View.VISIBLE);
      } else {
        linearIssuedType.setVisibility(View.GONE);
      }

      lnrDataPrivacyCommitment.setVisibility(View.VISIBLE);
    } else {
      linearIssuedType.setVisibility(View.GONE);
      lnrDataPrivacyCommitment.setVisibility(View.GONE);
    }


    return view;
  }

  /**
   * Lint is silenced because the anonymous task keeps a reference to this fragment while it runs.
   */
  @SuppressLint("StaticFieldLeak")
  private void saveSignatureInBackground(boolean delete) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
        clearErrors();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        // With delete true, the current signature is cleared before the card's copy is written.
        if (delete) signatureHelper.clearSignature(getActivity());
        // card must be non-null, because its id keys the stored signature.
        signatureHelper.saveCardSignature(context, card.getCardId());
        UserSession.getInstance().setCardUpdated(true);
        // Marks the card as changed and no signature as pending.
        UserSession.getInstance().setSignaturePending(false);
        return null;
      }

      @Override
      protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        if (context != null) {
          ((DashboardNativeActivity) context).refreshPager();
        }
        // Pops the whole back stack once the save finishes, then hides the progress shown in
        // onPreExecute.
        popBackStack();
        hideProgress();
      }
    }.execute();
  }

  @Override
  public void bindViews(View view) {
    super.bindViews(view);

    // The toolbar belongs to the host activity, so it is looked up there rather than in the
    // fragment view.
    toolbar = requireActivity().findViewById(R.id.toolbar);

    nestedScrollView = view.findViewById(R.id.nested_scrollview);
    instituteNameView = view.findViewById(R.id.institute_name_);
    buttonNext = view.findViewById(R.id.next_button);
    // Accessibility descriptions are built by joining two string resources.
    AppUtils.setAccessibilityDescription(buttonNext, getString(R.string.next) + getString(R.string.button));

    organisationTypeView = view.findViewById(R.id.tv_organisation_type_);
    templateNameView = view.findViewById(R.id.tv_template_name_);
    buttonChangeSignature = view.findViewById(R.id.btn_change_signature);
    AppUtils.setAccessibilityDescription(buttonChangeSignature, getString(R.string.change_signature) + getString(R.string.button));

    updateLayout = view.findViewById(R.id.layout_update);
    termsTextView = view.findViewById(R.id.text_terms_use);
    layoutSignatureImage = view.findViewById(R.id.layout_signature_image);
    AppUtils.setAccessibilityDescription(layoutSignatureImage, getString(R.string.signature) + getString(R.string.image));

    linearIssuedType = view.findViewById(R.id.linear_issued_type);
    lnrDataPrivacyCommitment = view.findViewById(R.id.linear_data_privacy_commitment);
    linearAddSignature = view.findViewById(R.id.linear_add_signature);
    imageViewSignature = view.findViewById(R.id.image_view_signature);
    AppUtils.setAccessibilityDescription(imageViewSignature, getString(R.string.add_signature) + getString(R.string.button_image));

    tvPrivacyClickHere = view.findViewById(R.id.tv_privacy_click_here);
    labelInstitution = view.findViewById(R.id.label_institution);
    // Bold typeface and the underline paint flag are applied before the span from
    // underlinePrivacyText.
    tvPrivacyClickHere.setTypeface(tvPrivacyClickHere.getTypeface(), Typeface.BOLD);
    tvPrivacyClickHere.setPaintFlags(tvPrivacyClickHere.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    underlinePrivacyText();

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing first keeps items inflated by other fragments out of this menu.
    menu.clear();
    inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);

    this.menu = menu;


    // Agree, save and add are hidden up front, and every branch below also hides next, so saving
    // and advancing go through buttonNext.
    menu.findItem(R.id.agree_menu_item).setVisible(false);
    menu.findItem(R.id.save_menu_item).setVisible(false);
    menu.findItem(R.id.add_menu_item).setVisible(false);
    if (cardInfo == null || cardInfo.isEditable()) {
      if (!isAddCard && UserSession.getInstance().isEditingCard()) {
        menu.findItem(R.id.next_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
      } else {
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(false);

      }
    } else {
      menu.findItem(R.id.next_menu_item).setVisible(false);
    }

    AppUtils.style_menu_items(getActivity(), menu);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both handlers run before super, and its result is returned unchanged.
    switch (item.getItemId()) {

      case R.id.save_menu_item:
        validateAndSave();
        break;
      case R.id.next_menu_item:
        proceedToNext();
        break;

    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // This is the only place context is set; later code, including the cast in the background
    // save, relies on it being the host activity.
    this.context = context;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Throws away an unsaved drawn signature and clears the pending flag, so a later visit starts
    // fresh. signatureHelper and sessionStorage come from inflateView.
    if (signatureHelper.hasDrawnSignature(context, sessionStorage)) {
      signatureHelper.deleteSignature(getActivity(), sessionStorage, true);
    }
    UserSession.getInstance().setSignaturePending(false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Nulled so that the background save's onPostExecute skips the pager refresh after detach.
    context = null;
  }


  @Override
  public void onMessage(String message) {
    // Forwards the message to presenter3.unlinkCard together with the auth, user and device tokens
    // read from preferences, and this fragment as the listener.
    presenter3.unlinkCard(getActivity(),
            cardDeleteController, tag,
            "demoapp",
            AppUtils.getVersionString(getActivity(), false),
            Objects.requireNonNull(getActivity()).getResources().getString(R.string.app_type), sessionStorage.getString(getActivity(), "AUTH_TOKEN"),
            new DeviceIdProvider().getDeviceId(getActivity()), sessionStorage.getString(getActivity(), "USER_TOKEN"), sessionStorage.getString(getActivity(), "DEVICE_TOKEN"), message, this);
  }

  @Override
  public void setProgressVisible(boolean visible) {

  }

  @Subscribe
  public void onCheckUserErrorEvent(CheckUserErrorEvent e) throws Exception {
    // Event results are passed on to presenter3 unchanged.
    presenter3.onCardCheckFailure(e);
  }

  @Subscribe
  public void onCheckUserServerEvent(CheckSuccessEvent e) {
    presenter3.onTokenReceived(e);
  }

  @Override
  public void onCardUpdated(Card card) {

  }

  @Override
  public void onCardAdded(Card card) {

  }

  @Override
  public void onClick(View view) {
    // Clicks are ignored unless isAdded() returns true.
    if (!isAdded()) {
      return;
    }
    switch (view.getId()) {
      case R.id.next_button:
        // The button's label decides the action, because inflateView relabels it to Save only when
        // editing an existing card.
        if (getResources().getString(R.string.save).equalsIgnoreCase(buttonNext.getText().toString())) {
          validateAndSave();
        } else {
          proceedToNext();
        }
        break;
      case R.id.btn_change_signature:
      case R.id.linear_add_signature:
        if (signatureHelper != null) {
          // Both the change button and the add prompt open the drawing screen, using
          // CreateCardConfirmInfoFragment.TAG as its tag.
          AppUtils.replaceFragmentWithDeep(new DigitalSignatureFragment()
                  , requireActivity(),
                  CreateCardConfirmInfoFragment.TAG,
                  new Bundle(), 0,
                  organization, cardInfo, card, apiToken, isAddCard, isInvitationMode(), false);
        }
        break;
      case R.id.text_terms_use:
        shouldReloadCard = true;
        // Terms URL precedence: card's own URL plus the suffix, then the selected template's URL
        // plus the suffix, then cardInfo's URL with no suffix. Example: card null, organization
        // set, template URL empty, so cardInfo's URL is opened.
        if ((card != null) && (!AppUtils.isEmptyOrNull(card.getTermsUrl()))) {
          AppUtils.openUrl(getActivity(), card.getTermsUrl() + AppUtils.buildUrlSuffix());
        } else {
          if ((organization == null) || (AppUtils.isEmptyOrNull(organization.getTemplates().get(Integer.valueOf(selectDataPosition)).getTermsUrl()))) {
            AppUtils.openUrl(getActivity(), cardInfo.getTermsUrl());
          } else {
            AppUtils.openUrl(getActivity(), organization.getTemplates().get(Integer.valueOf(selectDataPosition)).getTermsUrl() + AppUtils.buildUrlSuffix());
          }
        }
        break;
      case R.id.help_icon:
        // The help screen only opens while the icon is visible.
        if (view.getVisibility() == View.VISIBLE) {
          openHelpScreen();
        }
        break;
      case R.id.delete_icon:
        showDeleteConfirmation();
        break;
      case R.id.tv_issued_type:
        openIssuedTypeScreen();
        break;
    }
  }


  @Subscribe
  public void onDeleteCardEvent(UnlinkResponseEvent e) {
    // Unlink results are passed on to presenter3 unchanged.
    presenter3.onEmailVerifyResult(e);
  }

  @Subscribe
  public void onDeleteCardEventError(UnlinkErrorEvent e) throws Exception {
    presenter3.onVerifyFailed(e);
  }

  @Override
  public void onCardSelected(Card card) {

  }

  @Override
  public void onCardChanged(Card card) {

  }

  @Override
  public void onCardClosed(Card card) {

  }

  @Override
  public void onCardError(Card card) {

  }

  @Override
  public void onCardRemoved(Card card) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only request code 26 returning result code 27 acts; finishAffinity then finishes this
    // activity and those below it in the task that share its affinity.
    if (requestCode == 26 && resultCode == 27) {
      Objects.requireNonNull(getActivity()).finishAffinity();
    }
  }
}
