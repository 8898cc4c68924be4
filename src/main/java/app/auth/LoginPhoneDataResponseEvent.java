package app.auth;

import app.api.ApiResponse;

/**
 * Reply of a check-user request for a phone number or an e-mail address (EmailChangeRequest):
 * the status envelope with data{registered, auth-token, ...}. registered tells whether the
 * identifier already belongs to an account; auth-token is the token for the code step.
 */
public class LoginPhoneDataResponseEvent {

    private final ApiResponse response;

    public LoginPhoneDataResponseEvent(ApiResponse response) {
        this.response = response;
    }

    public ApiResponse getResponse() {
        return response;
    }
}
