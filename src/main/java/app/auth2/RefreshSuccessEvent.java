/*
 * Carries the RefreshTokenResponse that TokenRefresher posts on the bus when the status is
 * success.
 */
package app.auth2;

import model.RefreshTokenResponse;

public class RefreshSuccessEvent {

    private RefreshTokenResponse response;

    RefreshSuccessEvent(RefreshTokenResponse response) {

        this.response = response;

    }

    public RefreshTokenResponse getResponse() {

        return response;

    }

}
