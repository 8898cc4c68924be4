package app.common;

import android.content.Context;

import prefs.SharedPreferenceData;

/**
 * Fetches the avatar picked up for the user during sign-up (the gravatar image whose URL is kept
 * under GRAVATAR_IMAGE_URL_REGISTRATION) into the app's image file, which registration sends as
 * the profile photo.
 */
public class AvatarLoader {

    public void load(Context context, SharedPreferenceData preferences) {
        if (context == null) {
            return;
        }
        String avatarUrl = preferences.getString(context, "GRAVATAR_IMAGE_URL_REGISTRATION");
        if (!AppUtils.isEmptyOrNull(avatarUrl)) {
            AppUtils.downloadAndSaveImage(context, avatarUrl);
        }
    }
}
