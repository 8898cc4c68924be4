package app.auth;

import android.content.Context;

/**
 * Check-user for a phone number of the signed-in user (editing the phone). The result is
 * LoginPhoneDataResponseEvent, or LoginPhoneDataErrorEvent on failure.
 */
public class CheckUserApi {

    private final EmailChangeRequest request = new EmailChangeRequest();

    public CheckUserApi() {
    }

    public void checkUser(Context context, String appId, String appVersion, String appType, String identifier,
                          String identifierType, String deviceId, AuthView view, String region) {
        request.send(context, appId, appVersion, appType, identifier, identifierType, deviceId, view, region);
    }
}
