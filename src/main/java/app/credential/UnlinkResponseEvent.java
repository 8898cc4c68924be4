package app.credential;

import app.api.StatusResponse;

/**
 * Posted when a credential action (add/unlink/change credential, unlink card, device or alternate
 * e-mail) returns status "success". The reply's auth-token is the token for the code step.
 */
public class UnlinkResponseEvent {

    private final StatusResponse response;

    UnlinkResponseEvent(StatusResponse response) {
        this.response = response;
    }

    public StatusResponse getResponse() {
        return response;
    }
}
