/*
 * Bus event that AuthPresenter posts when an authentication reply's status equals "success",
 * ignoring case.
 */
package app.auth;

import app.api.StatusResponse;

public class AuthSuccessEvent {

    private StatusResponse response;

    AuthSuccessEvent(StatusResponse response) {
        this.response = response;
    }

    public StatusResponse getResponse() {
        return response;
    }
}
