package app.common;

/**
 * What the profile photo action sheet of AppDialogs reports back once the user has confirmed that
 * the profile photo is to be removed (MyIdentityFragment unlinks it on the server). Taking or
 * choosing a photo goes through CardFormCallback.
 */
public interface ProfilePhotoCallback {

    void onUnlinkPhoto();
}
