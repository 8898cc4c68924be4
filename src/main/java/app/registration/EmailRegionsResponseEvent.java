package app.registration;

import app.model.EmailRegistrationResponse;

/**
 * Posted when the region lookup for several e-mails returns status "success".
 */
public final class EmailRegionsResponseEvent {

    private final EmailRegistrationResponse response;

    public EmailRegionsResponseEvent(EmailRegistrationResponse response) {
        this.response = response;
    }

    public final EmailRegistrationResponse getResponse() {
        return this.response;
    }
}
