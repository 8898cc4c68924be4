package app.token;

/**
 * A template token reply that came back with a body.
 */
public class GetTokenResponseEvent {

    private TokenResponse data;

    GetTokenResponseEvent(TokenResponse data) {
        this.data = data;
    }

    public TokenResponse getData() {
        return data;
    }
}
