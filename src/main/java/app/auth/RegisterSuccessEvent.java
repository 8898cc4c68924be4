/*
 * Bus event carrying a registration reply whose status equals "success", ignoring case; both
 * registration methods of AuthPresenter post it.
 */
package app.auth;

import app.api.AuthResponse;

public class RegisterSuccessEvent {

    AuthResponse response;

    RegisterSuccessEvent(AuthResponse response) {
        this.response = response;
    }

    public AuthResponse getResponse() {
        return response;
    }
}
