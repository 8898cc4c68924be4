/*
 * Wraps the parsed reply so bus subscribers can read its action and message.
 */
package app.cardupdate;

/**
 * Posted when v02/update-card-invitation returns status "success".
 */
public class CardUpdateResponseEvent {

    private final CardUpdateResponse response;

    public CardUpdateResponseEvent(CardUpdateResponse response) {
        this.response = response;
    }

    public CardUpdateResponse getResponse() {
        return response;
    }
}
