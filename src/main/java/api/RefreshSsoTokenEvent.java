package api;

import app.api.RefreshTokensResponse;

/**
 * Posted when the stored SSO tokens were renewed (status "success").
 */
public class RefreshSsoTokenEvent {

    private final RefreshTokensResponse response;

    public RefreshSsoTokenEvent(RefreshTokensResponse response) {
        this.response = response;
    }

    public RefreshTokensResponse getResponse() {
        return response;
    }
}
