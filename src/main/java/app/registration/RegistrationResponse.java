/*
 * Wraps the server body of a successful device registration so it can travel on the bus as its own
 * event type; the body is stored as given.
 */
package app.registration;

import app.model.RegistrationResponseBody;

public final class RegistrationResponse {

    private RegistrationResponseBody registrationResponseBody;

    public RegistrationResponse(RegistrationResponseBody registrationResponseBody) {
        this.registrationResponseBody = registrationResponseBody;
    }

    public final RegistrationResponseBody getRegistrationResponseBody() {
        return this.registrationResponseBody;
    }
}
