/*
 * Runs the photo step of card creation or editing, using a Card, a CardInfo or an Organization
 * template passed as arguments. inflateView binds the views, then calls loadCardData, which reads
 * the arguments, takes the thumb field from the card, shows the existing photo and checks whether
 * the card may be edited. A new photo comes from the camera overlay, or from the gallery followed
 * by the cropper; onActivityResult shows it in a review layout, and the user then accepts or
 * cancels it. Next runs onSubmitClicked, which calls submitCard and then
 * CardDetailInteractor.createCard. Server replies arrive through Otto @Subscribe methods, and a
 * CardResult moves on to the signature or confirm-info fragment. The flags uploadImage,
 * capturePhoto, newSignUp, thumbRequired and imageUploadRequired are shared by these steps and
 * decide what is checked and sent.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import com.camera.overlay.CameraOverlayActivity;
import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import io.id123.responderid.R;

import app.nav.CardListener;
import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardResult;

import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CardFormCallback;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.PermissionCallback;
import app.common.PermissionRequester;

import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;

import app.auth2.CardDashboard;

import app.card.model.CardResponse;
import app.card.model.FormField;

import session.UserSession;
import images.ImageLoader;
import prefs.SharedPreferenceData;
import cardinfo.CardInfo;
import analytics.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import app.common.PermissionType;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import app.fragments.AbstractCardFragment;
import app.fragments.ContactInfoFragment;
import app.fragments.CreateCardAddSignatureFragment;
import app.fragments.CreateCardConfirmInfoFragment;
import app.fragments.LearnMoreFragment;
import model.Card;
import model.CardField;
import organizations.Organization;
import com.squareup.otto.Subscribe;

public class PhotoUploadFragment extends AbstractCardFragment implements CardFormCallback,

        CardListener,

        View.OnClickListener {

    /**
     * Step name passed to cardPresenter.unlinkCard in onMessage.
     */
    public static String stepName2 = "CreateCardUploadPhotoStep";

    /**
     * Bound in bindViews; setupScrolling turns its vertical scroll bar on.
     */
    private NestedScrollView scrollView;



    /**
     * Shows the card's current or newly accepted photo; tapping it opens the permission dialog
     * only when cardInfo is present and editable.
     */
    private ImageView  profileImage;

    private SharedPreferenceData sharedPrefs;

    private Toolbar toolbar;
    private Menu menu;
    private Context context;

    private CardDashboard cardPresenter;

    private Organization organizationModel;

    private AuthPresenter sessionHelper;

    private AddCredentialApi addPresenter;
    private Card mCard;

    private CardInfo cardInfo;



    private String cardType;

    private String instituteName;

    private String cardId;

    private CardDetailInteractor cardFormPresenter;

    /**
     * Bitmap of the accepted photo; acceptOnClick fills it from the gallery URI or the captured
     * bitmap, and setupImage shows it in place of any remote photo.
     */
    private Bitmap responderImage;

    /**
     * Profile photo URL read from preferences in setupImage; submitCard compares it with image_url
     * to choose the createCard flag.
     */
    private String photoPath;

    /**
     * True once a photo is present, either accepted or already stored; onSubmitClicked uses it to
     * decide whether to ask for a photo.
     */
    private boolean uploadImage;

    private TextView institutionName;

    /**
     * Set to true by the storage PermissionRequester callback and never reset in this class;
     * checkStoragePermission returns it.
     */
    private boolean permission;

    private TextView orgName;

    private TextView cardName;

    private TextView imageMadatoryText;

    /**
     * Set by checkCardEditable, and by the dialog's negative button, when the card or card info
     * can't be edited.
     */
    private boolean cardEditable;

    private TextView uploadPhotoButton;

    private ImageView takePhoto;

    private LinearLayout topLayout;

    private LinearLayout layoutUpdate;

    private TextView changePhoto;

    private TextView textTerms;

    private LinearLayout relativeDataPrivacy;

    private TextView textDataPrivacy;


    private LinearLayout linearIssuedType;

    private String orgType;

    /**
     * Reused across error events, so each failure overwrites the "status" and "cause" keys before
     * the map is logged; editAnalyticsParams serves edits and analyticsParams serves creation.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<String, Object>();
    private final HashMap<String, Object> editAnalyticsParams = new HashMap<String, Object>();

    /**
     * Template index as a string from SELECT_DATA_POSITION; wherever organizationModel is used it
     * is parsed with Integer.parseInt to pick a template, so it must hold a valid number in that
     * case.
     */
    private String pos = "";

    /**
     * apiToken starts empty so readArguments fills it from API_TOKEN; cardOwnerId comes from the
     * card; imagePath is set in loadCardData to Image.jpg in the app files directory.
     */
    private String apiToken = "",cardOwnerId = "",imagePath="";

    /**
     * Set to true before leaving for help, terms or submit; the mCard branch of loadCardData
     * consumes it once so a reload does not clear uploadImage.
     */
    private boolean showOnFirst;

    private boolean isFirstStep = false;

    /**
     * skipShowingAddSignature holds the ADD_CARD argument; fromGallery records whether the photo
     * under review came from the gallery (true) or the camera (false), so acceptOnClick reads the
     * matching source.
     */
    private boolean skipShowingAddSignature,fromGallery=false;

    /**
     * Value of the card's thumb picture field, set in loadCardData; setupImage loads it when
     * present.
     */
    private String image_url="";



    /**
     * Picks what profileImage shows, in this order: an accepted responderImage, then the remote
     * thumb at image_url, then the stored USER_PROFILE_PHOTO, and the last only when newSignUp is
     * false. For example, with no accepted bitmap, an empty image_url, a stored photo and
     * newSignUp false, it loads the stored photo and sets uploadImage true with thumbRequired
     * false. With all three empty, only imageUploadInProgress is cleared and the button text stays
     * as it was.
     */
    private void setupImage(){
        if (responderImage!=null){
            profileImage.setImageBitmap(responderImage);
            uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
            AppUtils.setAccessibilityDescription(uploadPhotoButton,getString(R.string.change_photo)+" Button");
        }else {
            if (!AppUtils.isEmptyOrNull(image_url)){
                photoPath = sharedPrefs.getString(context,"USER_PROFILE_PHOTO");
                imageUploadInProgress =true;
                // Posted to the view so loadPhotoFromCamera reads the view's height and width from
                // the message queue and not during this call.
                profileImage.post(() -> loadPhotoFromCamera());
                uploadImage = true;
                uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));

                AppUtils.setAccessibilityDescription(uploadPhotoButton,getString(R.string.change_photo)+" Button");

            }else {
                imageUploadInProgress=false;
                // A stored profile photo is used only when the card does not count as a new
                // sign-up.
                if(!AppUtils.isEmptyOrNull(sharedPrefs.getString(context,"USER_PROFILE_PHOTO")) && !newSignUp){
                    profileImage.post(() -> loadProfilePhoto() );
                    // Clearing thumbRequired here means onSubmitClicked's third check no longer
                    // blocks submission for a missing thumb.
                    thumbRequired = false;
                    uploadImage =true;
                    uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
                    AppUtils.setAccessibilityDescription(uploadPhotoButton,getString(R.string.change_photo)+" Button");

                }

            }

        }
    }

    /**
     * Confirms the photo under review. It takes the bitmap from the same source that
     * showCameraPhoto or showGalleryPhoto displayed, then switches back from the review layout to
     * the main layout. It sets uploadImage, photoAccepted and capturePhoto, and clears newSignUp,
     * so onSubmitClicked then passes its photo checks and submitCard takes the update path.
     */
    private void acceptOnClick(){
        if(fromGallery){
            Uri selectedImage = UserSession.getInstance().getSelectedImageUri();

            try {
                // A failed gallery read is only printed; responderImage is then left unchanged,
                // possibly null.
                responderImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }else {
            responderImage = UserSession.getInstance().getCapturedBitmap();
        }


        setHasOptionsMenu(true);

        // menu is null until onCreateOptionsMenu has run, so the next item is hidden only when the
        // menu exists.
        if(menu != null)
            menu.findItem(R.id.next_menu_item).setVisible(false);
        setupCardHeader(context, skipShowingAddSignature);



        // setPhotoDescription draws the preview view into a bitmap and hands it to
        // AppUtils.saveImageToFile before profileImage is decoded from imagePath just below.
        setPhotoDescription(takePhoto);
        profileImage.setImageBitmap(BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath()));

        uploadImage = true;
        uploadPhotoButton.setText(context.getResources().getString(R.string.change_photo));
        AppUtils.setAccessibilityDescription(uploadPhotoButton,getString(R.string.change_photo)+" Button");

        photoAccepted = true;
        capturePhoto = true;
        // Clearing newSignUp makes submitCard take the update path, which checks storage
        // permission and compares photoPath with image_url.
        newSignUp = false;
        topLayout.setVisibility(View.VISIBLE);
        getCardViewBottomBar().setVisibility(View.VISIBLE);
        layoutUpdate.setVisibility(View.GONE);
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(),getString(R.string.photo_uploaded),false);



    }


    /**
     * Shows the camera bitmap from UserSession in the review layout: it hides the main layout and
     * bottom bar, shows layoutUpdate and retitles the action bar. Any exception, such as a missing
     * view, is printed and the layout stays unchanged.
     */
    private void showCameraPhoto(){
        try{
            fromGallery = false;
            Bitmap bitmap = UserSession.getInstance().getCapturedBitmap();
            takePhoto.setImageBitmap(bitmap);

            topLayout.setVisibility(View.GONE);
            getCardViewBottomBar().setVisibility(View.GONE);
            layoutUpdate.setVisibility(View.VISIBLE);
            setupActionBar(context, context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * fromCropper records where the current photo came from, so "change" reopens the same source:
     * gallery picking (request 1) after a crop, otherwise the camera overlay (request 2).
     */
    private void changePhotoOnClick(){
        if(fromCropper){
            AppUtils.pickImage(context, 1);
        }else {

            AppUtils.startActivityForResultWithAnim(getActivity(), CameraOverlayActivity.class, 2, true);

        }
    }

    /**
     * Gallery counterpart of showCameraPhoto, reading the bitmap from the given URI through the
     * content resolver; onActivityResult calls it after the cropper returns (request 16).
     */
    private void showGalleryPhoto(Uri selectedImage){
        try{
            fromGallery = true;
            takePhoto.setImageBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage));

            topLayout.setVisibility(View.GONE);
            getCardViewBottomBar().setVisibility(View.GONE);
            layoutUpdate.setVisibility(View.VISIBLE);
            setupActionBar(context, context.getResources().getString(R.string.update_photo));
            setHasOptionsMenu(true);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private TextView nextButton;

    /**
     * Runs after bindViews so every view here is non-null. The fragment receives all clicks in
     * onClick, which switches on the view id. The privacy link is the one exception and opens
     * DataPrivacyActivity directly. The base class gets this listener as well, which is why
     * onClick also handles ids not bound here, such as delete_icon and help_icon.
     */
    private void setupListeners() {

        super.setClickListeners(this);
        profileImage.setOnClickListener(this);
        uploadPhotoButton.setOnClickListener(this);
        changePhoto.setOnClickListener(this);
        nextButton.setOnClickListener( this);

        cancelOnClickListener.setOnClickListener(this);
        layoutUpdate.setOnClickListener( this);
        uploadPhotoButton.setOnClickListener(this);
        acceptOnClickListener.setOnClickListener( this);
        privacyClickHere.setOnClickListener(v -> openDataPrivacy(v));


    }

    private void openDataPrivacy(View v) {
        requireActivity().startActivity(new Intent(requireActivity(), DataPrivacyActivity.class));

    }

    /**
     * Renders the given ImageView into a bitmap and passes it to AppUtils.saveImageToFile with the
     * hosting activity.
     */
    private void setPhotoDescription(ImageView takeProfileImage) {
        Bitmap ben_image = AppUtils.getBitmapFromView(takeProfileImage);
        AppUtils.saveImageToFile(getActivity(), ben_image);

    }



    /**
     * Checked in order. An existing card with no photo in any form asks for a photo. An
     * organization template with none of uploadImage, capturePhoto or newSignUp does the same.
     * Next comes a required thumb with no stored profile photo, no upload and thumbRequired false.
     * Only then is the upload sent. Each blocking branch checks storage permission first and
     * returns silently if it is missing. For example, mCard set with uploadImage, capturePhoto and
     * newSignUp all false shows please_provide_photo_for_your_card. Accepting a photo sets
     * uploadImage and capturePhoto and lets the call reach uploadCardPhotoToServer.
     */
    private void onSubmitClicked(){
        if((mCard != null && !uploadImage && !capturePhoto && !newSignUp)){
            if(!checkStoragePermission())
                return;
            showSnackbar(context.getString(R.string.please_provide_photo_for_your_card), true);

        }
        else if((organizationModel!=null) && !(uploadImage || capturePhoto || newSignUp)){
            if(!checkStoragePermission())
                return;
            showSnackbar(context.getString(R.string.please_provide_photo_for_your_card), true);

        } else {
            if(AppUtils.isEmptyOrNull(sharedPrefs.getString(context,"USER_PROFILE_PHOTO")) && imageUploadRequired && !uploadImage && !thumbRequired){
                if(!checkStoragePermission())
                    return;
                showSnackbar(context.getString(R.string.please_provide_photo_for_your_card_if_photo_required), true);

            }
            else {
                // Storage permission is required only when the image is mandatory; otherwise the
                // upload goes ahead without it.
                if(imageUploadRequired && !checkStoragePermission())
                    return;

                uploadCardPhotoToServer();
            }

        }
    }


    /**
     * Any exception here is swallowed so inflateView continues to bind listeners.
     */
    private void setupScrolling() {
        try {
            AppUtils.isSmallScreen(requireActivity());
            scrollView.setVerticalScrollBarEnabled(true);
        } catch (Exception pw) {

        }
    }

    /**
     * Keeps the under-review dialog to one showing per fragment instance.
     */
    private boolean showGuide;

    /**
     * Shows the moderation notice only when the parent back stack has at most one entry, ADD_CARD
     * was false, the notice has not been shown yet and the card's template is under moderation.
     * The dialog's callbacks do nothing, so it is purely informational.
     */
    private void showUnderReviewDialog(Card mCard) {
        FragmentManager fragmentManager = getParentFragmentManager();
        int stackCount = getParentFragmentManager().getBackStackEntryCount();
        if (fragmentManager.getBackStackEntryCount() <= 1) {

            if (!skipShowingAddSignature && !showGuide && (mCard!=null) && (mCard.getTemplate() !=null) && (mCard.getTemplate().isUnderModeration())) {
                showGuide = true;
                new AppDialogs(getActivity(), getResources().getString(R.string.under_review), getResources().getString(R.string.under_moderation_text), getResources().getString(R.string.ok), new DialogCallback() {
                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {


                    }

                    @Override
                    public void onOptionSelected(int age, String name, String email,Organization errorCodeData) {

                    }

                    @Override
                    public void onTextEntered(CharSequence s) {
                    }
                });
            }
        }
    }

    /**
     * Replaces formData with a single photo field (key thumb, value image.png, type photo), marks
     * the session as uploading and calls createCard. The form is filtered through
     * filterUneditablePhotoFields and the image comes from imagePath. The new-sign-up path skips
     * the storage check. The other path returns early without permission. It passes true as the
     * new-card flag when the card's stored photoPath differs from image_url and no photo was
     * accepted; otherwise it passes newSignUp. The result arrives later as a CardResult or error
     * event.
     */
    private void submitCard(final Context context, final String stringId, final String stringVersion, final String stringType, final String stringPlatform, final String stringAuthToken, final String ownerId, final String userToken, final String deviceToken, final ArrayList<FormField> formData, final String imagePath, final String keyName) {

        // The caller passes a fresh list, and it is cleared anyway so the request always carries
        // exactly this one field before filtering.
        formData.clear();
        FormField formField = new FormField();
        formField.setKey("thumb");
        formField.setValue("image.png");
        formField.setType("photo");
        formData.add(formField);
        UserSession.getInstance().setUploading(true);

        if(newSignUp){
            uploadRetry = false;
            cardFormPresenter.createCard(context, stringId, stringVersion, stringType, stringPlatform,
                    stringAuthToken, ownerId, userToken, deviceToken,
                    filterUneditablePhotoFields(formData),imagePath,newSignUp  ,cardId,keyName,"",PhotoUploadFragment.this, sharedPrefs.getString(context,"DEFAULT_REGION") );

            Analytics.logEvent(Analytics.CREATE_CARD_EVENT,
                    "status",
                    "attempt");
        }else  {
            if (!checkStoragePermission())
                return;

            uploadRetry = false;


            // For example, photoPath "a.png", image_url "b.png" and photoAccepted false send true;
            // after acceptOnClick, photoAccepted is true and the else branch sends newSignUp,
            // which is then false.
            if((mCard!=null && photoPath!=null && image_url!=null)&& (!photoPath.equalsIgnoreCase(image_url) && !photoAccepted)){
                cardFormPresenter.createCard(context, stringId, stringVersion, stringType, stringPlatform,
                        stringAuthToken, ownerId, userToken, deviceToken,
                        filterUneditablePhotoFields(formData), imagePath, true, cardId, keyName, "",
                        PhotoUploadFragment.this, sharedPrefs.getString(context, "DEFAULT_REGION"));
            }else {

                cardFormPresenter.createCard(context, stringId, stringVersion, stringType, stringPlatform,
                        stringAuthToken, ownerId, userToken, deviceToken,
                        filterUneditablePhotoFields(formData), imagePath, newSignUp, cardId, keyName, "",
                        PhotoUploadFragment.this, sharedPrefs.getString(context, "DEFAULT_REGION"));

            }

            Analytics.logEvent(Analytics.CREATE_CARD_EVENT,
                    "status",
                    "attempt");

        }

    }

    /**
     * Creates a storage PermissionRequester with request code 7 and returns the current value of
     * permission. The callback only sets the field once the permission is granted, so the return
     * value reflects grants that have already happened, and once true it stays true for this
     * instance.
     */
    private boolean checkStoragePermission() {
        PermissionRequester permissionRequester = new PermissionRequester(PermissionType.STORAGE, 7, context, true, context.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionCallback() {
            @Override
            public void onPermissionGranted() {

                permission = true;


            }
        });

        return permission;
    }

    /**
     * Applies only when there is no organization template. cardEditable becomes true when the card
     * exists and is not editable, or when only card info is relevant and it is not editable. When
     * it is true, the next button is scheduled to appear and a not-editable dialog is shown. A
     * card that is already editable, or absent with editable or no card info, leaves the flag
     * false and shows nothing.
     */
    private void checkCardEditable(){
        if(organizationModel == null){
            if(mCard == null || mCard.isEditable() || cardEditable){
                if(cardInfo != null && !cardInfo.isEditable() && !cardEditable){
                    cardEditable = true;
                }
            }else {
                cardEditable = true;
            }
            if(cardEditable){
                Handler handler = new Handler();
                // The next button appears 500 ms later, after the dialog has opened.
                // showNextButton checks isAdded() again because it runs after that delay.
                handler.postDelayed(() -> showNextButton(), 500L);
                new AppDialogs(context, getResources().getString(R.string.edit_card), getResources().getString(R.string.message_card_is_not_editable), context.getResources().getString(android.R.string.ok), new DialogCallback() {
                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {
                        cardEditable = true;
                    }

                    @Override
                    public void onOptionSelected(int age, String name, String email,Organization errorCodeData) {

                    }

                    @Override
                    public void onTextEntered(CharSequence s) {
                    }
                });
            }
        }
    }

    /**
     * Reads every argument this fragment uses; loadCardData calls it first, so the card, card
     * info, organization and position are known before any field parsing.
     */
    private void readArguments(){


        if(getArguments() != null) {
            pos = getArguments().getString("SELECT_DATA_POSITION");
            organizationModel = getArguments().getParcelable("ORGANIZATION_MODEL");
            cardInfo = getArguments().getParcelable("CARD_INFO_CARD");
            mCard = getArguments().getParcelable("CARD");
            skipShowingAddSignature = getArguments().getBoolean("ADD_CARD");
            // IS_DEEP_LINK is handed to the base class, and isInvitationMode() later passes it to
            // the next fragment.
            setInvitationMode(getArguments().getBoolean("IS_DEEP_LINK"));

            // The card id is stored in preferences only when ADD_CARD is false and a card is present.
            if((skipShowingAddSignature == false) &&(getActivity()!=null) && (mCard != null)){
                sharedPrefs.putString(context, "CARD_ID", mCard.getCardId());
            }

            if(mCard !=null)
                showUnderReviewDialog(mCard);

            if(getArguments() !=null){
                // An API token already held is kept, so a reload through pendingReload does not
                // replace it with the argument.
                if (apiToken==null || apiToken.equalsIgnoreCase("")){
                    apiToken = getArguments().getString("API_TOKEN");
                }

            }


            // isFirstStep keeps its previous value when the key is absent, because getBoolean
            // would otherwise return false.
            if(getArguments().containsKey("IS_FIRST_STEP")) {

                isFirstStep = getArguments().getBoolean("IS_FIRST_STEP");
            }

        }

    }

    /**
     * Yes-continue starts email verification for deleting mCard's card; the answer comes back
     * through onDeleteCardEvent or onDeleteCardEventError, which forward it to cardPresenter.
     * mCard must be non-null by the time the positive button is pressed.
     */
    private void confirmDeleteCard(){
        new AppDialogs(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new DialogCallback() {
            @Override
            public void onPositiveButton() {
                cardPresenter.startEmailVerification(getActivity(),sharedPrefs, sessionHelper, "YOUR_APP_ID", AppUtils.getVersionString(getActivity(),false), getResources().getString(R.string.app_type), sharedPrefs.getString(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(requireActivity()), mCard.getCardId(), getCoordinatorLayout(),PhotoUploadFragment.this,PhotoUploadFragment.this);
            }

            @Override
            public void onNegativeButton() {

            }

            @Override
            public void onOptionSelected(int age, String name, String email,Organization errorCodeData) {

            }

            @Override
            public void onTextEntered(CharSequence s) {
            }
        });
    }

    // Drops the logo entry and, depending on the card state, the thumb entry before the upload
    private ArrayList<FormField> filterUneditablePhotoFields(ArrayList<FormField> formData){
        // As called from submitCard, formData holds only the thumb entry. With addEditFlag false,
        // which loadCardData sets, and newSignUp true, the thumb entry is removed and the loop
        // breaks, leaving an empty list. With both flags false, the list comes back unchanged.
        for(int i=0; i<formData.size(); i++){
            // The edit branch keeps thumb unless both imageUploadRequired and thumbRequired are
            // set, and returns at the first thumb entry; after a capture, it returns once it has
            // removed a logo entry.
            if(addEditFlag){
                if(!capturePhoto){
                    if(formData.get(i).getKey().equalsIgnoreCase("logo"))
                        formData.remove(i);
                    if(formData.get(i).getKey().equalsIgnoreCase("thumb") ){
                        if(imageUploadRequired && thumbRequired){
                            formData.remove(i);
                        }
                        return formData;
                    }

                }else {
                    if(formData.get(i).getKey().equalsIgnoreCase("logo")) {
                        formData.remove(i);
                        return formData;
                    }
                }

            }else if(newSignUp) {
                if(formData.get(i).getKey().equalsIgnoreCase("logo"))
                    formData.remove(i);
                if(formData.get(i).getKey().equalsIgnoreCase("thumb") ){
                    formData.remove(i);
                    break;

                }

            }

        }
        return formData;
    }



    /**
     * Help contacts come from the card when present, then from card info when there is no
     * organization template, and otherwise from the template at index pos. pendingReload and
     * showOnFirst are set first so that, when the user comes back, inflateView reloads the card
     * data without clearing uploadImage.
     */
    private void openPhotoHelp(){
        AppUtils.hideKeyboardFromActivity(context);
        pendingReload=true;
        showOnFirst=true;

        if (mCard != null) {
            ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
            AppUtils.replaceFragmentWithSupport(contactInfoFragment,requireActivity(),new Bundle(),mCard.getAssistanceContacts(),mCard.getOrganizationType(),mCard.getFeedbackUrl(),ContactInfoFragment.helpHeadingTitle);

        }else if(organizationModel==null) {
            ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
            AppUtils.replaceFragmentWithSupport(contactInfoFragment,requireActivity(),new Bundle(),cardInfo.getAssistanceContacts(),cardInfo.getOrganizationType(),cardInfo.getSupportInfo(),ContactInfoFragment.helpHeadingTitle);
        }else {
            ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
            AppUtils.replaceFragmentWithSupport(contactInfoFragment,requireActivity(),new Bundle(),organizationModel.getTemplates().get(Integer.parseInt(pos)).getAssistanceContacts(),organizationModel.getOrganizationType(),"",ContactInfoFragment.helpHeadingTitle);

        }


    }

    /**
     * Same source order as openPhotoHelp, passing the issuance type to LearnMoreFragment under
     * CARD_ISSUANCE_TYPE.
     */
    private void openIssuedType(){
        AppUtils.hideKeyboardFromActivity(context);
        pendingReload=true;
        showOnFirst=true;

        if (mCard != null) {
            LearnMoreFragment contactInfoFragment = new LearnMoreFragment();
            AppUtils.replaceFragmentWithExtra(contactInfoFragment,requireActivity(),LearnMoreFragment.tag,new Bundle(),"CARD_ISSUANCE_TYPE",mCard.getIssuanceType());

        }else if(organizationModel==null) {
            LearnMoreFragment contactInfoFragment = new LearnMoreFragment();
            AppUtils.replaceFragmentWithExtra(contactInfoFragment,requireActivity(),LearnMoreFragment.tag,new Bundle(),"CARD_ISSUANCE_TYPE",cardInfo.getIssuanceType());

        }else {
            LearnMoreFragment contactInfoFragment = new LearnMoreFragment();
            AppUtils.replaceFragmentWithExtra(contactInfoFragment,requireActivity(),LearnMoreFragment.tag,new Bundle(),"CARD_ISSUANCE_TYPE",organizationModel.getTemplates().get(Integer.parseInt(pos)).getIssuanceType());

        }

    }

    /**
     * Discards the photo under review: it clears the captured image and selected URI in
     * UserSession so acceptOnClick can't pick them up later, resets the preview's image and
     * rotation, and returns to the main layout.
     */
    private void cancelOnClick(){
        UserSession.getInstance().setCapturedImage(null);

        UserSession.getInstance().setSelectedImageUri(null);

        takePhoto.setImageBitmap(null);
        takePhoto.setRotation(360);
        topLayout.setVisibility(View.VISIBLE);
        getCardViewBottomBar().setVisibility(View.VISIBLE);
        layoutUpdate.setVisibility(View.GONE);

        setHasOptionsMenu(true);
        if(menu != null)
            menu.findItem(R.id.next_menu_item).setVisible(false);

        setupCardHeader(context, skipShowingAddSignature);
    }
    private void showNextButton(){
        if (isAdded()) {

            nextButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Loads the remote thumb at image_url into profileImage at the view's current size. Both
     * callbacks are empty, so a failed load leaves the view as it was.
     */
    private void loadPhotoFromCamera(){

        ImageLoader.getInstance().loadImage(image_url, profileImage, profileImage.getHeight(), profileImage.getWidth(), 0, new ImageLoader.ImageLoadCallback() {


            @Override
            public void onLoadFailed() {

            }

            @Override
            public void onLoaded(Bitmap bitmap) {


            }
        });

    }

    /**
     * Loads the stored USER_PROFILE_PHOTO into profileImage and, on success, saves the loaded
     * bitmap through AppUtils.saveImageToFile.
     */
    private void loadProfilePhoto(){

        ImageLoader.getInstance().loadImage(sharedPrefs.getString(context,"USER_PROFILE_PHOTO"), profileImage, profileImage.getHeight(), profileImage.getWidth(), 0, new ImageLoader.ImageLoadCallback() {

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
     * Opens the app's photo-source dialog with this fragment as CardFormCallback; the choice comes
     * back through takePhoto or chooseFromLibrary.
     */
    private void showPermissionDialog(){
        new AppDialogs(context, this);
    }


    /**
     * Sends the upload with the key name "upload-photo", the mode name, the API token, the owner
     * id and the user and device tokens from preferences. submitCard fills the empty list it is
     * given.
     */
    private void uploadCardPhotoToServer() {
        submitCard(context, "YOUR_APP_ID", AppUtils.getVersionString(context, false), context.getResources().getString(R.string.app_type), getModeName(), apiToken, cardOwnerId, sharedPrefs.getString(context, "USER_TOKEN"), sharedPrefs.getString(context, "DEVICE_TOKEN"),new ArrayList<>(),imagePath,"upload-photo");
    }

    /**
     * Loads the card data: sets the action bar title, reads the arguments and fills the photo and card details.
     */
    private void loadCardData() {

        // The base class's shared title is set before readArguments; onIssueCardServerEvent later
        // compares this title to choose the next step.
        AbstractCardFragment.companion.setActionBarTitle(super.getActionBarTitleText(context));
        setHasOptionsMenu(true);
        readArguments();
        // addEditFlag is reset on each load, which makes filterUneditablePhotoFields take only its
        // newSignUp branch.
        addEditFlag = false;
        // getActivity() must be non-null here, which holds because this runs from inflateView.
        imagePath=getActivity().getFilesDir().getAbsolutePath()+"/Image.jpg";


        if (mCard != null) {

            cardOwnerId =  mCard.getOwnerId();

            cardId =  mCard.getCardId();

            cardType =  mCard.getTemplateName().toUpperCase();

            instituteName = mCard.getInstituteName();

            orgType = mCard.getOrganizationType();
            // Only the first field typed "picture" with key "thumb" is used; the break below stops
            // the scan there.
            for (CardField field: mCard.getFields()) {

                if(field.getType()!=null){

                    if(field.getType().equalsIgnoreCase("picture")){

                        if(field.getKey().equalsIgnoreCase("thumb")){

                            image_url = field.getValue();
                            if(field.getRequired()!=null && field.getRequired()){
                                thumbRequired =true;
                            }

                            if(field.getMandatory()!=null){
                                imageUploadRequired = field.getMandatory();

                                // A mandatory thumb with no value and no stored photo makes the
                                // default photo show and clears capturePhoto, so onSubmitClicked
                                // asks for a photo.
                                if(field.getMandatory() && AppUtils.isEmptyOrNull(field.getValue()) && (AppUtils.isEmptyOrNull(sharedPrefs.getString(context,"USER_PROFILE_PHOTO")))){
                                    showDefaultPhoto = true;

                                    // On a reload after help, terms or submit, showOnFirst is
                                    // consumed once and uploadImage keeps its value; on a first
                                    // load, uploadImage is cleared.
                                    if(showOnFirst){

                                        showOnFirst = false;
                                    }else {
                                        uploadImage = false;

                                    }
                                    capturePhoto = false;
                                }else{
                                    showDefaultPhoto = false;
                                }

                            }
                            // Taken together, newSignUp is set unless the thumb field is editable
                            // and mandatory is exactly true; this method only ever sets it, and
                            // acceptOnClick is what clears it.
                            if(!field.isEditable()){
                                newSignUp = true;
                            }
                            if(field.isEditable() && !Boolean.TRUE.equals(field.getMandatory())){
                                newSignUp = true;
                            }
                            break;
                        }

                    }
                }

            }

            updateHelpVisibility(mCard.getAssistanceContacts());


        } else if (cardInfo != null) {
            cardId = cardInfo.getCardId();
            cardOwnerId =  cardInfo.getOwnerId();
            cardType = cardInfo.getTemplateName().toUpperCase();

            instituteName = cardInfo.getInstituteName();
            orgType = cardInfo.getOrganizationType();

            for (CardField field: cardInfo.getFields()) {

                if (field.getType()!=null){

                    if(field.getType().equalsIgnoreCase("picture")){

                        if(field.getKey().equalsIgnoreCase("thumb")){

                            image_url = field.getValue();

                            if(field.getRequired()!=null && field.getRequired()){
                                thumbRequired =true;

                            }



                            if(field.getMandatory()!=null){
                                imageUploadRequired = field.getMandatory();

                                if(field.getMandatory() && AppUtils.isEmptyOrNull(field.getValue()) && AppUtils.isEmptyOrNull(sharedPrefs.getString(context, "USER_PROFILE_PHOTO"))){
                                    showDefaultPhoto = true;

                                    uploadImage = false;

                                    capturePhoto = false;

                                }else{
                                    showDefaultPhoto = false;
                                }

                            }

                            if(!field.isEditable()){
                                newSignUp = true;
                            }
                            if(field.isEditable() && !Boolean.TRUE.equals(field.getMandatory())){
                                newSignUp = true;
                            }
                            break;

                        }

                    }
                }

            }
        }

        super.setStepNameAndShow(context.getResources().getString(R.string.upload_your_photo));

        setupCardHeader(context, skipShowingAddSignature);

        setupImage();

        // Each label is overwritten only with a non-empty value, so layout defaults stay for
        // missing data.
        if(instituteName!=null && !instituteName.equals("")){
            institutionName.setText(instituteName);
        }

        if(orgType!=null && !orgType.equals("")){
            orgName.setText(orgType);
        }

        if(cardType!=null && !cardType.equals("")){
            cardName.setText(cardType);

        }


        imageMadatoryText.setVisibility(View.VISIBLE);

        // Runs after the photo and labels are set up, so the not-editable dialog appears over a
        // filled screen.
        checkCardEditable();

        // Reads mCard.getTemplate() without a null check, so a card here must carry a template.
        if(mCard != null)
            institutionLabel.setText(AppUtils.getLocalizedResources(context,mCard.getTemplate().getLanguage()).getString(R.string.institution));
    }


    /**
     * pendingReload forces loadCardData on the next inflateView; imageUploadInProgress records
     * that setupImage started a remote thumb load.
     */
    private boolean pendingReload, imageUploadInProgress;

    /**
     * thumbRequired and imageUploadRequired come from the thumb field's required and mandatory
     * values; initialized is checked in inflateView together with savedInstanceState.
     */
    private boolean addEditFlag, imageUploadRequired, initialized, thumbRequired;

    /**
     * capturePhoto marks an accepted photo; newSignUp chooses the new-card path in submitCard;
     * fromCropper tells changePhotoOnClick which source to reopen.
     */
    private boolean showDefaultPhoto, capturePhoto, newSignUp,fromCropper;

    private boolean photoAccepted, uploadRetry;
    private TextView cancelOnClickListener;
    private TextView acceptOnClickListener;
    private TextView privacyClickHere;
    private TextView institutionLabel;

    @Override
    public void onCardAdded(Card mCard) {

    }

    @Override
    public void onCardUpdated(Card mCard) {

    }

    @Override
    public void onCardRemoved(Card mCard) {

    }

    /**
     * Forwards the message to cardPresenter.unlinkCard along with the app, device and user tokens,
     * with this fragment as listener.
     */
    @Override
    public void onMessage(String message) {
        cardPresenter.unlinkCard(getActivity(), addPresenter, stepName2, "YOUR_APP_ID", AppUtils.getVersionString(getActivity(), false),requireActivity().getResources().getString(R.string.app_type),sharedPrefs.getString(getActivity(),"AUTH_TOKEN"),new DeviceIdProvider().getDeviceId(requireActivity()),sharedPrefs.getString(getActivity(), "USER_TOKEN"),sharedPrefs.getString(getActivity(), "DEVICE_TOKEN"),message, PhotoUploadFragment.this);

    }

    @Override
    public void onCardSelected(Card mCard) {

    }

    @Override
    public void setProgressVisible(boolean showIdCard) {

    }

    @Override
    public void onCardChanged(Card mCard) {
    }

    @Override
    public void onCardError(Card mCard) {


    }

    @Override
    public void onCardClosed(Card mCard) {
    }

    /**
     * Results that arrive after onDetach still reach this method, and case 1 checks context before
     * starting the cropper.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: image picked from the gallery, 2: photo taken with the camera, 16: cropped image
        switch (requestCode) {
            case 26:
                // Result code 27 for request 26 closes every activity in this task through
                // finishAffinity.
                if (resultCode == 27) {
                    requireActivity().finishAffinity();
                }

                break;
            case 33:
                // Any result other than OK for request 33 finishes only the hosting activity.
                if (resultCode != Activity.RESULT_OK) {
                    requireActivity().finish();
                }

                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    fromCropper = false;
                    showCameraPhoto();
                }
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK && context!=null) {
                    fromCropper = true;
                    // The picked URI goes to CropperActivity under request 16; its result then
                    // shows the URI that UserSession holds, not this intent's data.
                    AppUtils.startActivityForResultWithUri(getActivity(), CropperActivity.class, data.getData(), 16,true,false);
                }

                break;
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    showGalleryPhoto(UserSession.getInstance().getSelectedImageUri());
                }
                break;

        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // context is set here and cleared in onDetach. Most methods in this class read it and need it
        // between the two.
        this.context = context;
    }


    /**
     * Builds the screen. Collaborators are created on every inflation. Card data is loaded on a
     * fresh start or after pendingReload. Otherwise, when a saved state exists, the app either
     * goes to the dashboard from the welcome screen or pops the whole back stack. Then it sets up
     * scrolling, listeners, the issued-type row, the terms link, the next button, and the
     * first-step rows.
     */
    @Override
    public View inflateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_create_card_upload_photo, container, false);
        bindViews(rootView);
        cardFormPresenter = new CardDetailInteractor();
        sessionHelper = new AuthPresenter();
        cardPresenter = new CardDashboard();
        addPresenter = new AddCredentialApi();
        sharedPrefs = new SharedPreferenceData();

        if ((savedInstanceState == null && !initialized) || pendingReload) {
            pendingReload = false;

            loadCardData();
        } else {

            String activityName = ActivityUtils.getTopActivityName(context);
            if(activityName.equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")){
                AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
            }else {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                // popBackStack is asynchronous, so the entry count stays the same during the loop
                // and one pop is queued for each entry.
                for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {


                    fragmentManager.popBackStack();
                }
            }
        }

        setupScrolling();
        setupListeners();



        if(mCard != null){
            updateIssuedTypeView(mCard.getIssuanceType(),skipShowingAddSignature);
        }else if(cardInfo != null){
            updateIssuedTypeView(cardInfo.getIssuanceType(),skipShowingAddSignature);
        }

        setupCardHeader(context, skipShowingAddSignature);



        // This local shadows the cardType field. It takes the issuance type from the card, then
        // from the organization template at pos, and otherwise from cardInfo, so one of the three
        // must be present.
        String cardType = "";


        if (mCard != null) {
            cardType = mCard.getIssuanceType();
        } else if (organizationModel != null) {
            cardType = organizationModel.getTemplates().get(Integer.parseInt(pos)).getIssuanceType();
        } else {
            cardType = cardInfo.getIssuanceType();
        }
        updateIssuedTypeView(cardType,skipShowingAddSignature);



        if(mCard!=null && AppUtils.isEmptyOrNull(mCard.getTermsUrl())){
            textTerms.setVisibility(View.INVISIBLE);
        }

        // Non-editable card info hides the next button here, and checkCardEditable may make it
        // visible again 500 ms later.
        if(cardInfo!=null && !cardInfo.isEditable()){
            nextButton.setVisibility(View.GONE);
        }else {
            nextButton.setVisibility(View.VISIBLE);
        }

        if(isFirstStep){

            // A first step needs mCard to be non-null; the issued-type row appears only for a
            // "self-issued" card, compared ignoring case.
            if(mCard.getIssuanceType().equalsIgnoreCase("self-issued")){
                linearIssuedType.setVisibility(View.VISIBLE);
            }else {
                linearIssuedType.setVisibility(View.GONE);
            }

            relativeDataPrivacy.setVisibility(View.VISIBLE);
        }else {
            linearIssuedType.setVisibility(View.GONE);
            relativeDataPrivacy.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * The menu is rebuilt each time with agree, save, add and next hidden, and stored in menu so
     * acceptOnClick and cancelOnClick can hide next again after setHasOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu);

        this.menu=menu;

        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.add_menu_item).setVisible(false);

        if (cardInfo != null) {
            cardInfo.isEditable();
        }

        menu.findItem(R.id.next_menu_item).setVisible(false);

        AppUtils.style_menu_items(getActivity(), menu);
    }

    /**
     * Photo-source callback for the camera: it clears the session's uploading flag and creates a
     * PermissionRequester with true. The camera result then comes back to onActivityResult.
     */
    @Override
    public void takePhoto() {
        UserSession.getInstance().setUploading(false);

        PermissionRequester permissionRequester = new PermissionRequester(getActivity(), true);

    }

    /**
     * Clearing context means callbacks that arrive after detaching see null here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Library counterpart of takePhoto: the same uploading reset, with false passed to
     * PermissionRequester.
     */
    @Override
    public void chooseFromLibrary() {
        UserSession.getInstance().setUploading(false);
        PermissionRequester permissionRequester = new PermissionRequester(getActivity(), false);

    }

    /**
     * A session error code is sent to AppUtils.handleSessionError only when SUCCESS_DASHBOARD is
     * stored; otherwise it appears as a snackbar. Either way, a failure with the mapped message is
     * logged to the edit or create analytics event, depending on addEditFlag.
     */
    @Subscribe
    public void onCardDetailErrorEvent(final CardDetailErrorEvent errorEvent) throws Exception {

        if(new ErrorMessages().getSessionErrorCodes().contains(errorEvent.getCode())&& !sharedPrefs.getString(context,"SUCCESS_DASHBOARD").isEmpty()){
            AppUtils.handleSessionError(context,sharedPrefs,errorEvent.getCode(),errorEvent.getMessage());
        }else {
            showSnackbar(ErrorMessages.getMessage(context,errorEvent.getCode(),errorEvent.getMessage()), true);

        }



        if(addEditFlag){
            editAnalyticsParams.put("status",
                    "failure");
            editAnalyticsParams.put("cause", ErrorMessages.getMessage(context,errorEvent.getCode(),errorEvent.getMessage()));
            Analytics.logEventWithParams(Analytics.EDIT_CARD_EVENT,
                    editAnalyticsParams);
        } else {
            analyticsParams.put("status",
                    "failure");
            analyticsParams.put("cause", ErrorMessages.getMessage(context,errorEvent.getCode(),errorEvent.getMessage()));
            Analytics.logEventWithParams(Analytics.CREATE_CARD_EVENT,
                    analyticsParams);
        }


    }

    /**
     * Forwards the user-check failure to cardPresenter, which started the check.
     */
    @Subscribe
    public void onCheckUserErrorEvent(final CheckUserErrorEvent errorEvent) throws Exception {
        cardPresenter.onCardCheckFailure(errorEvent);
    }

    /**
     * Forwards the successful user-check reply to cardPresenter.onTokenReceived.
     */
    @Subscribe
    public void onCheckUserServerEvent(final CheckSuccessEvent webResponse) {
        cardPresenter.onTokenReceived(webResponse);

    }





    @Override

    public void onClick(View v) {
        // Clicks are handled only while the fragment is added

        if (isAdded()) {

            // Each id leads to one action; ids not listed are ignored.
            switch (v.getId()) {

                case R.id.text_terms_use:
                    // Leaving for the terms page marks the fragment for reload and keeps
                    // uploadImage on return.
                    pendingReload = true;
                    showOnFirst=true;
                    // Terms URL order: the card's URL with the app suffix, then card info's URL
                    // without the suffix when there is no template or its URL is empty, and
                    // otherwise the template's URL with the suffix.
                    if (mCard != null && !AppUtils.isEmptyOrNull(mCard.getTermsUrl())) {
                        AppUtils.openUrl(getActivity(), mCard.getTermsUrl() + AppUtils.buildUrlSuffix());

                    } else if (organizationModel == null || AppUtils.isEmptyOrNull(organizationModel.getTemplates().get(Integer.parseInt(pos)).getTermsUrl())) {
                        if (cardInfo != null)
                            AppUtils.openUrl(getActivity(), cardInfo.getTermsUrl());

                    } else {
                        AppUtils.openUrl(getActivity(), organizationModel.getTemplates().get(Integer.parseInt(pos)).getTermsUrl() + AppUtils.buildUrlSuffix());

                    }



                    break;
                case R.id.text_accept:
                    acceptOnClick();
                    break;
                case R.id.next_button:
                    showOnFirst=true;
                    onSubmitClicked();
                    break;
                case R.id.text_cancel:
                    cancelOnClick();
                    break;
                case R.id.text_change:
                    changePhotoOnClick();
                    break;
                case R.id.btn_upload_photo:

                    showPermissionDialog();
                    break;
                case R.id.tv_issued_type:
                    openIssuedType();
                    break;

                case R.id.profile_image:
                    if(cardInfo!=null){
                        if(cardInfo.isEditable()){
                            showPermissionDialog();
                        }
                    }

                    break;
                case R.id.delete_icon:
                    confirmDeleteCard();
                    break;

                case R.id.help_icon:
                    // The help icon acts only while visible; updateHelpVisibility decides that
                    // from the card's assistance contacts.
                    if(v.getVisibility() == View.VISIBLE){
                        openPhotoHelp();
                    }

                    break;



            }

        }

    }

    /**
     * Reply to the deletion started in confirmDeleteCard, handed to cardPresenter.
     */
    @Subscribe
    public void onDeleteCardEvent(final UnlinkResponseEvent webResponse) {
        cardPresenter.onEmailVerifyResult(webResponse);
    }

    /**
     * Deletion failure, also handed to cardPresenter.
     */
    @Subscribe
    public void onDeleteCardEventError(final UnlinkErrorEvent errorEvent) throws Exception {
        cardPresenter.onVerifyFailed(errorEvent);
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(final CardIssueError event) {
        // Shows only the first error's message, so the event must carry at least one error.
        String message = ((CardResponse.ErrorInfo)event.getErrors().get(0)).getErrorMessage();
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(), message, true);
    }

    @Subscribe
    public void onIssueCardServerEvent(final CardResult event) {
        // Only a "confirm-update" next step moves on. The signature step follows when the action
        // bar title matches the add-card or edit-card heading (ignoring case) and the template
        // requires a signature. Every other case goes to the confirm-info step.
        if (event.getCard().getNextStepAction().equalsIgnoreCase("confirm-update")) {
            // The title is compared first and mCard is read only on a match, so mCard must be
            // non-null whenever the title is the add-card or edit-card heading.
            if (AbstractCardFragment.companion.getActionBarTitle().equalsIgnoreCase(context.getResources().getString(R.string.add_card_header))&&mCard.getTemplate().isSignatureRequired()) {
                CreateCardAddSignatureFragment fragmentAddSignature = new CreateCardAddSignatureFragment();
                AppUtils.replaceFragmentWithDeep(fragmentAddSignature,requireActivity(),CreateCardAddSignatureFragment.tag,new Bundle(),0,organizationModel,null,event.getCard().getCard(),apiToken,skipShowingAddSignature,isInvitationMode(),false);
            } else if (AbstractCardFragment.companion.getActionBarTitle().equalsIgnoreCase(context.getResources().getString(R.string.edit_card))&&mCard.getTemplate().isSignatureRequired()) {
                CreateCardAddSignatureFragment fragmentAddSignature = new CreateCardAddSignatureFragment();
                AppUtils.replaceFragmentWithDeep(fragmentAddSignature,requireActivity(),CreateCardAddSignatureFragment.tag,new Bundle(),0,organizationModel,null,event.getCard().getCard(),apiToken,skipShowingAddSignature,isInvitationMode(),false);
            } else {
                CreateCardConfirmInfoFragment fragmentUploadPhoto = new CreateCardConfirmInfoFragment();
                AppUtils.replaceFragmentWithDeep(fragmentUploadPhoto,requireActivity(),CreateCardConfirmInfoFragment.TAG,new Bundle(),0,organizationModel,cardInfo,event.getCard().getCard(),apiToken,skipShowingAddSignature,isInvitationMode(),false);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The next menu item acts like the next button, including setting showOnFirst before
        // submitting.
        if (item.getItemId() == R.id.next_menu_item) {
            showOnFirst=true;
            onSubmitClicked();

        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Restores the main layout and header, as cancelOnClick does, but leaves the session's
     * captured image and URI untouched.
     */
    public void resetPhotoView(){
        setupCardHeader(context, skipShowingAddSignature);
        setHasOptionsMenu(true);
        topLayout.setVisibility(View.VISIBLE);
        getCardViewBottomBar().setVisibility(View.VISIBLE);
        layoutUpdate.setVisibility(View.GONE);
    }

    /**
     * Binds the views and sets accessibility descriptions; the toolbar is looked up in the
     * activity, not in this fragment's view.
     */
    @Override
    public void bindViews(final View fragmentView) {
        super.bindViews(fragmentView);
        toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        toolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        scrollView = (NestedScrollView) fragmentView.findViewById(R.id.nested_scrollview);
        institutionName =  (TextView)fragmentView.findViewById(R.id.institute_name_);
        nextButton = fragmentView.findViewById(R.id.next_button);

        AppUtils.setAccessibilityDescription(nextButton,getString(R.string.next)+getString(R.string.button));

        orgName = (TextView) fragmentView.findViewById(R.id.tv_organisation_type_);
        cardName = (TextView) fragmentView.findViewById(R.id.tv_template_name_);
        imageMadatoryText = (TextView)fragmentView.findViewById(R.id.tv_image_madatory_msg);
        profileImage = (ImageView) fragmentView.findViewById(R.id.profile_image);

        AppUtils.setAccessibilityDescription(profileImage,getString(R.string.id123_double_tap_to_card_photo)+getString(R.string.image));

        uploadPhotoButton = (TextView)fragmentView.findViewById(R.id.btn_upload_photo);
        AppUtils.setAccessibilityDescription(uploadPhotoButton,getString(R.string.upload_photo)+getString(R.string.button));
        takePhoto = (ImageView)fragmentView.findViewById(R.id.take_profile);
        topLayout = (LinearLayout)fragmentView.findViewById(R.id.linear_top);
        layoutUpdate = (LinearLayout)fragmentView.findViewById(R.id.layout_update);
        changePhoto = (TextView)fragmentView.findViewById(R.id.text_change);
        textTerms = (TextView)fragmentView.findViewById(R.id.text_terms_use);
        textDataPrivacy = (TextView)fragmentView.findViewById(R.id.txtDataPrivacy);
        AppUtils.setAccessibilityDescription(changePhoto,getString(R.string.change_capital)+getString(R.string.button));
        cancelOnClickListener = (TextView)fragmentView.findViewById(R.id.text_cancel);
        AppUtils.setAccessibilityDescription(cancelOnClickListener,getString(R.string.cancel)+getString(R.string.button));
        acceptOnClickListener = (TextView)fragmentView.findViewById(R.id.text_accept);
        AppUtils.setAccessibilityDescription(acceptOnClickListener,getString(R.string.accept)+getString(R.string.button));
        linearIssuedType = (LinearLayout) fragmentView.findViewById(R.id.linear_issued_type);


        relativeDataPrivacy = (LinearLayout) fragmentView.findViewById(R.id.linear_data_privacy_commitment);

        // textDataPrivacy must already be bound, because its text goes into this description.
        AppUtils.setAccessibilityDescription(relativeDataPrivacy,textDataPrivacy.getText().toString()+getString( R.string.learn_more)  + getString(R.string.link));
        privacyClickHere = (TextView)fragmentView.findViewById(R.id.tv_privacy_click_here);
        AppUtils.setAccessibilityDescription(privacyClickHere,getString(R.string.data_privacy_commitment) + getString( R.string.learn_more)  + getString(R.string.link));
        institutionLabel = (TextView) fragmentView.findViewById(R.id.label_institution);
        privacyClickHere.setTypeface(privacyClickHere.getTypeface(), Typeface.BOLD);
        // OR-ing the underline flag into the existing paint flags keeps the others while making
        // the link look underlined.
        privacyClickHere.setPaintFlags(privacyClickHere.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


    }


}
