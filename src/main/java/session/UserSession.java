/*
 * Holds process-wide flags and values that screens pass to one another through a single, eagerly
 * created instance, reachable from static getters and from a nested Companion object that returns
 * the same object. Most members are plain getters and setters. Several of them are aliases that
 * read or write one shared field, so a flag set under one name is seen under its other names.
 * clear() puts every instance field back to the value of a freshly constructed object. The
 * pending-request count and the in-progress flag move together through startProgress and
 * clearProgress.
 */
package session;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;

/**
 * In-memory state of the running app, shared by every screen: flags that one screen sets and another
 * reads, the card and image being worked on, and the count of pending requests. One instance per
 * process (UserSession.getInstance(), UserSession.Companion.getInstance(), or UserSession.instance);
 * nothing here is persisted.
 */
public class UserSession {

    /**
     * Created when the class is loaded, so every getter below returns this same object, with no
     * lazy setup.
     */
    public static final UserSession instance = new UserSession();

    /**
     * Lets callers write UserSession.Companion.getInstance() and get the same object as the static
     * getters.
     */
    public static final Companion Companion = new Companion();

    /**
     * Its private constructor leaves the Companion field above as the only instance of this nested
     * class.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * All three Companion getters return the one shared session under different names.
         */
        public UserSession getInstance() {
            return instance;
        }

        public UserSession getSession() {
            return instance;
        }

        public UserSession getCurrent() {
            return instance;
        }
    }

    /**
     * These static getters mirror the Companion's and also return the shared session.
     */
    public static UserSession getInstance() {
        return instance;
    }

    public static UserSession getSession() {
        return instance;
    }

    public static UserSession getCurrent() {
        return instance;
    }

    // ---- login and session
    private boolean loggedIn;
    /**
     * Read through hasSession and written by setSessionActive, setActive and setSessionFlag, which
     * all store the same value.
     */
    private boolean sessionActive;
    private boolean authenticated;
    private boolean activated;
    private boolean registered;
    private boolean loginPending;
    private boolean loginInProgress;
    private boolean loginAllowed;
    private boolean emailSignIn;
    private boolean ssoPending;
    private boolean tokenExpired;
    private boolean sessionEnded;
    private boolean locked;
    /**
     * One field behind four names: needsPinSetup and isPinPending read it, and setPinPending and
     * setPasscodeRequired write it.
     */
    private boolean passcodeRequired;
    private boolean changingPin;
    private boolean skipRegistration;
    private boolean termsAccepted;
    private boolean welcomeSeen;
    private boolean introShown;
    private boolean regionLoggedOut;
    private boolean initialized;
    private boolean showDashboard;
    /**
     * Read by getAction and written by setLastAction or setCredentialAction; it is null until one
     * of them runs, and again after clear.
     */
    private String action;
    private String state;
    private String primaryEmail;

    // ---- regions
    private boolean regionChanged;
    private boolean regionPending;
    private boolean regionReset;
    private boolean switchCurrentRegion;
    /**
     * Read back through hasInstituteList rather than a getter with a matching name.
     */
    private boolean organisationSelection;

    // ---- dashboard and card list
    private boolean syncing;
    private boolean dashboardLoaded;
    private boolean dashboardHasData;
    /**
     * Four setters write this one flag (setReloadDashboard, setRefreshDashboard,
     * setDashboardRefresh and setRefreshRequired), and getReloadDashboard and isRefreshRequired
     * read it, so a refresh asked for under any name is seen under all of them.
     */
    private boolean reloadDashboard;
    private boolean refreshCards;
    private boolean refreshCredentials;
    private boolean cardListRefresh;
    private boolean cardListChanged;
    private boolean cardsChanged;
    private boolean cardListSeen;
    private boolean cardsFirstSeen;
    private boolean scrollToFirstCard;
    private boolean newCardAdded;
    private boolean newCardPending;
    private boolean cardAdded;
    private boolean cardRemoved;
    private boolean cardOpened;
    private boolean cardUpdated;
    private boolean cardUpdating;
    private boolean cardRestricted;
    private boolean cardFlowActive;
    private boolean cardScreenActive;
    private boolean activeCardFlag;
    private boolean nativeCard;
    private boolean expired;
    private boolean limitReached;
    private boolean migrationPending;
    private boolean invitationPending;
    private boolean invitationClicked;
    private boolean replayHologram;
    private boolean cacheCleared;
    private String cardId;
    private String signatureCardId;

    // ---- profile
    private boolean userInfoRequired;
    private boolean profileIncomplete;
    private boolean ignoreNextProfileUpdate;
    private boolean emailPopupShown;
    private boolean refreshProfile;

    // ---- photo and signature steps
    private boolean photoUploadPending;
    private boolean photoNavigationAllowed;
    private boolean uploading;
    /**
     * Read through isEditingCard and written by setAddingSignature or setAddSignatureFlow.
     */
    private boolean addingSignature;
    private boolean signaturePending;
    /**
     * Read through shouldFinishWithResult.
     */
    private boolean processResult;
    /**
     * The session holds this bitmap strongly, so it stays in memory until it is replaced, set to
     * null, or clear runs.
     */
    private Bitmap capturedBitmap;
    /**
     * Returned alike by getSelectedImageUri, getCroppedImageUri and getUri.
     */
    private Uri selectedImageUri;
    private String screenTitle;

    // ---- deep links
    private boolean deepLinkHandled;
    private boolean externalLinkOpened;
    private boolean backNavigated;
    private HashMap<String, String> deepLinkParams;
    private String deepLinkUrl;

    // ---- requests in flight
    private int pendingRequests;
    /**
     * Kept in step with pendingRequests by startProgress and clearProgress, but setInProgress can
     * change it on its own.
     */
    private boolean inProgress;

    /** Forgets everything, as at a fresh start. */
    public void clear() {
        // No instance field has an initializer, so the fresh object holds false, null or 0 in each
        // field; a field given an initializer would be reset to that initial value instead.
        UserSession fresh = new UserSession();
        // Reflection walks every declared field, private ones included, so a new instance field is
        // reset here without being listed.
        for (java.lang.reflect.Field field : UserSession.class.getDeclaredFields()) {
            // The static fields hold the shared instance and the Companion; skipping them keeps
            // both in place.
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // The fresh value replaces this object's value, so references such as the bitmap
                // and the deep-link map are dropped, not emptied in place.
                field.set(this, field.get(fresh));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- login and session

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** Another region's session is still logged in. */
    public boolean hasSession() {
        // Reads sessionActive; there is no getter named after that field.
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    /**
     * Alias of setSessionActive.
     */
    public void setActive(boolean active) {
        setSessionActive(active);
    }

    /**
     * Another alias of setSessionActive.
     */
    public void setSessionFlag(boolean flag) {
        setSessionActive(flag);
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    public void setLoginPending(boolean loginPending) {
        this.loginPending = loginPending;
    }

    /** The user is on the way through a login (rather than a registration). */
    public boolean isLoginFlow() {
        return loginInProgress;
    }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public void setEmailSignIn(boolean emailSignIn) {
        this.emailSignIn = emailSignIn;
    }

    public void setSsoPending(boolean ssoPending) {
        this.ssoPending = ssoPending;
    }

    public boolean isTokenExpired() {
        return tokenExpired;
    }

    public void setTokenExpired(boolean tokenExpired) {
        this.tokenExpired = tokenExpired;
    }

    public void setSessionEnded(boolean sessionEnded) {
        this.sessionEnded = sessionEnded;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** A passcode still has to be set up for this install. */
    public boolean needsPinSetup() {
        return passcodeRequired;
    }

    /**
     * Returns the same field as needsPinSetup.
     */
    public boolean isPinPending() {
        return passcodeRequired;
    }

    /**
     * Writes the same field as setPasscodeRequired.
     */
    public void setPinPending(boolean pinPending) {
        this.passcodeRequired = pinPending;
    }

    public void setPasscodeRequired(boolean passcodeRequired) {
        this.passcodeRequired = passcodeRequired;
    }

    public boolean isChangingPin() {
        return changingPin;
    }

    public void setChangingPin(boolean changingPin) {
        this.changingPin = changingPin;
    }

    /**
     * Alias of setChangingPin.
     */
    public void setPinChangeInProgress(boolean pinChangeInProgress) {
        setChangingPin(pinChangeInProgress);
    }

    public void setSkipRegistration(boolean skipRegistration) {
        this.skipRegistration = skipRegistration;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void setWelcomeSeen(boolean welcomeSeen) {
        this.welcomeSeen = welcomeSeen;
    }

    public void setIntroShown(boolean introShown) {
        this.introShown = introShown;
    }

    public void setRegionLoggedOut(boolean regionLoggedOut) {
        this.regionLoggedOut = regionLoggedOut;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setShowDashboard(boolean showDashboard) {
        this.showDashboard = showDashboard;
    }

    /** The credential action in progress ("add-credential", "unlink-credential", ...). */
    public String getAction() {
        return action;
    }

    /**
     * Paired with getAction despite the different name.
     */
    public void setLastAction(String action) {
        this.action = action;
    }

    /**
     * Alias of setLastAction.
     */
    public void setCredentialAction(String action) {
        setLastAction(action);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    // ---- regions

    public boolean isRegionChanged() {
        return regionChanged;
    }

    public void setRegionChanged(boolean regionChanged) {
        this.regionChanged = regionChanged;
    }

    public void setRegionPending(boolean regionPending) {
        this.regionPending = regionPending;
    }

    public boolean isRegionReset() {
        return regionReset;
    }

    public void setRegionReset(boolean regionReset) {
        this.regionReset = regionReset;
    }

    public boolean isSwitchCurrentRegion() {
        return switchCurrentRegion;
    }

    public void setSwitchCurrentRegion(boolean switchCurrentRegion) {
        this.switchCurrentRegion = switchCurrentRegion;
    }

    public void setOrganisationSelection(boolean organisationSelection) {
        this.organisationSelection = organisationSelection;
    }

    /** The login screen is showing the list of the user's institutions to pick from. */
    public boolean hasInstituteList() {
        // Reads organisationSelection, which is set through setOrganisationSelection.
        return organisationSelection;
    }

    // ---- dashboard and card list

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void setDashboardLoaded(boolean dashboardLoaded) {
        this.dashboardLoaded = dashboardLoaded;
    }

    public void setDashboardHasData(boolean dashboardHasData) {
        this.dashboardHasData = dashboardHasData;
    }

    /**
     * Reads the same field as isRefreshRequired.
     */
    public boolean getReloadDashboard() {
        return reloadDashboard;
    }

    public void setReloadDashboard(boolean reloadDashboard) {
        this.reloadDashboard = reloadDashboard;
    }

    /**
     * Alias of setReloadDashboard.
     */
    public void setRefreshDashboard(boolean refreshDashboard) {
        setReloadDashboard(refreshDashboard);
    }

    /**
     * Another alias of setReloadDashboard.
     */
    public void setDashboardRefresh(boolean dashboardRefresh) {
        setReloadDashboard(dashboardRefresh);
    }

    public boolean getRefreshCards() {
        return refreshCards;
    }

    public void setRefreshCards(boolean refreshCards) {
        this.refreshCards = refreshCards;
    }

    public void setRefreshCredentials(boolean refreshCredentials) {
        this.refreshCredentials = refreshCredentials;
    }

    /** The dashboard's name for reloadDashboard (set by the card flows as refresh/reload dashboard). */
    public void setRefreshRequired(boolean refreshRequired) {
        setReloadDashboard(refreshRequired);
    }

    public void setCardListRefresh(boolean cardListRefresh) {
        this.cardListRefresh = cardListRefresh;
    }

    public boolean isCardListChanged() {
        return cardListChanged;
    }

    public void setCardListChanged(boolean cardListChanged) {
        this.cardListChanged = cardListChanged;
    }

    public void setCardsChanged(boolean cardsChanged) {
        this.cardsChanged = cardsChanged;
    }

    public void setCardListSeen(boolean cardListSeen) {
        this.cardListSeen = cardListSeen;
    }

    public void setCardsFirstSeen(boolean cardsFirstSeen) {
        this.cardsFirstSeen = cardsFirstSeen;
    }

    public boolean isScrollToFirstCard() {
        return scrollToFirstCard;
    }

    public void setScrollToFirstCard(boolean scrollToFirstCard) {
        this.scrollToFirstCard = scrollToFirstCard;
    }

    public boolean isNewCardAdded() {
        return newCardAdded;
    }

    public void setNewCardAdded(boolean newCardAdded) {
        this.newCardAdded = newCardAdded;
    }

    public void setNewCardPending(boolean newCardPending) {
        this.newCardPending = newCardPending;
    }

    public void setCardAdded(boolean cardAdded) {
        this.cardAdded = cardAdded;
    }

    // Read by the dashboard when fragments change (added by H4).
    public boolean isCardAdded() {
        return cardAdded;
    }

    public boolean isNewCardPending() {
        return newCardPending;
    }

    /**
     * Reads reloadDashboard, the field that all the dashboard refresh setters write.
     */
    public boolean isRefreshRequired() {
        return reloadDashboard;
    }

    public void setCardRemoved(boolean cardRemoved) {
        this.cardRemoved = cardRemoved;
    }

    public void setCardOpened(boolean cardOpened) {
        this.cardOpened = cardOpened;
    }

    public void setCardUpdated(boolean cardUpdated) {
        this.cardUpdated = cardUpdated;
    }

    public boolean isCardUpdating() {
        return cardUpdating;
    }

    public void setCardUpdating(boolean cardUpdating) {
        this.cardUpdating = cardUpdating;
    }

    public void setCardRestricted(boolean cardRestricted) {
        this.cardRestricted = cardRestricted;
    }

    public void setCardFlowActive(boolean cardFlowActive) {
        this.cardFlowActive = cardFlowActive;
    }

    public void setCardScreenActive(boolean cardScreenActive) {
        this.cardScreenActive = cardScreenActive;
    }

    public void setActiveCardFlag(boolean activeCardFlag) {
        this.activeCardFlag = activeCardFlag;
    }

    public boolean isNativeCard() {
        return nativeCard;
    }

    public void setNativeCard(boolean nativeCard) {
        this.nativeCard = nativeCard;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

    public void setMigrationPending(boolean migrationPending) {
        this.migrationPending = migrationPending;
    }

    public void setInvitationPending(boolean invitationPending) {
        this.invitationPending = invitationPending;
    }

    public void setInvitationClicked(boolean invitationClicked) {
        this.invitationClicked = invitationClicked;
    }

    public boolean shouldReplayHologram() {
        return replayHologram;
    }

    public void setCacheCleared(boolean cacheCleared) {
        this.cacheCleared = cacheCleared;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Alias of setCardId.
     */
    public void setCurrentCardId(String cardId) {
        setCardId(cardId);
    }

    public void setSignatureCardId(String signatureCardId) {
        this.signatureCardId = signatureCardId;
    }

    // ---- profile

    public boolean isUserInfoRequired() {
        return userInfoRequired;
    }

    public void setUserInfoRequired(boolean userInfoRequired) {
        this.userInfoRequired = userInfoRequired;
    }

    public void setProfileIncomplete(boolean profileIncomplete) {
        this.profileIncomplete = profileIncomplete;
    }

    public boolean getIgnoreNextProfileUpdate() {
        return ignoreNextProfileUpdate;
    }

    public void setIgnoreNextProfileUpdate(boolean ignoreNextProfileUpdate) {
        this.ignoreNextProfileUpdate = ignoreNextProfileUpdate;
    }

    public void setEmailPopupShown(boolean emailPopupShown) {
        this.emailPopupShown = emailPopupShown;
    }

    public void setRefreshProfile(boolean refreshProfile) {
        this.refreshProfile = refreshProfile;
    }

    // ---- photo and signature steps

    /** The next card step to open is the photo upload. */
    public boolean isPhotoUploadPending() {
        return photoUploadPending;
    }

    /**
     * photoUploadPending is written here or by setUploadPhotoPending, and read by
     * isPhotoUploadPending, isUploadPhotoPending and isUploadPhotoRequested.
     */
    public void setPhotoUploadPending(boolean photoUploadPending) {
        this.photoUploadPending = photoUploadPending;
    }

    public boolean isUploadPhotoPending() {
        return isPhotoUploadPending();
    }

    public void setUploadPhotoPending(boolean uploadPhotoPending) {
        setPhotoUploadPending(uploadPhotoPending);
    }

    public boolean isUploadPhotoRequested() {
        return isPhotoUploadPending();
    }

    public void setPhotoNavigationAllowed(boolean photoNavigationAllowed) {
        this.photoNavigationAllowed = photoNavigationAllowed;
    }

    /**
     * Alias of setPhotoNavigationAllowed.
     */
    public void setAllowPhotoNavigation(boolean allowPhotoNavigation) {
        setPhotoNavigationAllowed(allowPhotoNavigation);
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Alias of setUploading.
     */
    public void setPhotoUploading(boolean photoUploading) {
        setUploading(photoUploading);
    }

    /** The signature step was opened for a card that already exists. */
    public boolean isEditingCard() {
        // Reads addingSignature, which setAddingSignature and setAddSignatureFlow write.
        return addingSignature;
    }

    public void setAddingSignature(boolean addingSignature) {
        this.addingSignature = addingSignature;
    }

    /**
     * Alias of setAddingSignature.
     */
    public void setAddSignatureFlow(boolean addSignatureFlow) {
        setAddingSignature(addSignatureFlow);
    }

    public void setSignaturePending(boolean signaturePending) {
        this.signaturePending = signaturePending;
    }

    /** The photo screen should end its activity with the result once done. */
    public boolean shouldFinishWithResult() {
        // Reads processResult, written only by setProcessResult.
        return processResult;
    }

    public void setProcessResult(boolean processResult) {
        this.processResult = processResult;
    }

    /** The photo the camera screen took. */
    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    /**
     * Alias of getCapturedBitmap.
     */
    public Bitmap getBitmap() {
        return getCapturedBitmap();
    }

    public void setCapturedBitmap(Bitmap capturedBitmap) {
        this.capturedBitmap = capturedBitmap;
    }

    /**
     * Alias of setCapturedBitmap.
     */
    public void setCapturedImage(Bitmap capturedImage) {
        setCapturedBitmap(capturedImage);
    }

    /** The picked (and cropped) gallery image. */
    public Uri getSelectedImageUri() {
        return selectedImageUri;
    }

    public void setSelectedImageUri(Uri selectedImageUri) {
        this.selectedImageUri = selectedImageUri;
    }

    /**
     * Alias of getSelectedImageUri, as is getUri.
     */
    public Uri getCroppedImageUri() {
        return getSelectedImageUri();
    }

    public Uri getUri() {
        return getSelectedImageUri();
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    // ---- deep links

    public void setDeepLinkHandled(boolean deepLinkHandled) {
        this.deepLinkHandled = deepLinkHandled;
    }

    public void setExternalLinkOpened(boolean externalLinkOpened) {
        this.externalLinkOpened = externalLinkOpened;
    }

    public void setBackNavigated(boolean backNavigated) {
        this.backNavigated = backNavigated;
    }

    /** Query parameters of the create-card deep link, by name. */
    public HashMap<String, String> getDeepLinkParams() {
        // Returns the stored map itself, so changes a caller makes to it show up in the session.
        return deepLinkParams;
    }

    public void setDeepLinkParams(HashMap<String, String> deepLinkParams) {
        // Keeps the caller's map rather than a copy, so later changes the caller makes are visible
        // here.
        this.deepLinkParams = deepLinkParams;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    // ---- requests in flight

    public int getPendingRequests() {
        return pendingRequests;
    }

    /**
     * Alias of getPendingRequests.
     */
    public int getPendingCount() {
        return getPendingRequests();
    }

    /** One request of the running batch has answered. */
    public void completeRequest() {
        // The guard floors the count at zero: with one pending request, two calls leave it at 0,
        // not -1.
        if (pendingRequests > 0) {
            pendingRequests--;
        }
    }

    /**
     * Only the count is reset; inProgress keeps its value until clearProgress or setInProgress
     * changes it.
     */
    public void clearPending() {
        pendingRequests = 0;
    }

    /** A request starts: it counts as pending and marks the work in progress. */
    public void startProgress() {
        // Each call adds one, so two overlapping requests give a count of 2 with inProgress true.
        pendingRequests++;
        inProgress = true;
    }

    /** The request started by startProgress has answered. */
    public void clearProgress() {
        // Goes through completeRequest, so the zero floor applies here too.
        completeRequest();
        // inProgress drops only when the last request answers: from a count of 2, the first
        // clearProgress leaves 1 and true, and the second leaves 0 and false. After clearPending,
        // a clearProgress keeps the count at 0 and sets the flag to false.
        if (pendingRequests == 0) {
            inProgress = false;
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Writes the flag without touching the count, so the two can disagree until the next
     * startProgress or clearProgress.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
